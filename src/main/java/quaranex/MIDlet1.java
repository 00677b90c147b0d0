/*
 * Application entry point: builds the game canvas, shows it on start, and keeps a static instance
 * so exit can end the application.
 */
package quaranex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDlet1 extends MIDlet {
	
	static MIDlet1 instance;
	GameCanvas canvas;
	
	public MIDlet1() {
		canvas = new GameCanvas();
		instance = this;
	}
	
	public void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
	}
	
	public void pauseApp() {
	}
	
	public void destroyApp(boolean unconditional) {
	}
	
	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	
}
