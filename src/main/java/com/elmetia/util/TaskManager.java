package com.elmetia.util;

import java.util.ArrayList;
import java.util.List;

/** Keeps the tasks of one kind (e.g. posts being sent) in the order they were added. */
public class TaskManager {
	protected final List<StateTask> tasks = new ArrayList<StateTask>();

	/**
	 * The copy is taken under this object's lock, so callers can iterate it while tasks change;
	 * subclasses changing tasks need the same lock.
	 */
	public synchronized List<StateTask> getAllTasks() {
		return new ArrayList<StateTask>(tasks);
	}
}
