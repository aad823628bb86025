import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;

/**
 * The game: the canvas, its loop thread, the keys, the shot pools and the level data that drive
 * Actor and TileScroller.
 */
public class GameScreen extends GameCanvas implements Runnable {

	private static final int PLAYER_SPEED = 4; // pixels per tick for each direction key

	private ShootaDelic midlet; // the MIDlet, for ending the game
	private volatile Thread thread; // the loop thread, null when stopped
	private Random random = new Random();
	private TileScroller scroller; // the scrolling background
	private Actor[][] pools; // pooled shots, one row per shotTypes row
	private int levelTick; // ticks since the level started
	private int nextRow; // the next moveTables row to spawn

	public int offsetX = 0; // screen position of the field's top-left
	public int offsetY = 0;
	public static int viewWidth;
	public static int viewHeight;
	public static int fieldWidth;
	public static int fieldHeight;
	public static boolean verticalShots = true; // shots fly along y
	public static int frontLayer; // insert index of effects; enemy shots go one behind
	public static int backLayer; // player shots and enemies go in one behind it, before the scroller
	public static int stage; // the stage, from 1
	public static Actor companion; // follows the player in stage 2
	public static int kills; // enemies destroyed
	public static int hitsTaken; // hits the player took
	public static boolean debugMode = false; // lets hits lower the player's health

	public Actor player;
	public Vector actors = new Vector(); // enemies and path-only actors
	public Vector playerShots = new Vector(); // the player's shots
	public Vector enemyShots = new Vector(); // enemy shots
	public Vector effects = new Vector(); // one-shot effects
	public LayerManager layerManager = new LayerManager();
	public int partsLeft; // boss parts of type 1 and 2 still alive

	// Rotation: 16 frames a turn, read through a 64-step sine table in 15-bit fixed point
	public int turnSteps = 16;
	public int fullTurnLength = 64;
	public int quarterTurnLength = 16;
	public int[] sineTable = new int[64];

