/*
 * Plays slingshot level 2 past its hint and checks aiming and shooting through the level's cursor
 * fields: aimX and aimHit, chargeTime while fire is held, and shots and the effect slots. The
 * guards start in state 6 and wake either by time or when another guard dies. A guard that reaches
 * the player grabs it, and once the guards are down the player walks out.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Slingshot levels (kind 1): aiming, charging and shooting, guards waking and grabbing, walking out.
public class SlingshotTest
{
	static Level stage()
	{
		return GameScreen.stage;
	}

	static void start()
	{
		Phone.playPastHint(2, 55);
	}

	// Waits for the guard to come under the cursor, charges for ms and lets go.
	static void shoot(int guard, int ms)
	{
		// Allows up to 400 frames for aimHit, then holds fire for ms, then waits up to 3 s for the
		// guard to fall.
		for (int t = 0; t < 20000 && !stage().aimHit; t += 50)
			Phone.frame(50);
		assertTrue(stage().aimHit);
		Phone.hold(Phone.FIRE, ms);
		for (int t = 0; t < 3000 && Phone.guard(guard).health != 0; t += 50)
			Phone.frame(50);
	}

	@Test
	public void theCursorChargesAndShootsAndTheGuardsWakeByTimeAndByDeath()
	{
		start();
		assertEquals(6, Phone.guard(2).state);
		// run rounds up to whole 50 ms frames, so tick lands between 2900 and 2949 and guard 2
		// still sleeps. 100 ms later, past 3000, it is awake.
		Phone.run(2900 - stage().tick);
		assertEquals(6, Phone.guard(2).state);
		Phone.run(100);
		assertNotEquals("woken at 3 s", 6, Phone.guard(2).state);
		assertEquals(6, Phone.guard(3).state);
		int x = stage().aimX;
		Phone.walk(Phone.LEFT, () -> false, 2000);
		// Held left, the cursor stops at x 7, within 4 px.
		assertEquals("stops inside the margin", 7, stage().aimX >> 16, 4);
		Phone.walk(Phone.RIGHT, () -> stage().aimX >= x, 3000);

		for (int t = 0; t < 20000 && !stage().aimHit; t += 50)
			Phone.frame(50);
		assertTrue(stage().aimHit);
		Phone.canvas.keyPressed(Phone.FIRE);
		Phone.run(1050);
		// chargeTime counts the hold in ms. The release fires, counts the shot and sets chargeTime
		// to -1.
		assertTrue(stage().chargeTime >= 1000);
		Phone.run(1000);
		assertTrue(stage().chargeTime >= 2000);
		Phone.canvas.keyReleased(Phone.FIRE);
		Phone.frame(20);
		assertEquals(1, stage().shots);
		assertEquals(-1, stage().chargeTime);
		assertEquals(8, stage().effects[0].animation);
		assertEquals(2, stage().slotFlags[0]);
		for (int t = 0; t < 3000 && Phone.guard(2).health != 0; t += 50)
			Phone.frame(50);
		assertEquals(0, Phone.guard(2).health);
		Phone.frame(20);
		assertNotEquals("woken by the death of guard 2", 6, Phone.guard(3).state);
	}

	@Test
	public void aGuardThatReachesThePlayerGrabsItAndIsThrownBack()
	{
		start();
		for (int t = 0; t < 30000 && Phone.player().health == 100; t += 50)
			Phone.frame(50);
		// The grab costs 6 health, and a second later guard 2 has been hurt.
		assertEquals(94, Phone.player().health);
		Phone.run(1000);
		assertTrue(Phone.guard(2).health < 100);
	}

	@Test
	public void withTheGuardsDownThePlayerWalksToTheExit()
	{
		start();
		// sprites[0] is homerSprite while aiming and becomes mazeSprite once both guards are down
		// and the player walks (state 5).
		assertSame(GameScreen.homerSprite, GameScreen.sprites[0]);
		shoot(2, 2100);
		assertEquals(0, Phone.guard(2).health);
		// A short press fires a locked shot, which leads the guard by 8 px.
		shoot(3, 100);
		assertEquals(0, Phone.guard(3).health);
		Phone.frame(20);
		// After the last guard falls, aimX reads -1.
		assertEquals(-1, stage().aimX);
		assertEquals(5, Phone.player().state);
		assertSame(GameScreen.mazeSprite, GameScreen.sprites[0]);
		Phone.walk(Phone.UP, () -> GameScreen.state != 3, 8000);
		assertEquals(5, GameScreen.state);
		assertEquals(2, stage().shots);
		assertEquals(100, GameScreen.percent);
	}
}
