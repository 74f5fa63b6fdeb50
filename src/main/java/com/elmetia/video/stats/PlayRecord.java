/*
 * Plain record of a single play; callers set startTime, url and the end fields themselves.
 * report() only moves endTime forward to the current wall-clock time, so the last call marks the
 * last moment seen playing: a start of 10000 and a last report at 25000 cover 15000 ms.
 */
package com.elmetia.video.stats;

/**
 * One play of a video, for the task report (AppUtils.reportTaskEvent): its url, when it started,
 * when it was last seen playing (report() while it plays), whether it was seen to the end, and how
 * it ended (endEvent; endType 1 when left unfinished).
 */
public class PlayRecord {
	public String videoUrl;
	public long startTime;
	public long endTime;
	public boolean completed;
	public String endEvent;
	public int endType;

	/** Notes that the video is playing now. */
	public void report() {
		endTime = System.currentTimeMillis();
	}
}