	// Weapon rows, laid out as Actor.performAttack describes
	public byte[][] actorDefs = {
		// 0: the player's basic gun, two barrels straight up
		{0, 6, 1, 0, -1, 0, -1, 0, 0, 0, 8, 1, 0, 3, 0, 2, -4, 4, -8, -8},
		// 1: the player's limited homing gun
		{0, 6, 2, 0, -1, 0, -1, 1, 0, 0, 0, 1, 0, 5, 0, 1, 0, -8},
		// 2: turret shots, turned by the turret's frame
		{1, 3, 1, 0, 1, 0, -1, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0},
		// 3: aimed at the player
		{1, 3, 1, 0, -1, 0, -1, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 8},
		// 4: sway, after a warmup
		{1, 3, 1, 0, -1, 6, -1, 2, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0},
		// 5: spread of five
		{1, 2, 1, 0, -1, 0, -1, 3, 0, 0, 0, 1, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		// 6: fan of five shots a barrel, spaced, on a cooldown
		{1, 2, 1, 0, -1, 0, -1, 4, 0, 0, 0, 5, 3, 40, 0, 1, 0, 8},
		// 7: loop that bursts after a hold
		{1, 3, 1, 0, -1, 0, 40, 5, 0, 0, 0, 1, 0, 0, 0, 1, 0, 8},
		// 8: upward fan
		{1, 2, 1, 0, -1, 0, -1, 6, 0, 0, 0, 5, 0, 0, 0, 1, 0, 0},
		// 9: piercing, accelerating down
		{1, 1, 1, 0, -1, 0, -1, 7, 0, 0, 5, 1, 0, 0, -1, 2, -6, 6, 8, 8},
		// 10: one shot right, one down, spaced, bursting after a hold
		{1, 2, 1, 0, -1, 0, 25, 8, 0, 0, 0, 2, 4, 0, 0, 1, 0, 8},
		// 11: figure-eight
		{1, 3, 1, 0, -1, 0, -1, 9, 0, 0, 0, 1, 0, 0, 0, 1, 0, 8},
		// 12: accelerating right; the first barrel's shots follow script 1
		{1, 1, 1, 0, 1, 0, -1, 10, 0, 4, 0, 1, 0, 0, 0, 2, -6, 6, 8, 8, 1, -1},
		// 13: ring of eight on a cooldown
		{1, 2, 1, 0, -1, 0, -1, 3, 0, 0, 0, 1, 0, 30, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0}
	};

	// Shot pools: [0] spriteImages index, [1] frame size, [2] y offset of patterns 2 and 3,
	// [3] pool size
	public byte[][] shotTypes = {
		{1, 4, -8, 24}, // the player's shots
		{0, 8, 16, 64} // enemy shots
	};

	// Frame sequences: [0] ticks per frame, then frame indexes
	public byte[][] frameSequences = {
		{0, 0},
		{2, 0, 1, 2, 3}
	};

	// Rotation scripts, laid out as Actor.advanceScript describes
	public short[][] turnScripts = {
		// the turret: turn forward to 4, then back, then spin until tick 90. stepsDone counts
		// every tick a step applies and step i is skipped once stepsDone / 3 passes i, so each
		// step starts early.
		{3, 0, 1, 4, 0, 6, 2, 4, 0, 9, 3, 0, 1, 90},
		// scripted shots spin
		{1, 0, 3, 0, 1, 100}
	};

	public Image[][] animationFrames; // rotation frames, turnSteps/4 a row
	public Image[] spriteImages; // images of effects and shots
	// Effects: [0] spriteImages index, [1],[2] frame size, [3] frameSequences row
	public byte[][] effectTypes = {
		{0, 8, 8, 1}, // the burst of a shot's hold
		{0, 16, 16, 1} // an enemy's explosion
	};

	/**
	 * The level, a row per enemy: [0] part type (0 never dies, 1 and 2 count in partsLeft, 3
	 * plain), [1] spawn tick, [2] state, [3] kind, [4] health, [5] weapon row or -1,
	 * [6] fireInterval, [7] repeatCount, [8] script row or -1, [9] rotation-frame row or -1,
	 * [10] path speed, [11] loops, then path points: absolute centres x, y and pause ticks.
	 */
	public static short[][] moveTables = {
		{3, 0, 0, 1, 8, 3, 25, -1, -1, -1, 1, 0, 88, -8, 0, 88, 50, 40, 88, 236, 0},
		{3, 20, 0, 2, 4, 4, 20, 3, -1, -1, 2, 0, 16, -8, 0, 160, 90, 0, 16, 180, 0, -8, 236, 0},
		{3, 40, 0, 5, 4, 5, 30, 2, -1, -1, 2, 1, 170, -8, 0, 40, 60, 10, 140, 120, 10, 184, 60, 0},
		// the rotating turret
		{3, 60, 0, 3, 10, 2, 6, -1, 0, 0, 1, 0, 88, -8, 0, 88, 40, 90, 88, -16, 0},
		{3, 80, 0, 9, 3, 6, 0, 0, -1, -1, 2, 0, 30, -8, 0, 30, 70, 30, 200, 70, 0},
		{3, 100, 0, 12, 3, 8, 30, 2, -1, -1, 2, 0, 150, -8, 0, 150, 80, 20, -24, 80, 0},
		// path-only
		{3, 110, 4, 0, 1, -1, 0, 0, -1, -1, 1, 0, -8, 100, 0, 184, 140, 0},
		// no weapon, looping twice
		{3, 120, 0, 4, 2, -1, 0, 0, -1, -1, 3, 2, -8, 30, 0, 88, 70, 5, 184, 30, 0},
		{3, 140, 0, 6, 4, 9, 20, -1, -1, -1, 1, 0, 60, -8, 0, 60, 50, 60, 60, -16, 0},
		{3, 160, 0, 7, 4, 10, 35, 2, -1, -1, 1, 0, 120, -8, 0, 120, 50, 60, 120, -16, 0},
		{3, 180, 0, 8, 4, 11, 30, 2, -1, -1, 2, 0, 20, -8, 0, 20, 60, 40, -16, 100, 0},
		{3, 200, 0, 10, 4, 12, 25, 3, -1, -1, 2, 0, 150, -8, 0, 150, 40, 60, 190, 40, 0},
		{3, 220, 0, 11, 4, 7, 40, 1, -1, -1, 2, 0, 88, -8, 0, 88, 30, 50, 88, -16, 0},
		// the boss: two parts that count in partsLeft beside a core that never dies
		{1, 250, 0, 5, 12, 5, 40, -1, -1, -1, 1, 2, 64, -8, 0, 64, 40, 60, 44, 70, 0, 84, 70, 0,
			64, -8, 0},
		{0, 250, 0, 12, 20, 13, 0, 0, -1, -1, 1, 2, 88, -8, 0, 88, 40, 60, 68, 70, 0, 108, 70,
			0, 88, -8, 0},
		{2, 250, 0, 9, 12, 3, 30, -1, -1, -1, 1, 2, 112, -8, 0, 112, 40, 60, 92, 70, 0, 132, 70,
			0, 112, -8, 0}
	};

	/**
	 * The special weapon, three slots of three parts. A row per slot: [0] level k, [1..3]
	 * frameTable rows of parts 0..2, then [2k+3] target speed, [2k+4] duration, [2k+6] mode.
	 */
	public byte[][] specialSlots = {
		{1, 0, 1, 0, 0, 4, 30, 0, 0},
		{1, 0, 1, 0, 0, 6, 0, 0, 1},
		{1, 0, 1, 0, 0, 3, 40, 0, 2}
	};
	public int[][] frameTable = {
		{16, 8}, // base and tip
		{8, 32} // body
	};
	public Actor[] specialParts = new Actor[9]; // parts 0..2 of each slot
	public boolean[] slotRunning = new boolean[3]; // per slot: running
	public int activeSlot = 0; // the slot in use
	public int activeGroup = 0; // non-zero once a special was started
	public boolean canActivate = true; // a new special may start

	public GameScreen(ShootaDelic midlet) {
		super(false);
		this.midlet = midlet;
		setFullScreenMode(true);
		viewWidth = fieldWidth = getWidth();
		viewHeight = fieldHeight = getHeight();
		stage = 1;
		kills = 0;
		hitsTaken = 0;

		for (int i = 0; i < sineTable.length; i++) {
			sineTable[i] = (int) Math.floor(Math.sin(i * Math.PI / 32) * 32768 + 0.5);
		}

		Image playerImage = ShootaDelic.loadImage("/player.png");
		Image enemyImage = ShootaDelic.loadImage("/enemy.png");
		spriteImages = new Image[] {ShootaDelic.loadImage("/effect.png"),
				ShootaDelic.loadImage("/shot.png")};
		animationFrames = new Image[][] {
				{enemyImage, enemyImage, enemyImage, enemyImage},
				{spriteImages[0], spriteImages[0], spriteImages[0], spriteImages[0]}};

		pools = new Actor[shotTypes.length][];
		for (int t = 0; t < pools.length; t++) {
			pools[t] = new Actor[shotTypes[t][3]];
			for (int i = 0; i < pools[t].length; i++) {
				pools[t][i] = new Actor(this, spriteImages[shotTypes[t][0]],
						shotTypes[t][1], shotTypes[t][1]);
				pools[t][i].lifeState = 3;
			}
		}

		player = newActor(playerImage, 16, 16, 0);
		player.state = 1;
		player.health = 3;
		player.scriptIndex = -1;
		player.maxVelX = PLAYER_SPEED;
		player.maxVelY = PLAYER_SPEED;
		player.explodeFrames = new int[] {1, 2, 3};
		player.frameDurations[6] = 2;
		// Starts on the limited homing gun, which falls back to the unlimited row 0
		player.attackIndex = 1;
		player.attackCounts = new byte[actorDefs.length];
		player.attackCounts[0] = -99;
		player.attackCounts[1] = 20;
		player.moveTo((fieldWidth - player.width) >> 1, fieldHeight - 2 * player.height);
		layerManager.append(player);

		companion = new Actor(this, playerImage, 8, 8);
		layerManager.append(companion);

		for (int i = 0; i < specialParts.length; i++) {
			int[] size = frameTable[specialSlots[i / 3][1 + i % 3]];
			specialParts[i] = new Actor(this, playerImage, size[0], size[1]);
			specialParts[i].health = 1;
			specialParts[i].pierces = true;
			specialParts[i].setVisible(false);
			layerManager.append(specialParts[i]);
		}

		// The field flies upwards, so rows enter at the top. The layer is sized in whole tiles
		// that cover the field.
		scroller = new TileScroller(this, ShootaDelic.loadImage("/tiles.png"), 16, 16,
				(viewWidth + 15) & ~15, (viewHeight + 15) & ~15, (byte) 2, false, 0, true,
				(byte) -3, true);
		scroller.addAnimation(new byte[] {2, 0, 5, 0, 1, 0}); // tile -1 blinks
		byte[][] pattern = new byte[(viewWidth + 15) >> 4][8];
		for (int x = 0; x < pattern.length; x++) {
			for (int y = 0; y < 8; y++) {
				if ((x + y) % 4 == 0) {
					pattern[x][y] = (byte) ((x & 1) == 0 ? 1 : -1);
				}
			}
		}
		scroller.startPattern(pattern, pattern.length, 8, -1, (byte) 2, 0);
		layerManager.append(scroller.layer);

		frontLayer = 0;
		backLayer = layerManager.getSize() - 2;
		startLevel();
	}

	public void startThread() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Waits for the loop to end, unless called from the loop itself.
	 */
	public void stopThread() {
		Thread running = thread;
		thread = null;
		if (running != null && running != Thread.currentThread()) {
			try {
				running.join();
			} catch (InterruptedException e) {}
		}
	}

	public void run() {
		Thread current = Thread.currentThread();
		while (thread == current) {
			long start = System.currentTimeMillis();
			tick();
			long wait = 50 - (System.currentTimeMillis() - start); // about 20 ticks a second
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {}
			}
		}
	}

