/*
 * Produces a device identifier and keeps it in the static uuid. With a usable device id, it hashes
 * fixed build properties together with that id. Otherwise it uses an identifier saved in
 * preferences and mirrored, encrypted, in a hidden file on external storage, creating a random one
 * when neither exists. readUuidFile, writeUuidFile and regenerateUuid share the uuid field, so
 * writeUuidFile must run only after uuid is set.
 */
package com.elmetia.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.DONUT)
class DeviceUuid {

	public static String uuid = null;

	static synchronized String resolveUuid(Context context, String deviceId, boolean force) {
		// Without force, an empty id yields null, and nothing is read or created.
		if (!force && TextUtils.isEmpty(deviceId)) return null;
		// An all-zero hardware address string counts as a missing id.
		if (TextUtils.isEmpty(deviceId) || deviceId.equals("00:00:00:00:00:00")) { // 如果设备id为空，就只能生成一个长期的标识，并且存起来
			uuid = Persistence.getPreferences(context).getString("uuid", null);
			if (TextUtils.isEmpty(uuid)) {
				// Preferences are empty. The external file is read and copied back into
				// preferences, or a new id is generated when the file is missing or decrypts to
				// nothing.
				if (DeviceUtils.isExternalStorageWritable(context)) {
					File uuidFile = new File(Environment.getExternalStorageDirectory() + "/.elmetia", ".uuid");
					if (uuidFile.exists()) {
						try {
							uuid = readUuidFile(uuidFile);
							if (!TextUtils.isEmpty(uuid)) {
								SharedPreferences.Editor editor = Persistence.getEditor(context);
								editor.putString("uuid", uuid);
								Persistence.commitAsync(editor);
							} else {
								regenerateUuid(context, uuidFile);
							}
						} catch (IOException e) {
							// On a read error, uuid keeps the empty preference value and that is
							// returned.
							e.printStackTrace();
						}
					} else {
						regenerateUuid(context, uuidFile);
					}
				} else {
					// Without writable storage, a random id is kept only in preferences.
					uuid = Md5Utils.md5(UUID.randomUUID().toString());
					SharedPreferences.Editor editor = Persistence.getEditor(context);
					editor.putString("uuid", uuid);
					Persistence.commitAsync(editor);
				}
			} else {
				// fileChecked limits this mirror check to once while the class stays loaded.
				if (DeviceUtils.isExternalStorageWritable(context) && !fileChecked) { // 设备id存在本地，也要顺带检查下存储卡是否也有同样的文件
					fileChecked = true;
					File uuidFile = new File(Environment.getExternalStorageDirectory() + "/.elmetia", ".uuid");
					if (!uuidFile.exists()) {
						try {
							writeUuidFile(uuidFile);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else {
			// Recomputed on each call and never saved.
			uuid = buildDeviceId(deviceId);
		}
		return uuid;
	}

	public static boolean fileChecked;

	/**
	 * Sets uuid before writing, because writeUuidFile encrypts the current field. A failed write
	 * still saves the id to preferences.
	 */
	public static void regenerateUuid(Context context, File file) {
		uuid = Md5Utils.md5(UUID.randomUUID().toString());
		try {
			writeUuidFile(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		SharedPreferences.Editor editor = Persistence.getEditor(context);
		editor.putString("uuid", uuid);
		Persistence.commitAsync(editor);
	}

	/**
	 * Reads the whole file and decrypts it; any decryption failure returns null, which callers
	 * treat as missing.
	 */
	public static String readUuidFile(File file) throws IOException {
		RandomAccessFile rFile = new RandomAccessFile(file, "r");
		byte[] buffer = new byte[(int) rFile.length()];
		rFile.readFully(buffer);
		rFile.close();
		try {
			return AesCipher.decrypt(new String(buffer), Md5Utils.md5("UUID_FILE_KEY_PLACEHOLDER"), true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Creates the directory first. Returns false when encryption or writing fails, while a file
	 * that cannot be opened throws instead.
	 */
	public static boolean writeUuidFile(File file) throws FileNotFoundException {
		new File(Environment.getExternalStorageDirectory() + "/.elmetia").mkdirs();
		FileOutputStream fileWriter = new FileOutputStream(file);
		boolean success = true;
		try {
			byte[] temp = AesCipher.encrypt(uuid, Md5Utils.md5("UUID_FILE_KEY_PLACEHOLDER"), true).getBytes();
			fileWriter.write(temp);
			fileWriter.close();
		} catch (Exception e) {
			success = false;
		}
		return success;
	}


	/**
	 * The same device and id always give the same hash, since only fixed Build fields and the id
	 * are concatenated.
	 */
	public static String buildDeviceId(String deviceId) {
		String result = Md5Utils.md5(Build.BOARD + Build.BRAND + Build.CPU_ABI + Build.DEVICE + Build.DISPLAY + Build.HOST + Build.ID + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + Build.TAGS + Build.TYPE + Build.USER + deviceId);
		return result;
	}
}
