/*
 * Exercises TileScroller, which lays tiles from a sheet over a field, fills it, feeds pattern rows
 * or columns in at an edge as it scrolls, stops at a limit and steps animated tiles. Most tests
 * build a fresh scroller with the helper below, drive it with a number of update calls and then
 * read cells, the layer's y and the finished flag. The first test instead watches the running
 * game's bottom layer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.TiledLayer;

import org.junit.Test;

public class ScrollerTest extends GameFixture {

	// pattern[x][y]: rows (1, 0) and (2, 1), columns (1, 2) and (0, 1)
	private static final byte[][] PATTERN = {{1, 2}, {0, 1}};

	/** A 320x64 field of 16x16 cells from the game's two-tile sheet: 22 columns, 6 rows. */
	private TileScroller scroller(int speed, boolean forward, boolean vertical, int fillType) {
		// The layer is two cells larger than the field each way: 320/16 = 20 plus 2 gives 22
		// columns, and 64/16 = 4 plus 2 gives 6 rows.
		return new TileScroller(game, ShootaDelic.loadImage("/tiles.png"), 16, 16, 320, 64,
				(byte) speed, forward, 0, vertical, (byte) fillType, false);
	}

	private static void update(TileScroller scroller, int times) {
		for (int i = 0; i < times; i++) {
			scroller.update();
		}
	}

	@Test
	public void theGameFeedsPatternRowsAtTheTopAndAnimatesATile() {
		// The last layer in the manager is taken to be the game's tiled background.
		TiledLayer layer = (TiledLayer) game.layerManager
				.getLayerAt(game.layerManager.getSize() - 1);
		int tile = layer.getAnimatedTile(-1);
		// Waiting for animated tile -1 to show a different tile than the snapshot proves it steps
		// on its own.
		waitFor(() -> layer.getAnimatedTile(-1) != tile);
		waitFor(() -> {
			for (int col = 0; col < layer.getColumns(); col++) {
				// A -1 cell in row 1 shows that a pattern row using the animated tile has been fed
				// in near the top.
				if (layer.getCell(col, 1) == -1) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void fillTypesFillTheLayer() {
		TiledLayer layer = scroller(1, true, true, 2).layer;
		for (int col = 0; col < 22; col++) {
			for (int row = 0; row < 6; row++) {
				assertEquals(2, layer.getCell(col, row));
			}
		}
		layer = scroller(1, true, true, -2).layer; // one random tile a column
		boolean varied = false;
		for (int col = 0; col < 22; col++) {
			for (int row = 0; row < 6; row++) {
				assertEquals(layer.getCell(col, 0), layer.getCell(col, row));
			}
			// This stays false if every column got the same tile, so a uniform fill fails the
			// test.
			varied |= layer.getCell(col, 0) != layer.getCell(0, 0);
		}
		assertTrue(varied);
		layer = scroller(1, true, true, -3).layer; // one random tile a cell
		varied = false;
		for (int col = 0; col < 22; col++) {
			for (int row = 0; row < 6; row++) {
				varied |= layer.getCell(col, row) != layer.getCell(col, 0);
			}
		}
		assertTrue(varied);
	}

	@Test
	public void patternEdgesEnterOnTheSideTheScrollerMovesFrom() {
		for (int i = 0; i < 4; i++) {
			boolean forward = i % 2 == 0;
			boolean vertical = i < 2;
			TileScroller scroller = scroller(1, forward, vertical, 0);
			scroller.startPattern(PATTERN, 2, 2, -1, (byte) 16, 0);
			// Forward, the first row or column enters at the far edge, backward the last at the
			// near one; the third step wraps round to the same one again.
			int edge = forward ? (vertical ? 4 : 20) : 1;
			byte[] expected = vertical ? (forward ? new byte[] {1, 0} : new byte[] {2, 1})
					: PATTERN[forward ? 0 : 1];
			// Updates add up: the edge is checked after 1 update and again after 1 + 2 = 3.
			for (int steps = 1; steps <= 2; steps++) {
				update(scroller, steps);
				for (int k = 0; k < 2; k++) {
					assertEquals(expected[k], vertical ? scroller.layer.getCell(1 + k, edge)
							: scroller.layer.getCell(edge, 1 + k));
				}
			}
		}
	}

	@Test
	public void aSeamlessDrawRepeatsThePatternThenTheEdgeBlanks() {
		TileScroller scroller = scroller(16, true, true, 0);
		scroller.startScroll(PATTERN, 2, 2, 0, true);
		// Column 1 carries pattern column 0, {1, 2}, repeated down rows 1 to 4: odd rows show 1
		// and even rows show 2.
		for (int row = 1; row <= 4; row++) {
			assertEquals(row % 2 == 1 ? 1 : 2, scroller.layer.getCell(1, row));
		}
		// A single update at speed 16 leaves row 4 blank (0) instead of repeating the pattern.
		update(scroller, 1);
		assertEquals(0, scroller.layer.getCell(1, 4));
		assertEquals(0, scroller.fillType);
	}

	@Test
	public void theScrollerStopsAtItsLimitWithTheFieldCovered() {
		TileScroller scroller = scroller(1, true, true, 0);
		scroller.startPattern(PATTERN, 2, 2, -1, (byte) 3, 18);
		update(scroller, 6);
		assertTrue(scroller.finished);
		int y = scroller.layer.getY();
		// Six rows of 16 pixels make 96, so the layer still spans the whole 64-pixel field.
		assertTrue(y <= 0 && y + 6 * 16 >= 64);
		update(scroller, 3);
		assertEquals(y, scroller.layer.getY());

		// Slow motion: speed -3 moves one pixel every third update, here up to 5 more pixels.
		scroller.startPattern(PATTERN, 2, 2, -1, (byte) -3, 0);
		scroller.setLimit(5);
		y = scroller.layer.getY();
		// With limit 5, 5 pixels at one pixel per 3 updates take 15 updates: nothing moves after
		// 2, 1 pixel after 3, still running after 14 and finished on the 15th.
		update(scroller, 2);
		assertEquals(y, scroller.layer.getY());
		update(scroller, 1);
		assertEquals(y - 1, scroller.layer.getY());
		update(scroller, 11);
		assertFalse(scroller.finished);
		update(scroller, 1);
		assertTrue(scroller.finished);

		// A fill with no pattern scrolls on up to its limit.
		scroller = scroller(1, true, true, 2);
		scroller.setLimit(5);
		// At speed 1 the 5-pixel limit is reached on the 5th update, not the 4th.
		update(scroller, 4);
		assertFalse(scroller.finished);
		update(scroller, 1);
		assertTrue(scroller.finished);
	}

	@Test
	public void animatedTilesStepByTimeOrByHand() {
		TileScroller scroller = scroller(1, true, true, 0);
		scroller.addAnimation(new byte[] {2, 0, 3, 0, 1, 2}); // every third update
		scroller.addAnimation(new byte[] {2, 0, -1, 0, 1, 2}); // by hand only
		// Animation -1 shows tile 1 after two updates, switches to 2 on the third and is back to 1
		// after six.
		update(scroller, 2);
		assertEquals(1, scroller.layer.getAnimatedTile(-1));
		update(scroller, 1);
		assertEquals(2, scroller.layer.getAnimatedTile(-1));
		update(scroller, 3);
		assertEquals(1, scroller.layer.getAnimatedTile(-1));
		assertEquals(1, scroller.layer.getAnimatedTile(-2));
		// Index 1 is the hand-stepped animation, tile -2, which moves from 1 to 2. Index 2 names
		// no animation, so the call must not throw or touch the others.
		scroller.advanceAnimation(1);
		scroller.advanceAnimation(2); // no such animation
		assertEquals(2, scroller.layer.getAnimatedTile(-2));
		assertNotEquals(2, scroller.layer.getAnimatedTile(-1));
	}
}
