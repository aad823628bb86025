import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SpecialTest extends GameFixture {

	@Test
	public void fireStartsTheSlotsInTurnAndTheirPartsHurtEnemies() throws Exception {
		pause();
		game.player.attackIndex = -1; // only the special hurts here
		resume();
		waitFor(() -> game.playerShots.isEmpty() && !game.actors.isEmpty());
		press(Canvas.FIRE);
		waitFor(() -> game.slotRunning[0]);
		pause();
		assertTrue(game.specialParts[1].isVisible());
		assertEquals(-1, game.player.attackIndex);
		Actor enemy = (Actor) game.actors.elementAt(0);
		enemy.pathLength = 0; // holds still
		enemy.moveTo(game.specialParts[1].posX, game.specialParts[1].posY);
		int health = enemy.health;
		resume();
		waitFor(() -> enemy.health < health);
		waitFor(() -> game.canActivate);
		waitFor(() -> !game.specialParts[1].isVisible());
		press(Canvas.FIRE);
		waitFor(() -> game.slotRunning[1]);
	}

	/** Starts a slot as FIRE does, then updates the player until the slot ends. */
	private int run(int slot) {
		game.activeSlot = slot;
		game.activeGroup = 1;
		game.canActivate = false;
		game.player.attackIndex = (byte) (101 + slot);
		game.player.performAttack();
		game.player.attackIndex = -1;
		int updates = 0;
		while (game.slotRunning[slot]) {
			game.player.update();
			assertTrue(++updates < 300);
		}
		assertTrue(game.canActivate);
		return updates;
	}

	@Test
	public void eachModeEndsItsOwnWay() {
		pause();
		Actor base = game.specialParts[0];
		Actor tip = game.specialParts[2];
		// Mode 0 holds the tip out for its duration of 30, then draws it back onto the base.
		assertTrue(run(0) > 30);
		assertTrue(tip.posY + tip.height >= base.posY);
		// Mode 1 flies up until part 0 leaves the top of the field.
		run(1);
		assertTrue(game.specialParts[3].posY < 0);
		// Mode 2 ends after its duration of 40.
		assertEquals(41, run(2));
	}
}
