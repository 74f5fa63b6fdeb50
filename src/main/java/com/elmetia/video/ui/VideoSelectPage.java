/*
 * Lists videos from the device media store in a grid, lets the user filter by folder, preview a
 * video or pick one, and returns the pick through a Handler supplied by the caller. onViewCreated
 * starts a background query that fills the static allVideos and pathToIdMap and groups videos by
 * folder. The worker then signals the UI thread with handler message 0, 1 or 2, and showVideos
 * builds the adapter. Tapping an item opens a preview whose confirm notification comes back here,
 * or toggles a single selection. sendSelectedVideos posts message 3, which forwards a copy of the
 * selection to the caller's handler.
 */
package com.elmetia.video.ui;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.adapter.VideoAdapter;
import com.elmetia.common.AppUtils;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppConfig;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.PopupMenuHelper;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.form.FormValidator;
import com.elmetia.form.VisibilityCondition;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Author;
import com.elmetia.model.LocalVideo;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.util.DeviceUtils;
import com.elmetia.af.image.ImageUtil;
import com.elmetia.widget.menu.ActionMenuBuilder;
import com.elmetia.widget.menu.ImageMenu;
import com.elmetia.widget.menu.MenuDialog;
import com.elmetia.widget.menu.PhotoMenuItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 从本地选择视频列表
 * @exclude 
 *
 */
public class VideoSelectPage extends BasePage implements ItemActionListener{

	public GridView gridView;
	/**
	 * Static and shared across pages. It is filled by a callback-less queryVideos on a worker
	 * thread, reordered so over-limit videos come last, and cleared and nulled by initialize.
	 */
	public static ArrayList<LocalVideo> allVideos;
	/**
	 * Maps each file path to its media-store id; rebuilt only when queryVideos runs without a
	 * callback.
	 */
	public static HashMap<String,String> pathToIdMap;
	/**
	 * Holds at most one video in practice: case 1 of onItemAction and the 8000 notification both
	 * empty it before adding.
	 */
	public static ArrayList<LocalVideo> selectedVideos;
	/**
	 * Static, so a videoMaxCount given to one page stays in force for later pages that omit it.
	 */
	public static int maxSelectCount = 9;
	/**
	 * Set by the worker thread once grouping is done; until then the title click does not open the
	 * folder menu.
	 */
	public boolean folderLoaded;
	/**
	 * Keyed by each folder's 0-based index in first-seen order, matching folderNames; the folder
	 * menu uses key + 1 as its item id because id 0 means All.
	 */
	public HashMap<Integer,ArrayList<LocalVideo>> videosByFolder;
	public ArrayList<String> folderNames = new ArrayList<String>();
	/**
	 * Caller's Handler from the videoRequestListener param; it gets message 0 with the selected
	 * list as obj, and may be null.
	 */
	public Handler requestHandler;
	/**
	 * Passed to every VideoAdapter; when false the confirm condition always holds.
	 */
	public boolean showSelectView = true;
	public boolean selectDisabled;
	/**
	 * Menu item id of the current filter: 0 for All, n for videosByFolder key n - 1.
	 */
	public int selectedFolder;
	public FormValidator confirmButtonValidator;
	public VisibilityCondition hasSelectionCondition;
	public PostListAdapter gridAdapter;
	
	/**
	 * params must be non-null, and the Boolean and Integer casts throw if those keys hold other
	 * types.
	 */
	public VideoSelectPage(Context context,Intent intent,HashMap<String,Object> params) {
		super(context, intent, params);
		requestHandler = (Handler) params.get("videoRequestListener");
		if (params.containsKey("isShowSelectView")) {
			showSelectView = (Boolean) params.get("isShowSelectView");
		}
		if (params.containsKey("videoMaxCount")) {
			maxSelectCount = (Integer) params.get("videoMaxCount");
		}
		super.setNavigator(ActivityStarter.getMainNavigator());
		// Reset on every construction because the list is static and initialize sets it to null.
		selectedVideos = new ArrayList<LocalVideo>();
	}
	
	@Override
	public void initialize(Context context) {
		super.initialize(context);
		// clear() runs before nulling, so any other holder of the same list instances also sees
		// them empty.
		if (selectedVideos != null) {
			selectedVideos.clear();
			selectedVideos = null;
		}
		if (allVideos != null) {
			allVideos.clear();
			allVideos = null;
		}
	}
	
