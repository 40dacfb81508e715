package jp.co.velrelor.android.reversi.free;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Draws the game from the state GameActivity hands it: a header (title, players, counts,
 * ratings, turn and thinking progress) and below it a square board with stones, markers and an
 * optional message box. Setters only store state; the caller invalidates the view.
 */
public class GameView extends View {

	/** Height of the header as a fraction of the view height. */
	private static final float HEADER_RATIO = 1.0f / 6.0f;

	private static final int HEADER_COLOR = 0xFF303030;
	private static final int BOARD_COLOR = 0xFF1E7B3C;
	private static final int GRID_COLOR = 0xFF0B3F1C;
	private static final int EDGE_COLOR = 0xFF808080;
	private static final int MARK_COLOR = 0xFFFFD700;
	private static final int LAST_MOVE_COLOR = 0xFFE02020;

	private int size = 8;
	private int[] cell = new int[64];
	// Flip step of each cell, -1 for none
	private int[] flipStep = newFlipSteps(64);
	private boolean[] validMove = new boolean[64];

	private String title = null;
	private String blackName = null;
	private String whiteName = null;
	private Integer blackRating = null;
	private Integer whiteRating = null;
	// 1: black, -1: white, 0: none
	private int turn = 0;
	private int blackCount = 0;
	private int whiteCount = 0;

	private int lastMoveCell = -1;
	private int lastMoveStep = 0;
	private int hintTurn = 0;
	private int hintCell = -1;
	private String progressText = null;
	private String[] messageLines = null;
	private int messageAlpha = 0;

