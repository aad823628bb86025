/*
 * Checks Actor's rules against GameScreen's own tables: weapon rows, paths, rotation, scripts,
 * hits, firing timing, pool limits, shot timing and effects. Each test builds actors with the
 * fixture's actor helper and drives them by calling update, move, performAttack or onHit directly,
 * so the game loop must stay paused the whole time. Enemy volleys land at the end of
 * game.enemyShots, where lastShot reads them. kills, hitsTaken and debugMode are statics that
 * outlive a test, so checks compare against values read just before.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that Actor's jobs rest on, stepped by hand while the game's loop is paused.
 */
public class ActorTest extends GameFixture {

	@Before
	public void pauseTheLoop() {
		pause();
	}

	/**
	 * back 0 is the newest shot, 1 the one before it, and so on.
	 */
	private Actor lastShot(int back) {
		return (Actor) game.enemyShots.elementAt(game.enemyShots.size() - 1 - back);
	}

	private static void update(Actor actor, int times) {
		for (int i = 0; i < times; i++) {
			actor.update();
		}
	}

	@Test
	public void everyMovementPatternFiresItsWholeVolleyAndItsShotsFly() {
		// Rows 0 and 1 are the player's guns, so only the enemy weapon rows 2 to 13 are fired.
		Actor shooter = actor(0, 80, 60);
		for (int row = 2; row < game.actorDefs.length; row++) {
			byte[] weapon = game.actorDefs[row];
			shooter.attackIndex = (byte) row;
			// Pattern 0 from a scripted shooter: the shot's leg is turned by its frame, a quarter.
			shooter.scriptIndex = (byte) (weapon[7] == 0 ? 0 : -1);
			shooter.imageFrame = (byte) (weapon[7] == 0 ? 4 : 0);
			shooter.frames = weapon[7] == 0 ? game.animationFrames[0] : null;
			int before = game.enemyShots.size();
			shooter.performAttack();
			int count = game.enemyShots.size() - before;
			// The volley size is [15] barrels times [11] shots a barrel; for example row 5 gives 5
			// times 1, row 6 gives 1 times 5, and row 13 gives 8 times 1.
			assertEquals("row " + row, weapon[15] * weapon[11], count);
			for (int i = 0; i < count; i++) {
				Actor shot = lastShot(i);
				int x = centreX(shot);
				int y = centreY(shot);
				update(shot, 30);
				// Thirty updates must carry each shot more than 20 pixels, counted as x plus y
				// distance.
				assertTrue("row " + row, Math.abs(centreX(shot) - x) + Math.abs(centreY(shot) - y) > 20);
				if (weapon[7] == 0) {
					assertTrue(centreX(shot) - x > 20 && Math.abs(centreY(shot) - y) < 2);
				}
			}
		}
	}

	@Test
	public void pathsTakeAbsoluteOffsetOrDeltaPointsWithPausesLoopsAndDrift() {
		// Three points of x, y and pause ticks, with a 3-tick pause at the middle point.
		short[][] points = {{4, 0, 0}, {16, 0, 3}, {16, 12, 0}};
		// Expected starting centres per format: format 0 starts at the first point (4, 0), format
		// 1 at (88, 84), which is that point plus the 84, 84 the actor was placed at, and format 2
		// at (84, 84).
		int[][] starts = {{4, 0}, {88, 84}, {84, 84}};
		for (int format = 0; format < 3; format++) {
			Actor actor = actor(4, 84, 84);
			actor.setPath(copy(points), (byte) 3, (byte) 4, (byte) 0, (byte) format, false);
			assertEquals(starts[format][0], centreX(actor));
			assertEquals(starts[format][1], centreY(actor));
		}
		int[] moves = new int[2];
		for (int loops = 0; loops < 2; loops++) {
			Actor actor = actor(4, 0, 0);
			actor.setPath(copy(points), (byte) 3, (byte) 4, (byte) loops, (byte) 0, false);
			int still = 0;
			int longest = 0;
			// lifeState 4 marks the end of the path, so this counts every move until the actor
			// leaves.
			while (actor.lifeState != 4) {
				int x = actor.posX;
				int y = actor.posY;
				actor.move();
				still = x == actor.posX && y == actor.posY ? still + 1 : 0;
				longest = Math.max(longest, still);
				moves[loops]++;
			}
			assertEquals(3, longest); // the pause at the middle point
		}
		// One loop adds the leg back to the start and a second pass, so it takes at least twice
		// the moves.
		assertTrue(moves[1] >= 2 * moves[0]); // once more, after the leg back to the start
		Actor drifting = actor(4, 0, 0);
		drifting.accelX = 2;
		drifting.setPath(copy(points), (byte) 3, (byte) 4, (byte) 0, (byte) 0, true);
		drifting.move();
		drifting.move();
		// With accelX 2 and drift on, two moves shift the first point's x from 4 to 8.
		assertEquals(8, drifting.path[0][0]);
	}

