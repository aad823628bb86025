import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Scrolls a TiledLayer by pixel steps. Each time a whole tile is crossed, it shifts every cell by
 * one and refills the edge row or column that enters.
 */
public class TileScroller {

	private GameScreen game; // parent game reference
	private short tileCount; // number of unique tiles on tilesheet
	public byte tileWidth; // width of a single tile
	public byte tileHeight; // height of a single tile
	private int columns; // cell columns in the layer
	private int rows; // cell rows in the layer
	public short offset; // visible offset of the tile being scrolled
	private int scrollLimit; // limit before stopping the scroller
	private int scrollDistance; // distance the scroller has moved
	private int patternIndex; // index of the scroller pattern
	public final TiledLayer layer; // the TiledLayer that is scrolled
	public byte speed; // the amount of pixels to move when scrolling
	private byte frameCounter; // counter for controlling framerate delay
	public byte frameDelay; // delay between scroll iterations
	public boolean forward; // if the scroller moves forwards or backwards
	public boolean vertical; // if the scroller moves vertically or horizontally
	public boolean finished; // scroller has visibly reached it's limit
	public boolean visible; // if the scroller should be drawn
	public boolean wrap; // whether the scrolly should wrap around
	public byte[][] pattern; // pattern of tiles to draw when scrolling
	public Vector animations = new Vector(); // animated tile sequences
	public int patternWidth; // pattern width in tiles
	public int patternHeight; // pattern height in tiles
	private short colShift; // column offset when drawing the pattern
	private short rowShift; // row offset when drawing the pattern
	public byte fillType; // background type behind the scrolling pattern
	public int repeatsLeft; // remaining repeats of the pattern

	public TileScroller(GameScreen game, Image tileset, int tileWidth,
			int tileHeight, int width, int height, byte speed, boolean forward,
			int limit, boolean vertical, byte fillType, boolean wrap) {
		this.game = game;
		this.tileWidth = (byte) tileWidth;
		this.tileHeight = (byte) tileHeight;
		// Number of tiles on the sheet, e.g. a 64x32 sheet of 16x16 tiles gives 4 * 2 = 8.
		this.tileCount = (short) ((tileset.getWidth() / tileWidth) * (tileset
				.getHeight() / tileHeight));
		// One spare column on each side covers partly visible tiles while offset moves: 176 px
		// wide with 16 px tiles gives 11 + 2 = 13 columns.
		this.columns = (width / this.tileWidth) + 2;
		this.rows = (height / this.tileHeight) + 2;
		this.layer = new TiledLayer(this.columns, this.rows, tileset,
				this.tileWidth, this.tileHeight);
		this.speed = speed;
		this.forward = forward;
		this.scrollLimit = limit;
		this.scrollDistance = 0;
		this.repeatsLeft = -1; // no pattern yet, so only the limit stops the scroller
		this.vertical = vertical;
		// fillType 0 or more fills with one tile, 0 being the empty TiledLayer cell. -1 is set by
		// startScroll for pattern edges, -2 gives one random tile per row or column, and -3 a
		// random tile per cell.
		this.fillType = fillType;

		// Predefined backgrounds
		if (this.fillType >= 0) { // positive int is a single tile
			this.layer.fillCells(0, 0, this.columns, this.rows, this.fillType);
		} else if (this.fillType == -2) { // constant varied rows/columns
			int tile;
			if (this.vertical) { // vertical scroller, vary the columns
				for (int col = 0; col < this.columns; col++) {
					tile = game.randomInt(this.tileCount) + 1;
					for (int row = 0; row < this.rows; row++) { // draw a single
																// col
						this.layer.setCell(col, row, tile);
					}
				}
			} else { // horizontal scroller, vary the rows
				for (int row = 0; row < this.rows; row++) {
					tile = game.randomInt(this.tileCount) + 1;
					for (int col = 0; col < this.columns; col++) { // draw a
																	// single row
						this.layer.setCell(col, row, tile);
					}
				}
			}
		} else if (this.fillType == -3) { // always varied
			for (int col = 0; col < this.columns; col++) {
				for (int row = 0; row < this.rows; row++) {
					this.layer.setCell(col, row, game
							.randomInt(this.tileCount) + 1);
				}
			}
		}

		// Offsetting by one tile puts the spare first row and column just off-screen.
		this.layer.setPosition(game.offsetX - this.tileWidth, game.offsetY
				- this.tileHeight); // place off-screen
		this.rowShift = 0;
		this.colShift = 0;

		// Finally set the framerate
		this.frameCounter = 0;
		// A negative speed means slow motion: speed -3 becomes 1 pixel every third update.
		if (this.speed < 0) {
			this.frameDelay = (byte) Math.abs(this.speed);
			this.speed = 1;
		} else {
			this.frameDelay = 1;
		}
		this.finished = false;
		this.visible = true;
		this.wrap = wrap;
	}