	// Geometry, computed by layoutBoard()
	private float headerHeight;
	private float boardLeft;
	private float boardTop;
	private float boardSide;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final float density;

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.density = Math.max(1.0f, context.getResources().getDisplayMetrics().density);
	}

	private static int[] newFlipSteps(int length) {
		int[] steps = new int[length];
		Arrays.fill(steps, -1);
		return steps;
	}

	private boolean inBoard(int c) {
		return (c >= 0) && (c < this.cell.length);
	}

	/**
	 * Set the board size, title and player names. The cell array is allocated anew when the size
	 * changes.
	 */
	public void setGameInfo(int size, String title, String blackName, String whiteName) {
		if (size != this.size) {
			this.size = size;
			this.cell = new int[size * size];
			this.flipStep = newFlipSteps(size * size);
			this.validMove = new boolean[size * size];
			this.lastMoveCell = -1;
			this.hintCell = -1;
		}
		this.title = title;
		this.blackName = blackName;
		this.whiteName = whiteName;
	}

	/**
	 * Set the ratings shown next to the names. null shows none.
	 */
	public void setRatings(Integer black, Integer white) {
		this.blackRating = black;
		this.whiteRating = white;
	}

	/**
	 * Mark whose turn it is (1 black, -1 white).
	 */
	public void setTurn(int turn) {
		this.turn = turn;
	}

	public void clearTurn() {
		this.turn = 0;
	}

	public void setStoneCounts(int black, int white) {
		this.blackCount = black;
		this.whiteCount = white;
	}

	/**
	 * Returns the cell array (1 black, -1 white, 0 empty). The same array object is returned until
	 * the board size changes.
	 */
	public int[] getCell() {
		return this.cell;
	}

	/**
	 * Set the turn-over step (0..10) of a stone. The cell still holds the old colour; the stone is
	 * drawn turning to the other colour, which it shows whole from step 10.
	 */
	public void setFlipStep(int cell, int step) {
		if (inBoard(cell)) {
			this.flipStep[cell] = step;
		}
	}

	/**
	 * Clear the flip steps and the last-move marker.
	 */
	public void clearMarkers() {
		Arrays.fill(this.flipStep, -1);
		clearLastMove();
	}

	/**
	 * Mark the last move. The marker grows with step up to 100. cell < 0 means none.
	 */
	public void setLastMove(int cell, int step) {
		this.lastMoveCell = cell;
		this.lastMoveStep = step;
	}

	public void clearLastMove() {
		this.lastMoveCell = -1;
		this.lastMoveStep = 0;
	}

	/**
	 * Mark the given cells (as returned by Board.getValidMoves) as valid moves.
	 */
	public void setValidMoves(int[] cells) {
		Arrays.fill(this.validMove, false);
		if (cells != null) {
			for (int c : cells) {
				if (inBoard(c)) {
					this.validMove[c] = true;
				}
			}
		}
	}

	public void clearValidMoves() {
		Arrays.fill(this.validMove, false);
	}

	/**
	 * Highlight a cell as a hint for the side turn.
	 */
	public void setHint(int turn, int cell) {
		this.hintTurn = turn;
		this.hintCell = cell;
	}

	public void clearSelection() {
		this.hintCell = -1;
	}

	/**
	 * Show the thinking progress (percent) in the header.
	 */
	public void setProgress(int percent) {
		this.progressText = getContext().getString(R.string.game_msg_thinking, percent);
	}

	public void clearProgress() {
		this.progressText = null;
	}

	/**
	 * Show a box over the board with up to four lines (null lines left out). alpha (0..200) is the
	 * box opacity; the text opacity is scaled from it.
	 */
	public void showMessage(String message, String detail, String achievements, String score, int alpha) {
		List<String> lines = new ArrayList<String>();
		for (String s : new String[] { message, detail, achievements, score }) {
			if ((s != null) && (s.length() > 0)) {
				lines.addAll(Arrays.asList(s.split("\n")));
			}
		}
		this.messageLines = lines.isEmpty() ? null : lines.toArray(new String[lines.size()]);
		this.messageAlpha = alpha;
	}

	public void hideMessage() {
		this.messageLines = null;
	}

	/**
	 * Drop any turn-over in progress so whole stones are drawn, and redraw.
	 */
	public void stopAnimation() {
		Arrays.fill(this.flipStep, -1);
		invalidate();
	}

	/**
	 * Returns {column, row} of the cell under (x, y), or null outside the board.
	 * <p>
	 * Geometry (w = getWidth(), h = getHeight()): the header is the top h / 6; the board is a
	 * square of side min(w, h - h / 6) centred horizontally with its top at h / 6, divided into
	 * size x size equal cells. For example 480x800 gives header 133.3 and the board (0, 133.3) to
	 * (480, 613.3).
	 */
	public int[] getCellPosition(float x, float y) {
		if (!layoutBoard()) {
			return null;
		}
		float bx = x - this.boardLeft;
		float by = y - this.boardTop;
		if ((bx < 0) || (by < 0) || (bx >= this.boardSide) || (by >= this.boardSide)) {
			return null;
		}
		float cs = this.boardSide / this.size;
		return new int[] { Math.min((int)(bx / cs), this.size - 1), Math.min((int)(by / cs), this.size - 1) };
	}

	/**
	 * Compute the header and board geometry from the view size.
	 *
	 * @return true if the board has room to be drawn.
	 */
	private boolean layoutBoard() {
		int w = getWidth();
		int h = getHeight();
		this.headerHeight = h * HEADER_RATIO;
		this.boardSide = Math.min(w, h - this.headerHeight);
		this.boardLeft = (w - this.boardSide) / 2.0f;
		this.boardTop = this.headerHeight;
		return (this.boardSide > 0) && (this.size > 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!layoutBoard()) {
			return;
		}
		drawHeader(canvas);
		drawBoard(canvas);
		drawMessage(canvas);
	}

	private void drawHeader(Canvas canvas) {
		float w = getWidth();
		float row = this.headerHeight / 3.0f;
		this.paint.setStyle(Paint.Style.FILL);
		this.paint.setColor(HEADER_COLOR);
		canvas.drawRect(0, 0, w, this.headerHeight, this.paint);

		this.textPaint.setTextSize(row * 0.6f);
		this.textPaint.setTextAlign(Paint.Align.CENTER);
		this.textPaint.setColor(Color.WHITE);
		if (this.title != null) {
			drawText(canvas, this.title, w / 2, row * 0.5f, w);
		}
		drawPlayer(canvas, 1, 0, row, w / 2, row);
		drawPlayer(canvas, -1, w / 2, row, w / 2, row);
		if (this.progressText != null) {
			this.textPaint.setTextAlign(Paint.Align.CENTER);
			this.textPaint.setColor(MARK_COLOR);
			drawText(canvas, this.progressText, w / 2, row * 2.5f, w);
		}
	}

	private void drawPlayer(Canvas canvas, int side, float x, float y, float width, float height) {
		float pad = height * 0.15f;
		float r = height * 0.32f;
		float cy = y + height / 2;
		if (this.turn == side) {
			// Turn marker: a frame around this player's info
			this.paint.setStyle(Paint.Style.STROKE);
			this.paint.setStrokeWidth(2 * this.density);
			this.paint.setColor(MARK_COLOR);
			this.rect.set(x + pad / 2, y + pad / 4, x + width - pad / 2, y + height - pad / 4);
			canvas.drawRoundRect(this.rect, pad, pad, this.paint);
		}
		drawDisc(canvas, side, x + pad * 2 + r, cy, r, 1.0f);

		this.textPaint.setColor(Color.WHITE);
		String count = String.valueOf((side == 1) ? this.blackCount : this.whiteCount);
		float countRight = x + width - pad * 2;
		this.textPaint.setTextAlign(Paint.Align.RIGHT);
		drawText(canvas, count, countRight, cy, width);

		String name = (side == 1) ? this.blackName : this.whiteName;
		Integer rating = (side == 1) ? this.blackRating : this.whiteRating;
		String label = (name == null) ? "" : name;
		if (rating != null) {
			label += " (" + rating + ")";
		}
		float nameLeft = x + pad * 3 + r * 2;
		this.textPaint.setTextAlign(Paint.Align.LEFT);
		drawText(canvas, label, nameLeft, cy, countRight - this.textPaint.measureText(count) - pad - nameLeft);
	}

	private void drawBoard(Canvas canvas) {
		float cs = this.boardSide / this.size;
		float left = this.boardLeft;
		float top = this.boardTop;
		this.paint.setStyle(Paint.Style.FILL);
		this.paint.setColor(BOARD_COLOR);
		canvas.drawRect(left, top, left + this.boardSide, top + this.boardSide, this.paint);

		// Hint highlight
		if (inBoard(this.hintCell)) {
			float x = left + (this.hintCell % this.size) * cs;
			float y = top + (this.hintCell / this.size) * cs;
			this.paint.setColor((this.hintTurn == 1) ? 0x66000000 : (this.hintTurn == -1) ? 0x66FFFFFF : 0x66FFFF00);
			canvas.drawRect(x, y, x + cs, y + cs, this.paint);
			this.paint.setStyle(Paint.Style.STROKE);
			this.paint.setStrokeWidth(2 * this.density);
			this.paint.setColor(MARK_COLOR);
			canvas.drawRect(x + this.density, y + this.density, x + cs - this.density, y + cs - this.density, this.paint);
		}

		// Grid lines
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeWidth(this.density);
		this.paint.setColor(GRID_COLOR);
		for (int i = 0; i <= this.size; i++) {
			float p = i * cs;
			canvas.drawLine(left + p, top, left + p, top + this.boardSide, this.paint);
			canvas.drawLine(left, top + p, left + this.boardSide, top + p, this.paint);
		}

		// Stones and valid moves
		float r = cs * 0.42f;
		for (int i = 0; i < this.cell.length; i++) {
			float cx = left + ((i % this.size) + 0.5f) * cs;
			float cy = top + ((i / this.size) + 0.5f) * cs;
			int c = this.cell[i];
			if (c != 0) {
				int step = this.flipStep[i];
				if (step < 0) {
					drawDisc(canvas, c, cx, cy, r, 1.0f);
				} else if (step >= 10) {
					drawDisc(canvas, -c, cx, cy, r, 1.0f);
				} else if (step < 5) {
					// Old colour narrowing to an edge
					drawDisc(canvas, c, cx, cy, r, (5 - step) / 5.0f);
				} else {
					// New colour widening
					drawDisc(canvas, -c, cx, cy, r, (step - 5) / 5.0f);
				}
			} else if (this.validMove[i]) {
				this.paint.setStyle(Paint.Style.FILL);
				this.paint.setColor((this.turn == 1) ? 0x80000000 : (this.turn == -1) ? 0x80FFFFFF : 0x80FFFF00);
				canvas.drawCircle(cx, cy, cs * 0.1f, this.paint);
			}
		}

		// Last move marker
		if (inBoard(this.lastMoveCell) && (this.lastMoveStep > 0)) {
			float cx = left + ((this.lastMoveCell % this.size) + 0.5f) * cs;
			float cy = top + ((this.lastMoveCell / this.size) + 0.5f) * cs;
			float half = cs * 0.1f * Math.min(this.lastMoveStep, 100) / 100.0f;
			this.paint.setStyle(Paint.Style.FILL);
			this.paint.setColor(LAST_MOVE_COLOR);
			canvas.drawRect(cx - half, cy - half, cx + half, cy + half, this.paint);
		}
	}

	private void drawMessage(Canvas canvas) {
		String[] lines = this.messageLines;
		if (lines == null) {
			return;
		}
		int alpha = Math.max(0, Math.min(255, this.messageAlpha));
		int textAlpha = Math.min(255, alpha * 255 / 200);
		float big = this.boardSide / 14.0f;
		float small = this.boardSide / 20.0f;
		float pad = small;
		float boxWidth = this.boardSide * 0.85f;
		float boxHeight = pad * 2;
		for (int i = 0; i < lines.length; i++) {
			boxHeight += ((i == 0) ? big : small) * 1.4f;
		}
		float left = this.boardLeft + (this.boardSide - boxWidth) / 2;
		float top = this.boardTop + (this.boardSide - boxHeight) / 2;
		this.paint.setStyle(Paint.Style.FILL);
		this.paint.setColor(Color.argb(alpha, 0, 0, 0));
		this.rect.set(left, top, left + boxWidth, top + boxHeight);
		canvas.drawRoundRect(this.rect, pad / 2, pad / 2, this.paint);

		this.textPaint.setTextAlign(Paint.Align.CENTER);
		this.textPaint.setColor(Color.argb(textAlpha, 255, 255, 255));
		float avail = boxWidth - pad * 2;
		float y = top + pad;
		for (int i = 0; i < lines.length; i++) {
			float ts = (i == 0) ? big : small;
			this.textPaint.setTextSize(ts);
			// Shrink lines that are too wide
			float width = this.textPaint.measureText(lines[i]);
			if (width > avail) {
				this.textPaint.setTextSize(ts * avail / width);
			}
			drawText(canvas, lines[i], left + boxWidth / 2, y + ts * 0.7f, avail);
			y += ts * 1.4f;
		}
	}

	/**
	 * Draw a disc of the given side. scaleX narrows it horizontally (1 is whole).
	 */
	private void drawDisc(Canvas canvas, int side, float cx, float cy, float r, float scaleX) {
		float rx = Math.max(r * scaleX, this.density);
		this.rect.set(cx - rx, cy - r, cx + rx, cy + r);
		this.paint.setStyle(Paint.Style.FILL);
		this.paint.setColor((side == 1) ? Color.BLACK : Color.WHITE);
		canvas.drawOval(this.rect, this.paint);
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeWidth(this.density);
		this.paint.setColor(EDGE_COLOR);
		canvas.drawOval(this.rect, this.paint);
	}

	/**
	 * Draw one line of text vertically centred at cy, cut with an ellipsis to maxWidth.
	 */
	private void drawText(Canvas canvas, String text, float x, float cy, float maxWidth) {
		String s = text;
		if (this.textPaint.measureText(s) > maxWidth) {
			float ellipsis = this.textPaint.measureText("\u2026");
			int n = s.length();
			while ((n > 0) && (this.textPaint.measureText(s, 0, n) + ellipsis > maxWidth)) {
				n--;
			}
			s = s.substring(0, n) + "\u2026";
		}
		float baseline = cy - (this.textPaint.ascent() + this.textPaint.descent()) / 2;
		canvas.drawText(s, x, baseline, this.textPaint);
	}
}
