/*
 * Moves, animates and fires sprites for a tick-driven game, with the shared tables and object
 * pools read from GameScreen. Each update() call branches on state, moves the actor, runs its turn
 * script and rotation animation, fires through performAttack, and sets lifeState once it dies,
 * finishes a path or leaves the view. Motion either adds clamped acceleration to velocity, or
 * walks a path built by setPath one integer step at a time, using computeSegment and
 * stepAlongSegment. Positions are kept in field coordinates, and moveTo or move adds
 * gameScreen.offsetX/offsetY to give the Sprite's screen position. Shots are pooled actors that
 * performAttack configures, gives a parent, and adds to playerShots or enemyShots.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Actor extends Sprite {
	/**
	 * The shooter of a shot. move() reads it to place a hidden shot at its barrel, update() state
	 * 3 dereferences it, and setPath rotates the path by its imageFrame. reset() clears it.
	 */
	public Actor parent;
	private GameScreen gameScreen;

	/**
	 * Rows of {x, y, pause ticks}. The x and y are the actor's centre in field coordinates,
	 * because each step calls moveTo with half the frame size subtracted.
	 */
	public short[][] path; 
	/**
	 * Count of usable rows in path. Zero makes move() use velocity instead of the path.
	 */
	public byte pathLength;
	/**
	 * Start row of the current segment. It is -1 while walking the closing segment back to row 0,
	 * so the next increment lands on 0.
	 */
	public byte pathIndex;
	/**
	 * Path steps per tick. performAttack also uses it, signed by direction, as the acceleration of
	 * straight shots.
	 */
	public byte speed;
	/**
	 * Number of extra laps at the path end. -1 laps forever, and 0 ends the path with lifeState 4.
	 */
	public byte loopsLeft;
	/**
	 * Ticks already waited at the current point, compared with path[pathIndex][2]. advanceSegment
	 * zeroes it at every new segment.
	 */
	public short pauseTicks;
	/**
	 * Line walk state from computeSegment: [0],[1] current point, [2],[3] absolute deltas, [4]
	 * error, [5] twice the major delta, [6] twice the minor delta, [7],[8] step signs, [9],[10]
	 * end point. setPath allocates it, so followPath must not run before setPath.
	 */
	private int[] segment;
	/**
	 * Passed as the shifts flag from followPath. When true, every step first slides the whole path
	 * by accelX/accelY.
	 */
	private boolean loopPath; 
	/**
	 * While true, advanceSegment sets up the next segment but spends no leftover steps on it.
	 */
	public boolean paused = false; 
	/**
	 * Selects the update(), move() and onHit() behaviour, and decides which shot list
	 * performAttack feeds (1 to playerShots, 0 to enemyShots).
	 */
	public byte state;
	public byte kind;
	/**
	 * actorDefs row describing this actor. performAttack sets it to the firing row for each shot.
	 */
	public int typeIndex;
	/**
	 * For a shot, the barrel number used to index the offset blocks of its actorDefs row. In
	 * update() state 0 it picks a moveTables row, with -1 meaning none.
	 */
	public byte index;
	public byte lifeState;
	/**
	 * actorDefs row fired by performAttack. -127 fires nothing, -126 only plays the launch frames,
	 * values above 100 start special slot attackIndex-101, and the rest are ordinary rows.
	 */
	public byte attackIndex;
	/**
	 * Remaining volleys per attackIndex for state 1 shooters. -99 means unlimited.
	 */
	public byte[] attackCounts = null; 
	
	public byte priority; 
	
	public byte[] auxBytes;
	/**
	 * Volleys left for state 0 shooters whose row has cooldown 0. A negative value fires forever.
	 */
	public byte repeatCount; 
	/**
	 * Ticks a shot has waited against delay, which counts only after warmup.
	 */
	public byte delayTicks;
	/**
	 * For burst shot s, performAttack sets this to s times the row's spacing [12]. For example,
	 * spacing 4 gives 0, 4 and 8.
	 */
	public int delay;
	/**
	 * Ticks counted against startDelay. While it is lower, an effect's frame does not advance.
	 */
	public byte burstTicks; 
	public int startDelay;
	/**
	 * Ticks counted against fireInterval in update() state 0.
	 */
	public byte fireTicks;
	public int fireInterval;
	/**
	 * Counts calls toward actorDefs[attackIndex][13] in tryAttack.
	 */
	public byte cooldownTicks;
	/**
	 * Counts ticks against actorDefs[typeIndex][5] before a shot in state 2 or 3 starts moving.
	 */
	public byte warmupTicks;
	/**
	 * Counts calls toward actorDefs[typeIndex][6] in updateTimedSpawn.
	 */
	public byte holdTicks;
	/**
	 * Ticks a special slot has run in modes 0 and 2 of updateAttackPattern.
	 */
	public int stepCounter;
	/**
	 * Sideways offset used by movement pattern 2. It swings between -200 and 200 by 20 per shot,
	 * steered by the two flags below.
	 */
	public int swayOffset = 0;
	public boolean swayBack = false;
	public boolean swayForward = true;

	/**
	 * Frame size. Half of it is used throughout to convert between the top-left corner and the
	 * centre.
	 */
	public int width;
	public int height;

	public int[] windupFrames;
	public int[] fireFrames;
	public int[] recoilFrames;
	public int[] deathFrames;
	public int[] idleFrames;
	public int[] launchFrames; 
	public int[] explodeFrames;
	/**
	 * Ticks per frame, indexed by sequenceId. Shots and effects fill only [0], and a 0 entry
	 * advances the frame on every tick.
	 */
	public byte[] frameDurations;
	public byte frameTicks;
	/**
	 * Current sequence: 0 idle, 1 windup, 2 fire, 3 recoil, 4 death, 5 launch, 6 explode.
	 */
	public byte sequenceId;

	/**
	 * Top-left corner in field coordinates. The Sprite position is this plus the screen offset.
	 */
	public int posX;
	public int posY;
	/**
	 * move() adds accel to vel, clamps vel to plus or minus max, then adds vel to pos. For
	 * example, accelX 2 and maxVelX 5 give velX 2, 4, 5, 5 and so on.
	 */
	public int velX;
	public int velY;
	public int maxVelX;
	public int maxVelY;
	public int accelX;
	public int accelY;
	/**
	 * For a shot, this is the damage it deals, because onHit subtracts the shot's health.
	 */
	public byte health;
	
	/**
	 * True when actorDefs row [14] is -1.
	 */
	public boolean pierces; 
	
	public byte transform;
	public boolean active = true;
	
	public int animTicks;
	
	/**
	 * animate() in game mode changes frame once every animDelay+1 calls.
	 */
	public byte animDelay = 1; 
	
	/**
	 * Turn animation mode passed to animate: -1 none, 0 hold targetFrame, 1 turn forward to the
	 * target, 2 turn backward, 3 spin.
	 */
	public byte turnMode = -1; 
	
	/**
	 * Tick count, steps applied and turnScripts row used by advanceScript. A scriptIndex of -1
	 * means no script.
	 */
	public short elapsedTicks = 0; 
	public int stepsDone = 0; 
	public byte scriptIndex; 
	public boolean scripted = false; 
	
	/**
	 * Current rotation step, 0 to turnSteps-1, and the step the turn is heading for.
	 */
	public byte imageFrame; 
	public byte targetFrame; 
	
	/**
	 * Images for one quarter turn, drawn by animate. Null means the actor uses its frame strip
	 * only.
	 */
	public Image[] frames; 
	
	
	/**
	 * Zeroes every counter and centres the reference pixel, so setTransform rotates the sprite
	 * about its middle.
	 */
	public Actor(GameScreen screen, Image type, int frameWidth, int frameHeight) {
		super(type, frameWidth, frameHeight);
		width = frameWidth;
		height = frameHeight;
		gameScreen = screen;
		frameTicks = 0;
		transform = 0;
		holdTicks = 0;
		fireTicks = 0;
		cooldownTicks = 0;
		delayTicks = 0;
		burstTicks = 0;
		warmupTicks = 0;
		stepCounter = 0;
		animTicks = 0; 
		imageFrame = 0; 
		targetFrame = 0;
		auxBytes = null;
		parent = null;
		frames = null;
		defineReferencePixel(width >> 1, height >> 1);		
	}

	/**
	 * Sets field and screen position together. Velocity and path state are left alone.
	 */
	public void moveTo(int x, int y) {
		posX = x;
		posY = y;
		setPosition(gameScreen.offsetX + posX, gameScreen.offsetY + posY);
	}
		
	/**
	 * Drives the three sprites of the active slot, specialParts[3*slot] to [3*slot+2].
	 * specialSlots[slot][1..3] pick their frameTable rows, which are read as [width, height].
	 * With [0] = 1 the fields read are 5 (target), 6 (duration) and 8 (mode).
	 */
	public void updateAttackPattern() {
		if (gameScreen.slotRunning[gameScreen.activeSlot]) {
			byte targetIndex;
			// For slot field [0] = k, duration sits at 2k+4 and mode at 2k+6.
			byte durationIndex = (byte)((gameScreen.specialSlots[gameScreen.activeSlot][0] << 1) + 4);
			byte modeIndex = (byte)((gameScreen.specialSlots[gameScreen.activeSlot][0] << 1) + 6);							
			// Each mode keeps part 0 centred above the player. The modes differ in how part 2
			// moves and when the slot ends, which clears slotRunning and sets canActivate.
			switch (gameScreen.specialSlots[gameScreen.activeSlot][modeIndex]) {
			case 0: 
				if (stepCounter < gameScreen.specialSlots[gameScreen.activeSlot][durationIndex]) {
					stepCounter++;
				}
				else {
					targetIndex = (byte)((gameScreen.specialSlots[gameScreen.activeSlot][0] << 1) + 3);
					gameScreen.specialParts[2+gameScreen.activeSlot*3].accelX = 0;
					gameScreen.specialParts[2+gameScreen.activeSlot*3].accelY = gameScreen.specialSlots[gameScreen.activeSlot][targetIndex];
					gameScreen.specialParts[2+gameScreen.activeSlot*3].maxVelX = 0;
					gameScreen.specialParts[2+gameScreen.activeSlot*3].maxVelY = gameScreen.specialSlots[gameScreen.activeSlot][targetIndex];
					// Part 2 stops once its y reaches the player's y minus the heights of rows 1
					// and 3. That is where its bottom meets the top of part 0, which sits at
					// player.posY minus the height of row 1.
					if (gameScreen.specialParts[2+gameScreen.activeSlot*3].posY >= gameScreen.player.posY-gameScreen.frameTable[gameScreen.specialSlots[gameScreen.activeSlot][1]][1]-gameScreen.frameTable[gameScreen.specialSlots[gameScreen.activeSlot][3]][1]) {
						gameScreen.slotRunning[gameScreen.activeSlot] = false;
						gameScreen.canActivate = true;
						stepCounter = 0;
					}
				}
				// Parts 0 to 2 are re-centred on the player's x each tick. Part 1 follows part 2's
				// y, and move() then advances part 2.
				gameScreen.specialParts[0+gameScreen.activeSlot*3].moveTo(gameScreen.player.posX+(gameScreen.player.width>>1)-(gameScreen.frameTable[gameScreen.specialSlots[gameScreen.activeSlot][1]][0]>>1), gameScreen.player.posY-gameScreen.frameTable[gameScreen.specialSlots[gameScreen.activeSlot][1]][1]);
				gameScreen.specialParts[1+gameScreen.activeSlot*3].moveTo(gameScreen.player.posX+(gameScreen.player.width>>1)-(gameScreen.frameTable[gameScreen.specialSlots[gameScreen.activeSlot][2]][0]>>1), gameScreen.specialParts[2+gameScreen.activeSlot*3].posY);
				gameScreen.specialParts[2+gameScreen.activeSlot*3].moveTo(gameScreen.player.posX+(gameScreen.player.width>>1)-(gameScreen.frameTable[gameScreen.specialSlots[gameScreen.activeSlot][3]][0]>>1), gameScreen.specialParts[2+gameScreen.activeSlot*3].posY);
				gameScreen.specialParts[2+gameScreen.activeSlot*3].move();
				// Keeps part 2 from rising more than the height of row 2 above part 0. Only posY
				// changes here, so the screen position catches up on the next moveTo.
				if (gameScreen.specialParts[2+gameScreen.activeSlot*3].posY < gameScreen.specialParts[0+gameScreen.activeSlot*3].posY-gameScreen.frameTable[gameScreen.specialSlots[gameScreen.activeSlot][2]][1]) {
					gameScreen.specialParts[2+gameScreen.activeSlot*3].posY = gameScreen.specialParts[0+gameScreen.activeSlot*3].posY-gameScreen.frameTable[gameScreen.specialSlots[gameScreen.activeSlot][2]][1];
				}
				break;
			case 1: 
				// Part 2 moves first, and part 0 follows only once the gap between them reaches
				// the height of row 2. The slot ends when part 0's y goes below 0.
				gameScreen.specialParts[2+gameScreen.activeSlot*3].move();
				if (gameScreen.specialParts[0+gameScreen.activeSlot*3].posY-gameScreen.specialParts[2+gameScreen.activeSlot*3].posY >= gameScreen.frameTable[gameScreen.specialSlots[gameScreen.activeSlot][2]][1]) {
					gameScreen.specialParts[0+gameScreen.activeSlot*3].move();
				}
				if (gameScreen.specialParts[0+gameScreen.activeSlot*3].posY < 0) {
					gameScreen.slotRunning[gameScreen.activeSlot] = false; 
				}
				if (gameScreen.specialParts[0+gameScreen.activeSlot*3].posY < 0) {
					gameScreen.canActivate = true;
				}				
				break;
			case 2:
				// Same layout as mode 0, but the slot simply ends after the duration, and part 1
				// sits 10 pixels below part 2.
				if (stepCounter < gameScreen.specialSlots[gameScreen.activeSlot][durationIndex]) {
					stepCounter++;
				}
				else {
					gameScreen.slotRunning[gameScreen.activeSlot] = false;
					gameScreen.canActivate = true;
					stepCounter = 0;
				}
				gameScreen.specialParts[0+gameScreen.activeSlot*3].moveTo(gameScreen.player.posX+(gameScreen.player.width>>1)-(gameScreen.frameTable[gameScreen.specialSlots[gameScreen.activeSlot][1]][0]>>1), gameScreen.player.posY-gameScreen.frameTable[gameScreen.specialSlots[gameScreen.activeSlot][1]][1]);
				gameScreen.specialParts[1+gameScreen.activeSlot*3].moveTo(gameScreen.player.posX+(gameScreen.player.width>>1)-(gameScreen.frameTable[gameScreen.specialSlots[gameScreen.activeSlot][2]][0]>>1), gameScreen.specialParts[2+gameScreen.activeSlot*3].posY + 10);
				gameScreen.specialParts[2+gameScreen.activeSlot*3].moveTo(gameScreen.player.posX+(gameScreen.player.width>>1)-(gameScreen.frameTable[gameScreen.specialSlots[gameScreen.activeSlot][3]][0]>>1), gameScreen.specialParts[2+gameScreen.activeSlot*3].posY);
				gameScreen.specialParts[2+gameScreen.activeSlot*3].move();
				if (gameScreen.specialParts[2+gameScreen.activeSlot*3].posY < gameScreen.specialParts[0+gameScreen.activeSlot*3].posY-gameScreen.frameTable[gameScreen.specialSlots[gameScreen.activeSlot][2]][1]) {
					gameScreen.specialParts[2+gameScreen.activeSlot*3].posY = gameScreen.specialParts[0+gameScreen.activeSlot*3].posY-gameScreen.frameTable[gameScreen.specialSlots[gameScreen.activeSlot][2]][1];
				}
				break;
			}
		}
	}
		
	
	/**
	 * actorDefs row, with n = [15]: [0] pool type, [1] speed, [2] health, [3] idle frameSequences
	 * row, [4] animationFrames row or -1, [5] warmup, [6] hold, [7] movement pattern, [9],[10]
	 * velocity limits, [11] shots per barrel, [12] shot spacing, [13] cooldown, [14] -1 for
	 * piercing. Then come x offsets at [16..16+n), y offsets at [16+n..16+2n) and script indexes at
	 * [16+2n..16+3n).
	 */
	public void performAttack() {
		// -127 means no attack, so not even the launch frames play.
		if (attackIndex != -127) {
			// The launch sequence restarts only if it is not already playing and exists.
			if (sequenceId != 5) {
				if (launchFrames != null) {
					setFrameSequence(launchFrames);
					sequenceId = 5;
					frameTicks = 0;
				}
			}
			if (attackIndex != -126) {
				// For example, 101 starts slot 0. Its parts are placed centred above the player,
				// and no shot is taken from a pool.
				if (attackIndex > 100) {
					byte patternIndex = (byte)(attackIndex-100-1);
					gameScreen.slotRunning[patternIndex] = true;
					gameScreen.placeSpecialParts(patternIndex, gameScreen.player.posX+(gameScreen.player.width>>1)-(gameScreen.frameTable[gameScreen.specialSlots[patternIndex][1]][0]>>1), gameScreen.player.posY-gameScreen.frameTable[gameScreen.specialSlots[patternIndex][1]][1]);
					return;
				}
				// A volley fires only if the pool for type [0] holds at least as many idle actors
				// as there are barrels. Bursts of [11] shots per barrel can still run out, and the
				// null check below ends the volley there.
				if (gameScreen.actorDefs[attackIndex][15] <= gameScreen.countIdleCharacters(gameScreen.actorDefs[attackIndex][0])) {
					Actor projectile;
					int turn = 0; 
					int dir = 0; 
					// When a state 1 shooter's count for this row is used up and not -99,
					// attackIndex becomes 0. The volley that follows reads row 0.
					if (state == 1) {
						dir = (GameScreen.verticalShots ? -1 : 1); 
						turn = 2; 
						if (attackCounts[attackIndex] <= 0) {
							if (attackCounts[attackIndex] != -99) {
								attackIndex = 0; 
							}
						}
					}
					else if (state == 0) {
						dir = (GameScreen.verticalShots ? 1 : -1); 
						turn = 3; 
					}
					// i walks the barrels and s the burst shots per barrel, so one call can take
					// barrels times [11] actors.
					for (int i = 0; i < gameScreen.actorDefs[attackIndex][15]; i++)	{
						for (int s = 0; s < gameScreen.actorDefs[attackIndex][11]; s++) {
							projectile = gameScreen.takeIdleCharacter(gameScreen.actorDefs[attackIndex][0]);
							if (projectile == null) {
								return;
							}
							projectile.parent = this;
							projectile.index = (byte)i;
							// Centres the shot on the shooter's centre, then adds barrel i's x and
							// y offsets. The y offsets start n entries after the x offsets.
							projectile.moveTo(
								posX-(projectile.width>>1)+(width>>1)+gameScreen.actorDefs[attackIndex][16+i],
								posY-(projectile.height>>1)+(height>>1)+gameScreen.actorDefs[attackIndex][16+gameScreen.actorDefs[attackIndex][15]+i]);
							projectile.state = (byte)turn;
							projectile.typeIndex = attackIndex;
							// The sign carries the direction. For verticalShots, for example,
							// state 1 gives a negative speed.
							projectile.speed = (byte)(gameScreen.actorDefs[attackIndex][1]*dir);
							projectile.pierces = gameScreen.actorDefs[attackIndex][14] == -1;
							projectile.health = gameScreen.actorDefs[attackIndex][2];
							// One duration per sequenceId. Only idle gets a value, taken from the
							// first byte of the frameSequences row. For example, {3, 0, 1, 2} shows
							// frames 0, 1 and 2 for 3 ticks each. The row needs at least one byte.
							byte[] durations = new byte[7];
							for (int k = 0; k < durations.length; k++) {
								durations[k] = 0;
							}
							byte[] sequence = gameScreen.frameSequences[gameScreen.actorDefs[attackIndex][3]];
							int[] frameIndexes = new int[sequence.length-1];
							for (int k = 0; k < frameIndexes.length; k++) {
								frameIndexes[k] = sequence[1+k];
							}
							durations[0] = sequence[0];
							projectile.idleFrames = frameIndexes;
							projectile.frameDurations = durations;
							switch (gameScreen.actorDefs[attackIndex][7]) {
							case 0: 
								{
									// Without a script, the shot flies straight with constant
									// acceleration along the axis chosen by verticalShots.
									if (scriptIndex == -1) {
										if (GameScreen.verticalShots) {
											projectile.accelX = 0;
											projectile.accelY = projectile.speed;
										}
										else {
											projectile.accelX = projectile.speed;
											projectile.accelY = 0;
										}
										projectile.maxVelX = gameScreen.actorDefs[attackIndex][9];
										projectile.maxVelY = gameScreen.actorDefs[attackIndex][10];
										break;
									}
									// With a script, the shot follows one straight leg fieldWidth
									// or fieldHeight plus 100 long, so it leaves the field.
									short[][] aim = {{0, 0, 0}};
									if (GameScreen.verticalShots) {
										aim[0][1] = (short)(dir*(GameScreen.fieldHeight+100));
									}
									else {
										aim[0][0] = (short)(dir*(GameScreen.fieldWidth+100));
									}
									// setPath treats path[0] as the centre, so posX/posY are moved
									// to the centre first.
									projectile.posX = projectile.posX+(projectile.width>>1);
									projectile.posY = projectile.posY+(projectile.height>>1);
									// Since parent is already set, setPath rotates this leg by the
									// shooter's imageFrame.
									projectile.setPath(aim, (byte)aim.length, (byte)Math.abs(projectile.speed), (byte)0, (byte)2, false);
									if (gameScreen.actorDefs[attackIndex][4] != -1) {
										projectile.frames = gameScreen.animationFrames[gameScreen.actorDefs[attackIndex][4]];
										// The shot's image starts at the shooter's rotation step.
										projectile.targetFrame = (byte)(imageFrame%gameScreen.turnSteps);
									}
									break;
								}
							case 1:
								if (state == 0) {
									// Aims at the player's centre from the shot's corner. Format 1
									// adds these offsets to posX/posY. The tenfold leg carries the
									// shot past the player: dx 30 and dy 40 give an end 300, 400
									// away.
									int dx = (gameScreen.player.posX+(gameScreen.player.width>>1))-projectile.posX;
									int dy = gameScreen.player.posY+(gameScreen.player.height>>1)-projectile.posY; 
									short[][] data = new short[2][3];
									data[0][0] = 0;
									data[0][1] = 0;
									data[0][2] = 0;
									data[1][0] = (short)(10*dx);
									data[1][1] = (short)(10*dy);
									data[1][2] = 0;
									projectile.setPath(data, (byte)2, (byte)Math.abs(projectile.speed), (byte)0, (byte)1, false);
								}
								else if (state == 1) {
									// With no actors, the shot is still fired, but it gets no
									// path.
									if (gameScreen.actors.isEmpty()) {
										break;
									}
									Actor target = (Actor)gameScreen.actors.elementAt(0); 
									// Aims past the first entry in actors, at twice its distance.
									// For example, posX 100, target 140 and width 20 give an
									// overshoot of (140+10-100)*2 = 100, so the end x is 240.
									// Format 0 uses these absolute points.
									if (target.posY <= posY) {
										int overshootY = (Math.abs(target.posY+(height>>1)-posY))<<1; 
										int overshootX = target.posX > posX ? (Math.abs(target.posX+(width>>1)-posX))<<1 : -(Math.abs(target.posX+(width>>1)-posX))<<1; 																		
										short[][] data; 
										data = new short[2][3];
										data[0][0] = (short)posX;
										data[0][1] = (short)posY;
										data[0][2] = 0;
										data[1][0] = (short)(target.posX+overshootX);
										data[1][1] = (short)(target.posY-overshootY);
										data[1][2] = 0;
										projectile.setPath(data, (byte)data.length, (byte)gameScreen.actorDefs[attackIndex][1], (byte)0, (byte)0, false);
									}
									else {
										// A target below the shooter ends the whole volley, and
										// the shot taken for it goes back to its pool.
										projectile.reset();
										return;
									}
								}
								break;
							case 2: 
								// The swing moves by 20 per shot. From 0 it climbs to 200, flips,
								// falls to -200, and flips again.
								if (!swayBack) {
									if (swayOffset < 200 && swayForward) {
										swayOffset += 20;
									}
								}
								else if (!swayForward) {
									if (swayOffset > -200 && swayBack) {
										swayOffset -= 20;
									}
								}
								if (swayOffset >= 200) {
									swayForward = false;
									swayBack = true;
								}
								if (swayOffset <= -200) {
									swayForward = true;
									swayBack = false;
								}
								// This pattern subtracts the barrel x offset instead of adding it.
								// posX is set directly, and setPath centres the shot on this
								// point.
								int barrelX = posX+(width>>1)-gameScreen.actorDefs[attackIndex][16+i];
								int legX = swayOffset;
								int legY = 0;
								if (state == 0) {
									legY = 150;
								}
								else {
									legY = -150;
								}
								projectile.posX = barrelX;
								// The start y is the shooter's y plus column [2] of the shot
								// type's shotTypes row.
								projectile.posY = posY+gameScreen.shotTypes[gameScreen.actorDefs[attackIndex][0]][2];
								if (GameScreen.verticalShots) {
									projectile.setPath(new short[][] {{0, 0, 0}, {(short)legX, (short)legY, 0}}, (byte)2, (byte)Math.abs(projectile.speed), (byte)0, (byte)2, false);
								}
								else {
									// With verticalShots false, the same vector is turned a quarter
									// turn: (x, y) becomes (-y, x).
									projectile.setPath(new short[][] {{0, 0, 0}, {(short)-legY, (short)legX, 0}}, (byte)2, (byte)Math.abs(projectile.speed), (byte)0, (byte)2, false);
								}
								break;
							case 3:
								barrelX = posX+(width>>1)-gameScreen.actorDefs[attackIndex][16+i];
								short[] xData = null; 
								short[] yData = null; 
								// Fixed spread legs per barrel count. [15] must be 2, 3, 4, 5 or
								// 8, the counts with a table. With 8, the legs go clockwise from
								// straight up.
								if (gameScreen.actorDefs[attackIndex][15] == 2) {
									xData = new short[2];
									yData = new short[2];
									xData[0] = 0;
									xData[1] = 0;
									yData[0] = 0;
									yData[1] = 0;
									if (state == 1) {
										xData[0] = 150;
										yData[0] = -150;
										xData[1] = -150;
										yData[1] = -150;
									}
									else if (state == 0) {
										xData[0] = 50;
										yData[0] = 150;
										xData[1] = -50;
										yData[1] = 150;										
									}									
								}
								else if (gameScreen.actorDefs[attackIndex][15] == 3) {
									xData = new short[] {150, -150, 0};
									yData = new short[] {-150, -150, -150};
								}
								else if (gameScreen.actorDefs[attackIndex][15] == 4) {
									xData = new short[] {0, 150, 0, -150};
									yData = new short[] {-150, 0, 150, 0};
								}
								else if (gameScreen.actorDefs[attackIndex][15] == 5) {
									xData = new short[] {-150, -62, 0, 62, 150};
									yData = new short[] {150, 150, 150, 150, 150};
								}
								else if (gameScreen.actorDefs[attackIndex][15] == 8) {
									xData = new short[] {0, 150, 150, 150, 0, -150, -150, -150};
									yData = new short[] {-150, -150, 0, 150, 150, 150, 0, -150};
								}
								if (GameScreen.verticalShots) {
									projectile.posX = barrelX;
									projectile.posY = posY+gameScreen.shotTypes[gameScreen.actorDefs[attackIndex][0]][2];
									projectile.setPath(new short[][] {{0, 0, 0}, {xData[i], yData[i], 0}}, (byte)2, (byte)Math.abs(projectile.speed), (byte)0, (byte)2, false);
								}
								else {
									projectile.posX = barrelX;
									projectile.posY = posY+gameScreen.shotTypes[gameScreen.actorDefs[attackIndex][0]][2];
									// Quarter-turns the leg, as in pattern 2.
									legX = -yData[i];
									legY = xData[i];
									projectile.setPath(new short[][] {{0, 0, 0}, {(short)legX, (short)legY, 0}}, (byte)2, (byte)Math.abs(projectile.speed), (byte)0, (byte)2, false);
								}
								break;
							case 4: 
								// Five burst shots, each with its own fixed acceleration, fan out
								// to the left, or to the right for state 1. Any other burst count
								// ends the volley at this shot.
								if (gameScreen.actorDefs[attackIndex][11] == 5) {
									switch (s) {
									case 0:
										projectile.accelX = -3;
										projectile.accelY = 3;
										break;
									case 1:
										projectile.accelX = -4;
										projectile.accelY = 2;
										break; 
									case 2:
										projectile.accelX = -5;
										projectile.accelY = 0;
										break; 
									case 3:
										projectile.accelX = -5;
										projectile.accelY = -3;
										break; 
									case 4: 
										projectile.accelX = -5;
										projectile.accelY = -5;
										break; 
									}
									if (state == 1) {
										projectile.accelX *= -1;
									}
									// With max velocity equal to the acceleration, the velocity
									// reaches full size on the first tick and stays there.
									projectile.maxVelX = Math.abs(projectile.accelX);
									projectile.maxVelY = Math.abs(projectile.accelY);
								}
								else {
									return;
								}								
								break;
							case 5: 
								int dirMod = 1; 
								if (state == 0) {
									dirMod = -1; 
								}
								// A closed loop, 112 pixels long, out to one side and back. It is
								// given in absolute points built from the shot's current corner.
								short[][] data = {
									{(short)(projectile.posX), (short)(projectile.posY), 0},
									{(short)(projectile.posX+(28*dirMod)), (short)(projectile.posY+42), 0},
									{(short)(projectile.posX+(56*dirMod)), (short)(projectile.posY+56), 0}, 
									{(short)(projectile.posX+(84*dirMod)), (short)(projectile.posY+42), 0}, 
									{(short)(projectile.posX+(112*dirMod)), (short)(projectile.posY), 0}, 
									{(short)(projectile.posX+(84*dirMod)), (short)(projectile.posY-42), 0}, 
									{(short)(projectile.posX+(56*dirMod)), (short)(projectile.posY-56), 0},
									{(short)(projectile.posX+(28*dirMod)), (short)(projectile.posY-42), 0},
									{(short)(projectile.posX), (short)(projectile.posY), 0}
								};
								// Path steps can't be negative, so the direction comes from dirMod
								// instead of from the sign of speed.
								projectile.speed = (byte)Math.abs(projectile.speed); 
								projectile.setPath(data, (byte)data.length, projectile.speed, (byte)0, (byte)0, false);								
								projectile.fireInterval = 0; 
								break; 
							case 6: 
								// Five burst shots fan upward. Other burst counts end the volley.
								if (gameScreen.actorDefs[attackIndex][11] == 5) {
									switch (s) {
									case 0:
										projectile.accelX = -2;
										projectile.accelY = -2;
										break; 
									case 1:
										projectile.accelX = -1;
										projectile.accelY = -3;
										break; 
									case 2: 
										projectile.accelX = 0;
										projectile.accelY = -4;
										break; 
									case 3:
										projectile.accelX = 2;
										projectile.accelY = -4;
										break;
									case 4:	
										projectile.accelX = 4;
										projectile.accelY = -4;
										break; 
									}
									projectile.maxVelX = Math.abs(projectile.accelX);
									projectile.maxVelY = Math.abs(projectile.accelY);
								}
								else {
									return; 
								}
								break; 
							// Straight down or up by the sign of speed, with no regard to
							// verticalShots.
							case 7: 
								projectile.accelX = 0;
								projectile.accelY = projectile.speed;
								projectile.maxVelX = gameScreen.actorDefs[attackIndex][9];
								projectile.maxVelY = gameScreen.actorDefs[attackIndex][10];
								break; 
							case 8: 
								// Two burst shots: the first goes right and the second goes down.
								// Other burst counts end the volley.
								if (gameScreen.actorDefs[attackIndex][11] == 2) {
									switch (s) {
									case 0:
										projectile.accelX = 6;
										projectile.accelY = 0;
										break; 
									case 1:
										projectile.accelX = 0;
										projectile.accelY = 6;
										break;
									}
								}
								else {
									return; 
								}
								projectile.maxVelX = Math.abs(projectile.accelX);
								projectile.maxVelY = Math.abs(projectile.accelY);
								break;
							case 9: 
								dirMod = 1; 
								if (state == 0) {
									dirMod = -1; 
								}
								// A 14-point closed loop, built like pattern 5 from the shot's
								// corner.
								data = new short[][] {
									{(short)(projectile.posX), (short)(projectile.posY), 0},
									{(short)(projectile.posX-(42*dirMod)), (short)(projectile.posY+14), 0},
									{(short)(projectile.posX-(21*dirMod)), (short)(projectile.posY+28), 0}, 
									{(short)(projectile.posX), (short)(projectile.posY+40), 0}, 
									{(short)(projectile.posX+(21*dirMod)), (short)(projectile.posY+84), 0}, 
									{(short)(projectile.posX+(42*dirMod)), (short)(projectile.posY+56), 0},
									{(short)(projectile.posX+(63*dirMod)), (short)(projectile.posY+28), 0},
									{(short)(projectile.posX+(84*dirMod)), (short)(projectile.posY), 0},
									{(short)(projectile.posX+(63*dirMod)), (short)(projectile.posY-28), 0},
									{(short)(projectile.posX+(42*dirMod)), (short)(projectile.posY-56), 0},
									{(short)(projectile.posX+(21*dirMod)), (short)(projectile.posY-84), 0},
									{(short)(projectile.posX), (short)(projectile.posY-56), 0},
									{(short)(projectile.posX-(21*dirMod)), (short)(projectile.posY-28), 0},
									{(short)(projectile.posX), (short)(projectile.posY), 0},									
								};
								projectile.speed = (byte)Math.abs(projectile.speed); 
								projectile.setPath(data, (byte)data.length, projectile.speed, (byte)0, (byte)0, false);								
								projectile.fireInterval = 0; 
								break; 
							case 10: 
								// Horizontal counterpart of pattern 7.
								projectile.accelX = projectile.speed;
								projectile.accelY = 0;
								projectile.maxVelX = gameScreen.actorDefs[attackIndex][9];
								projectile.maxVelY = gameScreen.actorDefs[attackIndex][10];
								break; 
							}	
							if (gameScreen.actorDefs[attackIndex][4] != -1) {
								// Pattern 0 with a shooter script has already set frames.
								if (gameScreen.actorDefs[attackIndex][7] == 0
									&& scriptIndex != -1) { 
									;
								}
								else {
									// The script index comes from the third block of the row, at
									// 16+2n+i. Turn frames are attached only when that index is
									// not -1.
									projectile.scriptIndex = gameScreen.actorDefs[attackIndex][16+i+2*gameScreen.actorDefs[attackIndex][15]];
									if (projectile.scriptIndex != -1) {
										projectile.frames = gameScreen.animationFrames[gameScreen.actorDefs[attackIndex][4]];
										projectile.scripted = true;
									}
								}
							}
							projectile.playIdle();
							if (s == 0) {
								projectile.delay = 0;
							}
							else {
								// Burst shot s waits spacing times s ticks and stays hidden until
								// move() reveals it. For example, spacing 3 gives delays 0, 3, 6
								// and 9.
								projectile.delay = gameScreen.actorDefs[attackIndex][12]+(gameScreen.actorDefs[attackIndex][12]*(s-1)); 
								projectile.setVisible(false);
							}
							// Shots from state 1 go behind, count down attackCounts and join
							// playerShots. Shots from state 0 go in front, into enemyShots.
							if (state == 1) {
								gameScreen.playerShots.addElement(projectile);
								gameScreen.layerManager.insert(projectile, GameScreen.backLayer+1);
								if (attackCounts[attackIndex] != -99) {
									attackCounts[attackIndex]--;									
								}
							}
							else if (state == 0) {
								gameScreen.enemyShots.addElement(projectile);
								gameScreen.layerManager.insert(projectile, GameScreen.frontLayer+1);
							}				
						}
					}
				}
			}
		}
		return;		
	}
	
	/**
	 * Creates new actors, not pooled ones, from an effectTypes row: [0] image, [1],[2] frame size,
	 * [3] frameSequences row. The first one is centred on this actor, and the rest land at random
	 * points within its bounds.
	 */
	public void spawnEffects(int index, int count, byte delay) {
		Actor effect; 
		for (int i = 0; i < count; i++) {
			effect = new Actor(gameScreen, gameScreen.spriteImages[gameScreen.effectTypes[index][0]], gameScreen.effectTypes[index][1], gameScreen.effectTypes[index][2]);
			// State 5 makes update() only play the idle frames and set lifeState 2 on the last
			// one.
			effect.lifeState = 3;
			effect.state = 5;
			byte[] durations = new byte[7];
			for (int k = 0; k < durations.length; k++) {
				durations[k] = 0;
			}
			byte[] sequence = gameScreen.frameSequences[gameScreen.effectTypes[index][3]];
			int[] frameIndexes = new int[sequence.length-1];
			for (int k = 0; k < frameIndexes.length; k++) {
				frameIndexes[k] = sequence[1+k];
			}			
			durations[0] = sequence[0];
			effect.idleFrames = frameIndexes;
			effect.frameDurations = durations;
			effect.playIdle();
			gameScreen.effects.addElement(effect);
			gameScreen.layerManager.insert(effect, GameScreen.frontLayer);
			// Effects are staggered like burst shots. Delay 5 gives start delays 0, 5 and 10.
			if (delay > 0) {
				if (i == 0) {
					effect.startDelay = 0;
				}
				else {
					effect.startDelay = delay+(delay*(i-1));
				}
			}
			else {
				effect.startDelay = 0; 
			}
			if (i == 0) {
				effect.moveTo(posX+(width>>1)-(effect.width>>1), posY+(height>>1)-(effect.height>>1));
			}
			else {
				if (delay == 0) {
					effect.moveTo(posX+gameScreen.randomInt(width)-(effect.width>>1), posY+gameScreen.randomInt(height)-(effect.height>>1));
				}
				else {
					effect.moveTo(posX+gameScreen.randomInt(width)-(effect.width>>1), posY+gameScreen.randomInt(height)-(effect.height>>1));
				}	 
			}
		}
	}
	
	public void onHit(Actor projectile) {
		// State 0 takes damage and counts a kill. State 1 records the hit and changes health only
		// in debug mode. Either way, the explode sequence then plays if present.
		switch (state) {
		case 0:
			if (health > 0) {
				health -= projectile.health;
				if (health < 0) {
					health = 0;
				}
				// The health > 0 guard means kills rises only on the hit that reaches 0.
				if (health == 0) {
					GameScreen.kills++;
				}
			}
			break; 
		case 1: 
			lifeState = 1;
			if (GameScreen.debugMode) {
				// Both branches lower health by the shot's absolute value, and a shot with 0
				// leaves it unchanged.
				if (projectile.health > 0) {
					health -= projectile.health;
				}
				else {
					health += projectile.health;
				}
			}
			GameScreen.hitsTaken++;
			break;  
		}
		playExplode();
	}
	
	public void tryAttack() {
		// Only ordinary rows with a positive cooldown [13] fire here. With [13] 3, calls 1 to 3
		// count up and call 4 fires, so it fires every fourth call.
		if (attackIndex >= 0 && attackIndex < 100) {
			if (gameScreen.actorDefs[attackIndex][13] > 0) {
				if (cooldownTicks < gameScreen.actorDefs[attackIndex][13]) {
					cooldownTicks++;
				}
				else {
					performAttack();
					cooldownTicks = 0; 
				}
			}
		}
	}
	
	
	/**
	 * After [6] + 1 calls, spawns one effectTypes row 0 effect and sets lifeState 2. A value of -1
	 * disables this.
	 */
	public void updateTimedSpawn() {
		// Skipped for special attack indexes. The hold time is read from this actor's own row,
		// typeIndex, not from attackIndex.
		if (attackIndex < 100) {
			if (gameScreen.actorDefs[typeIndex][6] != -1) {
				if (holdTicks < gameScreen.actorDefs[typeIndex][6]) {
					holdTicks++;
				}
				else {
					spawnEffects(0, 1, (byte)0);
					holdTicks = 0;
					lifeState = 2;
				}
			}			
		}
	}
	
	/**
	 * Runs one tick: state-specific movement, scripting and firing, then advances the frame strip
	 * by frameDurations.
	 */
	public void update() {
		switch (state) {
		case 0: 
			move();
			if (scripted) {
				advanceScript();
			}
			if (turnMode > 0) {
				animate(turnMode, true);
			}
			else if (turnMode == 0) {
				animate(turnMode, false);
			}
			
			// With cooldown 0, fires every fireInterval+1 ticks. A positive repeatCount counts
			// down volleys: 2 fires, then 1 fires, then 0 stops and stays 0.
			if (attackIndex >= 0) {
				if (gameScreen.actorDefs[attackIndex][13] == 0) {
					if (fireTicks < fireInterval) {
						fireTicks++;
					}
					else {
						if (repeatCount >= 0) {
							if (repeatCount > 0) {
								performAttack();
							}
							repeatCount--; 
							if (repeatCount < 0) {
								repeatCount = 0;
							}
						}
						else {
							performAttack();							
						}
						fireTicks = 0;
					}
				}
				else {
					tryAttack();
				}
			}
			else if (attackIndex == -126) {
				if (fireTicks < fireInterval) {
					fireTicks++;
				}
				else {
					performAttack();
					fireTicks = 0;
				}
			}
			// Zero health with no moveTables row removes the actor at once.
			if (health == 0) {
				if (index == -1) {
					lifeState = 2; 	
				}
				else {
					// A moveTables value of 0 leaves the actor alive at zero health. Values 1 and
					// 2 also lower partsLeft.
					if (GameScreen.moveTables[index][0] == 0) {
					}
					else {
						lifeState = 2;
						if (GameScreen.moveTables[index][0] == 2
							|| GameScreen.moveTables[index][0] == 1) {
							gameScreen.partsLeft--;
						}
					}
				}				
			}
			else {
				// For these kind values in these stages, the cull margin is widened
				// by 40 pixels on every side. Everything else is culled once fully outside the
				// view.
				if (GameScreen.stage == 2
					&& (kind == 5
					|| kind == 9
					|| kind == 10
					|| kind == 11)) {					
						if (posX >= -width-40 && posX <= GameScreen.viewWidth+width+40 && posY >= -height-40 && posY <= GameScreen.viewHeight+height+40) {
							;; 
						}
						else {
							lifeState = 4; 
						}
					}
				
				else if (GameScreen.stage == 3
					&& (kind >= 8
					&& kind <= 12)) {
						if (posX >= -width-40 && posX <= GameScreen.viewWidth+width+40 && posY >= -height-40 && posY <= GameScreen.viewHeight+height+40) {
							;; 
						}
						else {
							lifeState = 4; 
						}
				}
				else if (GameScreen.stage == 4
					&& (kind == 12
					|| kind == 13)) {
						if (posX >= -width-40 && posX <= GameScreen.viewWidth+width+40 && posY >= -height-40 && posY <= GameScreen.viewHeight+height+40) {
							;; 
						}
						else {
							lifeState = 4; 
						}
				}
				else if (posX < -width
				|| posX > GameScreen.viewWidth+width
				|| posY < -height
				|| posY > GameScreen.viewHeight+height) { 
					lifeState = 4; 
				}
			}
		break; 	
		case 1:
			// A player-side actor dies only when health is below zero, not at zero. The special
			// slot runs only while activeGroup is non-zero.
			move();
			if (health < 0) {
				lifeState = 2; 
			}
			tryAttack();
			if (gameScreen.activeGroup != 0 && gameScreen.slotRunning[gameScreen.activeSlot]) {
				updateAttackPattern();
			}
			if (GameScreen.stage == 2) {
				// In stage 2, the companion is kept 20 pixels right of and 5 pixels above this
				// actor.
				GameScreen.companion.moveTo(posX+20, posY-5);
			}
			break;
		case 2:
			move();
			updateTimedSpawn(); 
			if (scripted) {
				advanceScript();
			}
			if (turnMode > 0) {
				animate(turnMode, true);
			}
			else if (turnMode == 0) {
				animate(turnMode, false);
			}
			if (posX < -width
				|| posX > GameScreen.viewWidth+width
				|| posY < -height
				|| posY > GameScreen.viewHeight+height) { 
				lifeState = 4; 
			}
			break;
		case 3:
			move();
			updateTimedSpawn(); 
			// A shot from a shooter without turn images runs its own script and turn. Otherwise it
			// just shows targetFrame, if its row has an animationFrames entry. parent must be
			// non-null here.
			if (parent.frames == null) {
				if (scripted) {
					advanceScript();
				}
				if (turnMode > 0) {
					animate(turnMode, true);
				}
				else if (turnMode == 0) {
					animate(turnMode, false);
				}
			}
			else if (gameScreen.actorDefs[typeIndex][4] != -1) {
				animate((byte)0, false);
			}
			if (posX < -width
				|| posX > GameScreen.viewWidth+width
				|| posY < -height
				|| posY > GameScreen.viewHeight+height) { 
				lifeState = 4; 
			}
			break;
		case 4:
			move();
			if (scripted) {
				advanceScript();
			}
			if (turnMode > 0) {
				animate(turnMode, true);
			}
			else if (turnMode == 0) {
				animate(turnMode, false);
			}
			if (posX < -width
				|| posX > GameScreen.viewWidth+width
				|| posY < -height
				|| posY > GameScreen.viewHeight+height) { 
				lifeState = 4; 
			}
			break;	
		case 5: 
			// An effect ends once its last idle frame shows.
			if (getFrame() == idleFrames.length-1) {
				lifeState = 2; 
			}
			break; 
		}
		frameTicks++;
		// During an effect's start delay, frameTicks keeps counting but the frame does not
		// advance, so the first advance can come right after the delay.
		if (state == 5) {
			if (burstTicks < startDelay) {
				burstTicks++;
				return;  
			}
		}
		// Launch and explode play once and return to idle. Other sequences loop through nextFrame.
		if (frameTicks >= frameDurations[sequenceId]) {
			if (sequenceId == 5
				&& getFrame() == launchFrames.length-1) {
				playIdle();
			}
			else if (sequenceId == 6
				&& getFrame() == explodeFrames.length-1) {
				playIdle();
			}
			else {
				nextFrame();							
				frameTicks = 0;
			}
		}
	}
	
	/**
	 * turnScripts row: [0] = step count n, then per step i [1+4i] start tick, [2+4i] turn mode,
	 * [3+4i] target frame, [4+4i] animDelay. [1+4n] is the end tick. A step applies while
	 * elapsedTicks lies strictly between its start and the next start.
	 */
	public void advanceScript() {
		int frame;
		elapsedTicks++; 
		// Row layout is described above. The loop applies at most one step per tick, the first
		// whose window contains elapsedTicks.
		byte nmax = (byte)(gameScreen.turnScripts[scriptIndex][0]); 
		int i; 
		boolean isSet = false; 
		for (i = 0; i < nmax; i++) {
			// Steps below stepsDone/nmax are skipped. stepsDone grows on every tick that applies a
			// step, so with nmax 2, step 0 drops out after 2 applied ticks and both after 4.
			if (i >= stepsDone/nmax) {
				if (isSet == false) {
					if (elapsedTicks > gameScreen.turnScripts[scriptIndex][1+(4*i)]
						&& elapsedTicks < gameScreen.turnScripts[scriptIndex][1+(4*(i+1))]) {
							if (gameScreen.turnScripts[scriptIndex][2+(4*i)] == 2) {
								// Backward turns store a negative target that animate unwraps.
								// With turnSteps 16, frame 4 gives -4: imageFrame 0 goes to -1,
								// which wraps to 15 and makes the target 12, and the turn stops at
								// 12.
								frame = -gameScreen.turnScripts[scriptIndex][3+(4*i)];
							}
							else {
								frame = gameScreen.turnScripts[scriptIndex][3+(4*i)]; 
							}
							targetFrame = (byte)frame;
							turnMode = (byte)(gameScreen.turnScripts[scriptIndex][2+(4*i)]);
							animDelay = (byte)(gameScreen.turnScripts[scriptIndex][4+(4*i)]);
							isSet = true; 
							stepsDone++; 
						}	
				}
			}
		}
		// Past the end tick, turnMode -1 stops update() from calling animate.
		if (elapsedTicks > gameScreen.turnScripts[scriptIndex][1+(4*nmax)]) {
			turnMode = -1;
		}
	}
	
	/**
	 * frames holds one quarter turn, turnSteps/4 images. The other quarters reuse them with the
	 * Sprite transforms ROT270 (6), ROT180 (3) and ROT90 (5).
	 */
	public void animate(byte mode, boolean inGame) {
		// Game mode steps toward targetFrame once per animDelay+1 calls. Otherwise it only draws
		// targetFrame. frames must hold turnSteps/4 images.
		if (inGame) {
			if (animTicks < animDelay) {
				animTicks++; 
				return; 
			}
			if (mode == 1) {
				if (imageFrame != targetFrame) {
					imageFrame++; 
				}
				// Wrapping forward keeps the target in range. With turnSteps 16, imageFrame 15 and
				// target 18, the frame goes to 16, wraps to 0, and the target becomes 2.
				if (imageFrame > gameScreen.turnSteps-1) {
					if (targetFrame > gameScreen.turnSteps-1) {
						targetFrame -= gameScreen.turnSteps;
					}
					imageFrame = 0;
				}
			}
			else if (mode == 2) {
				if (imageFrame != targetFrame) {
					imageFrame--; 
				}
				// Wrapping backward pushes the target up by turnSteps for the same reason.
				if (imageFrame < 0) {
						targetFrame += gameScreen.turnSteps;
						imageFrame = (byte)(gameScreen.turnSteps-1);
				}
			}
			else if (mode == 3) {
				// Mode 3 spins through every step and ignores targetFrame.
				imageFrame++; 
				if (imageFrame > gameScreen.turnSteps -1) {
					imageFrame = 0; 
				}
			}
			// With turnSteps 16, imageFrame 9 draws frames[1] turned 180 degrees.
			setImage(frames[imageFrame%(gameScreen.turnSteps/4)], width, height);
			// Each quarter of the steps picks one rotation. Only one of these four ranges can
			// hold.
			if (imageFrame >= 0 && imageFrame < gameScreen.turnSteps/4) { 
				setTransform(TRANS_NONE);
			}
			if (imageFrame > (gameScreen.turnSteps/4)-1 && imageFrame < 2*(gameScreen.turnSteps/4)) {
				setTransform(TRANS_ROT270);
			}
			if (imageFrame > (2*(gameScreen.turnSteps/4)-1) && imageFrame < 3*(gameScreen.turnSteps/4)) {
				setTransform(TRANS_ROT180);
			}  
			if (imageFrame > (3*(gameScreen.turnSteps/4)-1) && imageFrame < 4*(gameScreen.turnSteps/4)) {
				setTransform(TRANS_ROT90);
			}
			animTicks = 0; 
		}
		else {
			setImage(frames[targetFrame%(gameScreen.turnSteps/4)], width, height);
			if (targetFrame >= 0 && targetFrame < gameScreen.turnSteps/4) { 
				setTransform(TRANS_NONE);
			}
			if (targetFrame > (gameScreen.turnSteps/4)-1 && targetFrame < 2*(gameScreen.turnSteps/4)) {
				setTransform(TRANS_ROT270);
			}
			if (targetFrame > (2*(gameScreen.turnSteps/4)-1) && targetFrame < 3*(gameScreen.turnSteps/4)) {
				setTransform(TRANS_ROT180);
			}  
			if (targetFrame > (3*(gameScreen.turnSteps/4)-1) && targetFrame < 4*(gameScreen.turnSteps/4)) {
				setTransform(TRANS_ROT90);
			}
		}
		return; 
	}

	public void move() {
		// A shot in state 2 or 3 first waits the row's warmup [5] ticks and then its own delay, so
		// it starts after [5]+delay ticks.
		if (state == 2 || state == 3) {
			if (warmupTicks < gameScreen.actorDefs[typeIndex][5]) {
				warmupTicks++;
				return; 
			}
		}
		if (state == 2 || state == 3) {
			if (delayTicks < delay) {
				delayTicks++;
				return; 
			}
		}
		if (state == 2 || state == 3) {
			// A hidden shot is re-placed at its parent's barrel when it first shows, since the
			// parent may have moved while it waited.
			if (isVisible() == false) {
				setVisible(true);
				moveTo(parent.posX-(width>>1)+(parent.width>>1)+gameScreen.actorDefs[typeIndex][16+index], parent.posY-(height>>1)+(parent.height>>1)+gameScreen.actorDefs[typeIndex][16+gameScreen.actorDefs[typeIndex][15]+index]);
			}
		}
		if (pathLength > 0) { // actors on a path follow it instead of using velocity
			followPath();
			return;
		}
		velX += accelX;
		// A max of 0 freezes that axis, because velocity is clamped to 0.
		if (velX > maxVelX) {
			velX = maxVelX;
		}
		if (velX < -maxVelX) {
			velX = -maxVelX;
		}
		posX += velX;
		velY += accelY;
		if (velY > maxVelY) {
			velY = maxVelY;
		}
		if (velY < -maxVelY) {
			velY = -maxVelY;
		}
		posY += velY;
		setPosition(gameScreen.offsetX + posX, gameScreen.offsetY + posY);
	}

	public void playIdle() {
		// Restarts idle even if it is already playing.
		setFrameSequence(idleFrames);
		sequenceId = 0;
		frameTicks = 0;
	}

	public void playWindup() {
		if (sequenceId != 1) {
			if (windupFrames != null) {
				setFrameSequence(windupFrames);
				sequenceId = 1;
				frameTicks = 0;
			}
		}
	}

	public void playFire() {
		if (sequenceId != 2) {
			if (fireFrames != null) {
				setFrameSequence(fireFrames);
				sequenceId = 2;
				frameTicks = 0;
			}
		}
	}

	public void playRecoil() {
		if (sequenceId != 3) {
			if (recoilFrames != null) {
				setFrameSequence(recoilFrames);
				sequenceId = 3;
				frameTicks = 0;
			}
		}
	}

	public void playDeath() {
		if (sequenceId != 4) {
			if (deathFrames != null) {
				setFrameSequence(deathFrames);
				sequenceId = 4;
				frameTicks = 0;
			}
		}
	}
	
	public void playExplode() {
		// Unlike the other play methods, this restarts even when explode is already playing.
		if (explodeFrames != null) {
			setFrameSequence(explodeFrames);
			sequenceId = 6;
			frameTicks = 0;
		}
	}

	public void followPath() {
		// Before leaving each point, the walk waits that point's pause ticks. On the closing
		// segment, where pathIndex is -1, no pause applies. At the last row, nothing happens here.
		if (pathIndex < pathLength-1
			&& pathIndex >= 0) {
			if (pauseTicks < path[pathIndex][2]) {
				pauseTicks++;
				return;
			}
			else {
				stepAlongSegment(speed, loopPath);
			}
		}
		else if (pathIndex < pathLength-1) {
			stepAlongSegment(speed, loopPath);
		}
	}
	
	public void setPath(short[][] coords, byte count, byte speed, byte times, byte axisFormat, boolean isInGame) {
		// Every call allocates a new segment buffer and starts from row 0.
		segment = new int[11];
		pathLength = count;
		pathIndex = 0;
		this.speed = speed;
		loopsLeft = times;
		if (parent != null) {
			if (parent.imageFrame != 0) {
				// Rotates coords in place. With turnSteps 16, parent frame 3 gives angle 12. A
				// turnSteps above 64 gives a factor of 0.
				rotatePath(coords, (64/gameScreen.turnSteps)*parent.imageFrame);			
			}
		}
		// Format 1 adds coords to the top-left posX/posY. Format 2 chains coords as deltas after a
		// start row at posX/posY, adding one row. Any other format uses the coords array itself.
		// In format 2, posX 50, posY 80 and coords {0,0},{20,-150} give {50,80},{50,80},{70,-70}.
		if (axisFormat == 1) {
			path = new short[count][3];
			for (int i = 0; i < count; i++) {
				path[i][0] = (short)(posX+coords[i][0]);
				path[i][1] = (short)(posY+coords[i][1]);
				path[i][2] = coords[i][2];
			}			
		}
		else if (axisFormat == 2) {
			path = new short[count+1][3];
			pathLength++;
			path[0][0] = (short)posX;
			path[0][1] = (short)posY;
			path[0][2] = 0;
			for (int i = 1; i < count+1; i++) {
				path[i][0] = (short)(path[i-1][0]+coords[i-1][0]);
				path[i][1] = (short)(path[i-1][1]+coords[i-1][1]);
				path[i][2] = coords[i-1][2];
			}			
		}
		else {
			path = coords;
		}
		// Centres the actor on the first point. advanceSegment(0) then sets up segment 0 without
		// taking any step.
		moveTo(path[0][0]-(width>>1), path[0][1]-(height>>1));
		loopPath = isInGame;
		advanceSegment(0);
	}
	
	public void rotatePath(short[][] data, int angle) {
		int cosIndex; 
		int sinIndex;
		// The cosine is read as the sine a quarter turn ahead. Indexes are reduced into one full
		// turn by repeated subtraction.
		cosIndex = angle+gameScreen.quarterTurnLength;
		while (cosIndex >= gameScreen.fullTurnLength) {
			cosIndex -= gameScreen.fullTurnLength; 
		}
		sinIndex = angle;
		while (sinIndex >= gameScreen.fullTurnLength) {
			sinIndex -= gameScreen.fullTurnLength; 
		}
		for (int i = 0; i < data.length; i++) {
			// The products of table values are scaled back by 2^15. The rotated x is stored
			// negated, and the array is changed in place.
			int xComp = ((data[i][0])*(gameScreen.sineTable[cosIndex]) - ((data[i][1])*(gameScreen.sineTable[sinIndex]))) >> 15;
			int yComp = (((data[i][0])*(gameScreen.sineTable[sinIndex])) + ((data[i][1])*(gameScreen.sineTable[cosIndex]))) >> 15;
			data[i][0] = (short)-xComp;
			data[i][1] = (short)yComp;
		}
	}
	
	private void advanceSegment(int speed) {
		// Sets up the next segment and spends the steps left from this tick on it. For example,
		// speed 5 reaching a point on step 2 moves 3 more steps.
		if (pathIndex < pathLength-1) {
			computeSegment(path[pathIndex][0], path[pathIndex][1], path[pathIndex+1][0], path[pathIndex+1][1]);
			if (paused) {
				
			}
			else {
				stepAlongSegment(speed, false);
			}
		}
		else { //reached the end of the path
			// At the last row, the path either closes back to row 0 and uses up one lap, or ends
			// with lifeState 4. A loopsLeft of -1 never counts down.
			if (loopsLeft != 0) {
				computeSegment(path[pathIndex][0], path[pathIndex][1], path[0][0], path[0][1]);
				pathIndex = -1;
				if (paused) {
					
				}
				else {
					stepAlongSegment(speed, false);
				}
				if (loopsLeft != -1) {
					loopsLeft--;
					if (loopsLeft < 0) {
						loopsLeft = 0;
					}
				}
			}
			else {
				lifeState = 4;
			}
		}
		pauseTicks = 0;
	}

	private void computeSegment(short x1, short y1, short x2, short y2) {
		// Bresenham setup. The major axis is the larger absolute delta, and [5] and [6] hold twice
		// the major and minor deltas.
		segment[0] = x1;
		segment[1] = y1;
		segment[2] = x2-x1;
		segment[3] = y2-y1;
		segment[4] = 0;
		segment[7] = 1;
		segment[8] = 1;
		if (segment[2] < 0) {
			segment[7] = -1;
			segment[2] = -segment[2];
		}
		if (segment[3] < 0) {
			segment[8] = -1;
			segment[3] = -segment[3];
		}
		if (segment[3] <= segment[2]) {
			segment[5] = segment[2] << 1;
			segment[6] = segment[3] << 1;
		}
		else {
			segment[5] = segment[3] << 1;
			segment[6] = segment[2] << 1;
		}
		segment[9] = x2;
		segment[10] = y2;
	}

	private void stepAlongSegment(int speed, boolean shifts) {
		// When set, the current point, the end and every path row slide by accelX/accelY, so the
		// route drifts as a whole.
		if (shifts) {
			segment[0] += accelX;
			segment[1] += accelY;
			segment[9] += accelX; 
			segment[10] += accelY;
			for (int i = 0; i < pathLength; i++) {
				path[i][0] += accelX; 
				path[i][1] += accelY; 
			}
		}
		int i = 0;
		// Each step first draws the current point, then stops on reaching the end along the major
		// axis, then steps the major axis and adds twice the minor delta to the error. For (0,0)
		// to (4,2): x1 err 4, x2 err 8 so y1 err 0, x3 err 4, x4 err 8 so y2 err 0.
		if (segment[3] < segment[2]) {
			for (i = 0; i < speed; i++) {
				moveTo(segment[0]-(width>>1), segment[1]-(height>>1));
				if (segment[0] == segment[9]) {
					pathIndex++;
					advanceSegment(speed-i);
					return;
				}
				segment[0] += segment[7];
				segment[4] += segment[6];
				if (segment[4] > segment[2]) {
					segment[1] += segment[8];
					segment[4] -= segment[5];
				}
			}
		}
		else {
			for (i = 0; i < speed; i++) {
				moveTo(segment[0]-(width>>1), segment[1]-(height>>1));
				if (segment[1] == segment[10]) {
					pathIndex++;
					advanceSegment(speed-i);
					return;
				}
				segment[1] += segment[8];
				segment[4] += segment[6];
				if (segment[4] > segment[3]) {
					segment[0] += segment[7];
					segment[4] -= segment[5];
				}
			}
		}
		return;
	}
		
	public void removeFromScreen() {
		// Detaches the sprite from the layer manager and marks lifeState 2.
		gameScreen.layerManager.remove(this);
		lifeState = 2;
	}

	public void reset() {
		// Clears motion, counters, parent, script and turn state for reuse. Acceleration, max
		// velocity, delay, health, speed and scriptIndex keep their values, so reusers must set
		// them. The first turn image is restored before frames is cleared.
		lifeState = 3;
		velY = 0;
		velX = 0;
		pathLength = 0;
		frameTicks = 0;
		transform = 0;
		setTransform(transform);
		if (frames != null) {
			setImage(frames[0], width, height);
		}
		holdTicks = 0;
		fireTicks = 0;
		cooldownTicks = 0;
		delayTicks = 0;
		burstTicks = 0;
		warmupTicks = 0;
		parent = null;
		imageFrame = 0; 
		elapsedTicks = 0; 
		stepsDone = 0; 
		scripted = false;
		frames = null;
		turnMode = -1; 
	}
}
