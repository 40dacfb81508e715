/*
 * Unit tests of the reversi engine's Board and ComputerPlayer. They reach into package-level
 * fields such as cell, turn, the counts and undoStack to set up and check positions. Positions are
 * built from text rows by board(), and moves go through put and nextTurn. The tests check flips,
 * counts, passes, undo, the corner rule 12 and notation, then the computer's move choice,
 * per-level play, progress reports and stopping.
 */
package jp.co.velrelor.android.reversi.engine;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class EngineTest {

	/**
	 * Board from rows of X (black), O (white) and . (empty).
	 */
	private static Board board(int rule, int turn, String... rows) {
		// Rows must form a square: rows.length is the size, and cell i is read from row i / size,
		// column i % size.
		Board b = new Board(rows.length, rule);
		for (int i = 0; i < b.cell.length; i++) {
			char c = rows[i / rows.length].charAt(i % rows.length);
			b.cell[i] = (c == 'X') ? 1 : (c == 'O') ? -1 : 0;
		}
		// cell is written directly, so the turn and both stone counts are set here to match the
		// rows.
		b.turn = turn;
		b.blackCount = (int)String.join("", rows).chars().filter(c -> c == 'X').count();
		b.whiteCount = (int)String.join("", rows).chars().filter(c -> c == 'O').count();
		return b;
	}

	@Test
	public void putTurnsOverInAllDirectionsAndCanPutRefuses() {
		// The empty d4 is ringed by eight white stones, each backed by a black one, so a single
		// black move there flips in all eight directions.
		Board b = board(0, 1, "........", ".X.X.X..", "..OOO...", ".XO.OX..",
			"..OOO...", ".X.X.X..", "........", "........");
		assertFalse(b.canPut(b.toCell(2, 2)));	// occupied
		assertFalse(b.canPut(b.toCell(7, 7)));	// encloses nothing
		assertFalse(b.canPut(0));				// white's move only
		b.nextTurn();
		assertTrue(b.canPut(0));
		b.nextTurn();

		// Worked count: 8 black stones + 8 flipped + the new stone = 17 black and 0 white. put
		// leaves the turn with black until nextTurn.
		b.put(b.toCell(3, 3));
		assertEquals(8, b.getFlippedCells().length);
		assertEquals(17, b.getBlackCount());
		assertEquals(0, b.getWhiteCount());
		assertEquals(1, b.getTurn());
		int sum = 0;
		for (int c : b.getFlipCounts()) {
			sum += c;
		}
		// getFlipCounts sums to one more than the eight flipped cells.
		assertEquals(9, sum);
	}

	@Test
	public void passGameOverAndWinner() {
		// White's move at c1 (cell 2) flips b1, leaving black a single stone at d3 with no move.
		Board b = board(0, -1, "OX..", "....", "...X", "...O");
		b.put(2);
		b.nextTurn();
		assertEquals(0, b.countValidMoves());
		assertFalse(b.isGameOver());
		b.nextTurn();
		// After black passes, white's only move, d2, captures black's last stone, so neither side
		// can move and white wins.
		assertArrayEquals(new int[] { b.toCell(3, 1) }, b.getValidMoves());
		b.put(b.toCell(3, 1));
		b.nextTurn();
		assertTrue(b.isGameOver());
		assertEquals(-1, b.getWinner());
	}

	@Test
	public void undoAcrossPassRevolutionAndRestore() {
		// The first undo must span the pass and the move, bringing back the start position with
		// white to move. A second undo on an empty stack leaves the board as it is.
		Board b = board(0, -1, "OX..", "....", "...X", "...O");
		int[] start = b.cell.clone();
		b.put(2);
		b.nextTurn();
		b.nextTurn();	// black passes
		b.undo();
		assertEquals(-1, b.getTurn());
		assertArrayEquals(start, b.cell);
		assertEquals(2, b.getBlackCount());
		assertEquals(-1, b.getLastMove());
		b.undo();		// nothing to undo
		assertArrayEquals(start, b.cell);

		// Rule 12 position: black's a1 flips b1, and the corner move also turns over the other
		// corners.
		b = board(12, 1, ".OXO", "....", "....", "...X");
		start = b.cell.clone();
		b.put(0);
		b.nextTurn();

		// Restore as GameActivity does.
		Board r = new Board(b.size, b.rule);
		// Copying the undo stack and its pointer lets the restored board report the last move,
		// notation and flips, and undo the move without replaying it.
		System.arraycopy(b.cell, 0, r.cell, 0, r.cell.length);
		r.turn = b.turn;
		r.blackCount = b.blackCount;
		r.whiteCount = b.whiteCount;
		System.arraycopy(b.undoStack, 0, r.undoStack, 0, r.undoStack.length);
		r.undoSp = b.undoSp;
		// The undo also brings back the corner stones the rule turned, so both counts return to 2.
		assertEquals(0, r.getLastMove());
		assertEquals("a1", r.getNotation());
		assertArrayEquals(new int[] { 1 }, r.getFlippedCells());
		r.undo();
		assertArrayEquals(start, r.cell);
		assertEquals(1, r.getTurn());
		assertEquals(2, r.getBlackCount());
		assertEquals(2, r.getWhiteCount());
	}

	@Test
	public void revolutionInvertsOtherCorners() {
		Board b = board(12, 1, ".OXO", "....", "....", "...X");
		b.put(0);
		// Under rule 12, black's a1 turns the white d1 black and the black d4 white: 4 black and 1
		// white. With rule 0 below, both corners stay as they were.
		assertArrayEquals(new int[] { 1, 1, 1, 1 }, new int[] { b.cell[0], b.cell[1], b.cell[2], b.cell[3] });
		assertEquals(-1, b.cell[15]);
		assertEquals(4, b.getBlackCount());
		assertEquals(1, b.getWhiteCount());
		assertArrayEquals(new int[] { 1 }, b.getFlippedCells());
		int[] f = b.getFlipCounts();
		assertArrayEquals(new int[] { 1, 1, 0, -1 }, new int[] { f[b.corner1], f[b.corner2], f[b.corner3], f[b.corner4] });
		assertEquals(1, f[1]);

		b = board(0, 1, ".OXO", "....", "....", "...X");
		b.put(0);
		assertEquals(-1, b.cell[3]);
		assertEquals(1, b.cell[15]);
	}

	@Test
	public void notation() {
		Board b = new Board(8, 0);
		// Notation is the column letter (a + x) followed by the row number (y + 1), with moves run
		// together: toCell(5, 4) is f5.
		for (int cell : new int[] { b.toCell(5, 4), b.toCell(3, 5), b.toCell(2, 2) }) {
			assertTrue(b.canPut(cell));
			b.put(cell);
			b.nextTurn();
		}
		assertEquals("f5d6c3", b.getNotation());
		assertEquals(b.toCell(2, 2), b.getLastMove());
	}

	@Test
	public void computerPlaysLegalMovesAndTakesCorner() {
		Board b = new Board(6, 0);
		// The copy lets the test check that think leaves the board it is given unchanged.
		Board copy = new Board(b);
		Integer move = ComputerPlayer.create("cpu", 5).think(b);
		assertTrue(b.canPut(move));
		assertArrayEquals(copy.cell, b.cell);

		// White threatens a1 too.
		b = board(0, 1, ".XOOOOOO", ".O......", "..X.....", "...OX...",
			"...XO...", "........", "........", "........");
		// Every level from 1 to 10 must take the corner at cell 0, whatever its search depth.
		for (int level = 1; level <= 10; level++) {
			assertEquals(Integer.valueOf(0), ComputerPlayer.create("cpu", level).think(b));
		}
	}

	@Test
	public void eachLevelPlaysItsOwnGame() {
		// Levels 1 to 9 as black against level 2 on 6x6: a level that searched no deeper than
		// the one below it would repeat its game.
		Set<String> games = new HashSet<>();
		for (int level = 1; level <= 9; level++) {
			Board b = new Board(6, 0);
			ComputerPlayer[] players = { ComputerPlayer.create("cpu", 2), ComputerPlayer.create("cpu", level) };
			while (!b.isGameOver()) {
				if (b.countValidMoves() > 0) {
					// (turn + 1) / 2 maps white (-1) to index 0, level 2, and black (1) to index
					// 1, the level under test.
					b.put(players[(b.getTurn() + 1) / 2].think(b));
				}
				b.nextTurn();
			}
			// A repeated notation would mean two levels chose the same moves through a whole game.
			assertTrue(games.add(b.getNotation()));
		}
	}

	@Test
	public void computerReportsProgressAndStops() {
		final ComputerPlayer p = ComputerPlayer.create("cpu", 10);
		final List<Integer> reports = new ArrayList<>();
		// Level 10 on the 8x8 opening must report four steps, each with progress = current * 100 /
		// max, the last one at 100.
		p.setProgressListener((start, end, current, max, progress) -> {
			assertEquals(4, max);
			assertEquals(current * 100 / max, progress);
			reports.add(progress);
		});
		long t = System.currentTimeMillis();
		assertNotNull(p.think(new Board(8, 0)));
		// The search on the opening position must finish within three seconds.
		assertTrue(System.currentTimeMillis() - t < 3000);
		assertEquals(4, reports.size());
		assertEquals(Integer.valueOf(100), reports.get(3));

		// Calling stop from inside the first progress report makes think give null instead of a
		// move.
		p.setProgressListener((start, end, current, max, progress) -> p.stop());
		assertNull(p.think(new Board(8, 0)));
	}
}