	/**
	 * Advances timed animations, then moves the layer one step every frameDelay calls until
	 * reachedLimit.
	 */
	public void update() {

		// Handle all animations (default)
		for (int i = 0; i < animations.size(); i++) {
			byte[] anim = (byte[]) animations.elementAt(i);
			anim[3]++;
			// The interval -1 check is needed because the tick count would always be at least -1.
			// Such animations move only through advanceAnimation.
			if (anim[3] >= anim[2] && anim[2] != -1) { // reached animation step
														// length
				anim[1]++;
				if (anim[1] >= anim[0]) {
					anim[1] = 0;
				}
				layer.setAnimatedTile(-i - 1, anim[4 + anim[1]]); // offset the
																	// index
																	// since
																	// negative
																	// animation
																	// tiles
																	// start at
																	// -1
				anim[3] = 0;
			}
		}

		// Handle scrolling
		if (!this.finished) {
			this.frameCounter++;
			if (this.frameCounter >= this.frameDelay) {
				if (this.vertical) {
					stepVertical();
				} else {
					stepHorizontal();
				}
				this.frameCounter = 0;
			}

			// Finish off the motion
			if (reachedLimit()) {
				// Moves the offset one more speed step, the same way as the step methods, then
				// stops. Speed 0 also turns later steps into no-ops.
				if (this.forward) {
					this.offset -= this.speed;
				} else {
					this.offset += this.speed;
				}
				if (this.vertical) {
					this.layer.setPosition(game.offsetX - this.tileWidth,
							game.offsetY + this.offset - this.tileHeight);
				} else {
					this.layer.setPosition(game.offsetX + this.offset
							- this.tileWidth, game.offsetY - this.tileHeight);
				}
				this.speed = 0; // stop the scroller
				this.finished = true;
			}
		}
	}

	/**
	 * For animations with interval -1. Out-of-range indexes are ignored, and the tick count
	 * restarts.
	 */
	public void advanceAnimation(int animIndex) { // advances the animation
													// manually
		if (animIndex >= 0 && animIndex < animations.size()) {
			byte[] anim = (byte[]) animations.elementAt(animIndex);
			anim[1]++;
			if (anim[1] >= anim[0]) {
				anim[1] = 0;
			}
			layer.setAnimatedTile(-animIndex - 1, anim[4 + anim[1]]); // offset
																		// the
																		// index
																		// since
																		// negative
																		// animation
																		// tiles
																		// start
																		// at
																		// -1
			anim[3] = 0;
		}
	}

	/**
	 * Sets fillType to -1 so the scroll methods feed new edges from the pattern. repeats -1 cycles
	 * forever; otherwise repeatsLeft is the number of wraps hasRepeats still allows.
	 */
	public void startScroll(byte[][] pattern, int width, int height,
			int repeats, boolean seamless) { // seamless draws the whole
												// pattern at once
		this.fillType = -1;

		// Initialize the scroller tiles and shift values
		this.pattern = pattern;
		this.patternWidth = width;
		this.patternHeight = height;
		if (repeats == -1) { // infinite cycling, so repeats are never "left"
			this.repeatsLeft = repeats;
		} else { // normally, scroller always gets to play out the first repeat
					// (wait for it..)
			this.repeatsLeft = repeats + 1;
		}

		// Special case for unvisible (and flickerless) scroller, just draw the
		// entire pattern
		if (seamless) {
			// drawPattern sets the shifts and patternIndex itself, so the edge setup below is not
			// needed.
			this.drawPattern();
			return;
		}

		// Set first edge tiles according to scroller direction
		if (this.vertical) {
			this.colShift = 1;
		} else {
			this.rowShift = 1;
		}
	}