	public int randomInt(int n) {
		return random.nextInt(n);
	}

	public int countIdleCharacters(byte type) {
		int count = 0;
		for (int i = 0; i < pools[type].length; i++) {
			if (pools[type][i].lifeState == 3) {
				count++;
			}
		}
		return count;
	}

	public Actor takeIdleCharacter(byte type) {
		for (int i = 0; i < pools[type].length; i++) {
			if (pools[type][i].lifeState == 3) {
				pools[type][i].lifeState = 0;
				return pools[type][i];
			}
		}
		return null;
	}

	public void placeSpecialParts(byte slot, int x, int y) {
		int target = specialSlots[slot][(specialSlots[slot][0] << 1) + 3];
		Actor base = specialParts[3 * slot];
		for (int i = 0; i < 3; i++) {
			Actor part = specialParts[3 * slot + i];
			if (i == 0) {
				part.moveTo(x, y);
			} else {
				part.moveTo(x + (base.width >> 1) - (part.width >> 1),
						y - specialParts[3 * slot + 1].height);
			}
			part.velX = 0;
			part.velY = 0;
			if (i != 1) {
				part.accelY = -target;
				part.maxVelY = target;
			}
			part.setVisible(true);
		}
	}

	/**
	 * Makes an actor that idles through a frameSequences row.
	 */
	private Actor newActor(Image image, int width, int height, int pathRow) {
		Actor actor = new Actor(this, image, width, height);
		byte[] row = frameSequences[pathRow];
		actor.idleFrames = new int[row.length - 1];
		for (int i = 1; i < row.length; i++) {
			actor.idleFrames[i - 1] = row[i];
		}
		actor.frameDurations = new byte[7];
		actor.frameDurations[0] = row[0];
		actor.playIdle();
		return actor;
	}

