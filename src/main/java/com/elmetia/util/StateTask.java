package com.elmetia.util;

/** A background task the status bar counts: state 0 done, 4 given up, anything else still running. */
public class StateTask {
	public int state;

	public boolean isFinished() {
		return state == 0 || state == 4;
	}
}
