package com.dorrevik.util.dbcache;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorrevik.data.UrlBuilder;
import com.dorrevik.data.request.JsonRequest;
import com.dorrevik.data.request.RequestDispatcher;
import com.dorrevik.data.to.DrogueMenuTo;
import com.dorrevik.download.DownloadListener;
import com.dorrevik.download.DownloadManager;
import com.dorrevik.download.DownloadTask;
import com.dorrevik.fragment.BaseFragment;
import com.dorrevik.util.NetworkUtil;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 工具页面本地缓存管理
 */
public final class DbCacheManager {
	
	public static final long MAX_VERSION_AGE = 260L;
	
	/**
	 * Gson fills these fields from config.ini, using the JSON keys named in SerializedName.
	 */
	private static class CacheConfig {
		/**
		 * 版本号
		 */
		@SerializedName("version")
		private int version;
		
		/**
		 * 入口页面
		 */
		@SerializedName("remoteUrl")
		private String remoteUrl;
		
		/**
		 * 本地化后的入口页面
		 */
		@SerializedName("localUrl")
		private String localUrl;
		
		/**
		 * 入口页面所对应的根 URL
		 */
		@SerializedName("baseUrl")
		private String baseUrl;

		public final int getVersion() {
			return version;
		}

		private void setVersion(int version) {
			this.version = version;
		}

		public final String getRemoteUrl() {
			return remoteUrl;
		}

		private void setRemoteUrl(String remoteUrl) {
			this.remoteUrl = remoteUrl;
		}

		public final String getLocalUrl() {
			return localUrl;
		}

		private void setLocalUrl(String localUrl) {
			this.localUrl = localUrl;
		}

		public final String getBaseUrl() {
			return baseUrl;
		}

		private void setBaseUrl(String baseUrl) {
			this.baseUrl = baseUrl;
		}
	}
	
	/**
	 * 配置信息文件名称
	 */
	public static final String CONFIG_FILE_NAME = "config.ini";
	
	public static final String FILE_SCHEME = "file://";
	
	public static final String BASE_URL = "http://cache.example/";
	/**
	 * Absolute path <root>/<dbId>, fixed at construction; the config, page and download paths are
	 * all built from it.
	 */
	private final String cacheDir;
	
	private static final String LOG_TAG = "DbToolHelper";
	
	/**
	 * Package-private so UpdateDownloadListener can read it when it starts loading the downloaded
	 * file.
	 */
	Context context;
	private String url;
	private long dbId;
	/**
	 * Null when config.ini is missing or reading or parsing throws; an empty file leaves the
	 * previous value unchanged.
	 */
	private CacheConfig config;
	
	/**
	 * 匹配 /256.html 或 256.html 格式的路径
	 */
	private final static Pattern HTML_PAGE_PATTERN = Pattern.compile("^/?(\\d+)\\.html$");
	
	/**
	 * Static and shared by every instance, so only one update download runs at a time across all
	 * ids; it is cleared only through resetUpdating.
	 */
	static boolean isUpdating; // 更新状态控制变量（下载安装）
	
	public DbCacheManager(Context context, long dbId, String url) {
		this.context = context;
		this.url = url;
		this.dbId = dbId;
		// Must be set before readConfigFile, because the config path is built from it.
		this.cacheDir = getCacheDir(dbId);
		
		// 初始化时读取配置信息
		readConfigFile();
	}
	
	/**
	 * 处理工具首页点击事件<br>
	 * 检查某个链接是否需要本地化处理<br>
	 * 检查更新
	 * @param launcher
	 * @param menu
	 */
	public final void handleMenu(BaseFragment.HostListener launcher, DrogueMenuTo menu) {
		// Overwrites the url field with the menu's address; an empty address returns without
		// opening anything or checking for updates.
		this.url = menu.getUrl();
		
		if (TextUtils.isEmpty(this.url)) {
			return;
		}
		
		if (!isCacheable(this.url)) {
			// 不需要缓存处理，直接打开
			if (launcher != null) {
				launcher.openMenu(0, menu);
			}
			return;
		}
		
		// 有 config.ini 配置文件时，改用本地缓存的地址
		if (hasConfig()) {
			// Without a config the remote address is opened as is, and the update check below
			// fetches the package.
			this.url = resolveUrl(this.url);
		}
		
		if (launcher != null) {
			// The menu object is changed so the launcher opens the possibly rewritten address.
			menu.setUrl(this.url);
			launcher.openMenu(0, menu);
		}
		
		// Runs even when launcher is null, but never for empty or non-cacheable addresses.
		checkUpdate();
	}
	
