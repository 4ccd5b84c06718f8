/*
 * Drives a MIDP game loop: a thread repaints until GameScreen.state reaches 127. Each paint feeds
 * queued keys, a clamped frame time and resume handling into GameScreen around its update. Key
 * events from the system thread become bit masks in a small queue, and updateKeys and latchKeys
 * fold them into GameScreen.keysHeld before and after each update. Static helpers read
 * little-endian values from one shared resource stream, keep a single save record in a record
 * store, give random numbers and load PNG sprites.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
	public boolean paused;
	public GameCanvas()
	{
		paused = false;
		setFullScreenMode(true);
		game = new GameScreen();
		GameScreen.screenWidth = getWidth();
		GameScreen.screenHeight = getHeight();
		lastTime = currentTime();
		random = new Random();
		// The generator is seeded with the start time.
		random.setSeed(lastTime);
	}
	public static final int nextRandom(int max)
	{
		// A max of 0 returns 0, so the modulo never divides by zero. Otherwise the sign is flipped
		// and the remainder taken: nextInt -17 with max 5 gives 17 % 5 = 2.
		if(max == 0)
			return 0;
		int r = random.nextInt();
		if(r < 0)
			r = -r;
		return(r % max);
	}
	public static final long currentTime()
	{
		return(System.currentTimeMillis());
	}
	private static final int MAX_FRAME_TIME = 256;
	public long lastTime;
	public final void updateElapsed()
	{
		long currentTime = currentTime();
		// The gap in milliseconds is clamped to 0..256. A 400 ms stall gives 256, a clock that
		// steps back gives 0, and 16 stays 16.
		GameScreen.frameDelta = (short)(currentTime - lastTime > MAX_FRAME_TIME ? MAX_FRAME_TIME : currentTime - lastTime < 0 ? 0 : currentTime - lastTime);
		lastTime = currentTime;
	}
	// Maps a device key code to the game's key bit mask
	public final int mapKeyCode(int keyCode)
	{
		switch(keyCode)
		{
			case -8:
			return(524288);
			case -7:
			return(64);
			case -6:
			return(32);
			case -5:
			return(16);
			case Canvas.KEY_POUND:
			return(131072);
			case Canvas.KEY_STAR:
			return(262144);
			// The masks for keys 2, 4, 5, 6 and 8 share a bit with a direction or a negative-code
			// result. For example, 513 has bit 0 like UP's 4194305, so a test on that bit matches
			// both keys.
			case KEY_NUM0:
			return(128);
			case KEY_NUM1:
			return(256);
			case KEY_NUM2:
			return(513);
			case KEY_NUM3:
			return(1024);
			case KEY_NUM4:
			return(2052);
			case KEY_NUM5:
			return(4112);
			case KEY_NUM6:
			return(8200);
			case KEY_NUM7:
			return(16384);
			case KEY_NUM8:
			return(32770);
			case KEY_NUM9:
			return(65536);
		}
		if(keyCode == -5 || keyCode == -6 || keyCode == -7)
		{
			return(0);
		}
		// All other codes go through getGameAction, and a code with no mapping gives 0.
		switch(getGameAction(keyCode))
		{
			case UP:
			return(4194305);
			case LEFT:
			return(1048580);
			case RIGHT:
			return(2097160);
			case DOWN:
			return(8388610);
		}
		return(0);
	}
	public final void keyPressed(int keyCode)
	{
		if(paused)
			return;
		// Once ten events are queued, further events are dropped until latchKeys empties the
		// queue.
		if(keyCount >= keyQueue.length)
			return;
		keyCode = mapKeyCode(keyCode);
		// A key with no mapping is still queued, with mask 0, which changes no held bits.
		keyQueue[keyCount++] = (1 << 24) | keyCode;
	}
	public final void keyReleased(int keyCode)
	{
		if(paused)
			return;
		if(keyCount >= keyQueue.length)
			return;
		keyCode = mapKeyCode(keyCode);
		keyQueue[keyCount++] = keyCode;
	}
	// Bit 24 marks a press; the low 24 bits hold the key mask
	public static int[] keyQueue = new int[10];
	public static int keyCount = 0;
	public final void updateKeys()
	{
		int i, pressed, keyCode;
		// All presses are applied before any release, so every pressed bit in the batch is set
		// first.
		for(i = 0; i < keyCount; i++)
		{
			pressed = (keyQueue[i] >> 24) == 1 ? 1 : 0;
			keyCode = keyQueue[i] & 0x00FFFFFF;
			if(pressed != 0)
				GameScreen.keysHeld |= keyCode;
		}
		for(i = 0; i < keyCount; i++)
		{
			pressed = (keyQueue[i] >> 24) == 1 ? 1 : 0;
			keyCode = keyQueue[i] & 0x00FFFFFF;
			if(pressed == 0)
			{
				int j = 0;
				// A release clears its bits here only when no press of the same mask is in this
				// batch. So a key pressed and released within one frame still counts as held for
				// this update.
				for(; j < keyCount; j++)
				{
					if((keyQueue[j] & 0x00FFFFFF) == keyCode && (keyQueue[j] >> 24) == 1)
						break;
				}
				if(j == keyCount)
					GameScreen.keysHeld &= ~keyCode;
			}
		}
	}
	public final void latchKeys()
	{
		// After the update, releases are applied without that check, so a key tapped within the
		// frame is cleared now. The queue is then emptied and keysHeld is copied into
		// keysPrevious.
		for(int i = 0; i < keyCount; i++)
		{
			boolean pressed = (keyQueue[i] >> 24) == 1;
			final int keyCode = keyQueue[i] & 0x00FFFFFF;
			if(!pressed)
				GameScreen.keysHeld &= ~keyCode;
		}
		keyCount = 0;
		GameScreen.keysPrevious = GameScreen.keysHeld;
	}
	public static GameScreen game = null;
	public boolean resumed = false;
	public final void showNotify()
	{
		// A show after a hide sets resumed, which the next paint acts on.
		if(paused)
			resumed = true;
		paused = false;
	}
	public final void hideNotify()
	{
		// game.pause runs only on the first hide, not on repeats.
		if(!paused)
			game.pause();
		paused = true;
	}
	
	public final void paint(Graphics g)
	{
		GameScreen.graphics = g;
		// Keys and time are taken in before game.update, and latchKeys runs after it, so the
		// update sees this frame's input.
		updateKeys();
		updateElapsed();
		if(resumed)
		{
			// On resume, queued input and the elapsed time are dropped before the game returns to
			// its menu.
			resumed = false;
			GameScreen.clearInput();
			keyCount = 0;
			GameScreen.frameDelta = 0;
			game.returnToMenu();
		}
		game.update();
		latchKeys();
	}
	public final void run()
	{
		while(GameScreen.state != 127)
		{
			// While paused, the loop only yields and keeps polling until showNotify clears the
			// flag.
			if(!paused)
			{
				repaint();
				serviceRepaints();
				try
				{
					Thread.sleep(5);
				}
				catch(Exception e) {}
			}
			else // paused is true
				Thread.yield();
		}
		GameScreen.midlet.destroyApp(false);
		GameScreen.midlet.notifyDestroyed();
	}
	public static Random random;
	public static InputStream resourceStream;
	public static final void openResource(String fileName)
	{
		// The leading slash makes the path absolute from the root of the class path. A missing
		// resource leaves the stream null, and each reader then returns 0 through its catch.
		resourceStream = "a".getClass().getResourceAsStream("/" + fileName);
	}
	public static final void closeResource()
	{
		try
		{
			resourceStream.close();
		}
		catch(Exception e) {}
		resourceStream = null;
	}
	public static final byte readByte()
	{
		try
		{
			// At the end of the stream read gives -1, which the mask turns into 0xFF, so the byte
			// reads as -1.
			return((byte)(resourceStream.read() & 0xFF));
		}
		catch(Exception e) {}
		return(0);
	}
	public static final short readShort()
	{
		try
		{
			final int byte0 = resourceStream.read() & 0xFF;
			final int byte1 = resourceStream.read() & 0xFF;
			// Little-endian: the bytes 0x34 then 0x12 give 0x1234.
			return((short)(byte0 | (byte1 << 8)));
		}
		catch(Exception e) {}
		return(0);
	}
	public static final int readInt()
	{
		try
		{
			final int byte0 = resourceStream.read() & 0xFF;
			final int byte1 = resourceStream.read() & 0xFF;
			final int byte2 = resourceStream.read() & 0xFF;
			final int byte3 = resourceStream.read() & 0xFF;
			// Little-endian: the bytes 01 00 00 80 give 0x80000001.
			return(byte0 | (byte1 << 8) | (byte2 << 16) | (byte3 << 24));
		}
		catch(Exception e) {}
		return(0);
	}
	public static final void readBytes(byte[] buffer, int offset, int length)
	{
		try
		{
			// A stream may return fewer bytes than asked, so reading goes on until the block is
			// full or the stream ends.
			int read;
			while(length > 0 && (read = resourceStream.read(buffer, offset, length)) > 0)
			{
				offset += read;
				length -= read;
			}
		}
		catch(Exception e) {}
	}
	private static final String CONFIG_FILE = "simpsons2_conf";
	public static final boolean hasSaveData()
	{
		RecordStore rs;
		RecordEnumeration re;
		boolean r = false;
		try
		{
			// Opening with create set makes an empty store if none exists, and the result is then
			// false.
			rs = RecordStore.openRecordStore(CONFIG_FILE, true);
			re = rs.enumerateRecords(null, null, false);
			r = re.hasNextElement();
			rs.closeRecordStore();
		}
		catch(Exception e) {}
		return(r);
	}
	public static final byte[] loadSaveData()
	{
		byte[] ret = null;
		try
		{
			final RecordStore rs = RecordStore.openRecordStore(CONFIG_FILE, true);
			final RecordEnumeration re = rs.enumerateRecords(null, null, false);
			// The first enumerated record is taken as the save. The result stays null when the
			// store is empty or any step throws.
			if(re.hasNextElement())
			{
				final int recordID = re.nextRecordId();
				try
				{
					ret = rs.getRecord(recordID);
					rs.closeRecordStore();
				}
				catch(Exception e) {}
			}
			rs.closeRecordStore();
		}
		catch(Exception e) {}
		return(ret);
	}
	/**
	 * The record that loadSaveData reads back is overwritten in place, so the store only ever
	 * holds that one record, and a failed write leaves the old save.
	 */
	public static final void writeSaveData(byte[] data)
	{
		try
		{
			final RecordStore r = RecordStore.openRecordStore(CONFIG_FILE, true);
			final RecordEnumeration re = r.enumerateRecords(null, null, false);
			if(re.hasNextElement())
				r.setRecord(re.nextRecordId(), data, 0, data.length);
			else
				r.addRecord(data, 0, data.length);
			r.closeRecordStore();
		}
		catch(Exception e) {}
	}
	public static final Sprite loadSprite(String fileName)
	{
		final Sprite ret = new Sprite();
		try
		{
			// The name gets ".png" appended. On failure, the sprite is returned with a null image
			// and zero size.
			final Image image = Image.createImage("/" + fileName + ".png");
			ret.width = image.getWidth();
			ret.height = image.getHeight();
			ret.image = image;
		}
		catch(Exception e) {}
		return(ret);
	}
}
