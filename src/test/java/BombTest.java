/*
 * Plays the bomb level, index 15, through the game's own frame and key loop by way of Phone,
 * reading the level, its carrier and its guards straight from GameScreen's static state. A helper
 * walks the aim cursor onto a spot and fires. One test follows the bomb's trip to that spot, its
 * wait, the blast and its return to the carrier, and also an early blast when a guard comes close.
 * Another puts the last guard out of view. The third finishes the last level and checks the
 * victory screen, the saved stars and the Play menu that follows.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The bomb level (kind 4) and the end of the game.
public class BombTest
{
	/**
	 * Read anew on each call, so a helper never keeps a level from an earlier start.
	 */
	static Level stage()
	{
		return GameScreen.stage;
	}

	/**
	 * Entity 2 of this level is the bomb the carrier holds, as the first test checks with
	 * assertSame.
	 */
	static Actor bomb()
	{
		return GameScreen.stage.entities[2];
	}

	// Moves the cursor onto the spot (x, y) and fires. The guards walk down their paths at 15 px/s,
	// so the spot is taken 70 px below them: the bomb meets them there.
	static void fireAt(int x, int y)
	{
		// aimX keeps its pixel in the top 16 bits, and adding camX gives the level x. Example:
		// aimX 50 << 16 with camX 0 is x 50, so a goal of 30 walks LEFT until x is within 27 to
		// 33.
		Phone.walk(x < (stage().aimX >> 16) + stage().camX ? Phone.LEFT : Phone.RIGHT,
				() -> Math.abs((stage().aimX >> 16) + stage().camX - x) <= 3, 3000);
		// The same on the vertical axis, using aimY and camY.
		Phone.walk(y < (stage().aimY >> 16) + stage().camY ? Phone.UP : Phone.DOWN,
				() -> Math.abs((stage().aimY >> 16) + stage().camY - y) <= 3, 3000);
		Phone.tap(Phone.FIRE);
	}

	@Test
	public void theBombTravelsWaitsBlowsUpAndComesBack()
	{
		Phone.playLevel(15);
		Carrier carrier = stage().turret;
		assertSame(bomb(), carrier.target);
		// Before a throw the bomb hangs 24 px below the carrier.
		assertEquals(carrier.posY + 24, bomb().posY);
		fireAt(30, 130);
		assertEquals(1, stage().shots);
		// aimX reads -1 while the bomb is out, and a value other than -1 once it is back.
		assertEquals(-1, stage().aimX);
		short[] step = carrier.waypoints;
		// Runs up to 500 frames of 20 ms, until the bomb sits on the carrier's goal point.
		for (int t = 0; t < 10000 && (bomb().posX != carrier.goalX || bomb().posY != carrier.goalY); t += 20)
		{
			Phone.frame(20);
			// The first four waypoint values are two points. A dx * dy of 0 means the step runs
			// along one axis only: for example, (30, 40) to (30, 52) gives dx 0 and dy 12.
			int dx = Math.abs(step[2] - step[0]), dy = Math.abs(step[3] - step[1]);
			assertTrue("one step of at most 12 px on one axis", dx * dy == 0 && dx + dy <= 12);
		}
		assertEquals(carrier.goalX, bomb().posX);
		// The bomb waits at the goal: after 900 ms the carrier is in state 1, and 200 ms later
		// guard 3 is dead and the bomb is back 24 px under the carrier.
		Phone.run(900);
		assertEquals(1, carrier.state);
		Phone.run(200);
		assertEquals(0, Phone.guard(3).health);
		assertEquals(carrier.posY + 24, bomb().posY);
		assertNotEquals(-1, stage().aimX);

		// A guard that comes within 20 px of the waiting bomb sets it off at once.
		fireAt(160, 130);
		for (int t = 0; t < 10000 && (bomb().posX != carrier.goalX || bomb().posY != carrier.goalY); t += 20)
			Phone.frame(20);
		// Guard 5 placed 15 px to the right, inside the 20 px reach, sets the bomb off on the next
		// frame, and one more frame ends the level with state 5.
		Phone.guard(5).setPosition((short) (bomb().posX + 15), bomb().posY);
		Phone.frame(20);
		assertEquals(0, Phone.guard(5).health);
		Phone.frame(20);
		assertEquals(5, GameScreen.state);
	}

	@Test
	public void onlyGuardsInViewKeepTheLevelGoing()
	{
		Phone.playLevel(15);
		// A y of 1000 puts guard 5 far below the view, so the level ends without it ever being
		// hit.
		Phone.guard(5).setPosition((short) 160, (short) 1000);
		fireAt(30, 130);
		for (int t = 0; t < 15000 && GameScreen.state == 3; t += 50)
			Phone.frame(50);
		assertEquals(5, GameScreen.state);
		assertEquals(100, Phone.guard(5).health);
		// A single shot and an untouched guard 5 still end the level, at 200 percent.
		assertEquals(1, stage().shots);
		assertEquals(200, GameScreen.percent);
	}

	@Test
	public void finishingTheLastLevelCompletesTheGame()
	{
		Phone.playLevel(15);
		GameScreen.soundOn = true;
		// Called on level 15, finishLevel leaves levelIndex at -1, and the Play menu later lists
		// only items 13 and 18.
		GameScreen.finishLevel();
		assertEquals(-1, GameScreen.levelIndex);
		// This is a press and a frame with no release yet. That frame opens the victory screen
		// (state 8, text 48), and because soundOn was set, victory.mid is the last entry queued.
		Phone.canvas.keyPressed(Phone.FIRE);
		Phone.frame(20);
		assertEquals(8, GameScreen.state);
		assertEquals(47, GameScreen.instance.option);
		assertEquals(48, GameScreen.instance.textId);
		assertEquals("victory.mid", SoundManager.queue[SoundManager.queueCount - 1].label);
		// Releasing fire and stepping a frame must leave state 8; only the soft key leaves it.
		Phone.canvas.keyReleased(Phone.FIRE);
		Phone.frame(20);
		assertEquals("not dismissed by fire", 8, GameScreen.state);
		// playLevel saved a 1 for each of levels 0 to 14, and level 15 ends with 0, so the counts
		// of 0, 1 and 2 stars are 1, 15 and 0.
		int[] count = new int[3];
		for (int i = 0; i < 16; i++)
			count[GameScreen.levelStars[i]]++;
		assertArrayEquals(new int[] {1, 15, 0}, count);
		Phone.tap(Phone.LEFT_SOFT);
		assertEquals(2, GameScreen.state);
		Phone.tap(Phone.LEFT_SOFT);
		assertArrayEquals(new int[] {13, 18}, GameScreen.menus[GameScreen.menuIndex]);
	}
}
