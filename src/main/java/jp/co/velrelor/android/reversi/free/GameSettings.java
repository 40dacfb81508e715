package jp.co.velrelor.android.reversi.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Game settings in the default SharedPreferences, all stored as strings. Values changed while a
 * game runs are kept under the "pending_" keys until applyPendingUpdate makes them current.
 */
public class GameSettings {

	private static final String[] KEYS = { "board_size", "rule", "black_player", "white_player" };

	private static final String PENDING = "pending_";

	private GameSettings() {
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static int getBoardSize(Context context) {
		return Integer.parseInt(prefs(context).getString("board_size", "8"));
	}

	/**
	 * @return 0: normal, 12: revolution
	 */
	public static int getRule(Context context) {
		return Integer.parseInt(prefs(context).getString("rule", "0"));
	}

	/**
	 * @return "human", or "cpu" followed by the computer's level
	 */
	public static String getBlackPlayerId(Context context) {
		return prefs(context).getString("black_player", "human");
	}

	public static String getWhitePlayerId(Context context) {
		return prefs(context).getString("white_player", "cpu1");
	}

	public static boolean hasPendingUpdate(Context context) {
		SharedPreferences prefs = prefs(context);
		for (String key : KEYS) {
			if (prefs.contains(PENDING + key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Make the pending values current.
	 */
	public static void applyPendingUpdate(Context context) {
		SharedPreferences prefs = prefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : KEYS) {
			if (prefs.contains(PENDING + key)) {
				editor.putString(key, prefs.getString(PENDING + key, null));
				editor.remove(PENDING + key);
			}
		}
		editor.commit();
	}

	public static String getSizeName(Context context, int size) {
		return context.getString(R.string.game_size_name, size);
	}

	public static String getRuleName(Context context, int rule) {
		return context.getString((rule == 12) ? R.string.game_rule_revolution : R.string.game_rule_normal);
	}

	/**
	 * @return The size and rule of the current settings, e.g. "8x8 Normal".
	 */
	public static String getGameTitle(Context context) {
		return getSizeName(context, getBoardSize(context)) + " " + getRuleName(context, getRule(context));
	}
}
