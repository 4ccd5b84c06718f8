import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// MIDlet entry point. Keeps itself and the canvas in static fields.
public class CMIDlet extends MIDlet {

	public static CMIDlet instance;
	public static GameCanvas canvas = null;

	public CMIDlet() {
		System.gc();
		instance = this;
	}

	// First call spawns the canvas + game thread. Subsequent calls (after
	// pause) just wake the canvas back up.
	public final void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
			new Thread(canvas).start();
			Display.getDisplay(this).setCurrent(canvas);
			return;
		}
		canvas.showNotify();
	}

	public final void pauseApp() {
		canvas.hideNotify();
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}
}
