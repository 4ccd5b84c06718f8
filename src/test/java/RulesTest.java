import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// Rules the jobs rest on that need no level file.
public class RulesTest
{
	@BeforeClass
	public static void load()
	{
		Phone.start();
		Phone.frame(20);
	}

	@Test
	public void aTapInsideOneFrameIsHeldForThatFrameOnly()
	{
		GameScreen.clearInput();
		Phone.canvas.keyPressed(Phone.FIRE);
		Phone.canvas.keyReleased(Phone.FIRE);
		Phone.canvas.updateKeys();
		assertTrue(GameScreen.isJustPressed(16));
		Phone.canvas.latchKeys();
		assertFalse(GameScreen.isHeld(16));
		assertEquals(0, GameCanvas.keyCount);
	}

	@Test
	public void aDirectionKeySetsItsNumberPadBitToo()
	{
		GameScreen.clearInput();
		Phone.canvas.keyPressed(Phone.UP);
		Phone.canvas.updateKeys();
		Phone.canvas.latchKeys();
		assertTrue(GameScreen.isHeld(1));
		assertTrue(GameScreen.isHeld(0x400000));
		assertFalse(GameScreen.isJustPressed(1));
		Phone.canvas.keyReleased(Phone.UP);
		Phone.canvas.updateKeys();
		Phone.canvas.latchKeys();
		assertEquals(0, GameScreen.keysHeld);
	}

	@Test
	public void theBallOnATriggerClearsTheTilesOfItsPath()
	{
		Level level = new Level();
		GameScreen.stage = level;
		level.numX = 10;
		level.numY = 10;
		level.offsetX = 0;
		level.offsetY = 0;
		level.tileMap = new byte[100];
		java.util.Arrays.fill(level.tileMap, (byte) 1);
		// Points (30, 30) -> (80, 30) and (30, 30) -> (30, 60): cells (2..6, 2) and (2, 2..5).
		Level.paths = new short[][] {{30, 30, 80, 30, 30, 60}};
		Actor trigger = new Actor((byte) 20);
		trigger.dataIndex = 0;
		trigger.setPosition((short) 40, (short) 40);
		trigger.reset();
		Hero ball = new Hero();
		ball.setPosition((short) 40, (short) 40);
		ball.collide(trigger, 36, 36, 44, 44);
		assertEquals(-1, trigger.animation);
		for (int row = 0; row < 10; row++)
			for (int col = 0; col < 10; col++)
			{
				boolean cleared = (row >= 2 && row <= 3 && col >= 2 && col <= 6) || (col >= 2 && col <= 3 && row >= 2 && row <= 5);
				assertEquals("cell " + col + "," + row, cleared ? 0 : 1, level.tileMap[row * 10 + col]);
			}
		// Clipped to the map: a lane past the edge writes nothing outside it.
		level.setTiles(2, (short) 100, (short) 0, (short) 200, (short) 0, (byte) 5);
		assertEquals(5, level.tileMap[9]);
		assertEquals(5, level.tileMap[19]);
		assertEquals(1, level.tileMap[20 + 9]);
	}

	@Test
	public void moveAlongPathArrivesAndSnapsOnTheEndPoint()
	{
		Actor a = new Actor((byte) 21);
		short[] path = {0, 0, 10, 3};
		a.setPosition((short) 0, (short) 0);
		assertFalse(a.moveAlongPath(path, 0, 1, 30 << 16, (short) 100));
		assertEquals(0, a.direction);
		assertTrue(a.posX > 0 && a.posX < 10);
		assertTrue(a.moveAlongPath(path, 0, 1, 30 << 16, (short) 1000));
		assertEquals(10, a.posX);
		assertEquals(3, a.posY);
		assertEquals(10 << 16, a.preciseX);
		// Back along the longer vertical axis: direction up.
		short[] up = {10, 3, 10, -20};
		assertFalse(a.moveAlongPath(up, 0, 1, 30 << 16, (short) 100));
		assertEquals(1, a.direction);
	}
}
