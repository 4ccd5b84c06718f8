import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// Test helper: MicroEmulator's device without a window, and the game driven as the phone drives it.
public final class Phone
{
	/**
	 * Key codes as passed to keyPressed and keyReleased.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	public static Emulator emulator;
	public static CMIDlet midlet;
	public static GameCanvas canvas;
	public static Image screen;

	static
	{
		final EmulatorContext context = new EmulatorContext()
		{
			final DisplayComponent display = new NoUiDisplayComponent();
			final InputMethod input = new J2SEInputMethod();
			final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			final FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			// Resources are read from the test class path.
			public java.io.InputStream getResourceAsStream(String name) { return "a".getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		emulator = new Emulator(context);
		emulator.property("MIDlet-Version", "1.0.0");
		List<String> params = new ArrayList<String>();
		// Record stores kept in memory: saves last only while this JVM runs, so they carry over
		// between tests.
		params.add("--rms");
		params.add("memory");
		emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		// The 176 by 220 image that every frame paints into.
		screen = Image.createImage(176, 220);
	}

	// The emulator with the suite's properties, and a record of the MIDlet's end.
	public static final class Emulator extends Common
	{
		public volatile boolean destroyed;
		Emulator(EmulatorContext context) { super(context); }
		/**
		 * Writes into the suite's descriptor attributes, which the MIDlet reads as its properties.
		 */
		public void property(String name, String value) { jad.getMainAttributes().putValue(name, value); }
		/**
		 * Called off the test thread; volatile so a polling test sees it.
		 */
		public void notifyDestroyed(org.microemu.MIDletContext context) { destroyed = true; }
	}

	// A new start of the MIDlet, as the phone does it: startApp makes the canvas and its thread.
	public static void start()
	{
		// Music left playing by an earlier start shares GameCanvas's resource stream with loading.
		for (int i = 0; i < 500 && SoundManager.queueCount != 0; i++)
			sleep(10);
		org.junit.Assert.assertEquals("sound queue drained", 0, SoundManager.queueCount);
		// A phone starts the game, and so its sound worker, once: the worker of an earlier start is
		// ended before the next start makes its own, by an empty entry that it throws on.
		for (Thread worker : Thread.getAllStackTraces().keySet())
			if (worker.getClass().getEnclosingClass() == SoundManager.class)
			{
				// The no-op handler keeps the worker's exception off the output.
				worker.setUncaughtExceptionHandler((thread, e) -> {});
				SoundManager.queue[0] = null;
				SoundManager.queueCount = 1;
				while (worker.isAlive())
					sleep(1);
				// Head and count back to 0, so the new worker starts on an empty queue.
				SoundManager.queueCount = SoundManager.queueHead = 0;
			}
		// Cleared first, so canvas below is the one this startApp made.
		CMIDlet.canvas = null;
		midlet = new CMIDlet();
		midlet.startApp();
		canvas = CMIDlet.canvas;
	}

	// One frame of ms milliseconds: the canvas's lastTime is set back so the game steps that far.
	public static void frame(int ms)
	{
		// The step is ms plus whatever real time passes before paint reads the clock.
		canvas.lastTime = GameCanvas.currentTime() - ms;
		canvas.paint(screen.getGraphics());
	}

	public static void run(int ms)
	{
		// Steps of 50 ms, so ms is rounded up: run(120) plays three frames, 150 ms.
		for (int t = 0; t < ms; t += 50)
			frame(50);
	}

	public static void tap(int keyCode)
	{
		// A frame while held, so the press is seen, and another after release, so the release is
		// seen.
		canvas.keyPressed(keyCode);
		frame(20);
		canvas.keyReleased(keyCode);
		frame(20);
	}

	public static void hold(int keyCode, int ms)
	{
		canvas.keyPressed(keyCode);
		run(ms);
		canvas.keyReleased(keyCode);
		frame(20);
	}

	// Boots to the title menu with sound off.
	public static void toMenu()
	{
		start();
		frame(20);
		tap(RIGHT_SOFT);
		run(9100);
		// Fire opens the title menu before its 2 s wait ends.
		tap(FIRE);
	}

	// Saves progress at level n (ratings of the levels before it at 1) and plays it from the title:
	// Play, Continue, then frames until the level runs.
	public static void playLevel(int n)
	{
		// Byte 0 is sound (off), byte 1 is the level, and byte 2 + i holds the stars of level i.
		byte[] save = new byte[19];
		save[1] = (byte) n;
		for (int i = 0; i < n; i++)
			save[2 + i] = 1;
		GameCanvas.writeSaveData(save);
		toMenu();
		tap(LEFT_SOFT);
		tap(LEFT_SOFT);
		// Up to 10 frames for the level to load and reach state 3.
		for (int i = 0; i < 10 && GameScreen.state != 3; i++)
			frame(20);
	}

	// Plays level n past its hint: the hint text shows in the scroll box after 200 ms, and the right
	// soft key goes back to play.
	public static void playPastHint(int n, int hint)
	{
		playLevel(n);
		run(250);
		org.junit.Assert.assertEquals(9, GameScreen.state);
		org.junit.Assert.assertEquals(hint, GameScreen.instance.textId);
		tap(RIGHT_SOFT);
		org.junit.Assert.assertEquals(3, GameScreen.state);
	}

	// Holds a key until done holds or ms pass.
	public static void walk(int keyCode, java.util.function.BooleanSupplier done, int ms)
	{
		canvas.keyPressed(keyCode);
		// done is checked before each frame. If it already holds, only the release frame runs.
		for (int t = 0; t < ms && !done.getAsBoolean(); t += 50)
			frame(50);
		canvas.keyReleased(keyCode);
		frame(20);
	}

	public static Hero2 player()
	{
		return GameScreen.stage.playerActor;
	}

	public static Enemy guard(int entity)
	{
		return (Enemy) GameScreen.stage.entities[entity];
	}

	public static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha dropped, so results compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}
}
