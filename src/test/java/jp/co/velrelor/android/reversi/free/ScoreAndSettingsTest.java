/*
 * Checks, under Robolectric, how finished games are turned into a per-board-size win/loss/draw
 * record and rating, and how pending game settings take effect. Tests build finished boards with
 * the helper, pass them to ScoreManager.saveResult, and read back the record and rating. Settings
 * are written under pending keys in the default shared preferences and only become current after
 * GameSettings.applyPendingUpdate.
 */
package jp.co.velrelor.android.reversi.free;

import static org.junit.Assert.*;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.velrelor.android.reversi.engine.Board;
import jp.co.velrelor.android.reversi.engine.ComputerPlayer;
import jp.co.velrelor.android.reversi.engine.HumanPlayer;
import jp.co.velrelor.android.reversi.engine.Player;

@RunWith(RobolectricTestRunner.class)
public class ScoreAndSettingsTest {

	/**
	 * The second test expects an empty record and a 1500 rating, so it relies on Robolectric
	 * giving each test fresh preferences.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	private final Player human = new HumanPlayer("Player");

	private final Player cpu = ComputerPlayer.create("CPU", 1);

	/**
	 * A full 4x4 board with the given number of black stones.
	 */
	private static Board finished(int black) {
		Board board = new Board(4, 0);
		// Every cell is first set to -1, then the first black cells to 1, so the two counts set
		// below match the cells.
		Arrays.fill(board.cell, -1);
		Arrays.fill(board.cell, 0, black, 1);
		board.blackCount = black;
		board.whiteCount = 16 - black;
		return board;
	}

	@Test
	public void winLossAndDrawMoveRecordAndRating() {
		assertEquals(1500, ScoreManager.getRating(context, 4));
		assertNull(ScoreManager.getWinPercent(0, 0, 0));

		// With 10 of 16 stones black, the player passed first wins; because the record follows the
		// human, swapping the players makes the same board a loss.
		assertTrue(ScoreManager.saveResult(context, finished(10), human, cpu));
		assertEquals(1503, ScoreManager.getRating(context, 4));
		assertTrue(ScoreManager.saveResult(context, finished(10), cpu, human));
		// The three results move the rating by +3, -29, then -13, since 8 of 16 black is a draw.
		assertEquals(1474, ScoreManager.getRating(context, 4));
		assertTrue(ScoreManager.saveResult(context, finished(8), human, cpu));
		assertEquals(1461, ScoreManager.getRating(context, 4));

		assertArrayEquals(new int[] { 1, 1, 1 }, ScoreManager.getRecord(context, 4));
		assertEquals(1500, ScoreManager.getRating(context, 8));
		// 1 win in 3 games is 33.3, giving 33, and 2 in 3 is 66.7, giving 67, so the percentage is
		// rounded to nearest, not cut.
		assertEquals(Integer.valueOf(33), ScoreManager.getWinPercent(1, 1, 1));
		assertEquals(Integer.valueOf(67), ScoreManager.getWinPercent(2, 1, 0));
	}

	@Test
	public void nothingIsSavedUnlessAFinishedGameOfHumanAgainstComputer() {
		assertFalse(ScoreManager.saveResult(context, finished(10), human, new HumanPlayer("Other")));
		assertFalse(ScoreManager.saveResult(context, finished(10), cpu, ComputerPlayer.create("CPU", 2)));
		// A freshly made board is not finished, so it is refused too.
		assertFalse(ScoreManager.saveResult(context, new Board(4, 0), human, cpu));
		assertArrayEquals(new int[] { 0, 0, 0 }, ScoreManager.getRecord(context, 4));
		assertEquals(1500, ScoreManager.getRating(context, 4));
	}

	@Test
	public void pendingSettingsBecomeCurrentOnlyThroughApply() {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString("pending_board_size", "6").putString("pending_white_player", "cpu3").commit();
		assertTrue(GameSettings.hasPendingUpdate(context));
		// Until applied, the defaults still hold.
		assertEquals(8, GameSettings.getBoardSize(context));
		assertEquals("cpu1", GameSettings.getWhitePlayerId(context));
		assertEquals("8x8 Normal", GameSettings.getGameTitle(context));

		GameSettings.applyPendingUpdate(context);
		assertFalse(GameSettings.hasPendingUpdate(context));
		assertEquals(6, GameSettings.getBoardSize(context));
		assertEquals("cpu3", GameSettings.getWhitePlayerId(context));
		assertEquals("human", GameSettings.getBlackPlayerId(context));
	}
}
