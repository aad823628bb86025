/*
 * Drives the MIDlet's lifecycle through the emulator: start shows a scrolling background, the
 * player and enemies; the host's pause freezes every position and resume moves them again;
 * destroyApp leaves later startApp calls showing nothing, even for a second MIDlet started in the
 * same VM; and loadImage returns an image or null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.Layer;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MidletTest extends GameFixture {

	private Layer background() {
		// GameScreen appends the scroller's layer last and inserts enemies in front of it, so the
		// background stays the bottom layer.
		return game.layerManager.getLayerAt(game.layerManager.getSize() - 1);
	}

	/** Where the background and every shot and enemy stand. */
	private String snapshot() {
		StringBuilder text = new StringBuilder().append(background().getY());
		for (int i = 0; i < game.playerShots.size(); i++) {
			text.append(' ').append(((Actor) game.playerShots.elementAt(i)).getY());
		}
		for (int i = 0; i < game.actors.size(); i++) {
			text.append(' ').append(((Actor) game.actors.elementAt(i)).getY());
		}
		return text.toString();
	}

	@Test
	public void startShowsTheScrollingBackgroundThePlayerAndEnemies() {
		assertTrue(game.isShown());
		assertTrue(inLayers(game.player));
		int y = background().getY();
		waitFor(() -> background().getY() != y);
		waitFor(() -> !game.actors.isEmpty());
	}

	@Test
	public void pauseStopsTheLoopAndStartResumesIt() throws Exception {
		waitFor(() -> !game.playerShots.isEmpty());
		pause();
		String paused = snapshot();
		sleep(400);
		assertEquals(paused, snapshot());
		resume();
		waitFor(() -> !snapshot().equals(paused));
	}

	@Test
	public void exitTearsDownEveryMidletOnce() throws Exception {
		// The second MIDlet in the same VM is torn down as well.
		for (ShootaDelic started = midlet; started != null; started = started == midlet ? start()
				: null) {
			game = (GameScreen) Display.getDisplay(started).getCurrent();
			started.destroyApp(true);
			waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof ShootaDelic));
			String stopped = snapshot();
			started.startApp(); // shows nothing: the host has let the MIDlet go
			sleep(300);
			assertEquals(stopped, snapshot());
		}
	}

	@Test
	public void loadImageGivesTheResourceOrNull() {
		// player.png is 32 pixels wide; a resource that is not found gives null rather than an
		// exception.
		assertEquals(32, ShootaDelic.loadImage("/player.png").getWidth());
		assertNull(ShootaDelic.loadImage("/missing.png"));
	}
}
