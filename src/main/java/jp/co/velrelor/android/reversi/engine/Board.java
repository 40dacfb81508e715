package jp.co.velrelor.android.reversi.engine;

/**
 * Reversi board.
 * 
 * Cells are numbered y * size + x. A cell holds 1 (black), -1 (white) or 0 (empty). Black moves
 * first. Rule 0 is the normal game; rule 12 (revolution) also inverts every other occupied
 * corner when a stone is placed on a corner.
 * 
 * Every move is kept on undoStack as one record, read backwards from undoSp:
 * <pre>
 * turned cells..., inverted corners..., number turned, number inverted, mover, cell
 * </pre>
 * The public fields are everything needed to save and restore a game.
 */
public class Board {

	public int size;

	public int rule;

	public int[] cell;

	// 1: black to move, -1: white to move
	public int turn;

	public int blackCount;

	public int whiteCount;

	public int[] undoStack;

	public int undoSp;

	public int corner1;

	public int corner2;

	public int corner3;

	public int corner4;

	/**
	 * New board with the four centre stones, black to move.
	 * 
	 * @param size Board size (even, 4 or more).
	 * @param rule 0: normal, 12: revolution.
	 */
	public Board(int size, int rule) {
		this.size = size;
		this.rule = rule;
		this.cell = new int[size * size];
		// Per move: the turned cells, up to 3 corners and a 4-int header.
		this.undoStack = new int[(size * size) * (4 + 4 * size)];
		this.undoSp = 0;
		this.corner1 = 0;
		this.corner2 = size - 1;
		this.corner3 = size * (size - 1);
		this.corner4 = size * size - 1;

		int h = size / 2;
		this.cell[toCell(h - 1, h - 1)] = -1;
		this.cell[toCell(h, h)] = -1;
		this.cell[toCell(h, h - 1)] = 1;
		this.cell[toCell(h - 1, h)] = 1;
		this.turn = 1;
		this.blackCount = 2;
		this.whiteCount = 2;
	}

	/**
	 * Independent copy of a board.
	 */
	public Board(Board board) {
		this.size = board.size;
		this.rule = board.rule;
		this.cell = board.cell.clone();
		this.turn = board.turn;
		this.blackCount = board.blackCount;
		this.whiteCount = board.whiteCount;
		this.undoStack = board.undoStack.clone();
		this.undoSp = board.undoSp;
		this.corner1 = board.corner1;
		this.corner2 = board.corner2;
		this.corner3 = board.corner3;
		this.corner4 = board.corner4;
	}

	public int getSize() {
		return this.size;
	}

	public int getRule() {
		return this.rule;
	}

	public int getTurn() {
		return this.turn;
	}

	public int getBlackCount() {
		return this.blackCount;
	}

	public int getWhiteCount() {
		return this.whiteCount;
	}

	public int toCell(int x, int y) {
		return y * this.size + x;
	}

	/**
	 * Whether the side to move can put a stone on the cell.
	 */
	public boolean canPut(int cell) {
		return canPut(cell, this.turn);
	}

