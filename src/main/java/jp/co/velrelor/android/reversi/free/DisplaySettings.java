package jp.co.velrelor.android.reversi.free;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Display settings in the default SharedPreferences: whether the valid-move markers show on a
 * player's turn.
 */
public class DisplaySettings {

	private DisplaySettings() {
	}

	public static boolean isHumanHintEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("human_hint", true);
	}

	public static boolean isCpuHintEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("cpu_hint", false);
	}
}
