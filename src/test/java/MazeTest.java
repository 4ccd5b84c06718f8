/*
 * Drives maze levels through Phone with held keys and frame steps, checking the player's position
 * and health and the game state as GameScreen's static stage reports them. One test walks from the
 * spawn to the exit past walls, a guard and a timed flame. The others cover the results screen and
 * its saved stars, the hint that opens by itself, the pause menu including a pause of the MIDlet,
 * and game over with a retry or a quit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Maze levels (kind 0): play to the exit, results, hint, pause, game over and retry.
public class MazeTest
{
	static Hero2 p()
	{
		return Phone.player();
	}

	@Test
	public void aMazeLoadsDrawsWalksHurtsAndEndsAtTheExit()
	{
		Phone.playPastHint(0, 53);
		assertEquals(0, GameScreen.stage.kind);
		// The first drawn frame shows pure red at (62, 214).
		assertEquals(0xff0000, Phone.pixel(62, 214));
		// The line 24 px below the spawn stops the player going down.
		Phone.walk(Phone.DOWN, () -> false, 500);
		assertTrue(p().posY > 480 && p().posY + 11 < 504);
		// The wall at row 35 (y 420 to 431) stops the player outside its gap.
		Phone.walk(Phone.UP, () -> false, 1500);
		assertTrue(p().posY >= 433 && p().posY < 440);
		Enemy guard = (Enemy) GameScreen.stage.entities[1];
		int guardX = guard.posX;
		Phone.walk(Phone.RIGHT, () -> p().posX >= 186, 3000);
		// Guard 1 has moved while the player walked.
		assertNotEquals(guardX, guard.posX);
		Phone.walk(Phone.UP, () -> p().posY <= 400, 3000);
		assertTrue(p().posY <= 400);
		Phone.walk(Phone.LEFT, () -> p().posX <= 54, 5000);
		// The flame below the next gap burns for the first 4 s of every 8.
		GameScreen.stage.tick = 8000;
		Phone.walk(Phone.UP, () -> p().animation == 13, 2000);
		assertEquals(67, p().health);
		Phone.walk(Phone.UP, () -> p().posY <= 288, 3000);
		Phone.walk(Phone.RIGHT, () -> p().posX >= 186, 5000);
		Phone.walk(Phone.UP, () -> p().posY <= 150, 3000);
		Phone.walk(Phone.LEFT, () -> p().posX <= 130, 3000);
		Phone.walk(Phone.UP, () -> GameScreen.state != 3, 5000);
		assertEquals(5, GameScreen.state);
	}

	@Test
	public void resultsSaveTheStarsAndGoOnToTheNextLevel()
	{
		Phone.playLevel(3);
		Level level = GameScreen.stage;
		// A frame steps 20 ms, or more when the clock moves on before paint; the game clamps it to 256.
		level.playTime = 40000 - 256;
		p().setPosition((short) 120, (short) 40);
		level.centerCamera(0, 0);
		Phone.frame(20);
		assertEquals(5, GameScreen.state);
		// par 60 s against 40 s: 150 percent, two stars.
		assertEquals(150, GameScreen.percent);
		assertEquals(2, GameScreen.stars);
		// The stars are saved at byte 2 + level, and byte 1 moves on to the next level, 4.
		assertEquals(2, GameCanvas.loadSaveData()[2 + 3]);
		assertEquals(4, GameCanvas.loadSaveData()[1]);
		Phone.frame(20);
		// A press and a frame with no release close the results into state 6 for level 4.
		Phone.canvas.keyPressed(Phone.FIRE);
		Phone.frame(20);
		assertEquals(6, GameScreen.state);
		assertEquals(4, GameScreen.levelIndex);
		Phone.toMenu();
		Phone.tap(Phone.LEFT_SOFT);
		// Play now starts with item 14, which continues at the saved level.
		assertEquals(14, GameScreen.menus[GameScreen.menuIndex][0]);
		Phone.tap(Phone.LEFT_SOFT);
		assertEquals(4, GameScreen.levelIndex);
	}

	@Test
	public void theHintOpensOnTheSpotAndFireAtItsEndGoesBack()
	{
		Phone.playLevel(0);
		// The hint opens between 150 ms and 250 ms into the level: state 3 at 150 ms, state 9 at
		// 250 ms.
		Phone.run(150);
		assertEquals(3, GameScreen.state);
		Phone.run(100);
		assertEquals(9, GameScreen.state);
		assertEquals(53, GameScreen.instance.textId);
		// Fire scrolls the hint while more text lies below; the fire after its end returns to
		// play.
		while (GameScreen.instance.canScrollDown)
			Phone.tap(Phone.FIRE);
		Phone.tap(Phone.FIRE);
		assertEquals(3, GameScreen.state);
		Phone.run(500);
		assertEquals("shown once", 3, GameScreen.state);
	}

	@Test
	public void pauseMenuAndThePhonePausingTheMidlet()
	{
		Phone.playPastHint(0, 53);
		Phone.tap(Phone.RIGHT_SOFT);
		assertEquals(2, GameScreen.menuIndex);
		assertArrayEquals(new int[] {23, 7, 8, 24}, GameScreen.menus[2]);
		// While the pause menu is open, the level's tick stays where it was.
		int tick = GameScreen.stage.tick;
		Phone.run(500);
		assertEquals("paused", tick, GameScreen.stage.tick);
		Phone.tap(Phone.LEFT_SOFT);
		assertEquals(-1, GameScreen.menuIndex);

		// pauseApp then startApp reopen the pause menu after one frame, even though play had been
		// resumed.
		Phone.midlet.pauseApp();
		Phone.midlet.startApp();
		Phone.frame(20);
		assertEquals(2, GameScreen.menuIndex);
		// Up from the first item wraps to the last, 24. It asks first (text 40) and then goes to
		// the title, queuing title.mid since sound is on.
		Phone.tap(Phone.UP);
		assertEquals(24, GameScreen.menus[2][GameScreen.cursor]);
		Phone.tap(Phone.LEFT_SOFT);
		assertEquals(8, GameScreen.state);
		assertEquals(40, GameScreen.instance.textId);
		GameScreen.soundOn = true;
		Phone.tap(Phone.LEFT_SOFT);
		assertEquals(2, GameScreen.state);
		assertEquals(0, GameScreen.menuIndex);
		assertEquals("title.mid", SoundManager.queue[0].label);
	}

	@Test
	public void gameOverRetriesTheLevelOrGoesToTheTitle()
	{
		Phone.playPastHint(0, 53);
		Phone.walk(Phone.RIGHT, () -> p().posX >= 150, 3000);
		GameScreen.soundOn = true;
		// 100 damage from full health ends the game at once: state 4, menu 5, and levelfailed.mid
		// queued because sound is on.
		p().takeDamage(100);
		assertEquals(4, GameScreen.state);
		assertEquals(5, GameScreen.menuIndex);
		assertEquals("levelfailed.mid", SoundManager.queue[0].label);
		// Retry restarts the level: the player is back at x 120, short of the 150 it walked to,
		// with health 100.
		Phone.tap(Phone.LEFT_SOFT);
		assertEquals(3, GameScreen.state);
		assertEquals(120, p().posX);
		assertEquals(100, p().health);
		p().takeDamage(100);
		// Down moves to the second item, which asks text 40; yes then goes to the title.
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.LEFT_SOFT);
		assertEquals(40, GameScreen.instance.textId);
		Phone.tap(Phone.LEFT_SOFT);
		assertEquals(2, GameScreen.state);
	}
}
