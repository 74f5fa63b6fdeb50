/*
 * Reads every image in external media storage, groups the images by parent folder into albums and
 * shows them in a grid. There the user either picks several photos or taps one to crop. scanImages
 * builds allItems and albumItems on a background executor and posts message 0 to the page handler,
 * whose handleMessage then fills the grid through showPhotos. The selection lives in the static
 * selectedImages list, which is passed to the preview page and kept in sync through notifications
 * 3011 and 3012. In crop mode, chosen when CropOptions are passed, a tap opens ImageCropper and
 * the cropped bitmap comes back as notification 3010. Results reach the caller as message what 0
 * on callbackHandler, carrying an ArrayList of ImageItem.
 */
package com.elmetia.album;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.adapter.AlbumItem;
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
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.ImageItem;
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
 * 图片选择界面
 *
 */
public class PhotoSelector extends BasePage implements ItemActionListener {

    /**
     * Static, so a value from the "imageMaxCount" extra stays in force for later instances that
     * don't pass one.
     */
    public static int maxImageCount = 9; // 最大图片数
    public GridView gridView;

    /**
     * Folder names in album order; position i names the list at albumItems key i.
     */
    public ArrayList<String> albumNames = new ArrayList<String>();
    /**
     * Maps album index to its images in scan order. Keys run from 0, and each list holds at least
     * one image.
     */
    public HashMap<Integer, ArrayList<ImageItem>> albumItems;
    /**
     * allItems holds every scanned image. currentItems is the list the grid shows and is used to
     * find the preview start position.
     */
    public ArrayList<ImageItem> currentItems, allItems;

    public ArrayList<ImageItem> selectedPhotos = new ArrayList<ImageItem>();
    /**
     * Static selection, also handed to the preview page through extras. Each constructor recreates
     * it and initialize sets it to null.
     */
    public static ArrayList<ImageItem> selectedImages;

    public HashMap<String, String> pathToIdMap; // Key为图片路径，Value为图片ID

    /**
     * 0 means all photos; k means albumItems key k - 1, matching the menu item ids.
     */
    public int selectedAlbumIndex; // 当前选中专辑为第selectedAlbumIndex个
    /**
     * Written on the scan thread once albums are grouped; the title click ignores taps until then.
     */
    public boolean loaded; // 是否已经加载完成标记

    public PostListAdapter adapter;
    public boolean showSelectView = true; // 是否显示带选择View的图片
    /**
     * A non-null value switches the page to single-image crop mode.
     */
    public ImageCropper.CropOptions options;
    /**
     * Taken from the caller intent's "only_uri" extra. When set, results are returned without
     * decoding bitmaps.
     */
    public boolean onlyUri;
    public Context context2;

    /**
     * Decides whether the done button is enabled; it is refreshed after every selection change.
     */
    public VisibilityCondition visibilityCondition;

    /**
     * The caller's result handler from the "photoRequestListener" extra; it may be null.
     */
    public Handler callbackHandler;

    /**
     * 图片选择界面的构架函数
     *
     * @param extras  photoRequestListener Handler 用于结果回调
     *                isShowSelectView Boolean 是否显示选框
     *                options CropOptions 截图参数 若不为空则isShowSelectView为False
     */
    public PhotoSelector(Context context, Intent caller,
                         HashMap<String, Object> extras) {
        // extras must be non-null, since it is read here without a check.
        super(context, caller, extras);
        this.callbackHandler = (Handler) extras.get("photoRequestListener"); // 获取负责结果回调的Handler
        if (extras.containsKey("isShowSelectView")) {
            showSelectView = (Boolean) extras.get("isShowSelectView");
        }
        if (extras.containsKey("imageMaxCount")) {
            maxImageCount = (Integer) extras.get("imageMaxCount");
        }
        // Crop options override the select-view flag: with options set, the grid never shows
        // selection boxes.
        options = (ImageCropper.CropOptions) extras.get("options");
        if (options != null) {
            showSelectView = false;
        }
        if (caller != null) {
            onlyUri = caller.getBooleanExtra("only_uri", false);
        }
        this.context2 = context;
        super.setNavigator(ActivityStarter.getMainNavigator());
        // Each page starts with an empty shared selection, dropping any left by an earlier
        // instance.
        selectedImages = new ArrayList<ImageItem>();
    }

