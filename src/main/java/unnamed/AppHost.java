/*
 * Creates the game canvas and its loop thread on the first start, brings the same canvas back on
 * later starts, and stops the loop and sound when the MIDlet is destroyed.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas on the first start, shows it full screen and runs its loop.
 */
public class AppHost extends MIDlet {
	private static AppHost instance;

	private GameScreen screen;
	private boolean destroyed;

	public AppHost() {
		instance = this;
	}

	public static AppHost getInstance() {
		return instance;
	}

	protected void startApp() {
		if (this.screen == null) {
			// UiView gets the MIDlet before the canvas exists, and the canvas's run loop starts
			// only after it is on screen.
			UiView.setMidlet(this);
			this.screen = new GameScreen();
			this.screen.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(this.screen);
			new Thread(this.screen).start();
			return;
		}
		// Later starts reuse the running canvas and only make it visible again.
		Display.getDisplay(this).setCurrent(this.screen);
		this.screen.showNotify();
	}

	protected void pauseApp() {
		if (this.screen != null) {
			this.screen.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional) {
		// Guards against a second call.
		if (this.destroyed) {
			return;
		}
		this.destroyed = true;
		if (this.screen != null) {
			this.screen.running = false;
			this.screen.stopAll();
		}
		this.notifyDestroyed();
	}
}
