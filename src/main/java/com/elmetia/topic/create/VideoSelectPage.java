/*
 * Manages the draft's single video slot for a new topic. On view creation the thumbnail is sized
 * like a grid cell and reset to the add icon. A video already in the draft is re-checked through
 * refreshVideo; if it is missing or over the limit, the latest video is offered in a hint row.
 * Tapping the hint or returning from the picker calls applySelectedVideo, which stores the video
 * in draft.video and shows its size and duration. Tapping the filled slot opens a dialog with the
 * current video, and the delete button clears the slot. selectedVideo is the shared candidate that
 * all these paths read and overwrite.
 */
package com.elmetia.topic.create;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.common.AppUtils;
import com.elmetia.common.TimeFormat;
import com.elmetia.context.AppConfig;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Author;
import com.elmetia.page.BasePage;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.avatar.AvatarLoader;
import com.elmetia.sdk.R;
import com.elmetia.draft.Draft;
import com.elmetia.util.DeviceUtils;
import com.elmetia.util.ViewUtils;
import com.elmetia.af.image.BitmapCallback;
import com.elmetia.video.ui.VideoSelectLayer;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(8)
public class VideoSelectPage extends BasePage {

	public View videoLayout;
	public ImageView thumbnail;
	public ImageView deleteButton;
	public TextView sizeText;
	public ImageView thumbnailIcon;

	public View hintLayout;
	public LinearLayout selectedLayout;
	public ImageView hintIcon;
	public TextView hintText;

	public String userId;
	public Author selectedVideo;
	public String source;

	public Draft draft;

