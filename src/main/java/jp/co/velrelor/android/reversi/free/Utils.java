/*
 * Static helpers for the game screen. They build the two players from setting ids and read the
 * sound and vibration switches from the default SharedPreferences. They also pass background
 * tasks, view release and icon ad set-up on to MediationUtil. No state is kept: each call reads
 * what it needs from the Context it is given.
 */
package jp.co.velrelor.android.reversi.free;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;

import jp.basicinc.gamefeat.android.sdk.view.GameFeatIconView;
import jp.co.velrelor.android.mediation.MediationUtil;
import jp.co.velrelor.android.reversi.engine.ComputerPlayer;
import jp.co.velrelor.android.reversi.engine.HumanPlayer;
import jp.co.velrelor.android.reversi.engine.Player;

/**
 * Helpers of the game screen.
 */
public class Utils {

	private Utils() {
	}

	/**
	 * @param blackId "human", or "cpu" followed by the computer's level
	 * @param whiteId same as blackId
	 * @return {black, white}
	 */
	public static Player[] createPlayers(Context context, String blackId, String whiteId, int size) {
		// Black is always built first, so index 0 is black and index 1 is white.
		return new Player[] { createPlayer(context, blackId), createPlayer(context, whiteId) };
	}

	private static Player createPlayer(Context context, String id) {
		// Any id starting with "cpu" is a computer. Every other id, including "human" or an
		// unknown value, gives a human player.
		if (id.startsWith("cpu")) {
			// The digits after the prefix are the level: "cpu2" gives level 2 and a name formatted
			// from R.string.player_cpu with 2. A bare "cpu" or a non-numeric suffix throws
			// NumberFormatException.
			int level = Integer.parseInt(id.substring(3));
			return ComputerPlayer.create(context.getString(R.string.player_cpu, level), level);
		}
		return new HumanPlayer(context.getString(R.string.player_human));
	}

	public static <T1, T2, T3> void executeTask(AsyncTask<T1, T2, T3> task, T1... params) {
		MediationUtil.executeAsyncTaskInParallel(task, params);
	}

	public static void releaseViews(View view) {
		MediationUtil.cleanupView(view);
	}

	/**
	 * @return The screen size in pixels.
	 */
	public static Point getDisplaySize(Activity activity) {
		// widthPixels and heightPixels follow the current orientation, so the two values swap when
		// the screen rotates.
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	public static String getAppTitle(Context context) {
		return context.getString(R.string.app_name);
	}

	/**
	 * Both switches count as on while the preference has never been saved.
	 */
	public static boolean isSoundEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sound", true);
	}

	public static boolean isVibrationEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("vibration", true);
	}

	/**
	 * Prepare an icon ad view as the mediation code prepares its ad views.
	 */
	public static void setupIconView(GameFeatIconView view) {
		MediationUtil.setHardwareAccelerationDisabled(view);
	}
}
