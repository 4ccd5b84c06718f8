import static org.junit.Assert.*;

import org.junit.Test;

// The generator level (kind 3): pads carry the player through the corridor to the exit.
public class GeneratorTest
{
	static Hero2 p()
	{
		return Phone.player();
	}

	static void start()
	{
		Phone.playPastHint(7, 57);
	}

	static void settle()
	{
		// Frames until the player leaves state 6, at most 3 s.
		for (int t = 0; t < 3000 && p().state == 6; t += 20)
			Phone.frame(20);
	}

	@Test
	public void thePadsCarryThePlayerAndAFreePadMovesItOneBlockAtATime()
	{
		start();
		// tick 0 fixes which way the turning pad faces, since it follows the time.
		GameScreen.stage.tick = 0;
		Phone.walk(Phone.UP, () -> p().state != 5, 2000);
		// The bottom pad snaps the player to its centre, costs 5 and glides it up one block;
		// the next sends it up two blocks onto the turning pad, and that one (up at this time) on.
		assertEquals(6, p().state);
		assertEquals(96 - 1, p().posX);
		assertEquals(95, p().health);
		settle();
		assertEquals(7, p().state);
		assertEquals(48 + 24 + 11, p().posY);
		assertEquals(85, p().health);
		int y = p().posY;
		Phone.tap(Phone.LEFT);
		// The first LEFT only turns the player to direction 3; the second moves it.
		assertEquals("the first press turns", 3, p().direction);
		Phone.tap(Phone.LEFT);
		settle();
		assertEquals("a wall stops it", 96 - 1, p().posX);
		assertEquals(7, p().state);
		Phone.tap(Phone.UP);
		assertEquals(y, p().posY);
		Phone.tap(Phone.UP);
		settle();
		// Onto the top pad, which sets the player down above the pads, by the exit.
		for (int t = 0; t < 2000 && GameScreen.state == 3; t += 20)
			Phone.frame(20);
		assertEquals(5, GameScreen.state);
	}

	@Test
	public void theTurningPadFollowsTheTimeAndSkipsBlockedLanes()
	{
		start();
		Level level = GameScreen.stage;
		int x = 84 + 11, y = 48 + 48 + 11;
		level.tick = 0;
		// The turning pad's answer at ticks 0, 3000, 6000 and 9000; a walled lane falls to another
		// direction.
		assertEquals(13, level.pathDir(x, y, 0));
		level.tick = 3000;
		assertEquals("right is walled: down", 12, level.pathDir(x, y, 0));
		level.tick = 6000;
		assertEquals(12, level.pathDir(x, y, 0));
		level.tick = 9000;
		assertEquals("left is walled: up", 13, level.pathDir(x, y, 0));
		assertEquals(9, level.pathDir(x, y - 24, 0));
		assertEquals(0, level.obstacleAt(x, y));
		// obstacleAt gives -1 where there is none.
		assertEquals(-1, level.obstacleAt(x, 48 + 144));
	}

	@Test
	public void reachingTheExitShowsTheTimeAgainstPar()
	{
		start();
		GameScreen.stage.tick = 0;
		Phone.walk(Phone.UP, () -> p().state == 7, 5000);
		Phone.tap(Phone.UP);
		settle();
		for (int t = 0; t < 2000 && GameScreen.state == 3; t += 20)
			Phone.frame(20);
		assertEquals(5, GameScreen.state);
		int time = GameScreen.stage.playTime;
		// Par 20 s: percent is 100 * 20000 / playTime; a 13000 ms run gives 153. This run earns 2
		// stars.
		assertEquals(100 * 20 * 1000 / time, GameScreen.percent);
		assertEquals(2, GameScreen.stars);
	}
}
