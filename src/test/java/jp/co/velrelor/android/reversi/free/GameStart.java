/*
 * Runs one game screen to a stopping point and reports what it shows, without any assertions.
 * System properties are copied over the saved settings before launch. The main looper is then
 * idled until the hint button is enabled or the notation button is visible. Finally the board,
 * with the human's valid moves, and a picture of the window are written out. The wait gives up
 * after five minutes and reports whatever the board has reached by then.
 */
package jp.co.velrelor.android.reversi.free;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import jp.co.velrelor.android.reversi.engine.Board;

/**
 * The start: launches the game screen under Robolectric with the settings in SharedPreferences
 * (-Dboard_size, -Drule, -Dblack_player, -Dwhite_player override them), runs it until the human is
 * to move or the game is over, prints the board and writes the screen to target/game.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class GameStart {

	@Test
	public void start() throws Exception {
		SharedPreferences.Editor editor =
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// Only properties that are set are copied; every other key keeps what the preferences
		// already hold.
		for (String key : Arrays.asList("board_size", "rule", "black_player", "white_player")) {
			if (System.getProperty(key) != null) {
				editor.putString(key, System.getProperty(key));
			}
		}
		editor.commit();

		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		View hint = activity.findViewById(R.id.btnHint);
		View notation = activity.findViewById(R.id.btnNotation);
		long end = System.currentTimeMillis() + 300000L;
		// An enabled hint button is taken as the human's turn and a visible notation button as
		// game over.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20L);
		} while (!hint.isEnabled() && (notation.getVisibility() != View.VISIBLE)
				&& (System.currentTimeMillis() < end));

		Board board = ReflectionHelpers.getField(activity, "board");
		// Valid moves are marked only on the human's turn; at game over or after the time limit
		// none are shown.
		int[] valid = hint.isEnabled() ? board.getValidMoves() : new int[0];
		StringBuilder text = new StringBuilder(GameSettings.getGameTitle(activity)).append('\n');
		for (int y = 0; y < board.size; y++) {
			for (int x = 0; x < board.size; x++) {
				int cell = board.toCell(x, y);
				// B and W are stones, * is a move the human can make, and . is an empty cell.
				text.append((board.cell[cell] == 1) ? 'B' : (board.cell[cell] == -1) ? 'W'
						: Arrays.stream(valid).anyMatch(c -> c == cell) ? '*' : '.');
			}
			text.append('\n');
		}
		text.append(board.isGameOver() ? "Game over" : ((board.getTurn() == 1) ? "Black" : "White") + " to move")
			.append(": black ").append(board.getBlackCount()).append(", white ").append(board.getWhiteCount());
		System.out.println(text);

		View root = activity.getWindow().getDecorView();
		// Draws the whole decor view, with buttons and ads, into a bitmap. For lossless PNG the
		// quality of 100 is ignored.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, because FileOutputStream throws
		// FileNotFoundException rather than creating it.
		try (FileOutputStream out = new FileOutputStream(new File("target", "game.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
