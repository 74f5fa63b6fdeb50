/*
 * Carries the player's profile on the LeanCloud user itself: nickname, level, floor records,
 * points, wealth, kill count, the look of the character and the worn equipments. Each field is
 * read and written under a key constant of AVCloudManager. Because the class extends the user
 * type, these fields live on the user record and not on a separate object. The equipments are kept
 * as one list field of that record.
 */
package org.cocos2dx.cpp;

import com.avos.avoscloud.AVUser;

import java.util.List;

/**
 * A player of the cloud save: the user with the player's stats, model and worn equipments; the
 * field names are AVCloudManager's keys.
 */
public class AVGameUser extends AVUser {

	/**
	 * Left empty and public so the library can create the user object itself.
	 */
	public AVGameUser() {
	}

	/**
	 * A second user id kept as a plain string field; nothing here checks it against an existing
	 * user.
	 */
	public String getAttachedUserId() {
		return getString(AVCloudManager.kAttachedUserId);
	}

	public void setAttachedUserId(String value) {
		put(AVCloudManager.kAttachedUserId, value);
	}

	public String getNickName() {
		return getString(AVCloudManager.kNickName);
	}

	public void setNickName(String value) {
		put(AVCloudManager.kNickName, value);
	}

	public int getCharacterLevel() {
		return getInt(AVCloudManager.kCharacterLevel);
	}

	public void setCharacterLevel(int value) {
		put(AVCloudManager.kCharacterLevel, value);
	}

	public int getMaxGameFloor() {
		return getInt(AVCloudManager.kMaxGameFloor);
	}

	public void setMaxGameFloor(int value) {
		put(AVCloudManager.kMaxGameFloor, value);
	}

	/**
	 * kMaxGameFloor, kMaxGameFloor2 and kMaxGameFloor3 are three separate fields, so setting one
	 * leaves the others as they are.
	 */
	public int getMaxGameFloor2() {
		return getInt(AVCloudManager.kMaxGameFloor2);
	}

	public void setMaxGameFloor2(int value) {
		put(AVCloudManager.kMaxGameFloor2, value);
	}

	public int getMaxGameFloor3() {
		return getInt(AVCloudManager.kMaxGameFloor3);
	}

	public void setMaxGameFloor3(int value) {
		put(AVCloudManager.kMaxGameFloor3, value);
	}

	public int getTotalGameFloor() {
		return getInt(AVCloudManager.kTotalGameFloor);
	}

	public void setTotalGameFloor(int value) {
		put(AVCloudManager.kTotalGameFloor, value);
	}

	public int getAchievementPoint() {
		return getInt(AVCloudManager.kAchievementPoint);
	}

	public void setAchievementPoint(int value) {
		put(AVCloudManager.kAchievementPoint, value);
	}

	public int getWealth() {
		return getInt(AVCloudManager.kWealth);
	}

	public void setWealth(int value) {
		put(AVCloudManager.kWealth, value);
	}

	public int getMonsterKillingCount() {
		return getInt(AVCloudManager.kMonsterKillingCount);
	}

	public void setMonsterKillingCount(int value) {
		put(AVCloudManager.kMonsterKillingCount, value);
	}

	public int getModelEye() {
		return getInt(AVCloudManager.kModelEye);
	}

	public void setModelEye(int value) {
		put(AVCloudManager.kModelEye, value);
	}

	public int getModelHelm() {
		return getInt(AVCloudManager.kModelHelm);
	}

	public void setModelHelm(int value) {
		put(AVCloudManager.kModelHelm, value);
	}

	public int getModelMouth() {
		return getInt(AVCloudManager.kModelMouth);
	}

	public void setModelMouth(int value) {
		put(AVCloudManager.kModelMouth, value);
	}

	public boolean getHelmetVisible() {
		return getBoolean(AVCloudManager.kHelmetVisible);
	}

	public void setHelmetVisible(boolean value) {
		put(AVCloudManager.kHelmetVisible, value);
	}

	public List<AVEquipment> getEquipments() {
		return getList(AVCloudManager.kEquipments);
	}

	/**
	 * Stores the given list object under kEquipments; like every setter here, the change reaches
	 * the cloud only when the user is saved.
	 */
	public void setEquipments(List<AVEquipment> value) {
		put(AVCloudManager.kEquipments, value);
	}
}
