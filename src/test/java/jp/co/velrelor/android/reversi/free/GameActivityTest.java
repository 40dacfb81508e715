/*
 * Robolectric tests that drive GameActivity through its real views. Settings go in through the
 * default SharedPreferences or a saved-state Bundle, and taps are sent to the game view at the
 * pixel where a cell is drawn. Results are read back by reflection on private fields of the
 * activity and the game view. runUntil idles the main looper while the computer thinks in the
 * background, so each wait is bounded by a timeout rather than a fixed number of looper turns. The
 * tests cover play, passes, scoring, the buttons and dialogs, recreation, pausing, the rule 12
 * animation and ad layout.
 */
package jp.co.velrelor.android.reversi.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.co.velrelor.android.reversi.engine.Board;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	private ActivityController<GameActivity> controller;

	private GameActivity activity;

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * setup() takes the activity through create, start and resume, so the first game has begun
	 * when this returns.
	 */
	private void launch(String size, String rule, String black, String white) {
		prefs().edit().putString("board_size", size).putString("rule", rule)
			.putString("black_player", black).putString("white_player", white).commit();
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Relaunch on a saved game, as the system does for a recreated screen.
	 */
	private void restore(Board board, String black, String white) {
		// Each Board field goes under a "board." key, the undo stack included, so the restored
		// screen can show and undo the last move.
		Bundle state = new Bundle();
		state.putBoolean("restorable", true);
		state.putString("playerBlackId", black);
		state.putString("playerWhiteId", white);
		state.putInt("board.size", board.size);
		state.putInt("board.rule", board.rule);
		state.putIntArray("board.cell", board.cell);
		state.putInt("board.turn", board.turn);
		state.putInt("board.blackCount", board.blackCount);
		state.putInt("board.whiteCount", board.whiteCount);
		state.putIntArray("board.undoStack", board.undoStack);
		state.putInt("board.undoSp", board.undoSp);
		controller = Robolectric.buildActivity(GameActivity.class).setup(state);
		activity = controller.get();
	}

	private static Board finishedBoard() {
		// Plays each side's first valid move on a 4x4 board, passing when it has none, until
		// neither side can move, so each call gives the same finished game.
		Board board = new Board(4, 0);
		while (!board.isGameOver()) {
			if (board.countValidMoves() > 0) {
				board.put(board.getValidMoves()[0]);
			}
			board.nextTurn();
		}
		return board;
	}

	private void runUntil(BooleanSupplier condition) throws InterruptedException {
		// The sleep gives the computer's background thread time to post its result before the next
		// idle. Sixty seconds caps any single wait.
		long end = System.currentTimeMillis() + 60000L;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20L);
		}
	}

	/**
	 * Keeps idling the looper for a fixed time, for tests that check something does not happen
	 * within that window.
	 */
	private void idleFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		runUntil(() -> System.currentTimeMillis() >= end);
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	/**
	 * The screen takes the human's touch, as its touch handler decides.
	 */
	private boolean humanTurn() {
		return (boolean) ReflectionHelpers.getField(activity, "humanTurnPending")
			&& !(boolean) ReflectionHelpers.getField(activity, "stopped");
	}

	private boolean gameOver() {
		// The notation button's visibility is taken as the sign that the game is over.
		return view(R.id.btnNotation).getVisibility() == View.VISIBLE;
	}

	private boolean dialogOpen() {
		return view(R.id.dialogContainer).getVisibility() == View.VISIBLE;
	}

	private Board board() {
		return ReflectionHelpers.getField(activity, "board");
	}

	private boolean scoreSaving() {
		return ReflectionHelpers.getField(activity, "scoreSaving");
	}

	/**
	 * Reads a private field of the game view, the state it draws from.
	 */
	private <T> T shown(String field) {
		return ReflectionHelpers.getField(view(R.id.gameView), field);
	}

	private String message() {
		String[] lines = shown("messageLines");
		// Message lines are joined with |, so tests can match line boundaries. No message gives an
		// empty string.
		return (lines == null) ? "" : String.join("|", lines);
	}

	private void click(int id) {
		assertTrue(view(id).isEnabled());
		view(id).performClick();
	}

	/**
	 * Touch the screen where cell (x, y) is drawn; x or y of -1 is a point above the board.
	 */
	private void tap(int x, int y) {
		float[] p = point(x, y);
		view(R.id.gameView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p[0], p[1], 0));
	}

	private float[] point(int x, int y) {
		View gameView = view(R.id.gameView);
		float w = gameView.getWidth();
		float h = gameView.getHeight();
		// Mirrors the game view's layout: the top sixth is a header, and the board is a square of
		// side min(width, 5/6 height) centred horizontally below it. For a 480x800 view, side =
		// min(480, 666.7) = 480 and an 8x8 cell is 60 wide, so cell (2, 3) is at (150, 343.3).
		float side = Math.min(w, h - h / 6f);
		float cs = side / board().size;
		// A coordinate of -1 gives the horizontal centre and y = 1, a point in the header above
		// the board.
		return new float[] { (x < 0) ? w / 2 : (w - side) / 2 + (x + 0.5f) * cs, (y < 0) ? 1 : h / 6f + (y + 0.5f) * cs };
	}

	/**
	 * The colour drawn at the centre of cell (x, y).
	 */
	private int drawnAt(int x, int y) {
		View gameView = view(R.id.gameView);
		// Draws the view into an offscreen bitmap. Real colours need the NATIVE graphics mode that
		// the calling test sets.
		Bitmap bitmap = Bitmap.createBitmap(gameView.getWidth(), gameView.getHeight(), Bitmap.Config.ARGB_8888);
		gameView.draw(new Canvas(bitmap));
		float[] p = point(x, y);
		return bitmap.getPixel((int) p[0], (int) p[1]);
	}

	private void play(int... cells) throws InterruptedException {
		for (int cell : cells) {
			// Each tap first waits for the human's turn. Cell indexes are row-major, so x = cell %
			// size and y = cell / size.
			runUntil(this::humanTurn);
			tap(cell % board().size, cell / board().size);
		}
		// After the last tap, waits until the reply is done or the game has ended, so the caller
		// sees a settled board.
		runUntil(() -> humanTurn() || gameOver());
	}

	@Test
	public void launchStartsANewGameWithTheHumansValidMovesMarked() throws Exception {
		launch("6", "0", "human", "cpu2");
		runUntil(this::humanTurn);
		assertEquals(6, board().getSize());
		assertEquals(-1, board().getLastMove());
		// validMove is the game view's mask of marked cells. It must match canPut cell by cell,
		// with the four opening moves on 6x6.
		boolean[] marked = shown("validMove");
		int count = 0;
		for (int i = 0; i < marked.length; i++) {
			assertEquals(board().canPut(i), marked[i]);
			count += marked[i] ? 1 : 0;
		}
		assertEquals(4, count);
		assertEquals("Player", shown("blackName"));
		assertEquals("CPU Lv.2", shown("whiteName"));
	}

	@Test
	public void tapPlacesALegalStoneAndTheComputerAnswers() throws Exception {
		launch("8", "0", "human", "cpu1");
		runUntil(this::humanTurn);
		// A tap above the board and one on an illegal corner must change nothing and keep the
		// human's turn.
		tap(-1, -1);
		tap(0, 0);
		idleFor(300);
		assertEquals(-1, board().getLastMove());
		assertTrue(humanTurn());

		tap(2, 3);
		assertFalse(humanTurn());
		runUntil(this::humanTurn);
		// c4 is (2, 3). One computer reply follows, so the notation is four characters and 4 + 1 +
		// 1 = 6 stones are on the board.
		assertTrue(board().getNotation().startsWith("c4"));
		assertEquals(4, board().getNotation().length());
		assertEquals(6, board().getBlackCount() + board().getWhiteCount());
		assertArrayEquals(board().cell, ((GameView) view(R.id.gameView)).getCell());
	}

	@Test
	public void computersPlayToTheEndShowingProgressAndTheRule() throws Exception {
		launch("4", "12", "cpu1", "cpu2");
		// The progress text is visible only while a search runs, so it is sampled on every idle
		// until the final message appears.
		boolean[] progressShown = { false };
		runUntil(() -> {
			// The cast selects String.valueOf(Object), which turns a null field into "null"
			// instead of throwing.
			progressShown[0] |= String.valueOf((Object) shown("progressText")).startsWith("Thinking... ");
			return message().contains("Rule: Revolution");
		});
		assertTrue(progressShown[0]);
		assertTrue(board().isGameOver());
		int winner = board().getWinner();
		assertTrue(message().startsWith((winner == 1) ? "Black wins!" : (winner == -1) ? "White wins!" : "Draw."));
	}

	@Test
	public void aSideWithoutAMovePasses() throws Exception {
		launch("4", "0", "human", "human");
		// Human against human on 4x4: the fifth move, black's at (0, 3), leaves white with no
		// move. Pass shows while the turn is still white's, then black's turn comes back and the
		// message clears.
		play(4, 8, 13, 2);
		tap(0, 3);
		runUntil(() -> message().startsWith("Pass"));
		assertEquals(-1, board().getTurn());
		runUntil(this::humanTurn);
		assertEquals(1, board().getTurn());
		assertEquals("", message());
	}

	@Test
	public void gameOverAgainstTheComputerSavesTheResult() throws Exception {
		launch("4", "0", "human", "cpu1");
		while (!gameOver()) {
			// The human always plays its first valid move, so the game runs to its end against
			// level 1.
			play(board().getValidMoves()[0]);
		}
		runUntil(() -> message().contains("Rating"));
		int[] record = ScoreManager.getRecord(activity, 4);
		assertEquals(1, record[0] + record[1] + record[2]);
		int winner = board().getWinner();
		assertTrue(message().startsWith((winner == 1) ? "You win!|" : (winner == -1) ? "CPU wins.|" : "Draw.|"));
		int rating = ScoreManager.getRating(activity, 4);
		// With one game saved from the starting 1500, the shown change is rating - 1500. Since
		// wins is 0 or 1, the percent is wins * 100.
		assertTrue(message().contains(String.format("|Rating: %d (%+d)|", rating, rating - 1500)));
		assertTrue(message().endsWith(String.format("|%d wins, %d losses, %d draws (%d%%)",
			record[0], record[1], record[2], record[0] * 100)));
		assertFalse(scoreSaving());
	}

	@Test
	public void undoAsksWhileScoredAndRunsAfterTheRewardedVideo() throws Exception {
		// A video is offered before launch, so the undo goes through the rewarded video path.
		RewardedVideoAd.offerVideo();
		launch("8", "0", "human", "cpu1");
		play(26);
		click(R.id.btnUndo);
		assertTrue(dialogOpen());
		// While the game still counts for the score, the undo dialog shows a sub-message. Cancel
		// must leave both moves in place.
		assertEquals(View.VISIBLE, view(R.id.txtDialogSubMsg).getVisibility());
		click(R.id.btnDialogCancel);
		assertFalse(dialogOpen());
		idleFor(300);
		assertEquals(4, board().getNotation().length());
		assertTrue(scoreSaving());

		click(R.id.btnUndo);
		click(R.id.btnDialogOk);
		// Confirming doesn't undo at once: the moves stay for a second and are taken back only
		// after pause and resume. After that the game no longer counts for the score.
		idleFor(1000);
		assertEquals(4, board().getNotation().length());
		controller.pause().resume();
		runUntil(() -> humanTurn() && (board().getLastMove() < 0));
		assertEquals(1, board().getTurn());
		assertFalse(scoreSaving());
	}

	@Test
	public void hintHighlightsTheHintPlayersCell() throws Exception {
		launch("8", "0", "human", "cpu1");
		play(26);
		click(R.id.btnHint);
		assertTrue(dialogOpen());
		// The hint dialog has no sub-message. After OK, hintCell must be a legal cell and the game
		// stops counting for the score.
		assertEquals(View.GONE, view(R.id.txtDialogSubMsg).getVisibility());
		click(R.id.btnDialogOk);
		runUntil(() -> (int) shown("hintCell") >= 0 && humanTurn());
		assertTrue(board().canPut(shown("hintCell")));
		assertFalse(scoreSaving());
	}

	@Test
	public void newGameStartsAtOnceOnlyBeforeTheFirstMove() throws Exception {
		launch("8", "0", "human", "cpu1");
		runUntil(this::humanTurn);
		Board first = board();
		click(R.id.btnNewGame);
		// Before any move, New Game replaces the board without asking.
		assertFalse(dialogOpen());
		assertNotSame(first, board());

		play(26);
		click(R.id.btnNewGame);
		// After a move it asks first, and OK starts a fresh board with no last move.
		assertTrue(dialogOpen());
		click(R.id.btnDialogOk);
		runUntil(() -> humanTurn() && (board().getLastMove() < 0));
	}

	@Test
	public void backAsksInARunningGameAndTheBackKeyClosesTheDialog() throws Exception {
		launch("8", "0", "human", "cpu1");
		play(26);
		click(R.id.btnBack);
		assertTrue(dialogOpen());
		// The back key only closes the open dialog, without finishing. A second press reopens the
		// dialog, and OK then finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(dialogOpen());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dialogOpen());
		click(R.id.btnDialogOk);
		assertTrue(activity.isFinishing());

		// On a finished game, Back finishes at once with no dialog.
		restore(finishedBoard(), "human", "cpu1");
		runUntil(this::gameOver);
		click(R.id.btnBack);
		assertFalse(dialogOpen());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void notationSendsTheGameRecordOrShowsTheError() throws Exception {
		Board finished = finishedBoard();
		restore(finished, "human", "cpu1");
		runUntil(this::gameOver);
		click(R.id.btnNotation);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Reversi: Player vs CPU Lv.1 (4x4, Normal) " + finished.getNotation(),
			sent.getStringExtra(Intent.EXTRA_TEXT));

		// checkActivities(true) makes starting an intent that no activity resolves throw, so the
		// share fails and the toast must show instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(R.id.btnNotation);
		assertEquals("No app can share the game record.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRecreatedScreenContinuesTheSameGame() throws Exception {
		launch("8", "0", "human", "cpu1");
		play(26);
		String notation = board().getNotation();
		// recreate saves and restores the instance state, so the same notation, player names and
		// score flag must come back.
		controller.recreate();
		activity = controller.get();
		runUntil(this::humanTurn);
		assertEquals(notation, board().getNotation());
		assertEquals("CPU Lv.1", shown("whiteName"));
		assertTrue(scoreSaving());
	}

	@Test
	public void aPausedGameContinuesAndPendingSettingsApplyWhenFinishing() throws Exception {
		launch("8", "0", "human", "cpu1");
		runUntil(this::humanTurn);
		// A pending board size must not apply while the screen stays open, only once it finishes.
		prefs().edit().putString("pending_board_size", "6").commit();
		tap(2, 3);
		runUntil(() -> board().getLastMove() >= 0);
		controller.pause();
		// While paused, the computer's reply must not land: the notation stays at one move after
		// 1.5 s and grows only after resume.
		idleFor(1500);
		assertEquals(2, board().getNotation().length());
		controller.resume();
		runUntil(this::humanTurn);
		assertEquals(4, board().getNotation().length());
		assertEquals(8, GameSettings.getBoardSize(activity));

		activity.finish();
		// Pausing while finishing applies the pending size and clears it.
		controller.pause();
		assertEquals(6, GameSettings.getBoardSize(activity));
		assertFalse(GameSettings.hasPendingUpdate(activity));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aCornerMoveOnRule12TurnsTheOtherCornersWithAnimation() throws Exception {
		launch("4", "12", "human", "human");
		// On 4x4 with rule 12, these four moves leave white at a1. Black's corner move at d4 then
		// turns a1 black.
		play(1, 0, 4, 2);
		assertEquals(-1, board().cell[0]);
		runUntil(this::humanTurn);
		tap(3, 3);
		// The colour drawn at a1 on the first turning frame and on the last one
		int[] drawn = { 0, 0 };
		runUntil(() -> {
			int step = ((int[]) shown("flipStep"))[0];
			// flipStep counts the frames of the turning animation: an early frame (1 to 4) must
			// still show a1 white, and frame 10 black. A sample of 0 means none has been taken
			// yet, since the expected colours are opaque and never 0.
			if ((step > 0) && (step < 5) && (drawn[0] == 0)) {
				drawn[0] = drawnAt(0, 0);
			} else if (step == 10) {
				drawn[1] = drawnAt(0, 0);
			}
			return humanTurn() || gameOver();
		});
		assertEquals(Color.WHITE, drawn[0]);
		assertEquals(Color.BLACK, drawn[1]);
		assertEquals(1, board().cell[0]);
		assertEquals(1, board().cell[15]);
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void adsLoadAndShowWhereThereIsRoom() throws Exception {
		launch("8", "0", "human", "cpu1");
		assertEquals("Ad", ((TextView) view(R.id.publisherAdView)).getText().toString());
		assertEquals(View.VISIBLE, view(R.id.gameGFView_icon1).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.gameGFView_icon2).getVisibility());
		assertEquals(View.GONE, view(R.id.gameGFView_icon3).getVisibility());
		assertEquals(View.GONE, view(R.id.rectangleAdView).getVisibility());
		play(26);
		click(R.id.btnNewGame);
		assertEquals(View.VISIBLE, view(R.id.rectangleAdView).getVisibility());
	}
}
