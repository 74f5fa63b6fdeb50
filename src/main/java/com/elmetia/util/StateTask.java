/*
 * Holds a task's numeric state; states 0 and 4 count as finished, any other value as still
 * running. isActive returns false at this level, so only a subclass that overrides it reports
 * otherwise.
 */
package com.elmetia.util;

/** A background task the status bar counts: state 0 done, 4 given up, anything else still running. */
public class StateTask {
	public int state;

	/** Whether the lists that show tasks leave this one out (a task says which it is). */
	public boolean isActive() {
		return false;
	}

	public boolean isFinished() {
		return state == 0 || state == 4;
	}
}
