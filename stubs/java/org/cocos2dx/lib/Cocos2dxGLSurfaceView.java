/*
 * Stand-in for the cocos2d-x engine's GL surface view: only its event queue, which runs each
 * queued event in order on one "GL" thread, where the native game side is called.
 */
package org.cocos2dx.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxGLSurfaceView {

	private static Cocos2dxGLSurfaceView sInstance;

	/**
	 * This is a plain daemon thread with no surface behind it, unlike the engine's view, a
	 * GLSurfaceView whose queued events run on its render thread.
	 */
	private final ExecutorService mGLThread = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "GLThread");
		t.setDaemon(true);
		return t;
	});

	public static synchronized Cocos2dxGLSurfaceView getInstance() {
		if (sInstance == null) {
			sInstance = new Cocos2dxGLSurfaceView();
		}
		return sInstance;
	}

	public void queueEvent(Runnable event) {
		mGLThread.execute(event);
	}
}