	public VideoSelectPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);

		// params must be non-null and should carry the draft; every refresh reads draft.video.
		draft = (Draft) params.get("draft");
		source = (String) params.get("source");

		// A logged-in user is required here, since getLoginUser's result is dereferenced.
		userId = LoginManager.getLoginUser().userId;

		AvatarLoader.syncUserAvatar(true);
	}

	@Override
	public void configurePage(PageConfig config) {
		super.configurePage(config);
		config.layoutResId = R.layout.kt_create_topic_select_video_layout;
		config.clickIds = new int[] { R.id.kt_create_topic_selected_video_all_layout, R.id.kt_create_topic_selected_video_layout, R.id.kt_create_topic_video_hint_layout, R.id.kryptanium_video_thumbnail_delete };

	}

	@Override
	public void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		bindViews(view);
		refreshThumbnail();
		super.show();
	}

	public void refreshThumbnail() {
		// 初始化缩略图
		ViewGroup.LayoutParams layoutParams = thumbnail.getLayoutParams();

		int columnCount;
		int orientation = this.context.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			columnCount = 6;
		} else {
			columnCount = 4;
		}
		// Matches the image grid's cell size. For example, a 1080 px wide screen where 24 dp is 72
		// px gives (1080 − 72) / 4 = 252 in portrait, and 252 + 0.5 − 5 = 247.5 is cast to 247.
		layoutParams.width = layoutParams.height = (int) ((ScreenInfo.bounds.width() - ViewUtils.dpToPx(SdkCore.getCurrentContext(), 24)) / columnCount + 0.5 - 5);
		thumbnail.setImageResource(R.drawable.kryptanium_button_add_image_icon);
		deleteButton.setVisibility(View.GONE);

		sizeText.setVisibility(View.GONE);
		thumbnailIcon.setVisibility(View.GONE);
		if (draft.video != null && !TextUtils.isEmpty(draft.video.path)) {
			// 刷新视频内容数据
			com.elmetia.video.ui.VideoSelectPage.refreshVideo(context, draft.video, new com.elmetia.video.ui.VideoSelectPage.VideoCallback() {
				@Override
				public void onVideoResult(Author video) {
					selectedVideo = video;
					if (selectedVideo != null) {
						if (selectedVideo.withinLimit) {
							applySelectedVideo();
						} else {
							// The message is filled with AppConfig.requestTimeoutLong divided by
							// 1024·1024 and AppConfig.requestTimeoutShort divided by 60000. The
							// draft's video is then dropped, and the latest video is offered in
							// its place.
							AppUtils.showToast(AppUtils.formatString(SdkCore.getCurrentContext().getString(R.string.kt_video_exceed), ((long) AppConfig.requestTimeoutLong / 1024 / 1024), AppConfig.requestTimeoutShort / 60000L));
							draft.video = null;
							fetchLatestVideo();
						}
					} else {
						draft.video = null;
						// 获取最后一条录像
						fetchLatestVideo();
					}
				}
			});
		} else {
			// An empty path counts as no video, so the stored entry is cleared before looking up
			// the latest recording.
			draft.video = null;
			// 获取最后一条录像
			fetchLatestVideo();
		}
	}

	public void loadThumbnail() {
		// The bitmap goes to the hint icon while the hint row is visible. Otherwise it goes to the
		// slot thumbnail, but only if its key still matches selectedVideo, so a result for an
		// earlier selection is discarded.
		ImageCacheManager.getThumbnailCache().loadAsync(selectedVideo.getCacheKey(), new BitmapCallback() {
			@Override
			public void onBitmapLoaded(String key, Bitmap bitmap) {
				if (hintLayout != null && hintLayout.getVisibility() == View.VISIBLE) {
					hintIcon.setImageBitmap(bitmap);
				} else {
					if (selectedVideo != null) {
						if (key.equalsIgnoreCase(selectedVideo.getCacheKey())) {
							thumbnail.setImageBitmap(bitmap);
						}
					}
				}
			}
		});
	}

	public void fetchLatestVideo() {
		com.elmetia.video.ui.VideoSelectPage.loadVideos(context, new com.elmetia.video.ui.VideoSelectPage.VideoCallback() {
			@Override
			public void onVideoResult(Author video) {
				selectedVideo = video;
				if (selectedVideo == null) {
					hintLayout.setVisibility(View.GONE);
				} else {
					hintLayout.setVisibility(View.VISIBLE);
					// load latest video.
					loadThumbnail();
				}
			}
		});
		// Runs right away, before the lookup's result arrives, so the size line from a previous
		// selection is hidden while the hint loads.
		hintText.setVisibility(View.GONE);
	}

	public void bindViews(View view) {
		videoLayout = view.findViewById(R.id.kt_create_topic_selected_video_layout);
		thumbnail = (ImageView) view.findViewById(R.id.kryptanium_video_thumbnail);
		deleteButton = (ImageView) view.findViewById(R.id.kryptanium_video_thumbnail_delete);
		sizeText = (TextView) view.findViewById(R.id.kt_video_thumbnail_size);
		thumbnailIcon = (ImageView) view.findViewById(R.id.kryptanium_video_thumbnail_icon_iv);

		hintLayout = view.findViewById(R.id.kt_create_topic_video_hint_layout);
		hintIcon = (ImageView) view.findViewById(R.id.kt_create_topic_video_hint_iv);
		hintText = (TextView) view.findViewById(R.id.kt_create_topic_video_hint_tv);
		selectedLayout = (LinearLayout) view.findViewById(R.id.kt_create_topic_selected_video_all_layout);
	}

	@Override
	public void onPause(Context activity) {
		super.onPause(activity);
		// A latest-video suggestion that was only being offered is dropped when the page pauses,
		// so an old candidate cannot be applied later.
		if (hintLayout.getVisibility() == View.VISIBLE) {
			hintLayout.setVisibility(View.GONE);
			selectedVideo = null;
		}
	}

	@Override
	public void onViewClick(View view) {
		super.onViewClick(view);

		int id = view.getId();
		if (id == videoLayout.getId()) {

			// 选择或重新选择
			if (deleteButton.getVisibility() == View.VISIBLE) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("KTVideo", draft.video);
				ArrayList<Object> layers = new ArrayList<Object>();
				layers.add(new VideoSelectLayer());
				params.put("layers", layers);
				params.put("creator", LoginManager.getLoginUser());
				Intent intent = new Intent();
				intent.putExtra("pageSource", "topic_create");
				PageUtils.showTopicsDialog(intent, params, this);
			} else {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("videoMaxCount", 1);
				// The picker reports back through a main-looper handler whose message object is
				// the list of chosen videos. An empty list clears the slot, and only the first
				// entry is used otherwise.
				params.put("videoRequestListener", new Handler(Looper.getMainLooper(), new Handler.Callback() {
					public boolean handleMessage(Message msg) {
						final ArrayList<Author> videos = (ArrayList<Author>) msg.obj;
						if (!videos.isEmpty()) {
							selectedVideo = videos.get(0);
							applySelectedVideo();
						} else {
							clearSelectedVideo();
						}
						return false;
					}
				}));
				com.elmetia.video.ui.VideoSelectPage page = new com.elmetia.video.ui.VideoSelectPage(SdkCore.getCurrentContext(), null, params);
				ActivityStarter.getMainNavigator().pushPage(this.context, page, null, null);
			}
		} else if (id == hintLayout.getId()) {
			applySelectedVideo();
		} else if (id == deleteButton.getId()) {
			clearSelectedVideo();
		}
	}

	public void applySelectedVideo() {
		// Without writable external storage the call returns without any change or message.
		if (!DeviceUtils.isExternalStorageWritable(context)) {
			return;
		}
		if (hintLayout.getVisibility() == View.VISIBLE) {
		}
		hintLayout.setVisibility(View.GONE);
		// Only a video within the limit is stored in the draft. Otherwise the candidate is
		// discarded and the over-limit message is shown.
		if (selectedVideo.withinLimit) {
			draft.video = selectedVideo;
			loadThumbnail();
			hintText.setVisibility(View.VISIBLE);
			String modelTitle = SdkCore.getCurrentContext().getString(R.string.kt_video_size);
			// Size in MB rounded to one decimal: 5,500,000 bytes is about 5.245 MB,
			// Math.round(52.45) is 52, and the result is 5.2.
			double size = (double) draft.video.size / 1024 / 1024;
			String sizeStr = "" + (double) (Math.round(size * 10)) / 10;
			String formatedTitle = AppUtils.formatString(modelTitle, sizeStr);
			hintText.setText(formatedTitle);
			deleteButton.setVisibility(View.VISIBLE);
			sizeText.setVisibility(View.VISIBLE);
			thumbnailIcon.setVisibility(View.VISIBLE);
			sizeText.setText(TimeFormat.formatDuration(draft.video.duration));
		} else {
			selectedVideo = null;
			AppUtils.showToast(AppUtils.formatString(SdkCore.getCurrentContext().getString(R.string.kt_video_exceed), ((long) AppConfig.requestTimeoutLong / 1024 / 1024), AppConfig.requestTimeoutShort / 60000L));
		}
	}

	/**
	 * Resets draft.video and every slot and hint view to the empty state; selectedVideo itself is
	 * left as it was.
	 */
	public void clearSelectedVideo() {
		draft.video = null;
		thumbnail.setImageResource(R.drawable.kryptanium_button_add_image_icon);

		hintLayout.setVisibility(View.GONE);
		hintText.setVisibility(View.GONE);
		deleteButton.setVisibility(View.GONE);
		sizeText.setVisibility(View.GONE);
		thumbnailIcon.setVisibility(View.GONE);
	}

}