	/**
	 * Like startScroll, but also resets speed, limit, distance and framerate for a new run.
	 */
	public void startPattern(byte[][] pattern, int width, int height,
			int repeats, byte speed, int limit) {

		this.startScroll(pattern, width, height, repeats, false);
		this.speed = speed;
		this.scrollLimit = limit;
		this.scrollDistance = 0;

		// Finally set the framerate
		this.frameCounter = 0;
		if (this.speed < 0) {
			this.frameDelay = (byte) Math.abs(this.speed);
			this.speed = 1;
		} else {
			this.frameDelay = 1;
		}
		this.finished = false;

		// Index starts one outside the pattern, so drawEdge's first increment gives 0, or its
		// first decrement gives the last row or column.
		if (this.vertical) {
			if (this.forward) {
				this.patternIndex = -1;
			} else {
				this.patternIndex = this.patternHeight;
			}
		} else {
			if (this.forward) {
				this.patternIndex = -1;
			} else {
				this.patternIndex = this.patternWidth;
			}
		}
	}

	/**
	 * Never remove or reorder animations. update and advanceAnimation assume the i-th one added
	 * owns animated tile index -(i + 1), since createAnimatedTile hands them out from -1
	 * downwards.
	 */
	public void addAnimation(byte[] anim) { // store in elemental order
											// (frame/phase/interval/lastIncrem/data..)
											// -1 on interval means the
											// animation only advances
											// manually (lastIncrem =
											// time from last frame advance)
		this.animations.addElement(anim);
		this.layer.createAnimatedTile(anim[4]);
	}

	public void drawPattern() {

		// Initialize loop
		int start = 0;
		if (this.vertical) { // vertical scroller
			if (this.forward) {
				this.rowShift = 1;
				this.patternIndex = -1;
			} else {
				this.patternIndex = this.patternHeight;
			}

			int end = this.rows - 1;

			// Draw the pattern row by row, according to direction
			this.colShift = 1;
			if (this.forward) {
				// With rowShift 1, each loop value is passed as the row argument, so going forward
				// this fills layer rows 1 to rows - 2.
				for (int col = start; col < end - 1; col++) {
					this.drawEdge(col, -1);
				}
			} else {
				for (int col = end - 1; col > start; col--) {
					this.drawEdge(col, -1);
				}
			}
		} else { // horizontal scroller
			if (this.forward) {
				this.colShift = 1;
				this.patternIndex = -1;
			} else {
				this.patternIndex = this.patternWidth;
			}

			int end = this.columns - 1;

			// Draw the pattern column by column, according to direction
			this.rowShift = 1;
			if (this.forward) {
				for (int row = start; row < end - 1; row++) {
					this.drawEdge(-1, row);
				}
			} else {
				for (int row = end - 1; row > start; row--) {
					this.drawEdge(-1, row);
				}
			}
		}

		// Always start at 0 shift for further edge tiles drawn by
		// drawEdge()
		if (this.vertical) {
			this.rowShift = 0;
		} else {
			this.colShift = 0;
		}
	}

	/**
	 * Writes the next pattern row (row != -1) or column (col != -1) at that layer position plus
	 * the shifts. The pattern is indexed pattern[x][y]. When the pattern runs out with no repeats
	 * left, it blanks the edge and sets fillType 0, so the scroll methods stop calling it.
	 */
	private void drawEdge(int row, int col) { // param is coords of a single
												// tile

		if (row != -1) { // draw a row

			if (this.forward) {
				this.patternIndex++;
				if (this.patternIndex > this.patternHeight - 1) {
					if (!this.hasRepeats()) { // set fillType to blank if
												// repeats are finished, this
												// method won't be called again
						this.fillType = 0;
						this.layer.fillCells(0, this.rows - 2, this.columns, 1,
								this.fillType);
						return;
					}
					// E.g. with height 5, index 5 wraps to 0.
					this.patternIndex %= this.patternHeight;
				}
			} else {
				this.patternIndex--;
				if (this.patternIndex < 0) {
					if (!this.hasRepeats()) {
						this.fillType = 0;
						this.layer.fillCells(0, 0, this.columns, 1,
								this.fillType);
						return;
					}
					// Java's % keeps the sign, so index -1 gives (H - 1) + 0, the last row; H = 5
					// gives 4.
					this.patternIndex = (this.patternHeight - 1)
							+ ((this.patternIndex + 1) % this.patternHeight);
				}
			}

			for (int i = 0; i < this.patternWidth; i++) {
				this.layer.setCell(i + this.colShift, row + this.rowShift,
						this.pattern[i][this.patternIndex]);
			}
		}

		else if (col != -1) { // draw a column

			if (this.forward) {
				this.patternIndex++;
				if (this.patternIndex > this.patternWidth - 1) {
					if (!this.hasRepeats()) {
						this.fillType = 0;
						this.layer.fillCells(this.columns - 2, 0, 1, this.rows,
								this.fillType);
						return;
					}
					this.patternIndex %= this.patternWidth;
				}
			} else {
				this.patternIndex--;
				if (this.patternIndex < 0) {
					if (!this.hasRepeats()) {
						this.fillType = 0;
						this.layer.fillCells(0, 0, 1, this.rows, this.fillType);
						return;
					}
					this.patternIndex = (this.patternWidth - 1)
							+ ((this.patternIndex + 1) % this.patternWidth);
				}
			}

			for (int i = 0; i < this.patternHeight; i++) {
				this.layer.setCell(col + this.colShift, i + this.rowShift,
						this.pattern[this.patternIndex][i]);
			}
		}
	}