	/**
	 * Each setPath call gets fresh rows, because a drifting path changes its points; cloning only
	 * the outer array would share the rows.
	 */
	private static short[][] copy(short[][] points) {
		short[][] copy = new short[points.length][];
		for (int i = 0; i < points.length; i++) {
			copy[i] = (short[]) points[i].clone();
		}
		return copy;
	}

	@Test
	public void rotatePathTurnsPointsBySineTableSteps() {
		short[][] point = {{0, 100, 0}};
		game.player.rotatePath(point, 16);
		assertArrayEquals(new short[] {100, 0, 0}, point[0]);
		point[0][0] = 0;
		point[0][1] = 100;
		game.player.rotatePath(point, 32);
		assertArrayEquals(new short[] {0, -100, 0}, point[0]);
		point[0][1] = 100;
		game.player.rotatePath(point, 80); // past a full turn
		assertArrayEquals(new short[] {100, 0, 0}, point[0]);
	}

	@Test
	public void scriptsTurnTheFramesStepByStepAndAnimateWraps() {
		Actor turret = actor(0, 80, 40);
		turret.health = 1;
		turret.frames = game.animationFrames[0];
		turret.scriptIndex = 0;
		turret.scripted = true;
		// Turn forward to 4; from tick 7 back; from tick 10 spin every second tick.
		int[] frames = new int[13];
		for (int i = 0; i < frames.length; i++) {
			turret.update();
			frames[i] = turret.imageFrame;
		}
		// Frame per update while turnScripts row 0 runs.
		assertArrayEquals(new int[] {1, 2, 3, 4, 4, 4, 3, 2, 1, 1, 2, 2, 3}, frames);
		update(turret, 90);
		// Once the script passes tick 90, turnMode is -1 and the frame stops changing.
		assertEquals(-1, turret.turnMode);
		int frame = turret.imageFrame;
		update(turret, 4);
		assertEquals(frame, turret.imageFrame);

		turret.animDelay = 0;
		turret.imageFrame = 0;
		// Stepping back from frame 0 wraps to 15, and a target of -4 wraps to 12 (-4 + 16).
		turret.targetFrame = -4; // as a mode 2 step stores 4
		turret.animate((byte) 2, true);
		assertEquals(15, turret.imageFrame);
		assertEquals(12, turret.targetFrame);
		turret.targetFrame = 17;
		// Stepping forward from frame 15 wraps to 0, and a target of 17 wraps to 1 (17 - 16).
		turret.animate((byte) 1, true);
		assertEquals(0, turret.imageFrame);
		assertEquals(1, turret.targetFrame);
	}

	@Test
	public void hitsCountKillsAndPlayerHitsAndOnlySomePartsDie() {
		Actor shot = actor(3, 0, 0);
		shot.health = 1;
		Actor enemy = actor(0, 80, 40);
		enemy.health = 2;
		int kills = GameScreen.kills;
		enemy.onHit(shot);
		assertEquals(1, enemy.health);
		// Dropping from health 2 to 1 kills nothing.
		assertEquals(kills, GameScreen.kills);
		enemy.onHit(shot);
		enemy.onHit(shot);
		assertEquals(0, enemy.health);
		// The third hit leaves health at 0, not -1, and kills rises only once.
		assertEquals(kills + 1, GameScreen.kills);

		int hits = GameScreen.hitsTaken;
		int health = game.player.health;
		game.player.onHit(shot);
		assertEquals(health, game.player.health); // debugMode is off
		assertEquals(hits + 1, GameScreen.hitsTaken);
		// Even with debugMode off, a hit on the player still counts in hitsTaken and starts
		// sequence 6, the one the player's frameDurations[6] times.
		assertEquals(6, game.player.sequenceId); // its explosion
		GameScreen.debugMode = true;
		shot.health = -2;
		game.player.onHit(shot);
		// With debugMode on, a shot of health -2 lowers the player's health by 2.
		assertEquals(health - 2, game.player.health);

		// Level rows 14, 13 and 0 are of part type 0, 1 and plain.
		int[][] rows = {{14, 0, 0}, {13, 2, 1}, {0, 2, 0}}; // row, lifeState, partsLeft drop
		for (int[] row : rows) {
			Actor part = actor(0, 80, 40);
			part.index = (byte) row[0];
			int parts = game.partsLeft;
			// One update applies the part rule of this actor's moveTables row: type 0 stays alive,
			// type 1 dies and lowers partsLeft by one, and a plain row dies without touching
			// partsLeft.
			part.update();
			assertEquals(row[1], part.lifeState);
			assertEquals(parts - row[2], game.partsLeft);
		}
	}

