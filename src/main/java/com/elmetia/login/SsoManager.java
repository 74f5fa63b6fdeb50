/*
 * Keeps the remembered login accounts, newest first, in one encrypted file and also in static
 * fields in memory. Reads go through loadAccounts. It fills the accounts cache from the file once
 * and serves it from memory after that. addAccount, upsertAccount and removeAccount edit the list
 * that loadAccounts returns, which is the cached list itself once it is filled, and then call
 * saveAccounts to rewrite the file. The file holds one writeUTF string: the JSON from
 * serializeAccounts, AES-encrypted with getCryptKey, and deserializeAccounts undoes both steps.
 * getSsoDirectory picks the file's location from the region, the test mode and the storage state.
 */
package com.elmetia.login;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.elmetia.context.RegionSettings;
import com.elmetia.model.Account;
import com.elmetia.model.UserInfo2;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.util.AesCipher;
import com.elmetia.util.DeviceUtils;
import com.elmetia.util.Logger;
import com.elmetia.util.Md5Utils;
import com.elmetia.util.StorageExecutor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 管理免密码登录时的账户信息加密存储，越靠前的账户越新
 */
public class SsoManager {

	/**
	 * All stored accounts, newest first; null until the file has been read, and while it stays
	 * non-null loadAccounts serves it without reading the file.
	 */
	public static ArrayList<Account> accounts;

	/**
	 * Accounts whose isValid() is true, rebuilt on each loadAccounts call with isValid true; an
	 * existing list object is cleared and refilled in place, so a caller that holds it sees it
	 * change.
	 */
	public static ArrayList<Account> validAccounts; // 记录有效的用户信息

