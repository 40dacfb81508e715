/*
 * Stand-in for the GameFeat SDK's GameFeatIconView (the ad service can't be had here): a plain
 * solid placeholder with the word "App" once a controller loads it.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;

public class GameFeatIconView extends TextView {

	public GameFeatIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(0x99, 0x44, 0x22));
	}

	public void addLoader(GameFeatAppController controller) {
		setText("App");
	}
}
