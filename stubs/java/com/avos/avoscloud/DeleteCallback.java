/*
 * Stand-in for LeanCloud's Android SDK (com.avos.avoscloud), a data service that can't be had here.
 * Part of a small working replacement: users, objects and files are kept for real in this process
 * (AVCloudStore), with only the members that the game calls.
 */
package com.avos.avoscloud;

public abstract class DeleteCallback {
	public abstract void done(AVException e);
}