	/**
	 * Clears the enemies and starts the level table again, with every boss part alive.
	 */
	private void startLevel() {
		for (int i = 0; i < actors.size(); i++) {
			layerManager.remove((Actor) actors.elementAt(i));
		}
		actors.removeAllElements();
		levelTick = 0;
		nextRow = 0;
		partsLeft = 0;
		for (int i = 0; i < moveTables.length; i++) {
			if (moveTables[i][0] == 1 || moveTables[i][0] == 2) {
				partsLeft++;
			}
		}
		companion.setVisible(stage == 2);
	}

	private void spawn(int row) {
		short[] data = moveTables[row];
		Actor enemy = newActor(animationFrames[0][0], 16, 16, 0);
		enemy.index = (byte) row;
		enemy.state = (byte) data[2];
		enemy.kind = (byte) data[3];
		enemy.health = (byte) data[4];
		enemy.attackIndex = (byte) data[5];
		enemy.fireInterval = data[6];
		enemy.repeatCount = (byte) data[7];
		enemy.scriptIndex = (byte) data[8];
		enemy.scripted = data[8] != -1;
		if (data[9] != -1) {
			enemy.frames = animationFrames[data[9]];
		}
		// A copy, since a drifting path moves its points
		short[][] path = new short[(data.length - 12) / 3][3];
		for (int i = 0; i < path.length; i++) {
			System.arraycopy(data, 12 + 3 * i, path[i], 0, 3);
		}
		enemy.setPath(path, (byte) path.length, (byte) data[10], (byte) data[11], (byte) 0, true);
		actors.addElement(enemy);
		layerManager.insert(enemy, backLayer + 1);
	}