	public void scrollUp() {
		// Rows are copied top-down so each source row is read before it is overwritten; scrollDown
		// goes bottom-up for the same reason.
		for (int row = 0; row < this.rows - 1; row++) { // skip bottom row
			for (int col = 0; col < this.columns; col++) { // grab the row
															// below and copy it
															// to current row
				int tile = this.layer.getCell(col, row + 1);
				this.layer.setCell(col, row, tile);

				// recycle the previous row
				if (this.fillType == -3) { // randomize again
					this.layer.setCell(col, this.rows - 1,
							game.randomInt(this.tileCount) + 1);
				}
			}
		}
		if (this.fillType >= 0) { // draw predefined background
			this.layer.fillCells(0, this.rows - 2, this.columns, 1,
					this.fillType);
		} else if (this.fillType == -1) { // draw new edge
			// When height is a multiple of tileHeight, rows - 2 is the last row that can be on
			// screen, and row rows - 1 stays off below it.
			this.drawEdge(this.rows - 2, -1);
		} else if (this.fillType == -2) { // draw the background
			this.layer.fillCells(0, this.rows - 2, this.columns, 1,
					game.randomInt(this.tileCount) + 1); // random tile like
															// left/right scroll
		}
	}

	public void scrollDown() {
		for (int row = this.rows - 1; row >= 1; row--) { // skip top row
			for (int col = 0; col < this.columns; col++) { // grab the row
															// above and copy it
															// to current row
				int tile = this.layer.getCell(col, row - 1);
				this.layer.setCell(col, row, tile);

				// recycle the previous row
				if (this.fillType == -3) { // randomize again
					this.layer.setCell(col, 0, game.randomInt(this.tileCount) + 1);
				}
			}
		}
		if (this.fillType >= 0) { // draw predefined background
			this.layer.fillCells(0, 0, this.columns, 1, this.fillType);
		} else if (this.fillType == -1) { // draw new edge
			this.drawEdge(1, -1);
		} else if (this.fillType == -2) { // draw the background
			this.layer.fillCells(0, 0, this.columns, 1, game.randomInt(this.tileCount) + 1); // random
																		// tile
																		// like
																		// left/right
																		// scroll
		}
	}

	public void scrollLeft() {
		for (int col = 0; col < this.columns - 1; col++) { // skip
			// last
			// one
			for (int row = 0; row < this.rows; row++) { // grab the
				// one after and
				// copy it to
				// current col
				int tile = this.layer.getCell(col + 1, row);
				this.layer.setCell(col, row, tile);

				// recycle the previous row
				if (this.fillType == -3) { // randomize again
					this.layer.setCell(this.columns - 1, row, game
							.randomInt(this.tileCount) + 1);
				}
			}
		}

		if (this.fillType >= 0) { // draw predefined background
			this.layer.fillCells(this.columns - 2, 0, 1, this.rows, this.fillType);
		} else if (this.fillType == -1) { // draw new edge
			this.drawEdge(-1, this.columns - 2);
		} else if (this.fillType == -2) { // draw the background
			this.layer.fillCells(this.columns - 2, 0, 1, this.rows, game
					.randomInt(this.tileCount) + 1); // random tile like top
														// scroll
		}

	}

