/*
 * Ties the MIDlet lifecycle to one static Game: the first start creates it, shows it and runs it
 * on a new thread; later starts reshow and resume it; pause pauses it; destroy calls Game.stop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMidlet extends MIDlet {
	static cMidlet instance;
	static Game screen = null;
	static Display display = null;

	public cMidlet() {
   	instance = this;
	}

	public final void startApp() {
		if(display == null)
			display = Display.getDisplay(this);
		// A non-null screen means startApp is running again after a pause, so the existing Game is
		// resumed instead of another Game and thread being created.
		if (screen == null) {
			 screen = new Game(instance);
       display.setCurrent(screen);
        new Thread(screen).start();
		}	
		else{ 
			display.setCurrent(screen);
			screen.resumeGame();
		}		
	}
	
	public final void pauseApp() {
    notifyPaused();
    screen.pauseGame();
		}

	public final void destroyApp(final boolean unconditional) {
    if (screen != null) {
    	Game.stop(true);
    }
    notifyDestroyed();
		}
}
