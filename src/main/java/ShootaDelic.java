import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ShootaDelic extends MIDlet {
 
    private GameScreen game;
    private boolean running = true;
    private boolean destroyed;

    
    public ShootaDelic() {
        game = new GameScreen(this);
    }

    public final void startApp() {
        if (running) {
			Display.getDisplay(this).setCurrent(game);
			game.startThread();
		}
    }

    public final void pauseApp() {
		game.stopThread();
    }

    public final void destroyApp(boolean unconditional) {
		// destroyed holds per MIDlet, so the teardown below runs only once even if destroyApp is
		// called again.
		if (!destroyed) {
			destroyed = true;
			game.stopThread();
			Display.getDisplay(this).setCurrent(null);
			notifyDestroyed();
			// Cleared after teardown so a later startApp call no longer shows the game or starts
			// its thread.
			running = false;
		}
    }


	static Image loadImage(String r) {
        // Returns null if the image cannot be loaded
        Image img = null;

        try {
            img = Image.createImage(r);
        } catch (IOException e) {}

        return img;
    }

}