	public int countValidMoves() {
		int count = 0;
		for (int i = 0; i < this.cell.length; i++) {
			if (canPut(i, this.turn)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * @return The cells where the side to move can put a stone.
	 */
	public int[] getValidMoves() {
		int[] moves = new int[countValidMoves()];
		int n = 0;
		for (int i = 0; (i < this.cell.length) && (n < moves.length); i++) {
			if (canPut(i, this.turn)) {
				moves[n++] = i;
			}
		}
		return moves;
	}

	/**
	 * Put the stone of the side to move on a valid cell. The turn is not changed.
	 */
	public void put(int cell) {
		int mover = this.turn;
		int x = cell % this.size;
		int y = cell / this.size;
		int sp = this.undoSp;

		// Turn over the enclosed stones in all eight directions.
		int turned = 0;
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				int n = ((dx == 0) && (dy == 0)) ? 0 : countLine(x, y, dx, dy, mover);
				for (int i = 1; i <= n; i++) {
					int c = toCell(x + dx * i, y + dy * i);
					this.cell[c] = mover;
					this.undoStack[sp++] = c;
				}
				turned += n;
			}
		}
		this.cell[cell] = mover;

		// Revolution: a corner move inverts the other occupied corners.
		int inverted = 0;
		if ((this.rule == 12) && isCorner(cell)) {
			int[] corners = { this.corner1, this.corner2, this.corner3, this.corner4 };
			for (int c : corners) {
				if ((c != cell) && (this.cell[c] != 0)) {
					this.cell[c] = -this.cell[c];
					this.undoStack[sp++] = c;
					inverted++;
				}
			}
		}

		this.undoStack[sp++] = turned;
		this.undoStack[sp++] = inverted;
		this.undoStack[sp++] = mover;
		this.undoStack[sp++] = cell;
		this.undoSp = sp;
		countStones();
	}

	/**
	 * Pass the turn to the other side.
	 */
	public void nextTurn() {
		this.turn = -this.turn;
	}

	/**
	 * Take back the last move and give the turn back to its mover.
	 */
	public void undo() {
		int sp = this.undoSp;
		if (sp <= 0) {
			return;
		}
		int cell = this.undoStack[--sp];
		int mover = this.undoStack[--sp];
		int inverted = this.undoStack[--sp];
		int turned = this.undoStack[--sp];
		for (int i = 0; i < inverted; i++) {
			int c = this.undoStack[--sp];
			this.cell[c] = -this.cell[c];
		}
		for (int i = 0; i < turned; i++) {
			this.cell[this.undoStack[--sp]] = -mover;
		}
		this.cell[cell] = 0;
		this.turn = mover;
		this.undoSp = sp;
		countStones();
	}

	/**
	 * @return The cell of the last move, or -1 when there is none.
	 */
	public int getLastMove() {
		return (this.undoSp > 0) ? this.undoStack[this.undoSp - 1] : -1;
	}

	/**
	 * Neither side can move.
	 */
	public boolean isGameOver() {
		return !hasValidMove(this.turn) && !hasValidMove(-this.turn);
	}

	/**
	 * @return 1 (black), -1 (white) or 0 (draw) by the stone counts.
	 */
	public int getWinner() {
		return Integer.signum(this.blackCount - this.whiteCount);
	}

	/**
	 * @return The moves so far, for example "f5d6c3".
	 */
	public String getNotation() {
		StringBuilder notation = new StringBuilder();
		int sp = this.undoSp;
		while (sp > 0) {
			int cell = this.undoStack[sp - 1];
			notation.insert(0, (char)('a' + cell % this.size) + Integer.toString(cell / this.size + 1));
			sp -= 4 + this.undoStack[sp - 4] + this.undoStack[sp - 3];
		}
		return notation.toString();
	}

	/**
	 * @return The cells turned over by the last move, without the placed stone and the
	 * inverted corners.
	 */
	public int[] getFlippedCells() {
		int sp = this.undoSp;
		if (sp <= 0) {
			return new int[0];
		}
		int turned = this.undoStack[sp - 4];
		int start = sp - 4 - this.undoStack[sp - 3] - turned;
		int[] cells = new int[turned];
		System.arraycopy(this.undoStack, start, cells, 0, turned);
		return cells;
	}

	/**
	 * @return For each cell, the colour it became by the last move (placed, turned over or
	 * inverted), 0 where it did not change.
	 */
	public int[] getFlipCounts() {
		int[] counts = new int[this.cell.length];
		int sp = this.undoSp;
		if (sp <= 0) {
			return counts;
		}
		int mover = this.undoStack[sp - 2];
		int inverted = this.undoStack[sp - 3];
		int turned = this.undoStack[sp - 4];
		int start = sp - 4 - inverted - turned;
		for (int i = start; i < start + turned; i++) {
			counts[this.undoStack[i]] = mover;
		}
		for (int i = start + turned; i < sp - 4; i++) {
			counts[this.undoStack[i]] = this.cell[this.undoStack[i]];
		}
		counts[this.undoStack[sp - 1]] = mover;
		return counts;
	}

	private boolean canPut(int cell, int color) {
		if ((cell < 0) || (cell >= this.cell.length) || (this.cell[cell] != 0)) {
			return false;
		}
		int x = cell % this.size;
		int y = cell / this.size;
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				if (((dx != 0) || (dy != 0)) && (countLine(x, y, dx, dy, color) > 0)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean hasValidMove(int color) {
		for (int i = 0; i < this.cell.length; i++) {
			if (canPut(i, color)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Number of the other side's stones enclosed from (x, y) in direction (dx, dy).
	 */
	private int countLine(int x, int y, int dx, int dy, int color) {
		int n = 0;
		x += dx;
		y += dy;
		while ((x >= 0) && (x < this.size) && (y >= 0) && (y < this.size)) {
			int c = this.cell[y * this.size + x];
			if (c == color) {
				return n;
			} else if (c == 0) {
				return 0;
			}
			n++;
			x += dx;
			y += dy;
		}
		return 0;
	}

	private boolean isCorner(int cell) {
		return (cell == this.corner1) || (cell == this.corner2)
			|| (cell == this.corner3) || (cell == this.corner4);
	}

	private void countStones() {
		int black = 0;
		int white = 0;
		for (int c : this.cell) {
			if (c == 1) {
				black++;
			} else if (c == -1) {
				white++;
			}
		}
		this.blackCount = black;
		this.whiteCount = white;
	}
}