	@Override
	public void configurePage(PageConfig config) {
		super.configurePage(config);
		config.layoutResId = R.layout.kt_video_layout;
	
		config.pageId = "video_selector";
		
		config.titleBarConfig = new TitleBarHelper.TitleBarConfig();
		// The back button is hidden when selection is disabled.
		config.titleBarConfig.showBack = !selectDisabled;
		//默认标题
		config.titleBarConfig.title = context.getResources().getString(R.string.kt_all);
		config.titleBarConfig.titleClickListener = new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				if (folderLoaded) {
					showFolderMenu(v);
				}
			}
		};
		// 1000000 为确定按钮的 id
		config.titleBarConfig.addButton(R.drawable.kryptanium_btn_title_selecter, new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
			   sendSelectedVideos();
			}		
		},1000000,false);
	}
	
	//发送请求
	public void sendSelectedVideos() {
		// Copies the selection so later edits to the static list do not change what is sent. It
		// goes through this page's own handler as message 3, where handleMessage forwards it and
		// calls animateIn.
		ArrayList<LocalVideo> list = new ArrayList<LocalVideo>();
		list.addAll(selectedVideos);
		android.os.Message msg = super.getHandler().obtainMessage(3, list);
		msg.sendToTarget();
	}
	
	@Override
	public void onViewCreated(final Context context, View contentRoot) {
		super.onViewCreated(context, contentRoot);
		
		initGridView(contentRoot);
		
		// The loading view stays up until handleMessage gets message 0, 1 or 2 from the worker.
		super.showLoading();
		
		loadLocalVideos(context);
		
		// Binds the confirm button added in configurePage by its id. With showSelectView true, the
		// condition holds only once at least one video is selected.
		confirmButtonValidator = new FormValidator(contentRoot.findViewById(1000000));
		hasSelectionCondition = new VisibilityCondition() {
			@Override
			public boolean isSatisfied() {
				return (!showSelectView || selectedVideos.size() > 0);
			}
		};
		confirmButtonValidator.addCondition(hasSelectionCondition);
		confirmButtonValidator.refreshState();
	}
	
	@SuppressWarnings("unchecked")
	public void loadLocalVideos(final Context context) {
		ImageUtil.getDefaultExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread. Results come back only as handler codes: 1 for no
				// mounted storage, 2 for no videos, 0 for loaded.
				boolean sdCardEnabled = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
				if (sdCardEnabled == false) {
					getHandler().sendEmptyMessage(1);
					return;	
				}
				// A null callback puts queryVideos in list mode, so it fills the static fields
				// read by groupByFolder.
				ArrayList<String> paths = queryVideos(context, null);
				if (paths.size() == 0) {
					getHandler().sendEmptyMessage(2);
					return;	
				}
				// Grouping finishes before folderLoaded and message 0, so the UI never sees
				// half-built folder data.
				groupByFolder(paths);
				
				folderLoaded = true;
				getHandler().sendEmptyMessage(0);
			}
		});
	}
	
	/**
	 * Callback mode: the callback gets only the newest video, or null when none is found, and the
	 * static lists are left alone.
	 */
	public static void loadVideos(Context context,VideoCallback callback) {
		queryVideos(context, callback);
	}

	/**
	 * Without a callback, it rebuilds allVideos and pathToIdMap and returns every path in
	 * descending id order, while allVideos itself is reordered with over-limit videos last. With a
	 * callback, it reports the first row only and returns null. If storage is not writable it
	 * returns null without calling the callback.
	 */
	public static ArrayList<String> queryVideos(Context context,VideoCallback callback) {
		ArrayList<String> paths = null;
		//SD卡是否可用
		if (!DeviceUtils.isExternalStorageWritable(context)) {
			return paths;
		}
		ContentResolver resolver = context.getContentResolver();
		//所有视频
		String sortOrder = MediaStore.Video.VideoColumns._ID + " DESC";
		Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				null, null, null, sortOrder);
		paths = new ArrayList<String>();
		if (cursor == null || cursor.getCount() <= 0) {
			if (callback != null) {
				callback.onVideoResult(null);
			}
			if (cursor != null) {
				cursor.close();
			}
			// An empty or failed query returns an empty list in list mode and null in callback
			// mode.
			return callback != null ? null : paths;
		}
		if (callback == null) {
			pathToIdMap = new HashMap<String, String>();
			allVideos = new ArrayList<LocalVideo>();	
		}

		while (cursor.moveToNext()) {
			String id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
			String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
			String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
			String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
			//某些机型该值获取不到
			long duration = (long)cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
			long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
			LocalVideo video = new LocalVideo();
			video.title = title;
			video.mimeType = mimeType;
			video.path = path;
			if (duration == 0 && !TextUtils.isEmpty(path)) {
				duration = getVideoDuration(path);
			}
			video.duration = (int)duration;
			video.size = size;
			video.id = id;
			video.directUrl = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
			// 符合要求的视频
			video.withinLimit = size < AppConfig.maxVideoSize && duration < AppConfig.maxVideoDuration;
			if (callback != null) {
				callback.onVideoResult(video);
				// In callback mode the cursor is closed and the method returns after the first
				// row.
				cursor.close();
				return null;
			}
			
			allVideos.add(video);
			paths.add(path);
			pathToIdMap.put(path, id);
		}
		cursor.close();
		//文件较大或者过长的排到后面去
		moveUnavailableToEnd(allVideos);
		return paths;
	}
	
	@TargetApi(10)
	public static long getVideoDuration(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String time = (String)retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return TextUtils.isEmpty(time) ? 0 : Long.parseLong(time);
		} catch (Exception e) {
			return 0;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
	}
	
	//根据路径刷新视频信息
	public static void refreshVideo(Context context,final Author video,final VideoCallback callback) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				null, MediaStore.Video.Media.DATA + "=?",new String[]{video.path}, null);
		
		if (cursor != null) {
			if (cursor.getCount() > 0 && cursor.moveToNext()) {
				String id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
				String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
				String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
				//某些机型该值获取不到
				long duration = (long)cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
				long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
				video.title = title;
				video.mimeType = mimeType;
				video.duration = (int)duration;
				video.size = size;
				video.id = id;
				video.directUrl = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
				video.withinLimit = size < AppConfig.maxVideoSize && duration < AppConfig.maxVideoDuration;
				if (callback != null) {
					callback.onVideoResult(video);
				}
			} else {
				if (callback != null) {
					callback.onVideoResult(null);
				}
			}
			cursor.close();
			
		} else {
			if (callback != null) {
				callback.onVideoResult(null);
			}
		}
	}
	
	/**
	 * A stable split: over-limit items keep their order and move after the rest, e.g. [A ok, B
	 * over, C ok, D over] becomes [A, C, B, D]. The i-- step re-checks the index after each
	 * removal.
	 */
	public static void moveUnavailableToEnd(ArrayList<LocalVideo> videos) {
		ArrayList<LocalVideo> list = new ArrayList<LocalVideo>();
		for(int i=0;i<videos.size();i++){
			if (videos.get(i).withinLimit == false) {
				list.add(videos.remove(i));
				i--;
			}
		}
		videos.addAll(list);
		list.clear();
	}

	//按所在文件夹分组
	public void groupByFolder(ArrayList<String> paths) {
		ArrayList<String> folders = new ArrayList<String>();
		videosByFolder = new HashMap<Integer, ArrayList<LocalVideo>>();
		for (int i = 0; i < paths.size(); i++) {
			LocalVideo video = allVideos.get(i);
			String path = video.path;
			String folder = path.substring(0, path.lastIndexOf("/"));
			String folderName = folder.substring(folder.lastIndexOf("/") + 1);
			if (!folders.contains(folder)) {
				folderNames.add(folderName);
				folders.add(folder);
			}
			int index = folders.indexOf(folder);
			if (videosByFolder.containsKey(index)) {
				videosByFolder.get(index).add(video);
			} else {
				ArrayList<LocalVideo> list = new ArrayList<LocalVideo>();
				list.add(video);
				videosByFolder.put(index, list);
			}
		}
		int size = folderNames.size();
		for (int i = 0; i < size; i++) {
			moveUnavailableToEnd(videosByFolder.get(i));
		}
	}

	/**
	 * 4 columns in landscape and 3 otherwise, chosen from the orientation when the page's view is
	 * created.
	 */
	public void initGridView(View contentRoot) {
		gridView = (GridView) contentRoot.findViewById(R.id.kt_video_gv);
		Configuration cfg = SdkCore.getCurrentContext().getResources().getConfiguration();
		int colNum=3;
		switch(cfg.orientation){
		case Configuration.ORIENTATION_LANDSCAPE:
			colNum = 4;
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			colNum = 3;
			break;
		}
		gridView.setNumColumns(colNum);
	}
	
	/**
	 * position is a folder-menu item id: 0 shows everything, n shows videosByFolder key n - 1, and
	 * an empty folder leaves the grid as it is.
	 */
	void filterByFolder(final int position,String folderName) {
		if (super.isDestroyed()) {
			return;
		}
		if (position == 0) {
			showVideos(allVideos);
		} else {
			ArrayList<LocalVideo> datalist = videosByFolder.get(position - 1);
			if (datalist.size() > 0) {
				showVideos(datalist);
			}
		}
	}
	
	/**
	 * Always returns false. Codes 0 to 2 come from loadLocalVideos, and 3 comes from
	 * sendSelectedVideos.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		boolean result = false;
		switch(msg.what) {
			case 0: {
				super.hideLoading();
				super.show();
				// With no videos the grid gets no adapter.
				if (allVideos.size() > 0) {
					showVideos(allVideos);
				}
			} break;
			case 1: {//无SD卡
				super.hideLoading();
				AppUtils.showToastById(R.string.kt_sdcard_unavailable);
			} break;
			case 2: {//无视频
				super.hideLoading();
				AppUtils.showToastById(R.string.kt_no_video);
			} break;
			case 3:{//选择的视频，回调
				if (requestHandler != null) {
					// Forwarded as message 0 with both int arguments 0 and the copied list as obj.
					Message m = requestHandler.obtainMessage(0, 0, 0, msg.obj);
					m.sendToTarget();
				}
				super.animateIn(this.context);
			}
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onItemAction(AbstractItem item, int action, Object data) {
		LocalVideo video = (LocalVideo)data;
		switch(action) {
			case 0: {
				if (video.withinLimit == false) {
					String text_video_exceed = SdkCore.getCurrentContext().getString(R.string.kt_video_exceed);
					// Limits are shown in MB and minutes: 104857600 bytes gives 100 and 600000 ms
					// gives 10.
					String s1 = AppUtils.formatString(text_video_exceed, new Object[]{AppConfig.maxVideoSize / 1024L / 1024L, AppConfig.maxVideoDuration / 60000L});
					AppUtils.showToast(s1);
					break;
				}
				//监听通知
				NotificationCenter.addObserver(this, 8000);
				NotificationCenter.addObserver(this, 3012);
				//把对象传送到 选择话题页面
				HashMap<String, Object> args = new HashMap<String, Object>();
				args.put("KTVideo", video);
				ArrayList<VideoPlayerPage.VideoLayer> videoLayers = new ArrayList<VideoPlayerPage.VideoLayer>();
				VideoSelectLayer videoLayer = new VideoSelectLayer();
				videoLayers.add(videoLayer);
				args.put("layers", videoLayers);
				args.put("creator",LoginManager.getLoginUser());
				Intent intent=new Intent();
				PageUtils.showTopicsDialog(intent, args, this);				
				break;
			}
			case 1: {
				// Clears every selected video and fires event 2 on its grid item. Then, if the
				// tapped video was not selected before, it is selected and gets event 3. Tapping
				// the selected video therefore deselects it, and tapping another replaces it.
				boolean checked = selectedVideos.contains(video);
				if(selectedVideos.isEmpty() == false) {
					while (selectedVideos.size() > 0) {
						LocalVideo video2 = selectedVideos.remove(0);
						AbstractItem item2 = gridAdapter.findById(video2.id);
						if (item2 != null) {
							item2.onEvent(2, 0, null);
						}
					}
				}
				
				if(checked == false) {
					selectedVideos.add(video);
					AbstractItem item2 = gridAdapter.findById(video.id);
					if (item2 != null) {
						item2.onEvent(3, 0, null);
					}
				}
				gridAdapter.notifyDataSetChanged();
				//刷新标题栏
				hasSelectionCondition.refresh();
				break;
			}
		}
	}

	
	/**
	 * @exclude 
	 */
	public interface VideoCallback {
		public void onVideoResult(Author video);
	}
	
	/**
	 * Item 0 is All and item i + 1 is folder key i. Each title carries its count, and each
	 * thumbnail comes from the folder's first video.
	 */
	public void showFolderMenu(View v) {
		ActionMenuBuilder builder = new ActionMenuBuilder(context);
		
		//All
		PhotoMenuItem firstItem = new PhotoMenuItem(context);
		firstItem.setItemId(0);
		firstItem.setTitle(context.getResources().getString(R.string.kt_all) + " (" + allVideos.size() + ")");
		if (allVideos.size() > 0) {
			//预览图片
			firstItem.setImagePath(allVideos.get(0).getUrl());
		}
		builder.addItem(firstItem);
		
		//其它文件夹
		final int len = videosByFolder.size();
		for (int i=0; i<len;i++) {
			PhotoMenuItem pmi = new PhotoMenuItem(context);
			pmi.setItemId(i + 1);
			pmi.setTitle(folderNames.get(i) + " (" + videosByFolder.get(i).size() + ")");
			
			//预览图片
			pmi.setImagePath(videosByFolder.get(i).get(0).getUrl());
			builder.addItem(pmi);
		}
		
		//createMenu
		ImageMenu popup = new ImageMenu();
		popup.itemSize = context.getResources().getDimensionPixelSize(R.dimen.kt_menuitem_size_large);
		popup.imageBinder = new ImageMenu.ImageBinder() {
			@Override
			public void bindImage(ImageView imageView, MenuItem item) {
				PhotoMenuItem pmi = (PhotoMenuItem)item;
				ImageLoader loader = new ImageLoader(imageView, ImageCacheManager.getThumbnailCache());
				String url = (String)pmi.getImagePath();
				loader.load(url, AppConfig.albumThumbnailSize, AppConfig.albumThumbnailSize, imageView,true);
			}
		};
		
		final PopupMenuHelper.MenuParams params = new PopupMenuHelper.MenuParams();		
		params.popupConfig = popup;
		params.menu = builder;
		params.anchorView = v;
		// Marks the current filter as checked when the menu opens.
		params.checkedItemId = selectedFolder;
		params.styleConfig = new MenuDialog.OnItemSelectedListener() {
			@Override
			public void onItemSelected(MenuDialog dialog, MenuItem item) {
				// Choosing the item that is already selected does nothing.
				if (selectedFolder != item.getItemId()) {
					selectedFolder = item.getItemId();
					params.checkedItemId = selectedFolder;
					
					//显示当前文件夹
					TextView text = (TextView) getTitleBar().findViewById(R.id.kryptanium_simpletitlebar_title);
					String title = (String)item.getTitle();
					// The count suffix is cut at the first " (", so "Camera (12)" becomes
					// "Camera"; a folder name that contains " (" is cut earlier.
					text.setText((CharSequence) title.subSequence(0, title.indexOf(" (")));
					filterByFolder(selectedFolder, (String)item.getTitle());
				}
			}
		};
		super.showPopupMenu(params);
	}
	
	/**
	 * Builds a new adapter on each call, with null items when the list is empty, then re-applies
	 * event 3 to selected videos found in this list.
	 */
	public void showVideos(ArrayList<LocalVideo> datalist) {
		int size = datalist == null ? 0 : datalist.size();
		ArrayList<AbstractItem> items = null;
		if (size > 0) {
			items = new ArrayList<AbstractItem>();
			for (int i = 0; i < size; i++) {
				LocalVideo video = datalist.get(i);
				items.add(new VideoAdapter(this,video,showSelectView));
			}
		}
		gridView.setTag("ScrollListener");
		gridAdapter = new PostListAdapter(context, gridView, items);
		
		//恢复已选中的状态
		int selectSize = selectedVideos.size();
		for (int i = 0; i < selectSize; i++) {
			AbstractItem item = gridAdapter.findById(selectedVideos.get(i).id);
			if (item != null) {
				item.onEvent(3, 0,null);
			}
		}
		gridView.setAdapter(gridAdapter);
	}
	
	@Override
	public void onNotification(Notification notification) {
		super.onNotification(notification);
		//根据通知返回
		if (notification.matchesId(8000)) {
			LocalVideo video = (LocalVideo) notification.firstObject;
			selectedVideos.clear();
			selectedVideos.add(video);
			//执行返回流程
			sendSelectedVideos();		
		}
	}
}
