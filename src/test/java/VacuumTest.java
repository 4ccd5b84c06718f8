/*
 * Tests the vacuum level by driving the game through the Phone key and frame helpers and checking
 * the stage state. Tests call start first, then pullIn before each shoot, because shoot expects a
 * helper already held. All helpers read the nozzle afresh on every call.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The vacuum level (kind 2): helpers on routes, pulled in and shot at the guards.
public class VacuumTest
{
	static Grapple nozzle()
	{
		return GameScreen.stage.chaser;
	}

	static void start()
	{
		Phone.playPastHint(12, 56);
	}

	// Turns the aim with left and right, a 10 ms step at a time, onto the table angle given.
	static void aim(int angle)
	{
		// Compares the top 16 bits of the angle and stops within one unit, so a 10 ms step must
		// move the aim by no more than about two units or the loop can overshoot back and forth.
		while (Math.abs((nozzle().angle >> 16) - angle) > 1)
		{
			int key = (nozzle().angle >> 16) < angle ? Phone.LEFT : Phone.RIGHT;
			Phone.canvas.keyPressed(key);
			Phone.frame(10);
			Phone.canvas.keyReleased(key);
			Phone.frame(1);
		}
	}

	// Waits for the helper at the end of its route, aims at it and holds fire to pull it in.
	static void pullIn()
	{
		// The helper is taken before the wait, so the aim uses where it stands once the route
		// index leaves 0, or after 5000 ms.
		Actor helper = nozzle().current;
		for (int t = 0; t < 5000 && nozzle().routeIndex == 0; t += 20)
			Phone.frame(20);
		aim(nozzle().angleTo(helper.posX, helper.posY) >> 16);
		Phone.walk(Phone.FIRE, () -> nozzle().state == 1, 4000);
		assertEquals(1, nozzle().state);
	}

	static Actor shoot(int angle)
	{
		aim(angle);
		Phone.tap(Phone.FIRE);
		assertEquals(3, nozzle().state);
		Actor helper = nozzle().current;
		// Returns once the nozzle holds a new helper, or after 4000 ms, giving back the helper
		// that was fired.
		for (int t = 0; t < 4000 && nozzle().current == helper; t += 20)
			Phone.frame(20);
		return helper;
	}

	@Test
	public void aHelperIsPulledInAndShotAtAGuard()
	{
		start();
		Actor helper = nozzle().current;
		assertEquals(14, helper.type);
		int x = helper.posX;
		Phone.run(200);
		assertNotEquals("walks its route", x, helper.posX);
		int angle = nozzle().angle;
		Phone.walk(Phone.LEFT, () -> false, 100);
		// Left raises the angle, which is why aim presses LEFT when the angle is below the target.
		assertTrue(nozzle().angle > angle);
		Phone.walk(Phone.RIGHT, () -> false, 100);
		pullIn();
		Enemy target = Phone.guard(8);
		aim(nozzle().angleTo(target.posX, target.posY) >> 16);
		Phone.frame(1);
		assertTrue("red aim", nozzle().enemyNear);
		shoot(nozzle().angleTo(target.posX, target.posY) >> 16);
		assertEquals(0, target.health);
		assertEquals(1, GameScreen.stage.shots);
		assertEquals(15, nozzle().current.type);
		assertEquals(0, nozzle().state);
	}

	@Test
	public void aShotOnNothingOrIntoABurningFlameBringsTheNextHelper()
	{
		start();
		pullIn();
		shoot(0);
		assertEquals(15, nozzle().current.type);
		assertEquals("stopped on nothing", 0, nozzle().state);
		pullIn();
		GameScreen.stage.tick = 8000;
		Actor flame = GameScreen.stage.entities[10];
		Actor shot = shoot(nozzle().angleTo(flame.posX, flame.posY) >> 16);
		// Chebyshev distance takes the larger of the two axis gaps, so the shot must end within 23
		// units on both axes.
		assertTrue("taken by the flame", shot.chebyshevDistance(flame) <= 23);
		assertEquals(14, nozzle().current.type);
		// The miss at angle 0 also counts as a shot.
		assertEquals(2, GameScreen.stage.shots);
	}

	@Test
	public void withNoGuardLeftThePlayerWalksOutToTheResults()
	{
		start();
		for (int i = 8; i <= 9; i++)
		{
			pullIn();
			shoot(nozzle().angleTo(Phone.guard(i).posX, Phone.guard(i).posY) >> 16);
			assertEquals(0, Phone.guard(i).health);
		}
		Phone.frame(20);
		assertEquals(4, nozzle().state);
		assertEquals(5, Phone.player().state);
		// Walks up for at most 8000 ms, stopping as soon as the screen state leaves 3.
		Phone.walk(Phone.UP, () -> GameScreen.state != 3, 8000);
		assertEquals(5, GameScreen.state);
		assertEquals(100, GameScreen.percent);
	}
}
