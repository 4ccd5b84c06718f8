/*
 * Plays bowling level 1 through Phone. The player walks to the launch spot, a first fire starts a
 * power meter and a second fire throws the ball, which then flies as the level's runner actor. The
 * tests steer the ball, reshape a push area, send the ball into a wall or a shuttle, and add a
 * rope beside the catcher. Each outcome is read from GameScreen's static stage.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Bowling levels (kind 0): the launch, the ball's flight and what it meets, the pull-up and the exit.
public class BowlingTest
{
	static Hero2 p()
	{
		return Phone.player();
	}

	/**
	 * The ball is the level's runner, cast to Hero.
	 */
	static Hero ball()
	{
		return (Hero) GameScreen.stage.runner;
	}

	// Plays level 1 up to the throw: hint, walk into the launch spot, fire, fire.
	static void throwBall()
	{
		Phone.playPastHint(1, 54);
		// Walks up until the player leaves state 5; state 1 is the launch spot.
		Phone.walk(Phone.UP, () -> p().state != 5, 2000);
		assertEquals(1, p().state);
		Phone.tap(Phone.FIRE);
		assertEquals(2, p().state);
		// bounceHeight changes over 200 ms while the player is in state 2, after the first fire.
		int height = p().bounceHeight;
		Phone.run(200);
		assertNotEquals("the meter moves", height, p().bounceHeight);
		Phone.tap(Phone.FIRE);
		Phone.run(400);
		assertEquals(0, p().state);
		assertEquals(1, ball().state);
	}

	@Test
	public void theBallTakesOutTheGuardsOpensTheWallAndTheCatcherPullsThePlayerUp()
	{
		throwBall();
		int x = ball().posX;
		Phone.walk(Phone.LEFT, () -> false, 300);
		assertTrue("steered", ball().posX < x);
		Phone.walk(Phone.RIGHT, () -> false, 300);
		Phone.run(6000);
		Enemy first = (Enemy) GameScreen.stage.entities[2];
		Enemy second = (Enemy) GameScreen.stage.entities[3];
		assertEquals(0, first.health);
		assertEquals(0, second.health);
		assertEquals("combo", 2, GameScreen.stage.comboShown);
		// The trigger opened the wall at row 15, and the ball flew on through it.
		assertEquals(-1, GameScreen.stage.entities[4].animation);
		assertFalse(GameScreen.stage.isBlocked(99, 186));
		// Allows up to 400 frames of 50 ms for the catcher to pull the player up to y 100 while
		// the level is still in state 3.
		for (int t = 0; t < 20000 && p().state != 5; t += 50)
			Phone.frame(50);
		assertEquals(3, GameScreen.state);
		assertEquals(5, p().state);
		assertEquals(100, p().posY);
		Phone.walk(Phone.UP, () -> GameScreen.state != 3, 3000);
		assertEquals(5, GameScreen.state);
	}

	@Test
	public void areaTypesThreeAndFourPushTheBall()
	{
		throwBall();
		Level level = GameScreen.stage;
		// Area 1 is reshaped to cover x 0 to 200 and y 0 to 480. As type 3 it pushes the ball
		// right; as type 4, below, it pushes the ball left.
		level.areaTypes[1] = 3;
		level.areaX1[1] = 0;
		level.areaY1[1] = 0;
		level.areaX2[1] = 200;
		level.areaY2[1] = 480;
		int x = ball().posX;
		Phone.run(500);
		assertTrue(ball().posX > x);
		level.areaTypes[1] = 4;
		x = ball().posX;
		Phone.run(500);
		assertTrue(ball().posX < x);
	}

	@Test
	public void aSolidTileOrAShuttleInTheBallsWayEndsTheGame()
	{
		throwBall();
		// Holding right until the level leaves state 3 drives the ball into a solid tile and gives
		// state 4.
		Phone.walk(Phone.RIGHT, () -> GameScreen.state != 3, 20000);
		assertEquals(4, GameScreen.state);

		// throwBall boots from the title again, so the second run starts on a fresh level.
		throwBall();
		Phone.walk(Phone.LEFT, () -> ball().posX <= 40, 20000);
		for (int t = 0; t < 20000 && GameScreen.state == 3; t += 50)
			Phone.frame(50);
		assertEquals(4, GameScreen.state);
		assertTrue("by the shuttle", ball().posX > 30 && ball().posY > 250);
	}

	@Test
	public void theCatcherKeepsTheBallWhenARopeBesideItIsTouchedInTheSameFrame()
	{
		throwBall();
		Level level = GameScreen.stage;
		Actor catcher = level.entities[6];
		// A rope of type 19, reset from data 0 and set on the catcher's spot, is appended as
		// entity 7 so that the ball meets it in the same frame as the catcher.
		Actor rope = new Actor((byte) 19);
		rope.dataIndex = 0;
		rope.reset();
		rope.setPosition(catcher.posX, catcher.posY);
		level.entities = java.util.Arrays.copyOf(level.entities, 8);
		level.entities[7] = rope;
		// Relaunches the ball at its own speed toward a point 10 px below the catcher.
		ball().launch(ball().speed, catcher.posX, (short) (catcher.posY + 10));
		for (int t = 0; t < 20000 && p().state != 5; t += 50)
			Phone.frame(50);
		assertEquals(5, p().state);
		assertEquals(catcher.posY, p().posY);
	}
}
