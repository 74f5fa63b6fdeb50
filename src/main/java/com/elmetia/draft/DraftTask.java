/*
 * Wraps a Draft with the state code and upload progress the post queue uses; a new task starts
 * waiting, in state 1.
 */
package com.elmetia.draft;

import com.elmetia.util.StateTask;

/**
 * One draft in the post queue (state: 1 waiting, 2 sending, 0 sent, 4 failed). While sending,
 * progress is the part sent (0-100).
 */
public class DraftTask extends StateTask {
	public final Draft draft;
	public int progress;

	public DraftTask(Draft draft) {
		this.draft = draft;
		this.state = 1;
	}

	/** Sent, and so gone from the draft list. */
	@Override
	public boolean isActive() {
		return state == 0;
	}
}
