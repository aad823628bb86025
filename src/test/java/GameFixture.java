/*
 * Boots ShootaDelic in MicroEmulator's headless host inside the test JVM and gives the tests the
 * running GameScreen, key input, pause and resume, and small actor helpers. boot waits until the
 * display shows a GameScreen, and exit clears debugMode, a static that would otherwise carry into
 * later tests, before destroying the MIDlet. waitFor polls every 10 ms and fails with "timed out"
 * after 30 seconds.
 */
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.Layer;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ShootaDelic in MicroEmulator as the host does, and plays it as a player would.
 */
public abstract class GameFixture {
	protected ShootaDelic midlet;
	protected GameScreen game;

	@Before
	public void boot() {
		midlet = start();
		game = (GameScreen) Display.getDisplay(midlet).getCurrent();
	}

	@After
	public void exit() {
		GameScreen.debugMode = false;
		midlet.destroyApp(true);
	}

	static ShootaDelic start() {
		// Loading the MIDlet with the system class loader makes the host's classes the same ones
		// the tests cast to ShootaDelic and GameScreen.
		Headless.main(new String[] {"--appclassloader", "system", "ShootaDelic"});
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof ShootaDelic && Display
				.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameScreen);
		return (ShootaDelic) MIDletBridge.getCurrentMIDlet();
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(10);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Turns a Canvas game action into the canvas's key code and sends it through the emulator's
	 * display, as a real key would be.
	 */
	void key(int gameAction, boolean down) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		if (down) {
			display.keyPressed(game.getKeyCode(gameAction));
		} else {
			display.keyReleased(game.getKeyCode(gameAction));
		}
	}

	void press(int gameAction) {
		key(gameAction, true);
		// Holding the key for 100 ms spans about two 50 ms loop ticks, so getKeyStates sees it.
		sleep(100);
		key(gameAction, false);
	}

	/** The host's pause: the loop stops, so a test can step the actors itself. */
	void pause() {
		MIDletBridge.getMIDletAccess().pauseApp();
	}

	void resume() throws Exception {
		MIDletBridge.getMIDletAccess().startApp();
	}

	/**
	 * Compares by identity, so only this exact layer counts.
	 */
	boolean inLayers(Layer layer) {
		for (int i = 0; i < game.layerManager.getSize(); i++) {
			if (game.layerManager.getLayerAt(i) == layer) {
				return true;
			}
		}
		return false;
	}

	/** A 16x16 actor with one idle frame and no weapon, placed by its top-left corner. */
	Actor actor(int state, int x, int y) {
		Actor actor = new Actor(game, game.animationFrames[0][0], 16, 16);
		actor.state = (byte) state;
		// attackIndex -1 means no weapon, and index -1 ties the actor to no moveTables row.
		actor.attackIndex = -1;
		actor.scriptIndex = -1;
		actor.index = -1;
		actor.idleFrames = new int[] {0};
		actor.frameDurations = new byte[7];
		actor.moveTo(x, y);
		return actor;
	}

	static int centreX(Actor actor) {
		return actor.posX + (actor.width >> 1);
	}

	static int centreY(Actor actor) {
		return actor.posY + (actor.height >> 1);
	}
}