	/**
	 * 检查本地文件是否存在
	 * @param url
	 * @return
	 */
	private static boolean isLocalFileExists(String url) {
		if (TextUtils.isEmpty(url) || !url.startsWith(FILE_SCHEME)) {
			return false;
		}
		
		String file = Uri.parse(url).getPath();
		return new File(file).exists();
	}
	
	/**
	 * 链接是否属于可缓存的地址
	 * @return
	 */
	private boolean isCacheable(String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		
		// BASE_URL addresses count as cacheable even with no config, so a first visit still
		// triggers an update check.
		if (url.startsWith(BASE_URL)) {
			return true;
		}
		
		if (config == null || TextUtils.isEmpty(config.getRemoteUrl()) || TextUtils.isEmpty(config.getBaseUrl())) {
			return false;
		}
		
		if (url.startsWith(FILE_SCHEME)) {
			// For dbId 256 this accepts a file address containing ".../dbtool/256".
			return url.contains(cacheDir);
		}
		
		return url.startsWith(config.baseUrl);
	}
	
	/**
	 * 从配置文件读取信息解析得到的配置对象是否有效。
	 * 这里没有检查缓存文件
	 * @return
	 */
	private boolean hasConfigValues() {
		return config != null 
				&& !TextUtils.isEmpty(config.getRemoteUrl())
				&& !TextUtils.isEmpty(config.getBaseUrl());
	}
	
	/**
	 * 获取本地版本
	 * @return
	 */
	private int getLocalVersion() {
		// Returning 0 makes downloadUpdate skip the patch package and accept any server version
		// above 0.
		if (config == null) {
			return 0;
		}
		
		return config.getVersion();
	}
	
	/**
	 * 检查是否已经缓存了工具，只是检查 config
	 * @return
	 */
	private boolean hasConfig() {
		File configFile = new File(cacheDir, CONFIG_FILE_NAME);
		if (!configFile.exists()) {
			return false; // 配置文件不存在
		}
		
		// Reading again on every call means config reflects what a finished update wrote to disk.
		readConfigFile();
		return config != null;
	}
	
