/*
 * Calls GameLevel's static helpers for segment crossing, fixed-point square root and bounded
 * random numbers directly, with no table loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Regras dos auxiliares de GameLevel que não precisam da mesa
 */
public class GameLevelMathTest {
	@Test
	public void intersectSegmentsFindsTheRoundedCrossing() {
		int[] out = new int[2];

		// The diagonals of the 10 by 10 square cross at (5, 5).
		assertTrue(GameLevel.intersectSegments(0, 0, 10, 10, 0, 10, 10, 0, out));
		assertArrayEquals(new int[] { 5, 5 }, out);

		// 7/2 arredonda para longe do zero nos dois sentidos
		assertTrue(GameLevel.intersectSegments(0, 0, 7, 0, 3, -1, 4, 1, out));
		assertArrayEquals(new int[] { 4, 0 }, out);
		assertTrue(GameLevel.intersectSegments(0, 0, -7, 0, -3, -1, -4, 1, out));
		assertArrayEquals(new int[] { -4, 0 }, out);
	}

	@Test
	public void intersectSegmentsRejectsParallelAndDisjointButTakesTouchingEnds() {
		int[] out = new int[2];

		assertFalse(GameLevel.intersectSegments(0, 0, 10, 0, 0, 1, 10, 1, out));
		// Overlapping collinear segments report no crossing, just like parallel and far-apart
		// ones.
		assertFalse(GameLevel.intersectSegments(0, 0, 10, 0, 5, 0, 15, 0, out));
		assertFalse(GameLevel.intersectSegments(0, 0, 10, 10, 20, 0, 30, -10, out));
		// Caixas que se tocam mas segmentos que não se cruzam
		assertFalse(GameLevel.intersectSegments(0, 0, 10, 10, 0, 10, 4, 6, out));

		// Segments that only share an endpoint still count, and out holds that endpoint.
		assertTrue(GameLevel.intersectSegments(0, 0, 10, 0, 10, 0, 10, 10, out));
		assertArrayEquals(new int[] { 10, 0 }, out);
	}

	@Test
	public void sqrtFixedTakesFixedPointRootsAndKeepsZeroAndNegative() {
		// With 12 fraction bits, 16384 (4.0) gives 8192 (2.0) and 4096 (1.0) gives itself; with 0
		// bits, 9 gives the plain integer root 3.
		assertEquals(8192, GameLevel.sqrtFixed(16384, 12));
		assertEquals(4096, GameLevel.sqrtFixed(4096, 12));
		assertEquals(3, GameLevel.sqrtFixed(9, 0));
		assertEquals(0, GameLevel.sqrtFixed(0, 12));
		assertEquals(-5, GameLevel.sqrtFixed(-5, 12));
	}

	@Test
	public void randomRangeReachesBothBoundsAndNothingOutside() {
		boolean low = false, high = false;

		// Over 2000 draws the seven values from −3 to 3 almost surely all appear, so both bounds
		// are shown to be inclusive.
		for(int i=0; i<2000; i++) {
			int r = GameLevel.randomRange(-3, 3);

			assertTrue(r >= -3 && r <= 3);
			low |= r == -3;
			high |= r == 3;
		}

		assertTrue(low && high);
	}
}
