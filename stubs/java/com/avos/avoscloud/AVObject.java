/*
 * Stand-in for LeanCloud's Android SDK (com.avos.avoscloud), a data service that can't be had here.
 * Part of a small working replacement (see AVCloudStore): an object of a class with its fields,
 * saved to and fetched from the store.
 */
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVObject {

	private final String className;
	String objectId;
	final Map<String, Object> data = new HashMap<String, Object>();
	private AVACL acl;

	/** A subclass's objects belong to the class named as the subclass. */
	public AVObject() {
		this.className = getClass().getSimpleName();
	}

	public AVObject(String className) {
		this.className = className;
	}

	public String getClassName() {
		return className;
	}

	public String getObjectId() {
		return objectId;
	}

	public void put(String key, Object value) {
		data.put(key, value);
	}

	public Object get(String key) {
		return data.get(key);
	}

	public int getInt(String key) {
		Object v = data.get(key);
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	public boolean getBoolean(String key) {
		Object v = data.get(key);
		return v instanceof Boolean && (Boolean) v;
	}

	public String getString(String key) {
		Object v = data.get(key);
		return v instanceof String ? (String) v : null;
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> getList(String key) {
		Object v = data.get(key);
		return v instanceof List ? (List<T>) v : null;
	}

	public AVFile getAVFile(String key) {
		Object v = data.get(key);
		return v instanceof AVFile ? (AVFile) v : null;
	}

	public void setACL(AVACL acl) {
		this.acl = acl;
	}

	public AVACL getACL() {
		return acl;
	}

	/**
	 * Always reports success with a null error, unlike the real SDK, which can fail on network or
	 * server errors.
	 */
	public void saveInBackground(final SaveCallback callback) {
		AVCloudStore.run(new Runnable() {
			@Override
			public void run() {
				AVCloudStore.save(AVObject.this);
				if (callback != null) {
					callback.done(null);
				}
			}
		});
	}

	/** Reloads the object's fields; the stand-in always includes the objects they point to. */
	@SuppressWarnings("unchecked")
	public <T extends AVObject> void fetchInBackground(String includeKeys, final GetCallback<T> callback) {
		AVCloudStore.run(new Runnable() {
			@Override
			public void run() {
				boolean found = AVCloudStore.load(AVObject.this);
				if (callback != null) {
					callback.done((T) AVObject.this, found ? null : new AVException(AVException.OBJECT_NOT_FOUND, "Could not find object"));
				}
			}
		});
	}

	public static <T extends AVObject> T createWithoutData(Class<T> cls, String objectId) throws AVException {
		try {
			T o = cls.getDeclaredConstructor().newInstance();
			o.objectId = objectId;
			AVCloudStore.register(o);
			return o;
		} catch (Exception e) {
			throw new AVException(AVException.OBJECT_NOT_FOUND, "can't create " + cls.getName() + ": " + e);
		}
	}

	public static void saveAllInBackground(List<? extends AVObject> objects, final SaveCallback callback) {
		final List<AVObject> all = new ArrayList<AVObject>(objects);
		AVCloudStore.run(new Runnable() {
			@Override
			public void run() {
				for (AVObject o : all) {
					AVCloudStore.save(o);
				}
				if (callback != null) {
					callback.done(null);
				}
			}
		});
	}
}
