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
			waitFor(() -> game.player.posX == 0 && (action == Canvas.LEFT
					|| game.player.posY == GameScreen.fieldHeight - game.player.height));
			sleep(200); // held on against the edge
			assertEquals(0, game.player.posX);
			assertEquals(GameScreen.fieldHeight - (action == Canvas.LEFT ? 32 : 16),
					game.player.posY);
			key(action, false);
		}
	}

	@Test
	public void thePlayerFiresHomingShotsUntilTheirCountRunsOut() throws Exception {
		waitFor(() -> !game.effectList.isEmpty());
		pause();
		assertEquals(1, game.player.attackIndex);
		assertTrue(game.player.attackCounts[1] < 20);
		Actor target = (Actor) game.actors.elementAt(0);
		game.player.performAttack();
		Actor shot = (Actor) game.effectList.lastElement();
		int before = distance(shot, target);
		for (int i = 0; i < 5; i++) {
			shot.update();
		}
		assertTrue(distance(shot, target) < before);
		game.player.attackCounts[1] = 0;
		resume();
		waitFor(() -> game.player.attackIndex == 0);
		int fired = game.effectList.size();
		waitFor(() -> game.effectList.size() != fired);
	}

	@Test
	public void aHomingVolleyAtAnEnemyBelowGivesItsShotBack() {
		waitFor(() -> !game.actors.isEmpty() && ((Actor) game.actors.elementAt(0)).posY > 0);
		pause();
		game.player.attackIndex = 1;
		game.player.attackCounts[1] = 20;
		game.player.moveTo(game.player.posX, 0);
		int idle = game.countIdleCharacters((byte) 0);
		game.player.performAttack();
		assertEquals(idle, game.countIdleCharacters((byte) 0));
	}

	@Test
	public void enemiesFlyInOnTheirPathsAndFire() throws Exception {
		pause();
		game.player.attackIndex = -1;
		resume();
		waitFor(() -> !game.actors.isEmpty());
		Actor first = (Actor) game.actors.elementAt(0);
		assertEquals(0, first.index);
		// Row 0 flies from (88, -8) down to (88, 50), where it waits.
		waitFor(() -> centreY(first) == 50);
		assertEquals(88, centreX(first));
		waitFor(() -> !game.particleList.isEmpty());
	}

	@Test
	public void shotsDestroyEnemiesWithABurstAndEnemyShotsHitThePlayer() {
		waitFor(() -> GameScreen.cameraTarget > 0);
		waitFor(() -> !game.bullets.isEmpty());
		waitFor(() -> GameScreen.ammoSlot > 0);
	}

	@Test
	public void aShotThatHitsGoesUnlessItPierces() throws Exception {
		pause();
		Actor shooter = actor(0, 80, 40);
		shooter.attackIndex = 9; // two piercing shots
		shooter.performAttack();
		Actor plain = (Actor) game.particleList.elementAt(game.particleList.size() - 2);
		Actor piercing = (Actor) game.particleList.lastElement();
		plain.pierces = false;
		plain.moveTo(game.player.posX + 6, game.player.posY + 2);
		piercing.moveTo(game.player.posX + 6, game.player.posY + 2);
		int hits = GameScreen.ammoSlot;
		resume();
		waitFor(() -> !game.particleList.contains(plain));
		pause();
		assertTrue(game.particleList.contains(piercing));
		assertTrue(GameScreen.ammoSlot >= hits + 2);
	}

	@Test
	public void shotsGoBackToTheirPoolsWhenTheyLeave() throws Exception {
		waitFor(() -> GameScreen.cameraTarget > 1); // many more shots fired than a pool holds
		pause();
		assertEquals(24, game.countIdleCharacters((byte) 0) + game.effectList.size());
		assertEquals(64, game.countIdleCharacters((byte) 1) + game.particleList.size());
	}

	@Test
	public void burstsVanishOnTheirLastFrame() throws Exception {
		waitFor(() -> !game.bullets.isEmpty());
		pause();
		Actor effect = (Actor) game.bullets.elementAt(0);
		assertTrue(inLayers(effect));
		resume();
		waitFor(() -> !game.bullets.contains(effect));
		pause();
		assertEquals(effect.idleFrames.length - 1, effect.getFrame());
		assertFalse(inLayers(effect));
	}
}
