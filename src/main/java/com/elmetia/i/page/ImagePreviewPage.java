/*
 * Shows a paged, full-screen preview of images and promotion units. The user can pick images up to
 * a limit, or save the current network image to external storage. The constructor copies the image
 * list, reversing it for right-to-left layouts, and reads its options from the intent.
 * onViewCreated then wires the views, binds the listeners and installs the pager adapter, in that
 * order. The adapter loads each page through loadImage. Successful URL loads record their URLs in
 * savedPaths, and that map decides whether the download button is shown. When promotion is
 * enabled, ad units are inserted into imageUrls in place and the pager is refreshed.
 */
package com.elmetia.i.page;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.ads.PromoteManager;
import com.elmetia.ads.PromotionManager;
import com.elmetia.ads.PromoteUnit;
import com.elmetia.af.image.BitmapCallback;
import com.elmetia.af.image.ImageUtil;
import com.elmetia.common.AppUtils;
import com.elmetia.common.InterstitialAds;
import com.elmetia.common.TimeFormat;
import com.elmetia.context.AppConfig;
import com.elmetia.context.SdkCore;
import com.elmetia.form.FormValidator;
import com.elmetia.form.VisibilityCondition;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.model.ImageItem;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.support.v4.view.ViewPager;
import com.elmetia.util.DeviceUtils;
import com.elmetia.util.Logger;
import com.elmetia.util.ViewUtils;
import com.elmetia.widget.KTViewPager;
import com.elmetia.widget.YoMoveImage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ImagePreviewPage extends BasePage {
    public  ImageView    titleLeftImage,titleRightImage,downloadButton;
    public  TextView     titleText,titleRightText;
    /**
     * Falls back to AppConfig.maxTopicImages when the intent carries no "image_select_max_count"
     * extra.
     */
    public int           defaultMaxCount = AppConfig.maxTopicImages;

    /**
     * Holds ImageItem and PromoteUnit objects. In RTL layouts the list is stored reversed, so each
     * pager position indexes it directly.
     */
    public List<Object>  imageUrls;
    public int           startPosition;
    public boolean        isPreview;
    public boolean       showDownload;
    public KTViewPager    viewPager;
    public int           maxSelectCount; // 允许选择的最大图片数量
    public ArrayList<ImageItem> selectedImages;
    public ViewGroup bottomLayout;
    public ImageView checkBox;
    public ViewGroup titleLayout;
    /**
     * Maps a pager position to the sized image URL that loaded successfully on that page. Entries
     * are added by loadImage, removed by destroyItem, and read back to re-fetch the bitmap for
     * saving.
     */
    HashMap<Integer, String> savedPaths;
    /**
     * When true, setupPager asks the "ad_image_slide_list" promotion position to insert ad units
     * into the list.
     */
    public boolean promoteEnabled;

    public ImagePreviewPage(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);

        // The list is copied, so later reversals and ad insertions leave the caller's list
        // untouched.
        List<Object> images = (List<Object>)params.get("image_urls");
        if (images != null) {
            this.imageUrls = new ArrayList<Object>(images);
            // Reversing here lets pager position 0 show the last image. Together with an RTL pager
            // this keeps the reading order natural.
            if (DeviceUtils.isRtl(context)) {
                Collections.reverse(imageUrls);
            }
        }
        // A negative start position from the intent is clamped to 0. No upper bound is checked
        // against the list size.
        this.startPosition = intent.getIntExtra("image_postion", 0);
        if (startPosition < 0) {
            startPosition = 0;
        }
        this.isPreview = intent.getBooleanExtra("image_isPreview", true);
        this.showDownload = intent.getBooleanExtra("is_show_download", true);
        // Download is offered only when the first item has a URL starting with "http". Local or
        // in-memory images cannot be re-fetched from the cache.
        if (this.showDownload) {
            ImageItem item = (ImageItem)imageUrls.get(0);
            this.showDownload = !TextUtils.isEmpty(item.url) && item.url.startsWith("http");
        }
        this.maxSelectCount = intent.getIntExtra("image_select_max_count", this.defaultMaxCount);
        // Copied into a fresh list, which the checkbox listener then changes and the notifications
        // hand back.
        List<ImageItem> selectedImages = (List<ImageItem>)params.get("selected_image_urls");
        this.selectedImages = new ArrayList<ImageItem>();
        if (selectedImages != null) {
            this.selectedImages.addAll(selectedImages);
        }
        this.savedPaths = new HashMap<Integer, String>();

        promoteEnabled = intent.getBooleanExtra("promote_enabled", false);
    }

    @Override
    public void configurePage(PageConfig config) {
        super.configurePage(config);

        config.layoutResId = R.layout.kryptanium_more_imagepreview_layout;
        config.pageId = "image_preview";
    }

    @Override
    public void onViewCreated(Context context, View pageContainer) {
        super.onViewCreated(context, pageContainer);

        initViews(pageContainer);
        bindControls();
        setupPager();
    }

    /**
     * Maps a pager position to the list element by mirroring it in RTL. With 5 items, position 0
     * gives index 4.
     */
    public Object getItem(int position) {
        if (DeviceUtils.isRtl(SdkCore.getCurrentContext())) {
            return imageUrls.get(imageUrls.size() - 1 - position);
        }
        return imageUrls.get(position);
    }

    /**
     * Mirrors a list index into a pager index in RTL layouts. With 5 items, list index 1 becomes
     * pager index 3.
     */
    public int toPagerIndex(int listIndex) {
        if (DeviceUtils.isRtl(SdkCore.getCurrentContext())) {
            return imageUrls.size() - 1 - listIndex;
        }
        return listIndex;
    }

    public void initViews(View contentRoot) {
        viewPager = (KTViewPager)contentRoot.findViewById(R.id.kryptanium_more_imagepreview_viewpager);

        titleLeftImage = (ImageView)contentRoot.findViewById(R.id.kryptanium_more_imagepreview_title_left_imageview);
        titleRightImage = (ImageView)contentRoot.findViewById(R.id.kryptanium_more_imagepreview_title_right_imageview);
        downloadButton = (ImageView) contentRoot.findViewById(R.id.kryptanium_more_imagepreview_title_right_download);
        checkBox = (ImageView) contentRoot.findViewById(R.id.kryptanium_more_imagepreview_bottom_right_checkbox);
        titleText = (TextView)contentRoot.findViewById(R.id.kryptanium_more_imagepreview_title_textview);
        titleRightText = (TextView) contentRoot.findViewById(R.id.kryptanium_more_imagepreview_title_right_textview);
        titleLayout = (ViewGroup) contentRoot.findViewById(R.id.kryptanium_more_imagepreview_title_layout);
        bottomLayout = (ViewGroup) contentRoot.findViewById(R.id.kryptanium_more_imagepreview_bottom_layout);

        // The condition shows or enables titleRightImage through the FormValidator, based on
        // whether at least one image is selected. The checkbox listener calls refresh on it after
        // every change.
        FormValidator fv = new FormValidator(titleRightImage);
        selectionCallback = new VisibilityCondition() {
            @Override
            public boolean isSatisfied() {
                return selectedImages.size() > 0;
            }};
        fv.addCondition(selectionCallback);
        fv.refreshState();

        if (!showDownload) {
            downloadButton.setVisibility(View.GONE);
        }
        // Preview mode hides all selection UI: the confirm image, the count text and the bottom
        // checkbox bar.
        if (isPreview) {
            titleRightImage.setVisibility(View.GONE);
            titleRightText.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        }
    }

    public  VisibilityCondition selectionCallback;

    public void bindControls() {
        titleRightText.setText("" + selectedImages.size());
        // Sets the initial checkbox state and the "current / total" title for the start page,
        // before the pager reports any page change.
        boolean isImageChecked = selectedImages.contains(imageUrls.get(startPosition));
        checkBox.setSelected(isImageChecked);
        String curIndex = "" + (startPosition + 1);
        String totalCount = "" + imageUrls.size();
        // prefix with a right-to-left mark in RTL layouts
        if (DeviceUtils.isRtl(SdkCore.getCurrentContext())) {
            curIndex = "\u200f" + curIndex;
            totalCount = "\u200f" + totalCount;
        }
        titleText.setText(curIndex + " / " + totalCount);

        titleLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow posts notification 3012 with the current selection, then closes
                // the page unless it has already been destroyed.
                Notification n = new Notification(3012);
                n.firstObject = selectedImages;
                NotificationCenter.postNotification(n);
                if (!isDestroyed()) {
                    getDefaultNavigator().close(context);
                }
            }
        });

        titleRightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the back arrow, except that it posts notification 3011.
                Notification n = new Notification(3011);
                n.firstObject = selectedImages;
                NotificationCenter.postNotification(n);
                if (!isDestroyed()) {
                    getDefaultNavigator().close(context);
                }
            }
        });

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling compares the checkbox state with list membership of the current page's
                // item. That keeps the selection free of duplicates and keeps the box in sync.
                int position = viewPager.getCurrentItem();
                boolean isImageSelected = selectedImages.contains(imageUrls.get(position));
                if (!checkBox.isSelected()) {

                    if (!isImageSelected) {
                        // When the limit is reached, the add is refused with a toast and the box
                        // stays unchecked. With maxSelectCount 9 and 9 selected, a tenth tap is
                        // rejected.
                        if (maxSelectCount <= selectedImages.size()) {
                            AppUtils.showToast(AppUtils.formatString(SdkCore.getCurrentContext().getString(R.string.kt_max_of_photos), maxSelectCount));
                            checkBox.setSelected(false);
                            return;
                        }
                        selectedImages.add((ImageItem)imageUrls.get(position));
                        checkBox.setSelected(true);
                    }
                } else {
                    if (isImageSelected) {
                        // Removes by equals, so the item must match the one that was added.
                        selectedImages.remove(imageUrls.get(position));
                    }
                    checkBox.setSelected(false);
                }

                titleRightText.setText("" + selectedImages.size());
                // Re-evaluates the FormValidator condition, so titleRightImage follows the
                // selection count.
                selectionCallback.refresh();
            }});

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL saved for this page is loaded again from the large image cache. If the
                // page had no successful URL load, the lookup yields null.
                int position = viewPager.getCurrentItem();
                String url = savedPaths.get(position);
                ImageCacheManager.getLargeImageCache().loadAsync(url, new BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(String url, final Bitmap bm) {
                        if (isDestroyed() || bm == null) {
                            return;
                        }
                        // JPEG encoding and file writing run on ImageUtil's executor instead of
                        // the cache callback.
                        ImageUtil.getDefaultExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                    byte[] bytes = ImageUtil.toJpegBytes(bm);
                                    // saveImage returns the directory path, which the success
                                    // toast shows. Null means the write failed.
                                    String saveResult = saveImage(bytes);
                                    if (saveResult != null) {
                                        AppUtils.showToast(AppUtils.formatString(SdkCore.getCurrentContext().getString(R.string.kt_saved), saveResult));

                                    } else {
                                        AppUtils.showToast(SdkCore.getCurrentContext().getResources().getString(R.string.kt_update_failed));
                                    }
                                } else {
                                    AppUtils.showToastById(R.string.kt_sdcard_unavailable);
                                }
                            }
                        });
                    }
                });
            }
        });

    }

    /**
     * The adapter is set and the pages are refreshed before listening and jumping to
     * startPosition. That way the first onPageSelected and setCurrentItem see a populated pager.
     */
    public void setupPager() {
        viewPager.setAdapter(new ImagePreviewAdapter());
        viewPager.refreshPages();
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pageIndex) {
                String curIndex = "" + (viewPager.getCurrentItem() + 1);
                String totalCount = "" + imageUrls.size();
                if (DeviceUtils.isRtl(SdkCore.getCurrentContext())) {
                    curIndex = "\u200f" + curIndex;
                    totalCount = "\u200f" + totalCount;
                }
                titleText.setText(curIndex + " / " + totalCount);

                // The selection state is refreshed for every page the user lands on.
                boolean isImageSelected = selectedImages.contains(imageUrls.get(pageIndex));
                checkBox.setSelected(isImageSelected);

                // Visibility changes only once some page has loaded from a URL. Before that, the
                // button keeps the state initViews gave it.
                if (savedPaths.size() != 0) {
                    String path = savedPaths.get(viewPager.getCurrentItem());
                    if (!TextUtils.isEmpty(path)) {
                        downloadButton.setVisibility(showDownload ? View.VISIBLE : View.GONE);
                    } else {
                        downloadButton.setVisibility(View.GONE);
                    }
                }
                // Each time an ad page is selected, an impression is reported for it.
                if (imageUrls.get(pageIndex) instanceof PromoteUnit) {
                    ((PromoteUnit)imageUrls.get(pageIndex)).reportImpression();
                }
            }
        });
        viewPager.setCurrentItem(startPosition);
        viewPager.getAdapter().notifyDataSetChanged();
        // Ad insertion is skipped when no promotion position exists or its strategy checks fail.
        if (promoteEnabled) {
            final PromoteManager pm = PromotionManager.getPosition("ad_image_slide_list");
            if (pm == null || !pm.checkStrategies()) {
                return;
            }
            // Auto refresh is switched off and the position forced on before the slot request.
            pm.switches.autoRefresh = false;
            pm.switches.enabled = true;
            // The screen width is converted to dp and passed to the ad request. The list size sets
            // the range the slot may cover.
            int width = ScreenInfo.bounds.width();
            int dp = ViewUtils.pxToDp(SdkCore.getCurrentContext(), width);
            InterstitialAds.showAdWithCallback(pm, 0, imageUrls.size(), dp, new PromoteManager.SlotListener() {
                @Override
                public void onSlotReady(PromoteManager.PromoteSlot slot) {
                    if (isDestroyed()) {
                        return;
                    }
                    // Recorded before the list changes. The page is moved only if the user has not
                    // left the start page yet.
                    boolean needToScroll = viewPager.getCurrentItem() == startPosition;
                    boolean rtl = DeviceUtils.isRtl(context);
                    // fillList works on the natural order, so an RTL list is flipped back around
                    // the call. Slot positions then count from the first image.
                    if (rtl) {
                        Collections.reverse(imageUrls);
                    }
                    pm.fillList(imageUrls, slot, new PromoteManager.UnitConverter() {

                        @Override
                        public Object createItem(PromoteUnit unit) {
                            return unit;
                        }

                        @Override
                        public Class getUnitClass() {
                            return PromoteUnit.class;
                        }
                    });
                    if (rtl) {
                        Collections.reverse(imageUrls);
                    }

                    // The adapter must learn about the inserted units before any index past the
                    // old size is shown.
                    viewPager.getAdapter().notifyDataSetChanged();
                    imageUrls.get(startPosition);
                    if (needToScroll) {
                        // Ads inserted at or before the start image push it right. startPosition
                        // is shifted by that count to keep the same image on screen.
                        int skippedCount = countSkipped(slot.positions, startPosition);
                        viewPager.setCurrentItem(skippedCount + startPosition);
                    }

                    // Recomputed because the total now includes the inserted ad units.
                    String curIndex = "" + (viewPager.getCurrentItem() + 1);
                    String totalCount = "" + imageUrls.size();
                    if (DeviceUtils.isRtl(SdkCore.getCurrentContext())) {
                        curIndex = "\u200f" + curIndex;
                        totalCount = "\u200f" + totalCount;
                    }
                    titleText.setText(curIndex + " / " + totalCount);
                }
            });
        }
    }

    /**
     * Counts the positions that fall at or before the moving target. Each hit pushes the target
     * one further. With positions [1,3] and startPosition 2, the first hit moves the target to 3,
     * the second to 4, and the method returns 2.
     */
    public int countSkipped(ArrayList<Integer> positions, int startPosition) {
        int skipped = 0;
        if (positions != null) {
            int size = positions.size();
            for (int i = 0; i < size; i++) {
                if (startPosition >= positions.get(i)) {
                    skipped++;
                    startPosition++;
                }
            }
        }
        return skipped;
    }

    /**
     * Picks the first usable source in this order: local path, URL, raw bytes. An item with none
     * of these leaves the page blank and shows no progress.
     */
    public void loadImage(final YoMoveImage image, final ImageItem item, final int position) {
        final byte[] data = item.data;
        final String localPath = item.path;
        final String url = item.url;
        // Clears any bitmap the view showed before, while the new one loads.
        image.setImageBitmap(null);
        if (!TextUtils.isEmpty(localPath)) {
            showProgress();
            ImageUtil.getDefaultExecutor().execute(new Runnable() {
                @TargetApi(Build.VERSION_CODES.CUPCAKE)
                @Override
                public void run() {
                    // The file is decoded off the main thread, with 1440 by 1440 as the size
                    // arguments to ImageUtil.optimizeBitmap.
                    final Bitmap b = ImageUtil.optimizeBitmap(localPath, 1440, 1440);
                    // The decoded bitmap is handed to the main looper through a Handler, because
                    // views may only be touched there.
                    final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (!isDestroyed()) {
                                hideProgress();
                                Bitmap bm = (Bitmap)msg.obj;
                                if(bm != null) {
                                    Logger.debug("KryptaniumScreenshot", "Preview screenshot,size=" + bm.getWidth() + "x" + bm.getHeight());
                                    image.setImageBitmap(bm);
                                }

                                // The image is marked ready even when decoding returned null.
                                image.setImageReady(true);
                            }
                            return false;
                        }
                    });
                    handler.obtainMessage(0, b).sendToTarget();
                }
            });
        } else if (!TextUtils.isEmpty(url)) {
            showProgress();
            // A sized variant of the URL, with 720 by 1280, is fetched. That same URL is what
            // savedPaths stores for the download button.
            final String imageUrl = AppUtils.buildImageUrl(url, 720, 1280);
            ImageCacheManager.getLargeImageCache().loadAsync(imageUrl, new BitmapCallback() {
                @Override
                public void onBitmapLoaded(String imageId, Bitmap bm) {
                    if (isDestroyed()) {
                        return;
                    }
                    hideProgress();
                    if(bm != null) {
                        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        // Only successful loads are recorded, so download appears only for pages
                        // whose bitmap arrived.
                        savedPaths.put(position, imageUrl);
                        image.setImageBitmap(bm);
                        image.setImageReady(true);
                        // Checks the page on screen rather than this page, because this callback
                        // can finish for a neighbouring page.
                        String path = savedPaths.get(viewPager.getCurrentItem());
                        if (!TextUtils.isEmpty(path)) {
                            boolean show = !TextUtils.isEmpty(item.url) && item.url.startsWith("http") && showDownload ? true : false;
                            downloadButton.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // On failure the image stays not ready and no path is recorded.
                        AppUtils.showToastById(R.string.kt_request_img_failed);
                    }
                }
            });

        } else if (data != null) {
            showProgress();
            ImageUtil.getDefaultExecutor().execute(new Runnable() {
                @TargetApi(Build.VERSION_CODES.CUPCAKE)
                @Override
                public void run() {
                    // In-memory bytes are decoded off the main thread and posted back like the
                    // local-file branch.
                    final Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
                    final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (!isDestroyed()) {
                                hideProgress();
                                Bitmap bm = (Bitmap)msg.obj;
                                if (bm != null) {
                                    Logger.debug("KryptaniumScreenshot", "Preview screenshot,size=" + bm.getWidth() + "x" + bm.getHeight());
                                    image.setImageBitmap(bm);
                                }
                                image.setImageReady(true);
                            }
                            return false;
                        }
                    });
                    handler.obtainMessage(0, b).sendToTarget();
                }
            });
        }
    }

    /**
     * The page has a single progress view, which all concurrent loads share.
     */
    public void showProgress() {
        rootView.findViewById(R.id.kt_progress).setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        rootView.findViewById(R.id.kt_progress).setVisibility(View.GONE);
    }

    @Override
    public void initialize(Context context) {
        // The map is cleared and the page's data references dropped before the base class runs.
        savedPaths.clear();
        savedPaths = null;
        imageUrls = null;
        startPosition = 0;
        selectedImages = null;
        super.initialize(context);
    }

    @Override
    public void loadMessages(Context context) {
        // Posts the selection as notification 3012 and closes the page, as the back arrow does.
        Notification n = new Notification(3012);
        n.firstObject = selectedImages;
        NotificationCenter.postNotification(n);
        if (!isDestroyed()) {
            getDefaultNavigator().close(context);
            super.loadMessages(context);
        }
    }

    /**
     * Creates one view per list element and caches it by position so that destroyItem can remove
     * it.
     */
    class ImagePreviewAdapter extends com.elmetia.support.v4.view.PagerAdapter {
        HashMap<Integer, View> viewCache;
        LayoutInflater inflater;

        public ImagePreviewAdapter() {
            ((Activity)SdkCore.getCurrentContext()).getLayoutInflater();
            inflater = LayoutInflater.from(SdkCore.getCurrentContext());
            viewCache = new HashMap<Integer, View>();
        }

        @Override
        public int getCount() {
            // Counts ad units too after fillList has run, since they live in the same list.
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object imageItem) {
            if (imageItem instanceof ImageItem) {

            } else if (imageItem instanceof PromoteUnit) {

            }
            // Each page's object is its view itself, which instantiateItem returns, so an identity
            // check is enough.
            return view == imageItem;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager)container).removeView(viewCache.get(position));
            // The saved URL is dropped along with the page, so after a page is destroyed its
            // download relies on it loading again.
            viewCache.remove(position);
            savedPaths.remove(position);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View v = null;
            // Any element that is neither an ImageItem nor a PromoteUnit produces a null page
            // object.
            Object item = imageUrls.get(position);
            if (item instanceof ImageItem) {
                v = inflater.inflate(R.layout.kryptanium_adapter_item_more_image_preview, null);
                final YoMoveImage contentView = (YoMoveImage) v.findViewById(R.id.kryptanium_more_imageview);
                // Zoom is turned off on the image view.
                contentView.zoomEnabled = false;
                loadImage(contentView, (ImageItem)item, position);
                ((ViewPager) container).addView(v);
                viewCache.put(position, v);
                // Closing from the image view posts notification 3012 only when a selection list
                // exists. It closes only while a navigator is present.
                contentView.setOnCloseListener(new YoMoveImage.OnCloseListener() {

                    @Override
                    public void onClose() {
                        if (getDefaultNavigator() != null) {
                            if (selectedImages != null) {
                                Notification n = new Notification(3012);
                                n.firstObject = selectedImages;
                                NotificationCenter.postNotification(n);
                            }
                            getDefaultNavigator().close(SdkCore.getCurrentContext());
                        }
                    }

                });
            } else if (item instanceof PromoteUnit) {
                PromoteUnit unit = (PromoteUnit)item;
                v = unit.createView(context, null);
                // A View can have just one parent, so the ad view's previous parent is emptied
                // before the pager adopts it.
                ViewGroup parent = (ViewGroup)v.getParent();
                if (parent != null) {
                    parent.removeAllViews();
                }
                ((ViewPager)container).addView(v);
                viewCache.put(position, v);
            }
            return v;
        }
    }

    /**
     * Target is <external storage>/elmetia/save/<package>/elmetia_img_<timestamp>.jpg. Returns the
     * directory path on success, and null when storage is missing or the write fails.
     */
    public  String saveImage(byte[] bytes) {
        File sd = Environment.getExternalStorageDirectory();
        String saveFilePath = null;
        if (sd != null) {
            long time = System.currentTimeMillis();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            // The timestamp format comes from TimeFormat with the page context. Two saves in the
            // same formatted time unit would share a name.
            String fileName = "elmetia_img_" + TimeFormat.formatShortTimestamp(context, calendar.getTime()) + ".jpg";
            // The directory ends with the app's package name and a trailing slash, so
            // writeImageFile can append the file name directly.
            saveFilePath = sd + "/elmetia/save/" + DeviceUtils.getPackageName(SdkCore.getCurrentContext()) + "/";
            saveFilePath = writeImageFile(bytes, saveFilePath, fileName);
        }
        return saveFilePath;
    }

    /**
     * Returns the directory it was given on success, and null when any exception occurs while
     * creating, writing or broadcasting.
     */
    public  String writeImageFile(byte[] bytes, String saveFilePath, String fileName) {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            File dir = new File(saveFilePath);
            if (!dir.exists()) {
                // The mkdirs result is not checked. A failure surfaces as an exception when the
                // stream opens.
                dir.mkdirs();
            }
            String filename = saveFilePath + fileName;

            File file = new File(filename);
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(bytes);
            // The media scanner is asked to index the new file, so it appears in galleries.
            SdkCore.getCurrentContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filename)));

        } catch (Exception e) {
            // Both streams are closed in finally whether or not the write succeeded.
            saveFilePath = null;
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return saveFilePath;
    }

}