    @Override
    public void configurePage(PageConfig config) {
        super.configurePage(config);
        config.layoutResId = R.layout.kryptanium_album_layout;
        config.pageId = "image_selector";
        config.titleBarConfig = new TitleBarHelper.TitleBarConfig(); // 对标题栏进行设定
        config.titleBarConfig.showBack = true;
        config.titleBarConfig.title = context2.getResources().getString(R.string.kt_photo_select);
        config.titleBarConfig.hasLeftButton = true;
        config.titleBarConfig.titleClickListener = new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (loaded) {
                    showAlbumMenu(v); // 单击标题，弹出相册列表弹窗
                }
            }
        };
        // 非裁剪模式时添加完成按钮
        if (options == null) {
            // The done button gets id 1000000, and onViewCreated finds it by that id to attach the
            // FormValidator, so the two must change together.
            config.titleBarConfig.addButton(R.drawable.kryptanium_btn_title_selecter, new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    confirmSelection(); // 点击完成按钮
                }
            }, 1000000, false);
        }

    }

    /**
     * 回调确认选择的图片
     */
    public void confirmSelection() {
        // The count is read before the background work, only to size the result list.
        final int count = selectedImages.size();
        // Uri-only mode hands back copies of the selected items at once. Otherwise each item's
        // bitmap is decoded off the main thread first.
        if (this.onlyUri) {
            ArrayList<ImageItem> images = new ArrayList<ImageItem>(count);
            images.addAll(selectedImages);
            callbackHandler.obtainMessage(0, 0, 0, images).sendToTarget();
            PhotoSelector.super.animateIn(context);
        } else {
            ImageUtil.getDefaultExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0, size = selectedImages.size(); i < size; i++) {
                        ImageItem imageItem = selectedImages.get(i);
                        // Decodes through optimizeBitmap at AppConfig.smallIconSize and stores the
                        // result on the shared ImageItem object itself.
                        imageItem.bitmap = ImageUtil.optimizeBitmap(imageItem.path, AppConfig.smallIconSize, AppConfig.smallIconSize);
                    }
                    final ArrayList<ImageItem> images = new ArrayList<ImageItem>(count);
                    images.addAll(selectedImages);
                    // Message 3 brings the list back to the page handler, where handleMessage
                    // forwards it to callbackHandler.
                    getHandler().obtainMessage(3, images).sendToTarget();
                }
            });
        }

    }

    /**
     * 显示弹出相册列表弹窗
     */
    public void showAlbumMenu(View v) {
        ActionMenuBuilder menu = new ActionMenuBuilder(context2);
        PhotoMenuItem menuItem = new PhotoMenuItem(context2);
        menuItem.setItemId(0);
        // Menu item 0 stands for all photos and shows their count, with the first image as its
        // thumbnail.
        menuItem.setTitle(context2.getResources().getString(R.string.kt_photo_select) + " (" + allItems.size() + ")");
        if (allItems.size() > 0) {
            menuItem.setImagePath(allItems.get(0).path);
        }
        menu.addItem(menuItem);
        // Album k becomes item id k + 1. Its list always has a first image, because groupByFolder
        // creates a list only when adding an image to it.
        for (int i = 0, size = albumItems.size(); i < size; i++) {
            menuItem = new PhotoMenuItem(context2);
            menuItem.setItemId(i + 1);
            menuItem.setTitle(albumNames.get(i) + " (" + albumItems.get(i).size() + ")");
            menuItem.setImagePath(albumItems.get(i).get(0).path);
            menu.addItem(menuItem);
        }
        final PopupMenuHelper.MenuParams params = new PopupMenuHelper.MenuParams();
        ImageMenu imageMenu = new ImageMenu();
        imageMenu.itemSize = context.getResources().getDimensionPixelSize(R.dimen.kt_menuitem_size_large);
        imageMenu.imageBinder = new ImageMenu.ImageBinder() {

            @Override
            public void bindImage(ImageView imageView, MenuItem menuItem) {
                PhotoMenuItem item = (PhotoMenuItem) menuItem;
                // Thumbnails load through the shared thumbnail cache at
                // AppConfig.albumThumbnailSize.
                new ImageLoader(imageView, ImageCacheManager.getThumbnailCache()).load((String) item.getImagePath(), AppConfig.albumThumbnailSize, AppConfig.albumThumbnailSize, imageView, true);
            }

        };
        params.popupConfig = imageMenu;
        params.menu = menu;
        params.anchorView = v;
        params.checkedItemId = selectedAlbumIndex;
        // Selecting the album already shown does nothing.
        params.styleConfig = new MenuDialog.OnItemSelectedListener() {

            @Override
            public void onItemSelected(MenuDialog menuDialog, MenuItem menuItem) {
                if (selectedAlbumIndex != menuItem.getItemId()) {
                    selectedAlbumIndex = menuItem.getItemId();
                    params.checkedItemId = selectedAlbumIndex;
                    TextView textView = (TextView) (PhotoSelector.this.getTitleBar().findViewById(R.id.kryptanium_simpletitlebar_title));
                    String title = (String) menuItem.getTitle();
                    // Strips the count suffix for the title bar, so "Camera (12)" becomes
                    // "Camera".
                    title = title.subSequence(0, title.indexOf(" (")).toString();
                    textView.setText(title);
                    selectAlbum(selectedAlbumIndex, (String) menuItem.getTitle());
                }
            }

        };
        super.showPopupMenu(params);
    }

    /**
     * 点击相册后显示相册内的图片
     */
    void selectAlbum(int index, String name) {
        if (super.isDestroyed()) {
            return;
        }
        ArrayList<ImageItem> items;

        if (index == 0) {
            currentItems = allItems;
            showPhotos(allItems);
        } else {
            items = albumItems.get(index - 1);
            if (items.size() > 0) {
                currentItems = items;
                showPhotos(items);
            }
        }

    }

    /**
     * 显示相册内图片
     */
    public void showPhotos(ArrayList<ImageItem> items) {
        int size = items == null ? 0 : items.size();
        ArrayList<AbstractItem> postItems = null;
        if (size > 0) {
            postItems = new ArrayList<AbstractItem>();
            for (ImageItem image : items) {
                AlbumItem item = new AlbumItem(this, image, showSelectView);
                postItems.add(item);
            }
        }
        gridView.setTag("ScrollListener");
        adapter = new PostListAdapter(context, gridView, postItems);
        for (int i = 0, count = selectedImages.size(); i < count; i++) {
            AbstractItem imageItem = adapter.findById(selectedImages.get(i).id);
            if (imageItem != null) {
                imageItem.onEvent(3, 0, null);
            }
        }
        gridView.setAdapter(adapter);
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        gridView = (GridView) (view.findViewById(R.id.kryptanium_album_gv));
        int columns;
        // Four columns in landscape and three otherwise, read from SdkCore's current context at
        // creation time.
        if (SdkCore.getCurrentContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columns = 4;
        } else {
            columns = 3;
        }
        gridView.setNumColumns(columns);
        super.showLoading();
        // Runs asynchronously; the loading view stays until handleMessage gets message 0 or 1.
        scanImages(context);
        // The done button exists only outside crop mode.
        if (options == null) {
            View okButton = view.findViewById(1000000);

            FormValidator formValidator = new FormValidator(okButton);
            visibilityCondition = new VisibilityCondition() {

                @Override
                public boolean isSatisfied() {
                    // Without selection boxes the button is always enabled; with them, at least
                    // one photo must be selected.
                    if (!PhotoSelector.this.showSelectView) {
                        return true;
                    }
                    return PhotoSelector.this.selectedImages.size() > 0;
                }

            };
            formValidator.addCondition(visibilityCondition);
            // Sets the initial state, which is disabled when selection is required and nothing is
            // chosen yet.
            formValidator.refreshState();
        }
    }

    /**
     * 将用户手机上的图片生成遍历好的Map
     */
    public void scanImages(final Context context) {
        ImageUtil.getDefaultExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // An unwritable external storage and an empty result both post message 1, which
                // shows the storage-unavailable toast.
                if (!DeviceUtils.isExternalStorageWritable(context)) {
                    // 如果sdcard不可用
                    getHandler().sendEmptyMessage(1);
                } else {
                    String imageProjection[] = {"_id", MediaStore.Images.ImageColumns.DATA};
                    // With a null selection and sort order, the query returns every image row in
                    // the provider's default order.
                    Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection, null, null, null);
                    ArrayList<String> recentIds = new ArrayList<String>();
                    ArrayList<String> recentPaths = new ArrayList<String>();
                    ArrayList<Uri> imageUri = new ArrayList<Uri>();
                    if (cursor != null) {
                        Uri contentUri = Uri.parse("content://media/external/images/media");
                        // The photo path comes from PATH_COLUMN_INDEX.
                        final int ID_COLUMN_INDEX = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
                        // getColumnIndex returns -1 for a missing column, unlike
                        // getColumnIndexOrThrow used for the id.
                        final int PATH_COLUMN_INDEX = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        pathToIdMap = new HashMap<String, String>();
                        while (cursor.moveToNext()) {
                            String item = cursor.getString(ID_COLUMN_INDEX);
                            String path = cursor.getString(PATH_COLUMN_INDEX);
                            // Inserting at the front reverses the cursor order, so the last row
                            // becomes the first item in the grid.
                            recentIds.add(0, item);
                            recentPaths.add(0, path);
                            // A path seen twice keeps the id of its last row.
                            pathToIdMap.put(path, item);
                            Uri uri = Uri.withAppendedPath(contentUri, item);
                            imageUri.add(uri);
                        }
                        cursor.close();
                    }
                    if (recentIds.size() == 0 || recentPaths.size() == 0) {
                        getHandler().sendEmptyMessage(1);
                        return;
                    }
                    allItems = new ArrayList<ImageItem>();
                    // allItems keeps the order of recentPaths, which groupByFolder relies on when
                    // it maps path i to allItems entry i.
                    for (int i = 0, size = recentIds.size(); i < size; i++) {
                        ImageItem imageItem = new ImageItem();
                        imageItem.id = recentIds.get(i);
                        imageItem.path = recentPaths.get(i);
                        imageItem.uri = imageUri.get(i);
                        allItems.add(imageItem);
                    }
                    groupByFolder(recentPaths);
                    // Set off the main thread before the message is posted.
                    loaded = true;
                    // No message is sent for a page destroyed during the scan, so its grid is not
                    // touched.
                    if (!PhotoSelector.this.isDestroyed()) {
                        getHandler().sendEmptyMessage(0);
                    }
                }
            }
        });
    }

    /**
     * 将图片按照文件夹分好组
     */
    public void groupByFolder(ArrayList<String> recentPaths) {
        ArrayList<String> albumPaths = new ArrayList<String>();
        albumItems = new HashMap<Integer, ArrayList<ImageItem>>();
        for (int i = 0; i < recentPaths.size(); i++) {
            String path = recentPaths.get(i);
            // 文件夹的路径，不包括文件名
            int pos = path.lastIndexOf("/");
            String folderPath = path.substring(0, pos);
            // 取出父目录段
            int parentPos = folderPath.lastIndexOf("/");
            int pos2 = folderPath.indexOf("/");
            String folderName = folderPath.substring(parentPos + 1);
            String folderPath2 = path.substring(pos2, pos);
            // folderPath2 matches folderPath only when the first slash is at index 0, so only
            // paths starting with a slash are grouped.
            if (folderPath.equals(folderPath2)) {
                // Two folders with the same name but different parents become separate albums,
                // both listed under that name.
                if (!albumPaths.contains(folderPath2)) {
                    albumNames.add(folderName); // 专辑名
                    albumPaths.add(folderPath2); // 专辑路径
                }
                // The album index is the folder's position in albumPaths, which matches its entry
                // in albumNames.
                int index = albumPaths.indexOf(folderPath2);
                if (albumItems.containsKey(index)) {
                    ArrayList<ImageItem> list = albumItems.get(index);
                    list.add(allItems.get(i));
                } else {
                    ArrayList<ImageItem> items = new ArrayList<ImageItem>();
                    items.add(allItems.get(i));
                    albumItems.put(index, items);
                }
            }
        }
    }

    @Override
    public void initialize(Context context) {
        // After the base class initializes, it clears and drops the static selection and the
        // scanned list.
        super.initialize(context);
        if (selectedImages != null) {
            selectedImages.clear();
            selectedImages = null;
        }
        if (allItems != null) {
            allItems.clear();
            allItems = null;
        }
    }

    @Override
    public void onItemAction(AbstractItem item, int action, Object data) {
        ImageItem imageItem = (ImageItem) data;
        switch (action) {
            case 0:
                if (this.options != null) {
                    // 单图提取模式
                    NotificationCenter.addObserver(PhotoSelector.this, 3010);
                    HashMap<String, Object> bundle = new HashMap<String, Object>(1);

                    // Writes the tapped path into the shared options object. ImageCropper decodes
                    // from it because the bundle carries no bitmap or bytes.
                    this.options.path = imageItem.path;
                    bundle.put("options", options);

                    ImageCropper cropper = new ImageCropper(context, null, bundle);
                    super.openPage(context2, cropper);
                }
                // 多图模式，点击某一项后显示大图
                else {
                    // Notification 3011 brings the preview's confirmed selection, and 3012 a
                    // changed selection to mirror here.
                    NotificationCenter.addObserver(PhotoSelector.this, 3011);
                    NotificationCenter.addObserver(PhotoSelector.this, 3012);
                    Intent intent = new Intent();
                    HashMap<String, Object> extras = new HashMap<String, Object>();
                    intent.putExtra("image_isPreview", false);
                    intent.putExtra("is_show_download", false);
                    // Position in the list the grid currently shows, so the preview opens at the
                    // tapped photo.
                    int position = this.currentItems.indexOf(imageItem);
                    intent.putExtra("image_postion", position);
                    intent.putExtra("image_select_max_count", PhotoSelector.maxImageCount);
                    extras.put("image_urls", currentItems);
                    extras.put("selected_image_urls", selectedImages);
                    PageUtils.showImagePreview(intent, extras, PhotoSelector.this);
                }
                break;
            case 1:
                // 判断该图是否能被选中：该图片未超出最大可选数量
                if (selectedImages.size() == maxImageCount
                        && !selectedImages.contains(data)) {
                    // Toast with the limit formatted in, 9 unless an extra changed it. A full
                    // selection still allows removing an already chosen photo.
                    String msg = SdkCore.getCurrentContext().getString(R.string.kt_max_of_photos);
                    msg = AppUtils.formatString(msg, maxImageCount);
                    AppUtils.showToast(msg);
                } else {
                    if (selectedImages.contains(imageItem)) {
                        selectedImages.remove(data); // 移除选中图片
                        // 取消选中
                        AbstractItem imageItem2 = adapter.findById(imageItem.id);
                        if (imageItem2 != null) {
                            // Event 2 clears the grid item's selected mark; event 3 below sets it.
                            imageItem2.onEvent(2, 0, null);
                        }
                    } else {
                        selectedImages.add(imageItem); // 添加选中图片
                        //选中
                        AbstractItem imageItem2 = adapter.findById(imageItem.id);
                        if (imageItem2 != null) {
                            imageItem2.onEvent(3, 0, null);
                        }
                    }

                    // Redraws the grid and re-evaluates the done button.
                    adapter.notifyDataSetChanged();
                    this.visibilityCondition.refresh(); // 更新确定按钮状态
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onNotification(Notification notification) {
        super.onNotification(notification);
        switch (notification.notificationId) {
            case 3010: {
                // The crop result goes back as a single ImageItem holding only the bitmap.
                Bitmap bitmap = (Bitmap) notification.firstObject;
                if (callbackHandler != null) {
                    ArrayList<ImageItem> images = new ArrayList<ImageItem>();
                    ImageItem item = new ImageItem();
                    item.bitmap = bitmap;
                    images.add(item);
                    callbackHandler.obtainMessage(0, 0, 0, images).sendToTarget();
                }
                PhotoSelector.super.animateIn(context);
                break;
            }
            case 3011:
                // The preview's final selection replaces this page's selection and is returned as
                // if done were tapped.
                ArrayList<ImageItem> t = (ArrayList<ImageItem>) notification.firstObject;
                selectedImages.clear();
                selectedImages.addAll(t);
                confirmSelection(); // 模拟点击完成
                break;
            case 3012:
                ArrayList<ImageItem> items = (ArrayList<ImageItem>) notification.firstObject;
                // Unmarks the old selection before marking the new one, so photos dropped in the
                // preview lose their mark.
                for (ImageItem item1 : selectedImages) {
                    AbstractItem item3 = adapter.findById(item1.id);
                    if (item3 != null) {
                        item3.onEvent(2, 0, null);
                    }
                }
                selectedImages.clear();
                for (ImageItem item : items) {
                    AbstractItem item2 = adapter.findById(item.id);
                    if (item2 != null) {
                        item2.onEvent(3, 0, null);
                    }
                }
                selectedImages.addAll(items);
                adapter.notifyDataSetChanged();
                // No break here: control falls into default, which only breaks.
                this.visibilityCondition.refresh();
            default:
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 0:
                super.hideLoading();
                super.show();
                // Message 0 shows the page and fills the grid with all photos, matching the
                // all-photos menu entry.
                if (allItems.size() > 0) {
                    currentItems = allItems;
                    showPhotos(allItems);
                }
                break;
            case 1:
                super.hideLoading();
                // 如果sdcard不可用
                AppUtils.showToastById(R.string.kt_sdcard_unavailable);
                break;
            case 3:// 处理回调
                if (callbackHandler != null) {
                    // msg.obj is the list built in confirmSelection; it is passed on with what 0,
                    // like the other result paths.
                    callbackHandler.obtainMessage(0, 0, 0, msg.obj).sendToTarget();
                }
                PhotoSelector.super.animateIn(context);
                break;
            default:
                break;
        }
        return false;
    }

}