	/**
	 * Runs loadAccounts on the storage executor and posts the list, which may be null, as the obj
	 * of a message with what 0; synchronized only covers the scheduling, not the load itself.
	 */
	public static synchronized void loadAccountsAsync(final Context context, final boolean isValid, final Handler handler) {
		StorageExecutor.getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				ArrayList<Account> ret = loadAccounts(context, isValid);
				if (handler != null) {
					handler.obtainMessage(0, ret).sendToTarget();
				}
			}
		});
	}

	/**
	 * On the first call it reads the file, and a blank directory, a missing or empty file, or an
	 * empty result gives null. Once the cache is filled, an empty result comes back as an empty
	 * list, so callers must accept both null and empty, as hasAccounts does.
	 */
	public static synchronized ArrayList<Account> loadAccounts(Context context, boolean isValid) {
		if (accounts == null) {
			String dir = getSsoDirectory(context);
			if (TextUtils.isEmpty(dir)) {
				return null;
			}
			long startTime = System.currentTimeMillis();
			// getSsoDirectory always returns a path ending in a slash, so the name is appended
			// directly, e.g. .../.sso/.china/.ktsso.
			File file = new File(dir + ".ktsso");
			if (!file.exists() || file.length() <= 0) {
				return null;
			}

			try {
				FileInputStream fileInputStream = new FileInputStream(file);
				DataInputStream is = new DataInputStream(fileInputStream);
				// The whole file is one modified-UTF-8 string written by saveAccounts with
				// writeUTF, so its encoded size is at most 65535 bytes.
				String content = is.readUTF();
				is.close();
				fileInputStream.close();
				accounts = deserializeAccounts(content);
				ArrayList<Account> result = accounts;
				if (isValid) {
					validAccounts = new ArrayList<Account>();
					for (int i = 0; i < accounts.size(); i++) {
						Account account = accounts.get(i);
						if (account.isValid()) {
							validAccounts.add(account);
						}
					}
					result = validAccounts;
				}
				Logger.debug("KTSSOManager", "sso.load," + "" + "time=" + (System.currentTimeMillis() - startTime));
				// Turns an empty first result into null, even though the cache now holds the empty
				// list.
				return result.isEmpty() ? null : result;
			} catch (Exception e) {
				Logger.error("KTSSOManager", "", e);
			}
		} else {
			if (isValid) {// 内存中的缓存非有效的，从中取出有效的信息
				if (validAccounts != null) {
					validAccounts.clear();
				} else {
					validAccounts = new ArrayList<Account>();
				}

				for (int i = 0; i < accounts.size(); i++) {
					Account account = accounts.get(i);
					if (!account.isValid()) {

					} else {
						validAccounts.add(account);
					}
				}
				return validAccounts;
			} else {
				return accounts;
			}
		}
		// Reached only when reading or decoding throws; it returns whatever accounts holds at that
		// point, which is null unless deserializeAccounts had already set it.
		return accounts;
	}

	/**
	 * Schedules putting account at the front and dropping any older entry with the same userId;
	 * accounts whose user fails isValidUser are skipped. Example: stored [B, A, C] plus a new A
	 * gives [A(new), B, C].
	 */
	public static synchronized void addAccount(final Context context, final Account account) {
		if (account == null || account.user == null) {
			return;
		}
		StorageExecutor.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				if (!isValidUser(account.user)) {
					return;
				}

				ArrayList<Account> accounts = loadAccounts(context, false);
				if (accounts == null) {
					accounts = new ArrayList<Account>();
				}
				// 每次添加时，将添加的账户放在最顶部显示(后添加)
				// 一个账号只记录最新登录的
				int index = -1;
				// Every stored entry must have a user with a non-null userId, since a.user.userId
				// is dereferenced without checks.
				for (int i = 0; i < accounts.size(); i++) {
					Account a = accounts.get(i);
					String userId = a.user.userId;
					if (userId.equals(account.user.userId)) {
						index = i;
						break;
					}
				}
				if (index == -1) {
					accounts.add(0, account);
				} else {
					accounts.remove(index);
					accounts.add(0, account);
				}

				// When a cache exists, accounts is that cached list and is already changed in
				// place, so this call only rewrites the file.
				saveAccounts(context, accounts);
			}
		});
	}

	/**
	 * Like addAccount but takes only a user. A known userId keeps its Account object, gets the new
	 * user, is refreshed and moves to the front. An unknown one gets a new Account at the front. A
	 * null user is filtered only on the executor thread, by isValidUser.
	 */
	public static synchronized void upsertAccount(final Context context, final UserInfo2 user) {
		StorageExecutor.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				if (!isValidUser(user)) {
					return;
				}

				ArrayList<Account> accounts = loadAccounts(context, false);
				if (accounts == null) {
					accounts = new ArrayList<Account>();
				}
				// 一个账号只记录最新登录的
				int index = -1;
				for (int i = 0; i < accounts.size(); i++) {
					Account a = accounts.get(i);
					String userId = a.user.userId;
					if (userId.equals(user.userId)) {
						index = i;
						break;
					}
				}
				if (index == -1) { // 若用户不存在，则添加该用户
					Account account = new Account();
					account.user = user;
					accounts.add(0, account);
				} else { // 更新用户
					Account account = accounts.remove(index);
					account.user = user;
					account.refresh();
					accounts.add(0, account);
				}

				saveAccounts(context, accounts);
			}
		});
	}

	/**
	 * 删除指定用户账号
	 */
	public static synchronized void removeAccount(Context context, String userId) {
		// Unlike addAccount and upsertAccount, this runs on the caller's thread, so the file read
		// and any rewrite happen there.
		if (TextUtils.isEmpty(userId)) {
			return;
		}
		ArrayList<Account> accounts = loadAccounts(context, false);

		int index = -1;
		if (accounts != null && !accounts.isEmpty()) {
			for (int i = 0; i < accounts.size(); i++) {
				Account a = accounts.get(i);
				String _userId = a.user.userId;
				if (userId.equals(_userId)) {
					index = i;
					break;
				}
			}
		}

		// Only a userId that is found causes a write and a notification; an unknown id leaves the
		// file untouched.
		if (index != -1) {
			Account account = accounts.remove(index);
			saveAccounts(context, accounts);

			// Listeners of notification 4023 get the removed Account as firstObject, after the
			// file has been rewritten.
			Notification notification = new Notification(4023);
			notification.firstObject = account;
			NotificationCenter.postNotification(notification);
		}
	}

	/**
	 * Replaces the file's content with _accounts; a null or empty list deletes the file instead,
	 * so an empty list is never stored. It does not touch the accounts cache, which callers edit
	 * before passing it in.
	 */
	public static synchronized void saveAccounts(Context context, ArrayList<Account> _accounts) {

		String dir = getSsoDirectory(context);
		if (TextUtils.isEmpty(dir)) {
			return;
		}

		String file = dir + ".ktsso";
		Logger.debug("KTSSOManager", "saveAccounts:file=" + file);

		if (_accounts == null || _accounts.isEmpty()) {
			File f = new File(file);
			if (f.exists()) {
				boolean delete = f.delete();
				if (!delete) {
					Logger.debug("KTSSOManager", "Delete SSO Account Failed!");
				}
			}
			return;
		}

		String content = serializeAccounts(_accounts);
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			DataOutputStream os = new DataOutputStream(fileOutputStream);
			os.writeUTF(content);
			os.flush();
			os.close();
			fileOutputStream.close();
		} catch (Exception e) {
			Logger.error("KTSSOManager", "", e);
		}
	}

	/**
	 * Builds the directory from three flags and creates it when it is missing, returning null if
	 * mkdirs fails. Example: region code 0, no test mode and writable external storage give the
	 * external storage root + /.elmetia/.sso/.china/. Test mode with another region code and no
	 * writable storage gives filesDir + /.elmetia/.sso/test/.international/. So each region and
	 * mode keeps its own file.
	 */
	public static String getSsoDirectory(Context context) {
		boolean isWritable = DeviceUtils.isExternalStorageWritable(context);
		boolean isChina = RegionSettings.getRegionCode() == 0;
		boolean isTest = RegionSettings.isTestMode(context);
		String dir = isTest ? "/.elmetia/.sso/test/" : "/.elmetia/.sso/";
		dir += isChina ? ".china/" : ".international/";
		if (isWritable) {
			dir = Environment.getExternalStorageDirectory() + dir;
		} else {
			dir = context.getFilesDir() + dir;
		}
		File file = new File(dir);
		if (!file.exists()) {
			// mkdirs also creates missing parents; a false result turns the path into null, which
			// callers treat as no storage.
			boolean ret = file.mkdirs();
			if (!ret) {
				dir = null;
			}
		}
		return dir;
	}

	// 检查用户信息是否存在且可用
	public static boolean isValidUser(UserInfo2 user) {
		// Example: a token with an empty tempToken gives true; a token plus a tempToken gives
		// false; no token gives false whatever tempToken holds.
		if (user == null) {
			return false;
		}
		boolean hasTempToken = !TextUtils.isEmpty(user.tempToken);
		boolean hasValidToken = !TextUtils.isEmpty(user.token);
		// 存在有效的，没有临时的用户，才算有效
		return hasValidToken && !hasTempToken;
	}

	/**
	 * Builds an object with an accounts array of each Account.toJson() and version 1.0, then
	 * encrypts its text with getCryptKey. Returns null for a null or empty list or on any
	 * exception.
	 */
	public static String serializeAccounts(ArrayList<Account> accounts) {
		if (accounts == null || accounts.isEmpty()) {
			return null;
		}
		try {
			long startTime = System.currentTimeMillis();
			JSONObject jobj = new JSONObject();
			JSONArray jarr = new JSONArray();
			for (Account acc : accounts) {
				JSONObject accountJson = acc.toJson();
				jarr.put(accountJson);
			}

			jobj.put("accounts", jarr);
			// deserializeAccounts rejects any other version string, so the two must change
			// together.
			jobj.put("version", "1.0");
			String content = jobj.toString();
			Logger.debug("KTSSOManager", "sso.serialize:time=" + (System.currentTimeMillis() - startTime));
			startTime = System.currentTimeMillis();
			String encryptContent = AesCipher.encrypt(content, getCryptKey(), true);
			Logger.debug("KTSSOManager", "sso.encrypt: time =" + (System.currentTimeMillis() - startTime));
			return encryptContent;
		} catch (Exception e) {
			Logger.error("KTSSOManager", "", e);
		}
		return null;
	}

	/**
	 * Decrypts with the same key and flag as serializeAccounts, then parses the JSON. Returns null
	 * for empty input, for a version other than 1.0 or on any exception; a missing or empty
	 * accounts array gives an empty list.
	 */
	public static ArrayList<Account> deserializeAccounts(String content) {
		if (TextUtils.isEmpty(content)) {
			return null;
		}
		try {
			long startTime = System.currentTimeMillis();
			String decryptBytes = AesCipher.decrypt(content, getCryptKey(), true);
			content = decryptBytes;
			Logger.debug("KTSSOManager", "sso.decrypt: time =" + (System.currentTimeMillis() - startTime));
			startTime = System.currentTimeMillis();

			JSONObject jobj = new JSONObject(content);
			String version = jobj.optString("version");
			if (!"1.0".equals(version)) {
				return null;
			}

			JSONArray jarr = jobj.optJSONArray("accounts");
			ArrayList<Account> accounts = new ArrayList<Account>();
			if (jarr != null && jarr.length() > 0) {
				int len = jarr.length();
				for (int i = 0; i < len; i++) {
					JSONObject accountJson = jarr.optJSONObject(i);
					Account account = new Account();
					// optJSONObject gives null for an element that is not an object, and that null
					// is passed on to fromJSON; each element still yields one Account.
					account.fromJSON(accountJson, null);
					accounts.add(account);
				}
			}
			Logger.debug("KTSSOManager", "sso.deserialize: time =" + (System.currentTimeMillis() - startTime));
			return accounts;
		} catch (Exception e) {
			Logger.error("KTSSOManager", "", e);
		}
		return null;
	}

	/**
	 * Encryption and decryption use the MD5 of one fixed string, so every install derives the same
	 * key, and changing the string makes existing files fail to decrypt, so loading returns null.
	 */
	public static String getCryptKey() {
		String key = "SSO_KEY_PLACEHOLDER";
		return Md5Utils.md5(key);
	}

	// 判断是否存在有效账户
	public static boolean hasAccounts(Context context) {
		// Uses the valid-only view, so stored accounts that are invalid count as none; both null
		// and an empty list give false.
		ArrayList<Account> accounts = loadAccounts(context, true);
		return (accounts != null && !accounts.isEmpty());
	}
}