	private void readConfigFile() {
		File configFile = new File(cacheDir, CONFIG_FILE_NAME);
		if (!configFile.exists()) {
			config = null;
			return; // 配置文件不存在
		}
		
		InputStream fin;
		try {
			fin = new FileInputStream(configFile);
			String content = readStream(fin, "UTF-8");
			
			// Empty content leaves config as it was rather than setting it to null.
			if (!TextUtils.isEmpty(content)) {
				config = new Gson().fromJson(content, CacheConfig.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
			config = null;
		}
	}
	
	private static String getCacheDir(long dbId) {
		return new StringBuilder(getRootDir())
				.append(File.separator)
				.append(dbId)
				.toString();
	}
	
	/**
	 * 检查更新
	 */
	public final void checkUpdate() {
		String url = UrlBuilder.getDbToolUpdateUrl(dbId);
		
		JsonRequest<DbToolUpdateResultTO> request = new JsonRequest<DbToolUpdateResultTO>(1, url,
		        new Response.Listener<DbToolUpdateResultTO>() {
			
			@Override
			public void onResponse(DbToolUpdateResultTO response) {
				// Any code other than 200 means there is no update; the local version is taken at
				// reply time.
				if (response.getCode() != 200) {
					// 没有最新版本
					return;
				}
				
				// 有新版本通知
				downloadUpdate(getLocalVersion(), response.getUpdateInfo());
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		}, null, DbToolUpdateResultTO.class);
		
		RequestDispatcher.enqueue(context, request);
	}
	
	/**
	 * 执行更新操作
	 * @param version 本地版本号
	 * @param updInfo 更新信息（包括版本、下载链接、文件大小等信息）
	 */
	private void downloadUpdate(int version, DbToolUpdateTO updInfo) {
		int serverVersion = updInfo.getVersion();
		// For example, local 5 and server 5 return here.
		if (serverVersion <= version) {
			// 本地版本不低于线上，跳过
			return;
		}
		
		String fileUrl = updInfo.getUrl();
		long fileSize = updInfo.getFileSize();
		
		
		// Local 4, server 5 and a patch URL select the patch; local 0, or local 3 against server
		// 5, use the full package.
		if (version > 0 && (serverVersion - version) == 1
				&& !TextUtils.isEmpty(updInfo.getPatchUrl())) {
			// 本地版本号（有值）和线上相差 1 个版本，使用预更新包
			fileUrl = updInfo.getPatchUrl();
			fileSize = updInfo.getPatchFileSize();
		}
		
		// The flag is static, so a running download for another id also makes this return.
		if (!NetworkUtil.isConnected(context) || isUpdating) {
			// 网络不可用或正在更新时跳过
			return;
		}
		
		// Set before starting the download so repeated checks return early until the listener
		// resets it.
		isUpdating = true;
		
		// 准备工作就绪，下载
		String targetDir = new StringBuilder(cacheDir)
				.append(File.separator)
				.toString();
		File targetFile = new File(targetDir);
		if (!targetFile.exists()) {
			targetFile.mkdirs();
		}
		
		// For dbId 256 the package is saved as <root>/256/256, and unzip asks the download manager
		// to extract it.
		String absPathName = new StringBuilder(cacheDir)
				.append(File.separator)
				.append(dbId)
				.toString();
		
		// 下载到缓存
		DownloadTask task = new DownloadTask();
		task.url = fileUrl;
		task.fileSize = fileSize;
		task.unzip = true;
		task.savePath = absPathName;
		
		DownloadManager.getInstance().start(task, new UpdateDownloadListener(this, absPathName, targetDir, serverVersion));
	}
	
	/**
	 * 本地的已知页面需要定向到本地网页
	 * @param url 需要重写的地址
	 * @return 重写后的url地址
	 */
	public final String resolveUrl(String url) {
		// Only BASE_URL addresses are rewritten; every other address comes back unchanged.
		if (TextUtils.isEmpty(url) || !url.startsWith(BASE_URL)) {
			return url;
		}
		
		Uri parse = Uri.parse(url);
		String path = parse.getPath(); // /230.html
		String query = parse.getQuery(); // isLocal=true
		
		// Adds isLocal=true once: "a=1" becomes "a=1&isLocal=true".
		if (TextUtils.isEmpty(query)) {
			query = "isLocal=true";
		} else if (!query.contains("isLocal=true")) {
			query = query + "&" + "isLocal=true";
		}
		
		if (path != null) {
			// 匹配 230.html 的格式
			Matcher matcher = HTML_PAGE_PATTERN.matcher(path);
			if (matcher.find()) {
				try {
					String domainId = matcher.group(1);
					
					// 与当前工具 id 相同时，替换为 localUrl
					if (String.valueOf(dbId).equals(domainId)) {
						if (config != null && !TextUtils.isEmpty(config.getLocalUrl())) {
							String localUrl = FILE_SCHEME + cacheDir + "/" + config.getLocalUrl();
							return localUrl;
						} else {
							return url;
						}
					} else {
						return url;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		String localUrl;
		if (url.startsWith(FILE_SCHEME)) {
			localUrl = FILE_SCHEME + path + "?" + query;
		} else {
			localUrl = FILE_SCHEME + cacheDir + path + "?" + query;
		}
		
		// 检查本地文件是否存在
		boolean gonnaGo = false;
		if (!TextUtils.isEmpty(localUrl) && localUrl.startsWith(FILE_SCHEME)) {
			String localFile = Uri.parse(localUrl).getPath();
			// The query is dropped, so only the page file itself must exist.
			gonnaGo = new File(localFile).exists();
		}
		
		// 无法读取本地缓存文件时使用原地址
		return gonnaGo ? localUrl : url;
	}
	
	private static String toRemoteUrl(String localUrl) {
		if (TextUtils.isEmpty(localUrl) || !localUrl.startsWith(FILE_SCHEME)) {
			return localUrl;
		}
		
		// 格式：<根目录>/<id>/<相对路径>
		Pattern pattern = Pattern.compile("/+" + getRootDir() + "/?\\d+/+(.*)");
		Matcher matcher = pattern.matcher(localUrl);
		if (matcher.find()) {
			localUrl = BASE_URL + matcher.group(1);
		} else {
			localUrl = "";
		}
		
		return localUrl;
	}
	
	/**
	 * 下载更新包
	 * @param url 下载地址
	 * @param fileSize 文件大小
	 * @param version 版本号
	 */
	private void downloadFile(String url, long fileSize, int version) {
		// Same download steps as the end of downloadUpdate, but with the URL, size and version
		// given by the caller and no version comparison.
		if (!NetworkUtil.isConnected(context)) {
			// 网络未连接，跳过
			return;
		}
		
		// 正在更新时跳过
		if (isUpdating) {
			return;
		}
		
		// ---------- 准备工作 ----------
		isUpdating = true;
		// 准备工作就绪，下载
		
		String targetDir = new StringBuilder(cacheDir)
				.append(File.separator)
				.toString();
		File targetFile = new File(targetDir);
		if (!targetFile.exists()) {
			targetFile.mkdirs();
		}
		
		String absPathName = new StringBuilder(cacheDir)
				.append(File.separator)
				.append(dbId)
				.toString();
		
		// 下载到缓存
		DownloadTask task = new DownloadTask();
		task.url = url;
		task.fileSize = fileSize;
		task.unzip = true;
		task.savePath = absPathName;
		
		DownloadManager.getInstance().start(task, new UpdateDownloadListener(this, absPathName, targetDir, version));
	}
	
	static void resetUpdating() {
		isUpdating = false;
	}
	
	/**
	 * 异步加载文件
	 * @param url 				待加载的地址
	 * @param localCacheDir 	本地缓存目录
	 * @param listener
	 */
	public static void loadConfigAsync(Context context, final String url, 
			final String localCacheDir, final ConfigLoadTask.ResultListener2 listener) {
		// A URL already loading is dropped, and the caller's listener is never called for it.
		if (isLoading(url)) {
			// 正在下载...
			return;
		}
		
		// Removed again by the wrapping listener, which runs on success, failure or cancel.
		loadingUrls.add(url);
		
		ConfigLoadTask.ResultListener2 listener2 = new ConfigLoadTask.ResultListener2() {
			
			@Override
			public void onResult(boolean success) {
				// 下载完成
				loadingUrls.remove(url);
				
				if (listener != null) {
					listener.onResult(success);
				}
			}
		};
		
		new ConfigLoadTask(context, url, localCacheDir, listener2).execute();
	}
	
	/**
	 * Runs CacheFileLoader.load in the background and reports true only when it returns SUCCESS.
	 */
	public static final class ConfigLoadTask extends AsyncTask<Void, Integer, Boolean> {
		private Context context;
		private final String url;
		private final String localPath;
		private ResultListener2 listener;
		
		public ConfigLoadTask(Context context, String url, String localPath, ResultListener2 listener) {
			this.context = context;
			
			// 远程地址
			this.url = url;
			// 本地存储路径
			this.localPath = localPath;
			this.listener = listener;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			new CacheFileLoader(context);
			
			DownloadListener callback = new DownloadListener() {
				
				@Override
				public void onProgress(long total, long downloaded) {
					// 进度更新
					float percent = 0f; // 取值 0f-1f
					publishProgress(Float.valueOf(percent * 100).intValue());
				}
				
				@Override
				public void onSuccess(String path) {
					// 下载成功完成
				}
				
				@Override
				public void onError(int e) {
					// 下载出错
				}
			};
			
			// 下载成功
			return CacheFileLoader.load(url, localPath, callback) == CacheFileLoader.SUCCESS;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if (listener != null) {
				listener.onResult(result);
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			if (listener != null) {
				// Cancellation reports false, so the wrapper still removes the URL from
				// loadingUrls.
				listener.onResult(false);
			}
		}
		
		public interface ResultListener2 {
			void onResult(boolean result);
		}
	}
	
	private static boolean isLoading(String url) {
		return loadingUrls.contains(url);
	}
	
	/**
	 * Static list shared by all loads; contains compares URLs with equals.
	 */
	private final static List<String> loadingUrls = new ArrayList<String>();
	
	/**
	 * 从流中读取字符串信息
	 * @param in
	 * @param charsetName
	 * @return
	 */
	private static String readStream(InputStream in, String charsetName) {
		// Lines are joined without separators, which is enough for JSON; if an exception occurs it
		// returns what was read so far and closes the reader.
		String result = "";
		
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(in, charsetName));
			
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (Exception e) {
			// 忽略，返回已读取的内容
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				// 忽略关闭异常
			}
		}
		
		result = sb.toString();
		
		return result;
	}
	
	/**
	 * Creates appcache/dbtool and a .nomedia file, which keeps media scanners out of the folder,
	 * on every call, including each getCacheDir and toRemoteUrl.
	 */
	private static String getRootDir() {
		File externalDir = Environment.getExternalStorageDirectory();
		externalDir.canWrite();// 检查是否可写
		File file = new File(externalDir, "/appcache/dbtool/");
		if (!file.exists()) {
			file.mkdirs();
		}
		
		// 创建一个 .nomedia 文件
		File nomedia = new File(file, ".nomedia");
		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return file.getAbsolutePath();
	}
	
	/**
	 * 获取外部存储目录
	 */
	private static File getExternalDir() {
		File file = Environment.getExternalStorageDirectory();
		File dir;
		if (file.canWrite()) {
			dir = file;
		} else {
			dir = file;
		}
		
		return dir;
	}
	
	private static String normalizeUrl(String url) {
		return url;
	}
	
}
