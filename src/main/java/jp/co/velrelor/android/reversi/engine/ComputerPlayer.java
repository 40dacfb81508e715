package jp.co.velrelor.android.reversi.engine;

/**
 * Computer player: alpha-beta (negamax) search with a positional evaluation. The search depth
 * grows with the level. Level 10 is used for hints.
 */
public class ComputerPlayer extends Player {

	private static final int INFINITY = 1 << 30;

	// Scale of the final stone difference, above any positional score.
	private static final int WIN_SCALE = 10000;

	private final int level;

	private final int depth;

	private volatile boolean stopped = false;

	private volatile ProgressListener progressListener = null;

	// Positional weight of each cell, built for the size of the last board searched.
	private int[] weights = null;

	private ComputerPlayer(String name, int level) {
		super(name);
		this.level = level;
		// Level n searches n moves ahead; level 10 (hints) is capped at 9 to answer quickly.
		this.depth = Math.max(1, Math.min(9, level));
	}

	/**
	 * @param name Name shown on the board.
	 * @param level 1 to 9, or 10 for the hint player.
	 */
	public static ComputerPlayer create(String name, int level) {
		return new ComputerPlayer(name, level);
	}

	public int getLevel() {
		return this.level;
	}

	@Override
	public boolean isHuman() {
		return false;
	}

	@Override
	public boolean isComputer() {
		return true;
	}

	/**
	 * Abort the running search. think() then returns null.
	 */
	@Override
	public void stop() {
		this.stopped = true;
	}

	/**
	 * @param listener Listener of the search progress, or null to remove it.
	 */
	public void setProgressListener(ProgressListener listener) {
		this.progressListener = listener;
	}

	/**
	 * Choose a move for the side to move. The given board is not changed.
	 * 
	 * @return The chosen cell, or null when stopped or when there is no valid move.
	 */
	public Integer think(Board board) {
		this.stopped = false;
		Board b = new Board(board);
		if ((this.weights == null) || (this.weights.length != b.cell.length)) {
			this.weights = createWeights(b.size);
		}

		int[] moves = orderMoves(b.getValidMoves());
		int best = -1;
		int alpha = -INFINITY;
		for (int i = 0; i < moves.length; i++) {
			b.put(moves[i]);
			b.nextTurn();
			int value = -search(b, this.depth - 1, -INFINITY, -alpha);
			b.undo();
			if (this.stopped) {
				return null;
			}
			if (value > alpha) {
				alpha = value;
				best = moves[i];
			}

			ProgressListener listener = this.progressListener;
			if (listener != null) {
				listener.onProgress(0, 100, i + 1, moves.length, (i + 1) * 100 / moves.length);
			}
		}
		if (this.stopped || (best < 0)) {
			return null;
		}
		return best;
	}

	/**
	 * Negamax alpha-beta search.
	 * 
	 * @return The value for the side to move.
	 */
	private int search(Board b, int depth, int alpha, int beta) {
		if (this.stopped) {
			return 0;
		}
		if (depth <= 0) {
			return evaluate(b);
		}

		int[] moves = b.getValidMoves();
		if (moves.length == 0) {
			if (b.isGameOver()) {
				return (b.blackCount - b.whiteCount) * b.turn * WIN_SCALE;
			}
			// Pass
			b.nextTurn();
			int value = -search(b, depth - 1, -beta, -alpha);
			b.nextTurn();
			return value;
		}

		orderMoves(moves);
		for (int move : moves) {
			b.put(move);
			b.nextTurn();
			int value = -search(b, depth - 1, -beta, -alpha);
			b.undo();
			if (value > alpha) {
				alpha = value;
				if (alpha >= beta) {
					break;
				}
			}
		}
		return alpha;
	}

	/**
	 * Positional score for the side to move. The cells next to a corner count only while the
	 * corner is empty.
	 */
	private int evaluate(Board b) {
		int score = 0;
		for (int i = 0; i < b.cell.length; i++) {
			score += this.weights[i] * b.cell[i];
		}
		int m = b.size - 1;
		for (int corner = 0; corner < 4; corner++) {
			int x = (corner % 2 == 0) ? 0 : m;
			int y = (corner < 2) ? 0 : m;
			if (b.cell[b.toCell(x, y)] != 0) {
				int sx = (x == 0) ? 1 : -1;
				int sy = (y == 0) ? 1 : -1;
				int[] next = { b.toCell(x + sx, y), b.toCell(x, y + sy), b.toCell(x + sx, y + sy) };
				for (int c : next) {
					score -= this.weights[c] * b.cell[c];
				}
			}
		}
		return score * b.turn;
	}

	/**
	 * Sort moves by weight, best first (stable, so ties keep cell order).
	 */
	private int[] orderMoves(int[] moves) {
		for (int i = 1; i < moves.length; i++) {
			int move = moves[i];
			int j = i - 1;
			while ((j >= 0) && (this.weights[moves[j]] < this.weights[move])) {
				moves[j + 1] = moves[j];
				j--;
			}
			moves[j + 1] = move;
		}
		return moves;
	}

	/**
	 * Corners high, X and C squares (next to a corner) low, other edges fairly high.
	 */
	private static int[] createWeights(int size) {
		int[] weights = new int[size * size];
		int m = size - 1;
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				int dx = Math.min(x, m - x);
				int dy = Math.min(y, m - y);
				int w;
				if ((dx == 0) && (dy == 0)) {
					w = 100;
				} else if ((dx == 1) && (dy == 1)) {
					w = -50;
				} else if (dx + dy == 1) {
					w = -20;
				} else if ((dx == 0) || (dy == 0)) {
					w = 10;
				} else if ((dx == 1) || (dy == 1)) {
					w = -2;
				} else {
					w = 1;
				}
				weights[y * size + x] = w;
			}
		}
		return weights;
	}
}
