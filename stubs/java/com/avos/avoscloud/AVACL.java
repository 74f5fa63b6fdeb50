/*
 * Stand-in for LeanCloud's Android SDK (com.avos.avoscloud), a data service that can't be had here.
 * Part of a small working replacement: users, objects and files are kept for real in this process
 * (AVCloudStore), with only the members that the game calls.
 */
package com.avos.avoscloud;

import java.util.HashSet;
import java.util.Set;

/** An object's access list; the replacement keeps it with the object and does not enforce it. */
public class AVACL {

	private boolean publicRead;
	private final Set<String> writers = new HashSet<String>();

	public void setPublicReadAccess(boolean allowed) {
		publicRead = allowed;
	}

	public void setWriteAccess(AVUser user, boolean allowed) {
		if (user == null || user.getObjectId() == null) {
			return;
		}
		if (allowed) {
			writers.add(user.getObjectId());
		} else {
			writers.remove(user.getObjectId());
		}
	}
}
