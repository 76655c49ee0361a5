// Stand-in for the Cocos2d-x engine's activity: no engine and no renderer here. onCreate calls
// init(), and init() sets as content a FrameLayout holding a plain placeholder view for the game.
package org.cocos2dx.lib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public void init() {
		FrameLayout frame = new FrameLayout(this);
		View game = new View(this);
		game.setBackgroundColor(Color.DKGRAY);
		frame.addView(game);
		setContentView(frame);
	}
}
