/*
 * Hosts a video playback page: it reads the video and optional overlay layers from the launch
 * parameters, inflates the player layout, picks a stream from the saved definition index, and
 * starts playback on the first pre-draw. A background thread polls the player about every 500 ms.
 * It applies the duration and queued seeks to the seek bar and posts cover, loading-bar and
 * end-of-video updates to the main handler. Clicks, touches and seek-bar drags drive play, pause,
 * replay, definition choice and a timer-driven auto-hiding bottom bar, whose changes are passed to
 * every layer. Posted notifications and the page lifecycle pause, resume and tear down the player
 * and report the play record.
 */
package com.elmetia.video.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elmetia.ads.PromoteManager;
import com.elmetia.ads.PromotionManager;
import com.elmetia.common.AppUtils;
import com.elmetia.common.InterstitialAds;
import com.elmetia.common.TimeFormat;
import com.elmetia.context.AppSettings;
import com.elmetia.context.GameInformManager;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.PageUtils;
import com.elmetia.model.Author;
import com.elmetia.model.UserInfo2;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.util.CountdownTimer;
import com.elmetia.util.Persistence;
import com.elmetia.util.ViewUtils;
import com.elmetia.video.VideoAnalytics;
import com.elmetia.video.stats.PlayRecord;
import com.elmetia.widget.IconButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * The play button's drawable level encodes the state the code keys on: 0 after a pause, 1 while
 * playing or dragging, and 2 once the end is reached, which turns the next play click into a
 * replay from the start.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class VideoPlayerPage extends BasePage implements MediaPlayer.OnCompletionListener,
		View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

	/** 视频信息 */
	public Author videoInfo;
	/** 视频播放 */
	public KTVideoViewExo videoView;
	/** 进度条 */
	public SeekBar progressBar;
	/** 当前播放时间 */
	public TextView currentTimeText;
	/** 总长度 */
	public TextView totalTimeText;
	/** 播放当前按钮 */
	public ImageView playButton;
	/** 缓冲条 */
	public ProgressBar loadingBar;
	/** 封面 */
	public View coverOverlay;
	/** 选择清晰度 */
	public TextView definitionButton;
	/** 清晰度选择 */
	public LinearLayout definitionList;
	/** 完成覆盖层 */
	public View completionOverlay;
	/** 底部操作栏 */
	public View bottomBar;

	/** 是否正在播放 */
	public boolean playing;
	/** 总长度 */
	public long durationMs;
	/** 最后播放的位置 */
	public long lastPositionMs;

	/**
	 * Pending seek targets shared with the polling thread: playUri inserts at the front and the
	 * thread removes from the end, so the oldest request is applied first, and only once the
	 * player reports a positive duration.
	 */
	public Vector<Integer> seekQueue = new Vector<Integer>();
	/**
	 * Cleared by onPause so that the next onResume resumes the player and seeks back to the
	 * saved progress.
	 */
	public boolean resumeSeekNeeded = true;

	/**
	 * Built on the first scheduleAutoHide call and reused after that.
	 */
	public CountdownTimer autoHideTimer;
	/**
	 * Null when no ad_video_pause_pop position is configured, which turns off both the pause
	 * interstitial and the one in loadMessages.
	 */
	public PromoteManager adPausePop;

	/**
	 * Taken as-is from the launch parameters and may be null; every loop over it checks for that
	 * first.
	 */
	public ArrayList<VideoLayer> layers;
	
	public int topicId;
	
	public String topicContent;
	
	public UserInfo2 creator;
	
	/**
	 * Set by onCompletion and cleared by the next touch, which then hides the bottom bar instead
	 * of toggling the auto-hide timer.
	 */
	public boolean completed = false;
	
	ViewGroup rootContainer;
	
	public ViewGroup layerContainer;
	
	public IconButton likeWidget;
	
	/**
	 * The last TopicVideoLayer found in layers, or null; onCompletion offers the like button only
	 * when it is set.
	 */
	public TopicVideoLayer recommendLayer;
	
	/**
	 * Created in bindListeners only when the video has at least one definition; its URL is the
	 * first definition's, whichever one actually plays.
	 */
	public PlayRecord playRecord;
	
	
	/**
	 * Only KTVideo and layers are read unconditionally; topicId, topicContent and creator keep 0
	 * or null when their keys are absent.
	 */
	public VideoPlayerPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);

		videoInfo = (Author) params.get("KTVideo");
		layers = (ArrayList<VideoLayer>) params.get("layers");
		if(params.containsKey("topicId")){
			topicId = (Integer) params.get("topicId");
		}
		if(params.containsKey("topicContent")){
			topicContent = (String) params.get("topicContent");
		}
		if(params.containsKey("creator")){
			creator = (UserInfo2) params.get("creator");
		}
	}

	@Override
	public void configurePage(PageConfig config) {
		super.configurePage(config);

		config.layoutResId = R.layout.kt_video_player_layout;
		config.pageId = "video_play";
	}

	@Override
	public void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);

		GameInformManager.getInstance().dispatchSoundStart();

		videoView = (KTVideoViewExo) view.findViewById(R.id.kt_video_view);

		progressBar = (SeekBar) view.findViewById(R.id.kt_sb);
		currentTimeText = (TextView) view.findViewById(R.id.kt_tv_time_current);
		totalTimeText = (TextView) view.findViewById(R.id.kt_tv_time_total);
		playButton = (ImageView) view.findViewById(R.id.kt_iv_ctrl);
		loadingBar = (ProgressBar) view.findViewById(R.id.kt_video_pb);
		coverOverlay = view.findViewById(R.id.kt_video_overlay);
		definitionButton = (TextView) view.findViewById(R.id.kt_tv_definition_select);
		definitionList = (LinearLayout) view.findViewById(R.id.kt_video_select_definition_overlay);
		completionOverlay = view.findViewById(R.id.kt_video_completion_overlay);
		// The ad position is looked up once here and its creative preloaded ahead of any pause.
		adPausePop = PromotionManager.getPosition("ad_video_pause_pop");
		
		if (adPausePop != null) {
			PromotionManager.preload(context, adPausePop.config.code);
		}

		layerContainer = (ViewGroup) view.findViewById(R.id.kt_layer_container);
		bottomBar = view.findViewById(R.id.kt_operation_bottom);

		// Each layer is bound to this page and the video before its view is created and added to
		// the container, in list order.
		if (layers != null) {
			// 循环调用viewLayer
			for (VideoLayer layer : layers) {
				layer.bindLayer(this, videoInfo);
				layerContainer.addView(layer.createView());
				if(layer instanceof TopicVideoLayer){
					recommendLayer = (TopicVideoLayer) layer;
				}
			}
		}

		// Listeners, and with them the polling thread, are set up only after setupPlayback has
		// chosen the stream.
		setupPlayback();
		bindListeners(view);
		
		final View tempView = view;
		// One-shot: the listener removes itself on the first pre-draw, hides the view that absorbs
		// touches during setup, and starts playback; returning false skips that frame's draw.
		view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				tempView.getViewTreeObserver().removeOnPreDrawListener(this);
				//关闭接收事件层
				View accpectEventView = rootView.findViewById(R.id.kt_video_onclick_view);
				accpectEventView.setVisibility(View.GONE);
				startPlayback();
				return false;
			}
		});
	}

	/**
	 * Registers for the page notifications, resets the time labels and icon, picks the stream and,
	 * when more than one definition exists, builds the definition picker.
	 */
	public void setupPlayback() {
		// Event 3000 pauses, 3001 resumes through onResume, and 8000 navigates back (see
		// onEvent).
		NotificationCenter.addObserver(this, 3000);
		NotificationCenter.addObserver(this, 3001);
		NotificationCenter.addObserver(this, 8000);
		
		super.addIgnoredType(3000);
		super.addIgnoredType(3001);
		
		currentTimeText.setText("00:00");
		totalTimeText.setText("-00:00");
		playButton.getDrawable().setLevel(0);

		// selectedIndex starts at the last definition, which is the name the button shows when a
		// direct URL overrides the list. Example: with no direct URL, 3 definitions and a saved
		// index of 5, the index is clamped to 2; a saved 0 plays the first.
		int definitionCount = videoInfo.definitions.size();
		int selectedIndex = definitionCount - 1;
		if (videoInfo.directUrl != null) {
			videoView.setVideoURI(videoInfo.directUrl);
		}else{
		
			if (definitionCount > 0 ) {
				selectedIndex = AppSettings.selectedVideoUrlIndex;
				if(selectedIndex >= definitionCount - 1){
					selectedIndex = definitionCount - 1;
				}
				String url = videoInfo.definitions.get(selectedIndex).url;
				// An empty URL leaves the player without a source; the definition button is still
				// set up below.
				if(!TextUtils.isEmpty(url)){
					Uri playUri = Uri.parse(url);
					if (playUri != null) {
						videoView.setVideoURI(playUri);
					}
				}
			}
		}
		if (definitionCount > 1) {
			definitionButton.setVisibility(View.VISIBLE);
			definitionButton.setText(videoInfo.definitions.get(selectedIndex).name);
			// Each option is an 80x30 dp label, and every option after the first gets a 30 dp left
			// margin to space them apart.
			for (int i = 0; i < videoInfo.definitions.size(); i++) {
				final TextView tv = new TextView(context);
				tv.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewUtils.dpToPx(context, 80.0f), ViewUtils.dpToPx(context, 30.0f));
				tv.setLayoutParams(layoutParams);
				if(i >0){
					layoutParams.leftMargin =  ViewUtils.dpToPx(context, 30.0f);
				}
				tv.setText(videoInfo.definitions.get(i).name);
				tv.setTextSize(14);
				definitionList.addView(tv);
				tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						TextView tempTv = (TextView) v;
						String oldDefinition = definitionButton.getText().toString();
						String newDefinition = tempTv.getText().toString();
						// Picking the definition already shown only closes the list. Otherwise the
						// first definition with a matching name is stored both in AppSettings and
						// in preferences under video_urls_selectedIndex, so later pages start with
						// it, and is then played from the current progress through playUri.
						if (!oldDefinition.equals(newDefinition)) {
							definitionButton.setText(newDefinition);
							for (int i = 0; i < videoInfo.definitions.size(); i++) {
								if (videoInfo.definitions.get(i).name.equals(newDefinition)) {
									SharedPreferences.Editor editor = Persistence
											.getEditor(VideoPlayerPage.this.context);
									AppSettings.selectedVideoUrlIndex = i;
									editor.putInt(
											"video_urls_selectedIndex",
											i);
									Persistence.commitAsync(editor);
									playUri(Uri
											.parse(videoInfo.definitions.get(i).url));
									break;
								}
							}
						}
						definitionList.setVisibility(View.GONE);
					}
				});
			}
		} else {
			definitionButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Marks the page as playing before starting the player so the polling thread begins tracking
	 * progress on its next pass.
	 */
	public void startPlayback() {
		playing = true;
		playButton.getDrawable().setLevel(1);
		videoView.getView().requestFocus();

		videoView.play();
		
		VideoAnalytics.logEvent(context, "start");
	}

	public void bindListeners(View view) {
		view.setOnTouchListener(this);

		progressBar.setOnSeekBarChangeListener(this);
		playButton.setOnClickListener(this);
		definitionButton.setOnClickListener(this);
		definitionList.setOnClickListener(this);
		videoView.setOnCompletionListener(this);
		view.findViewById(R.id.kt_video_completion_reply).setOnClickListener(this);
		view.findViewById(R.id.kt_video_completion_like_layout).setOnClickListener(this);
		
		
		// Play reporting needs a URL, so it is enabled only when definitions exist; the final copy
		// lets the thread read the flag.
		boolean reportPlay = videoInfo != null && videoInfo.definitions != null && !videoInfo.definitions.isEmpty();
		if (reportPlay) {
			playRecord = new PlayRecord();
			playRecord.videoUrl = videoInfo.definitions.get(0).url;
			playRecord.startTime = System.currentTimeMillis();
		}

		final boolean recordEnabled = reportPlay;
		// Runs until the page is destroyed; player and seek-bar calls happen on this thread, while
		// view visibility changes are posted to the page's handler.
		Thread mainLoopThread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (!isDestroyed()) {
					try {
						// A disabled video view suspends polling without touching the player.
						if (!videoView.getView().isEnabled()) {
							SystemClock.sleep(500);
							continue;
						}

						final long duration = videoView.getDuration();
						// A seek-bar maximum of 100, the SeekBar default, means the real duration
						// has not been applied yet. Once the duration is positive, a queued seek
						// is applied first; otherwise the player is sent to the bar's progress and
						// the bar's scale becomes the player's duration, so progress and position
						// share one unit from then on.
						if ((progressBar.getMax() == 100 || seekQueue.size() > 0)
								&& duration > 0) {
							try {								
								if (seekQueue.size() > 0) {
									int seekto = seekQueue.remove(seekQueue.size() - 1);
									videoView.seekTo(seekto);
								} else {
									videoView.seekTo(progressBar.getProgress());
									progressBar.setMax((int) duration);
									durationMs = duration;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// Progress is written only after playback has actually moved and while the
						// bar is visible, so a hidden bar keeps its last values.
						if (playing) {
							long currentPos = videoView.getCurrentPosition();
							if (currentPos > 0 && bottomBar.getVisibility() == View.VISIBLE) {
								
								progressBar.setProgress((int) currentPos);
								int bufferedProgress = (int) videoView.getBufferedPosition();
								progressBar.setSecondaryProgress(bufferedProgress);
							}

							final long position = videoView.getCurrentPosition();
							

							// The record is reported on every pass once playback is past zero or
							// the record is marked completed.
							if (recordEnabled && (position != 0 || playRecord.completed)) {
								playRecord.report();
							}

							// All comparisons use the previous pass's position. Example: passes
							// seeing positions 0, 1200 and 1700 show the loading bar on the first,
							// leave it on at 1200 because lastPositionMs is still 0, and hide it,
							// together with the cover, at 1700.
							getHandler().post(new Runnable() {

								@Override
								public void run() {
									if (duration <= 0
											&& coverOverlay.getVisibility() == View.GONE) {
										coverOverlay.setVisibility(View.VISIBLE);
									} else if (lastPositionMs != 0
											&& lastPositionMs != position
											&& coverOverlay.getVisibility() == View.VISIBLE) {
										coverOverlay.setVisibility(View.GONE);
									}

									if (lastPositionMs == position) {
										if (loadingBar.getVisibility() == View.GONE) {
											loadingBar.setVisibility(View.VISIBLE);
										}
									} else if (lastPositionMs != 0
											&& loadingBar.getVisibility() == View.VISIBLE) {
										loadingBar.setVisibility(View.GONE);
									}

									// Reaching the duration exactly ends playback here as well,
									// setting the replay icon without waiting for onCompletion.
									if (position != 0 && position == durationMs) {
										if (loadingBar.getVisibility() == View.VISIBLE) {
											loadingBar.setVisibility(View.GONE);
										}
										playing = false;
										playButton.getDrawable().setLevel(2);
									}

									lastPositionMs = position;
								}
							});
						} else {
							// While not playing, only a leftover loading bar is cleared, and the
							// cover comes back if the duration is still unknown.
							getHandler().post(new Runnable() {

								@Override
								public void run() {
									if (loadingBar.getVisibility() == View.VISIBLE) {
										loadingBar.setVisibility(View.GONE);
										if (duration <= 0) {
											coverOverlay.setVisibility(View.VISIBLE);
										}
									}
								}
							});
						}
						SystemClock.sleep(500);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		mainLoopThread.start();
	}

	@Override
	public void onPause(Context context) {
		// Acts only when this page is on top. Clearing resumeSeekNeeded makes the next onResume
		// resume and seek back, and resetting lastPositionMs restarts stall detection from zero.
		if (super.getNavigator().getCurrentPage() == this) {
			coverOverlay.setVisibility(View.VISIBLE);
			playing = false;
			resumeSeekNeeded = false;
			videoView.pause();
			videoView.stop();
			playButton.getDrawable().setLevel(0);
			lastPositionMs = 0;
			ActivityStarter.setLocked(false);
			super.onPause(context);
		}
	}

	@Override
	public void onResume(Context context) {

		// resumeSeekNeeded is not set back to true anywhere, so after the first pause every resume
		// takes this path; a bar still at 0 or 1 skips the seek.
		if (!resumeSeekNeeded) {
			videoView.resume();
			videoView.setOnCompletionListener(this);
			int seekPos = progressBar.getProgress();
			if(seekPos > 1){
				videoView.seekTo(seekPos);
			}
		}
		// Because scheduleAutoHide toggles, a resume while the timer runs hides the bar rather
		// than showing it.
		this.scheduleAutoHide(5);
		ActivityStarter.setLocked(true);
		// Keeps the replay meaning of the play button when the page returns to a finished video.
		if (completionOverlay.getVisibility() == View.VISIBLE){
			playButton.getDrawable().setLevel(2);
		}
		super.onResume(context);
	}

	@Override
	public void initialize(Context context) {

		// Before the player is released, an unfinished play is reported as canceled and given end
		// type 1, and the record is then handed to AppUtils in either case.
		if (playRecord != null) {
			if (!playRecord.completed) {
				playRecord.endEvent = "video.play.canceled";
				playRecord.report();
				playRecord.endType = 1;
			}
			AppUtils.reportTaskEvent(context, playRecord);
		}
		playing = false;
		if(rootContainer != null){
			rootContainer.removeAllViews();
		}
		rootContainer = null;
		videoView.stop();
		videoView.release();
		GameInformManager.getInstance().dispatchSoundStop();
		ActivityStarter.setLocked(false);
		VideoAnalytics.logEvent(this.context, "back");
		// The view is released, not cleared: the update thread may be amid a pass until it sees
		// the page destroyed (super.initialize), and a released view answers it harmlessly.
		super.initialize(context);
	}

	@Override
	public void onNotification(Notification notification) {
		super.onNotification(notification);
		if (notification.matchesId(3000)) {
			onPause(context);
		} else if (notification.matchesId(3001)) {
			onResume(context);
		} else if (notification.matchesId(8000)) {
			super.getNavigator().popPage(context, null, null);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Example: progress 65000 with durationMs 200000 shows 65000 as elapsed and 135000,
		// prefixed with a minus, as remaining.
		currentTimeText.setText(TimeFormat.formatDuration(progress));
		totalTimeText.setText("-"
				+ TimeFormat.formatDuration(durationMs - progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		playButton.getDrawable().setLevel(1);
		playing = false;
		if (autoHideTimer != null) {
			autoHideTimer.stop();
		}
		completionOverlay.setVisibility(View.GONE);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Dropping the thumb seeks, always resumes playback even if it was paused, and toggles the
		// auto-hide timer.
		videoView.seekTo(seekBar.getProgress());
		playing = true;
		playButton.getDrawable().setLevel(1);
		videoView.play();
		videoView.getView().requestFocus();
		scheduleAutoHide(5);
	}

	@Override
	public void onClick(View view) {
		int vId = view.getId();		
		// The play button and the completion overlay's replay button share one toggle.
		if (vId == playButton.getId() || vId == R.id.kt_video_completion_reply) {
			if (playing) {
				videoView.pause();
				playButton.getDrawable().setLevel(0);
				playing = false;
				VideoAnalytics.logEvent(context, "pause");
				
				// The pause interstitial appears only for videos without a recommendId and only
				// when the ad position exists.
				if (TextUtils.isEmpty(videoInfo.recommendId) && adPausePop != null) {
					InterstitialAds.showInterstitial(adPausePop, context.getString(R.string.kt_suggested_for_you), false, true, null);
				}
			} else {
				// Level 2 marks a finished video, so play restarts from 0, counts another topic
				// view when topicId is set, and closes the completion overlay.
				if (playButton.getDrawable().getLevel() == 2 ) {
					videoView.seekTo(0);
					if(topicId > 0){
						PageUtils.reportTopicView(topicId);
					}
					
					completionOverlay.setVisibility(View.GONE);
					VideoAnalytics.logEvent(context, "replay");
				} else {
					VideoAnalytics.logEvent(context, "resume");
				}
				playing = true;
				playButton.getDrawable().setLevel(1);
				videoView.play();
				scheduleAutoHide(5);
			}
		} else if (vId == definitionButton.getId()){
			// Opening the picker hides the bottom bar and highlights the option whose text matches
			// the button, matching by name as the option click handler does.
			setBottomBarVisibility(View.GONE);
			String selectedDefinition = definitionButton.getText().toString();
			for (int i = 0; i < definitionList.getChildCount(); i++) {
				TextView tempTv = (TextView) definitionList.getChildAt(i);
				if (tempTv.getText().toString().equals(selectedDefinition)) {
					tempTv.setBackgroundResource(R.drawable.kt_video_definition_tv_background);
					tempTv.setTextColor(context.getResources().getColor(R.color.kt_theme_color));
				}else{
					tempTv.setBackgroundDrawable(null);
					tempTv.setTextColor(context.getResources().getColor(R.color.kryptanium_base_color_white));
				}
			}
			definitionList.setVisibility(View.VISIBLE);
		} else if(vId == definitionList.getId()){
			definitionList.setVisibility(View.GONE);
			scheduleAutoHide(5);
		} else if(vId == R.id.kt_video_completion_like_layout){
			// onCompletion hides this layout whenever recommendLayer is null.
			recommendLayer.onLikeClicked();
		}
	}

	/**
	 * Stops and rebinds the player to the new URI, then queues the current bar progress so the
	 * polling thread returns the new stream to the same point once its duration is known.
	 */
	public void playUri(Uri uri) {
		playing = false;
		videoView.stop();
		videoView.setVideoURI(uri);
		videoView.setOnCompletionListener(this);
		startPlayback();
		seekQueue.add(0, progressBar.getProgress());
		scheduleAutoHide(5);
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Completion callbacks that arrive before the known end are ignored; while durationMs is
		// still 0, any position passes this check.
		if(videoView.getCurrentPosition() >= durationMs){
			VideoAnalytics.logEvent(context, "complete");
			playButton.getDrawable().setLevel(2);
			playing = false;
			progressBar.setProgress((int) durationMs);
			setBottomBarVisibility(View.VISIBLE);
			completed = true;
			if(coverOverlay.getVisibility() == View.VISIBLE){
				coverOverlay.setVisibility(View.GONE);
			}
			if(loadingBar.getVisibility() == View.VISIBLE){
				loadingBar.setVisibility(View.GONE);
			}
			// The like button is offered only when a recommendation layer exists and its video is
			// not yet liked.
			if(recommendLayer != null){
				if(recommendLayer.videoInfo.liked){
					setLikeVisibility(View.GONE);
				}else{
					setLikeVisibility(View.VISIBLE);
				}
			}else{
				setLikeVisibility(View.GONE);
			}
			completionOverlay.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only GONE and VISIBLE are handled, and other values leave the layout unchanged; the
	 * IconButton is built around the layout on first show and reused afterwards.
	 */
	public void setLikeVisibility(int visibility) {
		View likeWrapper = completionOverlay.findViewById(R.id.kt_video_completion_like_layout);
		if(visibility == View.GONE){
			likeWrapper.setVisibility(visibility);
		}else if(visibility == View.VISIBLE){
			if(likeWidget == null){
				likeWidget = new IconButton(context, likeWrapper);
				likeWidget.getView().setBackgroundResource(R.drawable.kt_video_completion_background);
				likeWidget.setIcon(R.drawable.kt_icon_video_like);
			}
			likeWrapper.setVisibility(visibility);
			likeWidget.setState(context,recommendLayer.videoInfo.liked);
		}
	}

	/** 
	 * 更新点赞按钮状态
	 * @param islike
	 */
	public void updateLikeState(boolean islike) {
		// Updates the button only while it exists and is on screen, passing both the layer's liked
		// flag and the new one.
		View likeWrapper = completionOverlay.findViewById(R.id.kt_video_completion_like_layout);
		if(likeWidget != null && likeWrapper.getVisibility() == View.VISIBLE){
			likeWidget.setState(context,recommendLayer.videoInfo.liked,islike);
		}
	}

	@Override
	public void loadMessages(final Context context) {
		// showInterstitial is called only when there is no recommendId and an ad position exists.
		// If it returns true the video pauses and the floating panel is closed when the handler
		// receives its message; otherwise the panel is closed at once.
		if (TextUtils.isEmpty(videoInfo.recommendId) && adPausePop != null 
				&& InterstitialAds.showInterstitial(adPausePop, context.getString(R.string.kt_suggested_for_you), false, true, new Handler(
				Looper.getMainLooper(), new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						if (PageUtils.floatingPanel != null) {
							PageUtils.floatingPanel.close(VideoPlayerPage.this.context);
						}
						return false;
					}
				}))) {
			onPause(this.context);
		} else if (PageUtils.floatingPanel != null) {
			PageUtils.floatingPanel.close(this.context);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returning false lets the touch keep propagating. The first touch after completion hides
		// the bar, and any other touch toggles the auto-hide timer.
		if(completed){
			completed = false;
			setBottomBarVisibility( View.GONE);
		}else{
			scheduleAutoHide(5);
		}
		return false;
	}

	public void scheduleAutoHide(final int seconds) {

		// The length given on the first call fixes the timer; later seconds values are ignored.
		if (autoHideTimer == null) {
			autoHideTimer = new CountdownTimer(seconds, 1);
			autoHideTimer.setListener(new CountdownTimer.Listener() {

				@Override
				public void onTick(CountdownTimer timer, int secondsLeft) {

				}

				@Override
				public void onStarted(CountdownTimer timer) {
					setBottomBarVisibility( View.VISIBLE);
				}

				@Override
				public void onFinished(CountdownTimer timer) {
					// While paused the bar stays up after the countdown, so the controls stay
					// reachable.
					if(playing){
						setBottomBarVisibility( View.GONE);
					}
				}
			});
		}

		// A call while the timer runs stops it and hides the bar at once, so repeated taps
		// alternate between showing and hiding.
		if (autoHideTimer.isRunning()) {
			autoHideTimer.stop();
			setBottomBarVisibility(View.GONE);
		} else {
			autoHideTimer.start();
		}
	}

	/**
	 * Layers are bound before createView is called in onViewCreated, and receive GONE or VISIBLE
	 * whenever the bottom bar's state changes.
	 */
	public static interface VideoLayer {
		public void bindLayer(BasePage videoPlayerPage, Author videoInfor);

		public View createView();

		public void onControlsVisibilityChanged(int visibility);
	}

	public void setBottomBarVisibility(int status) {
		// Returns early when the bar already has the requested state, so layers are not notified
		// again for it.
		if (bottomBar.getVisibility() == status) {
			return;
		}

		if (layers != null) {
			for (VideoLayer layer : layers) {
				layer.onControlsVisibilityChanged(status);
			}
		}
		// When hiding, the view stays VISIBLE until the slide-out animation ends so the animation
		// can be seen; showing sets VISIBLE immediately as the slide-in starts.
		if (status == View.GONE) {
			Animation updownOutAnimation = AnimationUtils.loadAnimation(
					SdkCore.getCurrentContext(), R.anim.kt_video_bottom_to_close);
			updownOutAnimation
					.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							bottomBar.setVisibility(View.GONE);
						}
					});
			bottomBar.startAnimation(updownOutAnimation);
		} else if (status == View.VISIBLE) {
			Animation updownInAnimation = AnimationUtils.loadAnimation(
					SdkCore.getCurrentContext(), R.anim.kt_video_bottom_to_show);
			bottomBar.startAnimation(updownInAnimation);
			bottomBar.setVisibility(View.VISIBLE);
		}
	}
}
