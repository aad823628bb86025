/*
 * Checks stage-dependent rules: killing the boss parts moves to stage 2, the margin an enemy may
 * leave the field by depends on stage and kind, the companion tracks the player only in stage 2,
 * and in debug mode losing the last health ends the game. Tests call pause before setting
 * GameScreen statics or driving actors by hand, and call resume before waiting on the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StageTest extends GameFixture {

	/** The enemies on the field that are boss parts of type 1 or 2. */
	private Actor[] bossParts() {
		// Copies the actor list and keeps those whose move table starts with 1 or 2.
		return Arrays.stream(game.actors.toArray()).map(actor -> (Actor) actor)
				.filter(actor -> GameScreen.moveTables[actor.index][0] == 1
						|| GameScreen.moveTables[actor.index][0] == 2)
				.toArray(Actor[]::new);
	}

	@Test
	public void destroyingTheBossPartsAdvancesTheStage() throws Exception {
		waitFor(() -> bossParts().length == 2);
		pause();
		Actor shot = actor(2, 0, 0);
		shot.health = 127;
		for (Actor part : bossParts()) {
			part.onHit(shot);
		}
		assertFalse(GameScreen.companion.isVisible());
		resume();
		waitFor(() -> GameScreen.stage == 2);
		assertTrue(GameScreen.companion.isVisible());
		assertEquals(2, game.partsLeft);
	}

	@Test
	public void stagesTwoToFourWidenTheMarginForTheirKinds() {
		pause();
		// stage, kind, lifeState after an update 30 pixels left of the field
		int[][] cases = {{1, 5, 4}, {2, 5, 0}, {2, 8, 4}, {3, 8, 0}, {3, 5, 4}, {4, 12, 0},
			{4, 9, 4}};
		for (int[] c : cases) {
			GameScreen.stage = c[0];
			Actor enemy = actor(0, -30, 40);
			enemy.health = 1;
			enemy.kind = (byte) c[1];
			enemy.update();
			assertEquals(c[2], enemy.lifeState);
		}
		// At x = -60, kind 12 in stage 4 is still cut off.
		Actor beyond = actor(0, -60, 40); // past the wider margin too
		beyond.health = 1;
		beyond.kind = 12;
		beyond.update();
		assertEquals(4, beyond.lifeState);
	}

	@Test
	public void theCompanionFollowsThePlayerInStageTwoOnly() {
		pause();
		GameScreen.stage = 2;
		game.player.update();
		// The companion sits 20 pixels right of and 5 pixels above the player.
		assertEquals(game.player.posX + 20, GameScreen.companion.posX);
		assertEquals(game.player.posY - 5, GameScreen.companion.posY);
		GameScreen.stage = 3;
		int x = GameScreen.companion.posX;
		game.player.moveTo(10, 10);
		game.player.update();
		assertEquals(x, GameScreen.companion.posX);
	}

	@Test
	public void inDebugModeTheHitThatTakesTheLastHealthEndsTheGame() throws Exception {
		pause();
		GameScreen.debugMode = true;
		game.player.health = 0;
		resume();
		// The game is over once the current MIDlet is no longer a ShootaDelic.
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof ShootaDelic));
		assertTrue(game.player.health < 0);
	}
}
