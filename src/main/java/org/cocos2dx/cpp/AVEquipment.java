/*
 * Maps one equipment record of the cloud save onto a LeanCloud object. Each getter and setter pair
 * reads or writes one field under the key constant that AVCloudManager holds, so the stored field
 * names follow those constants and not these method names. Setting a value only puts it on the
 * object; saving and loading are left to the caller and the library.
 */
package org.cocos2dx.cpp;

import com.avos.avoscloud.AVObject;

/**
 * One equipment that a player wears, stored in the cloud save (class "AVEquipment"); the field
 * names are AVCloudManager's keys.
 */
public class AVEquipment extends AVObject {

	/**
	 * The library builds instances itself when it loads records of this class, which needs this
	 * public no-argument constructor; it sets no field.
	 */
	public AVEquipment() {
	}

	public int getType() {
		return getInt(AVCloudManager.kType);
	}

	public void setType(int value) {
		put(AVCloudManager.kType, value);
	}

	public int getGameId() {
		return getInt(AVCloudManager.kGameId);
	}

	public void setGameId(int value) {
		put(AVCloudManager.kGameId, value);
	}

	public int getHaveId() {
		return getInt(AVCloudManager.kHaveId);
	}

	public void setHaveId(int value) {
		put(AVCloudManager.kHaveId, value);
	}

	public int getRarity() {
		return getInt(AVCloudManager.kRarity);
	}

	public void setRarity(int value) {
		put(AVCloudManager.kRarity, value);
	}

	public int getReformedCount() {
		return getInt(AVCloudManager.kReformedCount);
	}

	public void setReformedCount(int value) {
		put(AVCloudManager.kReformedCount, value);
	}

	public int getStrengthenLevel() {
		return getInt(AVCloudManager.kStrengthenLevel);
	}

	public void setStrengthenLevel(int value) {
		put(AVCloudManager.kStrengthenLevel, value);
	}

	/**
	 * Reads kReformedAttrIndex, and getGoldPoint below reads kGoldened, so the accessor names
	 * differ from the keys; search by key when tracing a field.
	 */
	public int getReformedIndex() {
		return getInt(AVCloudManager.kReformedAttrIndex);
	}

	public void setReformedIndex(int value) {
		put(AVCloudManager.kReformedAttrIndex, value);
	}

	public boolean getGoldPoint() {
		return getBoolean(AVCloudManager.kGoldened);
	}

	public void setGoldPoint(boolean value) {
		put(AVCloudManager.kGoldened, value);
	}

	/**
	 * Key and value fields come in four numbered pairs, a string key beside an int value, and each
	 * index pairs only with the same index.
	 */
	public String getKey1() {
		return getString(AVCloudManager.kKey1);
	}

	public void setKey1(String value) {
		put(AVCloudManager.kKey1, value);
	}

	public int getValue1() {
		return getInt(AVCloudManager.kValue1);
	}

	public void setValue1(int value) {
		put(AVCloudManager.kValue1, value);
	}

	public String getKey2() {
		return getString(AVCloudManager.kKey2);
	}

	public void setKey2(String value) {
		put(AVCloudManager.kKey2, value);
	}

	public int getValue2() {
		return getInt(AVCloudManager.kValue2);
	}

	public void setValue2(int value) {
		put(AVCloudManager.kValue2, value);
	}

	public String getKey3() {
		return getString(AVCloudManager.kKey3);
	}

	public void setKey3(String value) {
		put(AVCloudManager.kKey3, value);
	}

	public int getValue3() {
		return getInt(AVCloudManager.kValue3);
	}

	public void setValue3(int value) {
		put(AVCloudManager.kValue3, value);
	}

	public String getKey4() {
		return getString(AVCloudManager.kKey4);
	}

	public void setKey4(String value) {
		put(AVCloudManager.kKey4, value);
	}

	public int getValue4() {
		return getInt(AVCloudManager.kValue4);
	}

	public void setValue4(int value) {
		put(AVCloudManager.kValue4, value);
	}
}
