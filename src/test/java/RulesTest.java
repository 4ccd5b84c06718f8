/*
 * Tests single rules of the game code on hand-built state after one start of the MIDlet: key
 * latching, clearing tiles by a trigger, moving along a path, areas, walls and the camera, block
 * reads, text wrapping and drawing flipped tiles. Several tests build a Level, assign it to
 * GameScreen.stage and fill its map fields by hand. Their assertions imply square 12 px tiles, so
 * a map spans numX * 12 by numY * 12 pixels from offsetX and offsetY. Where a test swaps a shared
 * static such as the string tables, it puts the old one back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Rules the jobs rest on that need no level file.
public class RulesTest
{
	/**
	 * One start and a frame create the canvas and GameScreen.instance that the key and text tests
	 * use.
	 */
	@BeforeClass
	public static void load()
	{
		Phone.start();
		Phone.frame(20);
	}

	@Test
	public void aTapInsideOneFrameIsHeldForThatFrameOnly()
	{
		// Clears key state left by earlier tests, so only this press counts.
		GameScreen.clearInput();
		Phone.canvas.keyPressed(Phone.FIRE);
		Phone.canvas.keyReleased(Phone.FIRE);
		// updateKeys takes in the press and release that came between frames, so fire (bit 16)
		// counts as just pressed for this frame. latchKeys then drops it because no key is down,
		// leaving no queued keys.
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
		// UP sets bit 1 and bit 0x400000 together. After a latch it is held but no longer just
		// pressed.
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
		// Every cell starts at 1, so cleared cells read 0.
		java.util.Arrays.fill(level.tileMap, (byte) 1);
		// Points (30, 30) -> (80, 30) and (30, 30) -> (30, 60): cells (2..6, 2) and (2, 2..5).
		Level.paths = new short[][] {{30, 30, 80, 30, 30, 60}};
		// Trigger type 20 uses path 0. Ball contact with the box 36 to 44 around (40, 40) removes
		// the trigger (animation -1) and zeroes its lanes.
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
				// Each lane is two cells wide. With 30 / 12 = 2, 80 / 12 = 6 and 60 / 12 = 5, the
				// x lane covers cols 2 to 6 on rows 2 and 3, and the y lane covers rows 2 to 5 on
				// cols 2 and 3.
				boolean cleared = (row >= 2 && row <= 3 && col >= 2 && col <= 6) || (col >= 2 && col <= 3 && row >= 2 && row <= 5);
				assertEquals("cell " + col + "," + row, cleared ? 0 : 1, level.tileMap[row * 10 + col]);
			}
		// Clipped to the map: a lane past the edge writes nothing outside it.
		level.setTiles(2, (short) 100, (short) 0, (short) 200, (short) 0, (byte) 5);
		// x 100 is col 8 and x 200 lies past col 9, so cols 8 and 9 of rows 0 and 1 take 5 while
		// row 2 keeps 1.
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
		// A 100 ms step covers only part of the 10 px, so the actor has not arrived, and direction
		// is 0 because x is the longer axis.
		assertFalse(a.moveAlongPath(path, 0, 1, 30 << 16, (short) 100));
		assertEquals(0, a.direction);
		assertTrue(a.posX > 0 && a.posX < 10);
		// A 1000 ms step would overshoot, so the actor lands exactly on (10, 3), and its
		// fixed-point x is set to 10 << 16 as well.
		assertTrue(a.moveAlongPath(path, 0, 1, 30 << 16, (short) 1000));
		assertEquals(10, a.posX);
		assertEquals(3, a.posY);
		assertEquals(10 << 16, a.preciseX);
		// Back along the longer vertical axis: direction up.
		short[] up = {10, 3, 10, -20};
		assertFalse(a.moveAlongPath(up, 0, 1, 30 << 16, (short) 100));
		assertEquals(1, a.direction);
	}

	@Test
	public void levelAreasWallsAndTheCameraClamp()
	{
		Level level = new Level();
		GameScreen.stage = level;
		level.areaX1 = new short[] {10, 0};
		level.areaY1 = new short[] {10, 0};
		level.areaX2 = new short[] {20, 100};
		level.areaY2 = new short[] {20, 100};
		level.areaTypes = new byte[] {3, 1};
		// Area bounds are inclusive, and area 0, listed first, wins where the two overlap. A point
		// outside every area gives -1.
		assertEquals(3, level.areaAt(10, 20));
		assertEquals(3, level.areaAt(20, 10));
		assertEquals(1, level.areaAt(21, 10));
		assertEquals(1, level.areaAt(100, 100));
		assertEquals(-1, level.areaAt(101, 50));

		level.numX = 30;
		level.numY = 40;
		level.offsetX = 12;
		level.offsetY = 24;
		// tileMap picks an entry of tileTypes: 0x0100 can be walked, 0x0500 blocks, and 0xfd00
		// blocks because it has the 0x400 bit.
		level.tileTypes = new short[] {0x0100, 0x0500, (short) 0xfd00};
		level.tileMap = new byte[30 * 40];
		level.tileMap[1] = 1;
		level.tileMap[2] = 2;
		assertFalse(level.isBlocked(12, 24));
		// The point (24, 35) is col 1, row 0 of a map that starts at (12, 24), which is tile 1.
		assertTrue(level.isBlocked(12 + 12, 24 + 11));
		assertTrue("0xfd00 carries 0x400", level.isBlocked(12 + 24, 24));
		// The map spans x 12 to 372 and y 24 to 504, and points outside it count as walls.
		assertTrue("right of the map", level.isBlocked(12 + 360, 30));
		assertTrue("below the map", level.isBlocked(30, 24 + 480));
		assertTrue("left of the map", level.isBlocked(-1, 30));

		level.playerActor = new Hero2();
		level.mode = 1;
		// Mode 1 clamps the camera target to the map for a 176 by 208 view: at least (12, 24), at
		// most (372 - 176, 504 - 208).
		level.moveCameraTo(-50, -50);
		assertEquals(12, level.targetX);
		assertEquals(24, level.targetY);
		level.moveCameraTo(1000, 1000);
		assertEquals(12 + 360 - 176, level.targetX);
		assertEquals(24 + 480 - 208, level.targetY);
		// Mode 0 with the player walking keeps the view's bottom no lower than 24 px below the spawn.
		level.mode = 0;
		level.playerActor.state = 5;
		level.playerActor.spawnY = 300;
		level.moveCameraTo(100, 200);
		// A bottom of 300 + 24 = 324 gives a top of 324 - 208 = 116.
		assertEquals(300 + 24 - 208, level.targetY);
		// centerCamera sets camY outright. moveCamera then eases toward the target, from 50 to 57
		// and then to 60.
		level.centerCamera(100, 50);
		assertEquals(50, level.camY);
		level.moveCameraTo(100, 60);
		level.moveCamera((short) 64);
		assertEquals(57, level.camY);
		level.moveCamera((short) 64);
		assertEquals(60, level.camY);
	}

	@Test
	public void aBlockIsReadWholeFromAStreamThatGivesItInParts()
	{
		// SequenceInputStream returns at most the rest of its current stream on each read, here 2
		// bytes and then 3, so readBytes must loop to fill all 5.
		GameCanvas.resourceStream = new java.io.SequenceInputStream(new java.io.ByteArrayInputStream(new byte[] {1, 2}), new java.io.ByteArrayInputStream(new byte[] {3, 4, 5}));
		byte[] block = new byte[5];
		GameCanvas.readBytes(block, 0, 5);
		GameCanvas.closeResource();
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, block);
	}

	@Test
	public void aLineThatStartsWithASlashBeforeAWordWiderThanThePanelIsCutAtTheWidth()
	{
		byte[] strings = GameScreen.stringData;
		short[] offsets = GameScreen.stringOffsets;
		// Swaps in a table of one string. The old tables go back before any assert, so a failure
		// leaves the text intact for other tests.
		GameScreen.stringData = "ab /wwwwwwwwwwwwwwwwwwww\0".getBytes();
		GameScreen.stringOffsets = new short[] {0};
		int lines = GameScreen.instance.wrapText(0, 30, 36);
		GameScreen.stringData = strings;
		GameScreen.stringOffsets = offsets;
		// The first line ends after "ab " at 3. The slashed word of 20 w's is too wide for the
		// panel, so it is cut across lines that each hold at least one byte, and the last ends at
		// 24, just before the terminator.
		assertEquals(3, GameScreen.lineEnd[0]);
		assertEquals(3, GameScreen.lineStart[1]);
		for (int i = 1; i < lines; i++)
			assertTrue("line " + i, GameScreen.lineEnd[i] > GameScreen.lineStart[i]);
		assertEquals(24, GameScreen.lineEnd[lines - 1]);
	}

	@Test
	public void aVerticallyFlippedTileClippedAtTheTopOrBottomShowsItsOwnRows()
	{
		// Source rows 0 to 11 in blues 0, 20, ..., 220.
		Image tile = Image.createImage(12, 12);
		Graphics g = tile.getGraphics();
		for (int row = 0; row < 12; row++)
		{
			g.setColor(0, 0, row * 20);
			g.fillRect(0, row, 12, 1);
		}
		ScrollBuffer buffer = new ScrollBuffer(12, 12);
		buffer.clipW = 12;
		buffer.clipH = 12;
		int[] rgb = new int[1];
		// Transform 2 flips the tile upside down. Cut at the bottom, it shows its bottom rows.
		buffer.drawTile(tile, 0, 0, 6, 2);
		buffer.buffer.getRGB(rgb, 0, 1, 0, 6, 1, 1);
		assertEquals(11 * 20, rgb[0] & 0xff);
		// Cut at the top, it shows its top rows.
		buffer.drawTile(tile, 0, 0, -6, 2);
		buffer.buffer.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		assertEquals(5 * 20, rgb[0] & 0xff);
	}
}
