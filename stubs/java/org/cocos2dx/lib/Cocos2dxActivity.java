/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine is not part of this project).
 * Like the engine it loads the game's native library (here the JNI stand-in of stubs/native) and
 * sets up the GL thread and the key-value store; where the engine draws its GL surface it shows a
 * plain frame.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Cocos2dxActivity extends Activity {

	static {
		System.loadLibrary("cocos2dcpp");
	}

	protected FrameLayout mFrameLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cocos2dxHelper.init(this);
		Cocos2dxGLSurfaceView.getInstance();
		mFrameLayout = new FrameLayout(this);
		mFrameLayout.setBackgroundColor(Color.rgb(20, 24, 40));
		TextView scene = new TextView(this);
		scene.setText("cocos2d-x engine stand-in: the game scene is drawn by native code");
		scene.setTextColor(Color.WHITE);
		scene.setGravity(Gravity.CENTER);
		mFrameLayout.addView(scene, new FrameLayout.LayoutParams(-1, -1));
		setContentView(mFrameLayout);
	}
}
