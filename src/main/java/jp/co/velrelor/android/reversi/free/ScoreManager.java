package jp.co.velrelor.android.reversi.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.co.velrelor.android.reversi.engine.Board;
import jp.co.velrelor.android.reversi.engine.ComputerPlayer;
import jp.co.velrelor.android.reversi.engine.Player;

/**
 * The human's results against the computer, per board size, in the default SharedPreferences.
 */
public class ScoreManager {

	private static final int INITIAL_RATING = 1500;

	// Elo's K factor
	private static final int K = 32;

	private ScoreManager() {
	}

	public static int getRating(Context context, int size) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("rating_" + size, INITIAL_RATING);
	}

	/**
	 * @return {wins, losses, draws}
	 */
	public static int[] getRecord(Context context, int size) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return new int[] {
			prefs.getInt("wins_" + size, 0),
			prefs.getInt("losses_" + size, 0),
			prefs.getInt("draws_" + size, 0) };
	}

	/**
	 * @return The rounded percent of wins among all games, or null when there are none.
	 */
	public static Integer getWinPercent(int wins, int losses, int draws) {
		int games = wins + losses + draws;
		if (games == 0) {
			return null;
		}
		return Math.round(wins * 100.0f / games);
	}

	/**
	 * Save a finished game between one human and one computer: its result and the human's new
	 * rating (Elo against the computer's rating, 1000 + 100 x its level).
	 * 
	 * @return Whether the result was saved.
	 */
	public static boolean saveResult(Context context, Board board, Player black, Player white) {
		if (!board.isGameOver()) {
			return false;
		}
		int humanSide;
		ComputerPlayer computer;
		if (black.isHuman() && white.isComputer()) {
			humanSide = 1;
			computer = (ComputerPlayer) white;
		} else if (black.isComputer() && white.isHuman()) {
			humanSide = -1;
			computer = (ComputerPlayer) black;
		} else {
			return false;
		}

		int size = board.getSize();
		int winner = board.getWinner();
		String resultKey;
		double result;
		if (winner == humanSide) {
			resultKey = "wins_" + size;
			result = 1.0;
		} else if (winner == 0) {
			resultKey = "draws_" + size;
			result = 0.5;
		} else {
			resultKey = "losses_" + size;
			result = 0.0;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int rating = getRating(context, size);
		int computerRating = 1000 + 100 * computer.getLevel();
		double expected = 1.0 / (1.0 + Math.pow(10.0, (computerRating - rating) / 400.0));
		prefs.edit()
			.putInt(resultKey, prefs.getInt(resultKey, 0) + 1)
			.putInt("rating_" + size, rating + (int) Math.round(K * (result - expected)))
			.commit();
		return true;
	}
}