	public void scrollRight() {
		for (int col = this.columns - 1; col >= 1; col--) { // skip 0
			for (int row = 0; row < this.rows; row++) { // grab the one before
														// and copy it to
														// current
				int tile = this.layer.getCell(col - 1, row);
				this.layer.setCell(col, row, tile);

				// recycle the previous row
				if (this.fillType == -3) { // randomize again
					this.layer.setCell(0, row,
							game.randomInt(this.tileCount) + 1);
				}
			}
		}

		if (this.fillType >= 0) { // draw predefined background
			this.layer.fillCells(0, 0, 1, this.rows, this.fillType);
		} else if (this.fillType == -1) { // draw new edge
			this.drawEdge(-1, 1);
		} else if (this.fillType == -2) { // draw the background
			this.layer.fillCells(0, 0, 1, this.rows, game
					.randomInt(this.tileCount) + 1); // random tile like top
														// scroll
		}

	}

	public void stepVertical() {
		if (this.speed != 0) { // controls the tiles positioned before the
								// previous ones to ensure layer matches visible
								// tiles
			if (this.forward) {
				this.offset -= this.speed; // add by distance speed
				// Forward keeps offset in 0..tileHeight - 1. With tileHeight 16, offset 2 and
				// speed 3, it becomes -1 + 16 = 15 and the cells move up one row. This needs speed
				// to be at most tileHeight.
				if (this.offset < 0) { // out of bounds, move beginning row
										// to end
					// and wrap the offset
					this.offset += this.tileHeight;
					this.scrollUp(); // scroll/wrap the tiles
				}
			} else { // reverse logic
				this.offset += this.speed;
				// Backward keeps offset in -tileHeight + 1..0.
				if (this.offset > 0) {
					this.offset -= this.tileHeight;
					this.scrollDown();
				}
			}

			this.layer.setPosition(game.offsetX - this.tileWidth, game.offsetY
					+ this.offset - this.tileHeight);
			this.scrollDistance += this.speed; // add to total scroll distance
												// for limit detection
		}
	}

	/**
	 * Horizontal counterpart of stepVertical, with the same offset ranges in terms of tileWidth.
	 */
	public void stepHorizontal() {
		if (this.speed != 0) {
			if (this.forward) {
				this.offset -= this.speed;
				if (this.offset < 0) {
					this.offset += this.tileWidth;
					this.scrollLeft();
				}
			} else {
				this.offset += this.speed;
				if (this.offset > 0) {
					this.offset -= this.tileWidth;
					this.scrollRight();
				}
			}

			this.layer.setPosition(game.offsetX + this.offset - this.tileWidth,
					game.offsetY - this.tileHeight);
			this.scrollDistance += this.speed;
		}
	}

	/**
	 * Consumes one repeat per call, so call it only once per pattern wrap.
	 */
	private boolean hasRepeats() {
		if (this.repeatsLeft == -1) { // infinite repeats
			return true;
		} else if (this.repeatsLeft > 0) { // still has cycles left
			this.repeatsLeft--;
			return true;
		}
		return false;
	}

	private boolean reachedLimit() {
		// Stops at a non-zero explicit limit. It also stops once no repeats remain and the
		// distance covers the pattern minus the visible tiles: patternHeight 30, rows 12 and
		// tileHeight 16 give (30 - 10) * 16 = 320 px.
		if ((this.scrollDistance >= this.scrollLimit && this.scrollLimit != 0)
				|| (this.scrollDistance >= (this.patternHeight - (this.rows - 2))
						* this.tileHeight
						&& this.vertical && this.repeatsLeft == 0)
				|| (this.scrollDistance >= (this.patternWidth - (this.columns - 2))
						* this.tileWidth
						&& !this.vertical && this.repeatsLeft == 0)) {
			return true;
		}
		return false;
	}

	public void setVisible(boolean state) {
		this.visible = state;
		this.layer.setVisible(state);
	}

	/**
	 * The limit is relative: distance 100 plus limit 50 gives 150. A limit of 0 with a non-zero
	 * distance stops at once.
	 */
	public void setLimit(int limit) { // adds the extra limit to current
										// scrollDistance to ensure we don't stop
										// early
		this.scrollLimit = this.scrollDistance + limit;
	}

	/**
	 * Gives the same shifts that drawPattern leaves behind.
	 */
	public void toggleShift() { // sets the row/col shift without redrawing
								// the pattern
		if (this.vertical) {
			this.colShift = 1;
			this.rowShift = 0;
		} else {
			this.colShift = 0;
			this.rowShift = 1;
		}
	}
	
	
}