	@Test
	public void enemiesFireAtTheirIntervalATimesOrAtTheirCooldown() {
		Actor enemy = actor(0, 80, 40);
		enemy.health = 1;
		enemy.attackIndex = 3; // fires on its interval
		enemy.fireInterval = 2;
		enemy.repeatCount = 2;
		// Row 3 with interval 2 and repeatCount 2 fires on updates 3 and 6 within 12; a third
		// volley would overflow the two-slot array in firingUpdates, so the test fails if more are
		// fired.
		assertArrayEquals(new int[] {3, 6}, firingUpdates(enemy, 12));
		enemy.attackIndex = 13; // on a cooldown of 30, repeatCount aside
		// Row 13's cooldown [13] of 30 gives volleys on updates 31 and 62 within 70.
		assertArrayEquals(new int[] {31, 62}, firingUpdates(enemy, 70));
	}

	private int[] firingUpdates(Actor enemy, int updates) {
		int[] found = new int[2];
		int count = 0;
		for (int i = 1; i <= updates; i++) {
			int shots = game.enemyShots.size();
			enemy.update();
			if (game.enemyShots.size() > shots) {
				found[count++] = i;
			}
		}
		return found;
	}

	@Test
	public void aVolleyNeedsEnoughIdleShots() {
		Actor enemy = actor(0, 80, 40);
		enemy.attackIndex = 13; // eight barrels
		Actor taken = null;
		// Leaves 7 idle enemy shots, one fewer than row 13's eight barrels; the loop needs at
		// least 8 idle shots to begin with, or taken stays null.
		while (game.countIdleCharacters((byte) 1) > 7) {
			taken = game.takeIdleCharacter((byte) 1);
		}
		int shots = game.enemyShots.size();
		enemy.performAttack();
		// Seven idle shots are too few for an 8-barrel volley, so nothing is fired.
		assertEquals(shots, game.enemyShots.size());
		// reset makes the taken shot idle again, giving the eight the volley needs.
		taken.reset();
		enemy.performAttack();
		assertEquals(shots + 8, game.enemyShots.size());
		assertEquals(0, game.countIdleCharacters((byte) 1));
	}

	@Test
	public void shotsWarmUpWaitTheirTurnAndBurstAfterTheirHold() {
		Actor shooter = actor(0, 0, 40);
		shooter.attackIndex = 4; // warmup 6
		shooter.performAttack();
		Actor shot = lastShot(0);
		int y = shot.posY;
		// Row 4's warmup [5] of 6 holds the shot still for six updates, and it moves on the
		// seventh.
		update(shot, 6);
		assertEquals(y, shot.posY);
		update(shot, 1);
		assertTrue(shot.posY != y);

		// Row 10 fires [11] = 2 shots a barrel, [12] = 4 updates apart, with a hold [6] of 25.
		shooter.attackIndex = 10; // two shots a barrel, 4 ticks apart, bursting after 25
		shooter.performAttack();
		Actor first = lastShot(1);
		Actor second = lastShot(0);
		assertFalse(second.isVisible());
		shooter.moveTo(40, 40);
		update(second, 4);
		assertFalse(second.isVisible());
		update(second, 1);
		assertTrue(second.isVisible());
		// The shooter's centre is at 40 + 8 = 48, so the 8-wide shot centred on it has its left
		// edge at 48 - 4 = 44.
		assertEquals(44, second.posX); // at the barrel where the shooter is now
		int effects = game.effects.size();
		update(first, 25);
		assertEquals(effects, game.effects.size());
		// The 26th update ends the hold, so the shot bursts (lifeState 2) and adds one effect.
		update(first, 1);
		assertEquals(2, first.lifeState);
		assertEquals(effects + 1, game.effects.size());
	}

	@Test
	public void effectsWaitTheirStartDelayThenEndOnTheLastFrame() {
		Actor enemy = actor(0, 80, 40);
		// Appends two effects; the test reads them as the last two in game.effects.
		enemy.spawnEffects(1, 2, (byte) 3);
		Actor first = (Actor) game.effects.elementAt(game.effects.size() - 2);
		Actor delayed = (Actor) game.effects.lastElement();
		assertEquals(centreX(enemy), centreX(first));
		int[] ends = new int[2];
		// Loops until the later effect ends, recording the update on which each one reaches
		// lifeState 2.
		for (int i = 1; ends[1] == 0; i++) {
			first.update();
			delayed.update();
			if (i == 3) {
				assertEquals(1, first.getFrame());
				assertEquals(0, delayed.getFrame());
			}
			ends[0] = ends[0] == 0 && first.lifeState == 2 ? i : ends[0];
			ends[1] = delayed.lifeState == 2 ? i : 0;
		}
		// frameSequences row 1 shows each of 4 frames for 2 ticks; the first effect ends on update
		// 7 and the delayed one two updates later.
		assertArrayEquals(new int[] {7, 9}, ends);
	}
}
