/*
 * Plays the running game the way a player would, with held keys and waits on its live state,
 * pausing the loop whenever a test needs to read or change state without racing the loop. Tests
 * cover movement clamped to the field, the homing gun's limited count and its fall back to row 0,
 * enemies following their moveTables paths and firing, hits and kills, piercing, shots returning
 * to their pools, and effects leaving the layers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest extends GameFixture {

	private static int distance(Actor a, Actor b) {
		return Math.abs(centreX(a) - centreX(b)) + Math.abs(centreY(a) - centreY(b));
	}

	@Test
	public void directionKeysMoveThePlayerInsideTheField() {
		for (int action : new int[] {Canvas.LEFT, Canvas.DOWN}) {
			key(action, true);
			// For LEFT only x must reach 0; for DOWN, y must also reach the bottom edge.
			waitFor(() -> game.player.posX == 0 && (action == Canvas.LEFT
					|| game.player.posY == GameScreen.fieldHeight - game.player.height));
			sleep(200); // held on against the edge
			assertEquals(0, game.player.posX);
			// The player starts two heights above the bottom (fieldHeight - 32), and DOWN clamps
			// it to one height above (fieldHeight - 16).
			assertEquals(GameScreen.fieldHeight - (action == Canvas.LEFT ? 32 : 16),
					game.player.posY);
			key(action, false);
		}
	}

	@Test
	public void thePlayerFiresHomingShotsUntilTheirCountRunsOut() throws Exception {
		waitFor(() -> !game.playerShots.isEmpty());
		pause();
		assertEquals(1, game.player.attackIndex);
		// The gun starts with 20 homing shots, so having fired any lowers the count.
		assertTrue(game.player.attackCounts[1] < 20);
		Actor target = (Actor) game.actors.elementAt(0);
		game.player.performAttack();
		Actor shot = (Actor) game.playerShots.lastElement();
		int before = distance(shot, target);
		for (int i = 0; i < 5; i++) {
			shot.update();
		}
		// Five updates bring the homing shot closer to the first enemy.
		assertTrue(distance(shot, target) < before);
		game.player.attackCounts[1] = 0;
		resume();
		// With the count at 0, the player switches to row 0, which has no limit and keeps firing.
		waitFor(() -> game.player.attackIndex == 0);
		int fired = game.playerShots.size();
		waitFor(() -> game.playerShots.size() != fired);
	}

	@Test
	public void aHomingVolleyAtAnEnemyBelowGivesItsShotBack() {
		waitFor(() -> !game.actors.isEmpty() && ((Actor) game.actors.elementAt(0)).posY > 0);
		pause();
		game.player.attackIndex = 1;
		game.player.attackCounts[1] = 20;
		// At y 0 the enemy is below the player; the volley ends with as many idle shots as before,
		// so any shot it took was returned.
		game.player.moveTo(game.player.posX, 0);
		int idle = game.countIdleCharacters((byte) 0);
		game.player.performAttack();
		assertEquals(idle, game.countIdleCharacters((byte) 0));
	}

	@Test
	public void enemiesFlyInOnTheirPathsAndFire() throws Exception {
		pause();
		// Stops the player firing, so no kill can end the first enemy before it reaches its point.
		game.player.attackIndex = -1;
		resume();
		waitFor(() -> !game.actors.isEmpty());
		Actor first = (Actor) game.actors.elementAt(0);
		assertEquals(0, first.index);
		// Row 0 flies from (88, -8) down to (88, 50), where it waits.
		waitFor(() -> centreY(first) == 50);
		assertEquals(88, centreX(first));
		waitFor(() -> !game.enemyShots.isEmpty());
	}

	@Test
	public void shotsDestroyEnemiesWithABurstAndEnemyShotsHitThePlayer() {
		waitFor(() -> GameScreen.kills > 0);
		waitFor(() -> !game.effects.isEmpty());
		waitFor(() -> GameScreen.hitsTaken > 0);
	}

	@Test
	public void aShotThatHitsGoesUnlessItPierces() throws Exception {
		pause();
		Actor shooter = actor(0, 80, 40);
		// Row 9 fires two shots, and this test clears pierces on one of them.
		shooter.attackIndex = 9; // two piercing shots
		shooter.performAttack();
		Actor plain = (Actor) game.enemyShots.elementAt(game.enemyShots.size() - 2);
		Actor piercing = (Actor) game.enemyShots.lastElement();
		plain.pierces = false;
		plain.moveTo(game.player.posX + 6, game.player.posY + 2);
		piercing.moveTo(game.player.posX + 6, game.player.posY + 2);
		int hits = GameScreen.hitsTaken;
		resume();
		waitFor(() -> !game.enemyShots.contains(plain));
		pause();
		assertTrue(game.enemyShots.contains(piercing));
		// The piercing shot survives its hit and hits again on later ticks, so hitsTaken rises by
		// at least 2.
		assertTrue(GameScreen.hitsTaken >= hits + 2);
	}

	@Test
	public void shotsGoBackToTheirPoolsWhenTheyLeave() throws Exception {
		waitFor(() -> GameScreen.kills > 1); // many more shots fired than a pool holds
		pause();
		// Pool sizes from shotTypes: 24 player shots and 64 enemy shots, each either idle or in
		// its list.
		assertEquals(24, game.countIdleCharacters((byte) 0) + game.playerShots.size());
		assertEquals(64, game.countIdleCharacters((byte) 1) + game.enemyShots.size());
	}

	@Test
	public void burstsVanishOnTheirLastFrame() throws Exception {
		waitFor(() -> !game.effects.isEmpty());
		pause();
		Actor effect = (Actor) game.effects.elementAt(0);
		assertTrue(inLayers(effect));
		resume();
		waitFor(() -> !game.effects.contains(effect));
		pause();
		// The effect is removed once it shows the last of its idle frames.
		assertEquals(effect.idleFrames.length - 1, effect.getFrame());
		assertFalse(inLayers(effect));
	}
}
