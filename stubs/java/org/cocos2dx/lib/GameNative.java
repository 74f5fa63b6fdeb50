/*
 * Part of the stand-in for the game's native side (stubs/native/game.c): each native method the
 * Java code calls lands here as one line, e.g. "loginCallback(1)", which is printed as
 * "native: loginCallback(1)" and kept in order so that a run or a test can see what reached the game.
 */
package org.cocos2dx.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameNative {

	public static final List<String> calls = new CopyOnWriteArrayList<>();

	static void called(String line) {
		calls.add(line);
		System.out.println("native: " + line);
	}
}
