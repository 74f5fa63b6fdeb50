/*
 * Stand-in for LeanCloud's Android SDK (com.avos.avoscloud), a data service that can't be had here.
 * This is the replacement's "server": it keeps the objects of each class (users are class "_User"),
 * the users' passwords and the files' bytes in this process. The SDK's *InBackground calls run in
 * order on one worker thread, which also calls their callbacks.
 */
package com.avos.avoscloud;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Everything lives in this process's memory and is lost when it ends, unlike LeanCloud, whose
 * server keeps the data; callbacks run on the worker thread, whereas the real Android SDK delivers
 * them on the main thread.
 */
final class AVCloudStore {

	/** A stored reference to another object. */
	static final class Pointer {
		final String className;
		final String objectId;

		Pointer(String className, String objectId) {
			this.className = className;
			this.objectId = objectId;
		}
	}

	/** A stored reference to a file. */
	static final class FilePointer {
		final String name;
		final String objectId;

		FilePointer(String name, String objectId) {
			this.name = name;
			this.objectId = objectId;
		}
	}

	private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "avoscloud");
		t.setDaemon(true);
		return t;
	});

	private static final Map<String, Map<String, Map<String, Object>>> objects = new HashMap<>();
	private static final Map<String, Class<? extends AVObject>> classes = new HashMap<>();
	private static final Map<String, String> passwords = new HashMap<>();
	private static final Map<String, byte[]> files = new HashMap<>();

	static void run(Runnable task) {
		worker.execute(task);
	}

	static String newId() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
	}

	private static Map<String, Map<String, Object>> table(String className) {
		Map<String, Map<String, Object>> t = objects.get(className);
		if (t == null) {
			t = new LinkedHashMap<>();
			objects.put(className, t);
		}
		return t;
	}

	static synchronized void register(AVObject o) {
		if (o.getClass() != AVObject.class && o.getClass() != AVUser.class) {
			classes.put(o.getClassName(), o.getClass());
		}
	}

	static synchronized void register(String className, Class<? extends AVObject> cls) {
		if (cls != null && cls != AVObject.class && cls != AVUser.class) {
			classes.put(className, cls);
		}
	}

	/** Writes the object's fields over its stored ones (a new object gets an id), saving new children first. */
	static synchronized void save(AVObject o) {
		register(o);
		if (o.objectId == null) {
			o.objectId = newId();
		}
		Map<String, Object> record = table(o.getClassName()).get(o.objectId);
		if (record == null) {
			record = new HashMap<>();
			table(o.getClassName()).put(o.objectId, record);
		}
		for (Map.Entry<String, Object> e : o.data.entrySet()) {
			record.put(e.getKey(), toStored(e.getValue()));
		}
	}

	private static Object toStored(Object v) {
		if (v instanceof AVObject) {
			AVObject child = (AVObject) v;
			if (child.objectId == null) {
				save(child);
			}
			return new Pointer(child.getClassName(), child.objectId);
		}
		if (v instanceof AVFile) {
			AVFile f = (AVFile) v;
			if (f.objectId == null) {
				saveFile(f);
			}
			return new FilePointer(f.name, f.objectId);
		}
		if (v instanceof List) {
			List<Object> out = new ArrayList<>();
			for (Object item : (List<?>) v) {
				out.add(toStored(item));
			}
			return out;
		}
		return v;
	}

	private static Object fromStored(Object v) {
		if (v instanceof Pointer) {
			Pointer p = (Pointer) v;
			AVObject child = newInstance(p.className, classes.get(p.className));
			child.objectId = p.objectId;
			load(child);
			return child;
		}
		if (v instanceof FilePointer) {
			FilePointer f = (FilePointer) v;
			AVFile file = new AVFile(f.name, null);
			file.objectId = f.objectId;
			return file;
		}
		if (v instanceof List) {
			List<Object> out = new ArrayList<>();
			for (Object item : (List<?>) v) {
				out.add(fromStored(item));
			}
			return out;
		}
		return v;
	}

	/** Replaces the object's fields by its stored ones; false when nothing is stored under its id. */
	static synchronized boolean load(AVObject o) {
		Map<String, Object> record = o.objectId == null ? null : table(o.getClassName()).get(o.objectId);
		if (record == null) {
			return false;
		}
		o.data.clear();
		for (Map.Entry<String, Object> e : record.entrySet()) {
			o.data.put(e.getKey(), fromStored(e.getValue()));
		}
		return true;
	}

	static AVObject newInstance(String className, Class<? extends AVObject> cls) {
		if (cls == null) {
			return "_User".equals(className) ? new AVUser() : new AVObject(className);
		}
		try {
			return cls.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("can't create " + cls, e);
		}
	}

	/** The stored objects of a class whose fields pass the filter, as instances of cls (or the registered class). */
	static synchronized List<AVObject> find(String className, Class<? extends AVObject> cls, Map<String, Object> equal,
			Map<String, java.util.Collection<?>> containedIn) {
		if (cls == null) {
			cls = classes.get(className);
		}
		List<AVObject> out = new ArrayList<>();
		for (Map.Entry<String, Map<String, Object>> e : table(className).entrySet()) {
			Map<String, Object> record = e.getValue();
			boolean match = true;
			for (Map.Entry<String, Object> c : equal.entrySet()) {
				Object v = record.get(c.getKey());
				match &= c.getValue() == null ? v == null : c.getValue().equals(v);
			}
			for (Map.Entry<String, java.util.Collection<?>> c : containedIn.entrySet()) {
				match &= c.getValue().contains(record.get(c.getKey()));
			}
			if (match) {
				AVObject o = newInstance(className, cls);
				o.objectId = e.getKey();
				load(o);
				out.add(o);
			}
		}
		return out;
	}

	/** The user stored under this name, or null. */
	static synchronized String userId(String username) {
		for (Map.Entry<String, Map<String, Object>> e : table("_User").entrySet()) {
			if (username != null && username.equals(e.getValue().get("username"))) {
				return e.getKey();
			}
		}
		return null;
	}

	static synchronized void signUp(AVUser user, String password) throws AVException {
		String username = user.getUsername();
		if (username == null || username.isEmpty()) {
			throw new AVException(AVException.USERNAME_MISSING, "Username is missing or empty");
		}
		if (password == null || password.isEmpty()) {
			throw new AVException(AVException.PASSWORD_MISSING, "Password is missing or empty");
		}
		if (userId(username) != null) {
			throw new AVException(AVException.USERNAME_TAKEN, "Username has already been taken");
		}
		save(user);
		passwords.put(user.objectId, password);
	}

	static synchronized String logIn(String username, String password) throws AVException {
		String id = userId(username);
		if (id == null) {
			throw new AVException(AVException.USER_DOESNOT_EXIST, "Could not find user");
		}
		if (!passwords.get(id).equals(password)) {
			throw new AVException(AVException.USERNAME_PASSWORD_MISMATCH, "The username and password mismatch.");
		}
		return id;
	}

	static synchronized void saveFile(AVFile file) {
		file.objectId = newId();
		files.put(file.objectId, file.data);
	}

	static synchronized byte[] fileData(String objectId) throws AVException {
		byte[] data = objectId == null ? null : files.get(objectId);
		if (data == null) {
			throw new AVException(AVException.OBJECT_NOT_FOUND, "Could not find file");
		}
		return data;
	}

	static synchronized void deleteFile(String objectId) throws AVException {
		if (objectId == null || files.remove(objectId) == null) {
			throw new AVException(AVException.OBJECT_NOT_FOUND, "Could not find file");
		}
	}

	/** The class that a callback like new FindCallback<AVGameUser>() {..} names as its type argument. */
	@SuppressWarnings("unchecked")
	static Class<? extends AVObject> typeArgument(Object callback) {
		Type t = callback.getClass().getGenericSuperclass();
		if (t instanceof ParameterizedType) {
			Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
			if (arg instanceof Class && AVObject.class.isAssignableFrom((Class<?>) arg)) {
				return (Class<? extends AVObject>) arg;
			}
		}
		return null;
	}
}