	private void hit(Actor shot, Actor target) {
		if (shot.lifeState != 2 && shot.collidesWith(target, false)) {
			target.onHit(shot);
			if (!shot.pierces) {
				shot.lifeState = 2;
			}
		}
	}

	private void update(Vector list) {
		for (int i = 0; i < list.size(); i++) {
			((Actor) list.elementAt(i)).update();
		}
	}

	/**
	 * Takes shots that burst or left out of the list and the layers, back to their pool.
	 */
	private void recycle(Vector shots) {
		for (int i = shots.size() - 1; i >= 0; i--) {
			Actor shot = (Actor) shots.elementAt(i);
			if (shot.lifeState == 2 || shot.lifeState == 4) {
				shots.removeElementAt(i);
				layerManager.remove(shot);
				shot.reset();
			}
		}
	}

	private void tick() {
		// Keys
		int keys = getKeyStates();
		int dx = ((keys & RIGHT_PRESSED) != 0 ? PLAYER_SPEED : 0)
				- ((keys & LEFT_PRESSED) != 0 ? PLAYER_SPEED : 0);
		int dy = ((keys & DOWN_PRESSED) != 0 ? PLAYER_SPEED : 0)
				- ((keys & UP_PRESSED) != 0 ? PLAYER_SPEED : 0);
		player.velX = Math.max(-player.posX, Math.min(fieldWidth - player.width - player.posX, dx));
		player.velY = Math.max(-player.posY,
				Math.min(fieldHeight - player.height - player.posY, dy));
		if ((keys & FIRE_PRESSED) != 0 && canActivate) {
			canActivate = false;
			if (activeGroup != 0) {
				activeSlot = (activeSlot + 1) % slotRunning.length;
			}
			activeGroup = 1;
			byte weapon = player.attackIndex;
			player.attackIndex = (byte) (101 + activeSlot);
			player.performAttack();
			player.attackIndex = weapon;
		}

		// Spawns
		while (nextRow < moveTables.length && moveTables[nextRow][1] <= levelTick) {
			spawn(nextRow++);
		}
		levelTick++;

		// Updates
		scroller.update();
		player.update();
		update(actors);
		update(playerShots);
		update(enemyShots);
		update(effects);
		for (int i = 0; i < specialParts.length; i++) {
			specialParts[i].setVisible(slotRunning[i / 3]);
		}

		// Collisions
		for (int j = 0; j < actors.size(); j++) {
			Actor enemy = (Actor) actors.elementAt(j);
			for (int i = 0; i < playerShots.size(); i++) {
				hit((Actor) playerShots.elementAt(i), enemy);
			}
			for (int i = 0; i < specialParts.length; i++) {
				if (slotRunning[i / 3]) {
					hit(specialParts[i], enemy);
				}
			}
		}
		for (int i = 0; i < enemyShots.size(); i++) {
			hit((Actor) enemyShots.elementAt(i), player);
		}

		// Clean-up
		for (int i = actors.size() - 1; i >= 0; i--) {
			Actor enemy = (Actor) actors.elementAt(i);
			if (enemy.lifeState == 2) {
				enemy.spawnEffects(1, 3, (byte) 2);
			}
			if (enemy.lifeState == 2 || enemy.lifeState == 4) {
				actors.removeElementAt(i);
				layerManager.remove(enemy);
			}
		}
		recycle(playerShots);
		recycle(enemyShots);
		for (int i = effects.size() - 1; i >= 0; i--) {
			Actor effect = (Actor) effects.elementAt(i);
			if (effect.lifeState == 2) {
				effects.removeElementAt(i);
				layerManager.remove(effect);
			}
		}

		// Stage
		if (partsLeft == 0) {
			stage++;
			startLevel();
		} else if (nextRow == moveTables.length && actors.isEmpty()) {
			startLevel();
		}

		if (player.lifeState == 2) {
			midlet.destroyApp(true);
			return;
		}

		// Draw
		Graphics g = getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, viewWidth, viewHeight);
		layerManager.paint(g, 0, 0);
		g.setColor(0xFFFFFF);
		// StringBuffer, as CLDC has no StringBuilder for + to compile to
		g.drawString(new StringBuffer("Stage ").append(stage).append("  Kills ")
				.append(kills).append("  Hits ").append(hitsTaken).toString(), 2, 2,
				Graphics.TOP | Graphics.LEFT);
		flushGraphics();
	}
}
