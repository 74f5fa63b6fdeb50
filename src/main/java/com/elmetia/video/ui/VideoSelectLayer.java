/*
 * Supplies an overlay for the player used while picking a local video, with a back control and a
 * confirm control on an animated top bar. bindLayer wires the controls to the host page and
 * remembers the video. Confirm posts notification 8000 carrying that video, which VideoSelectPage
 * registers for before opening the preview and answers by finishing the selection.
 */
package com.elmetia.video.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.elmetia.context.SdkCore;
import com.elmetia.model.Author;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;

public class VideoSelectLayer implements VideoPlayerPage.VideoLayer{
	public View layerView;
	/**
	 * The video given to bindLayer; it is sent as the notification's firstObject when confirm is
	 * tapped.
	 */
	public Author selectedVideo;
	public VideoSelectLayer(){  	
		layerView =View.inflate( SdkCore.getCurrentContext(), R.layout.kt_video_layer_for_selecter, null);
	}
	@Override
	public void bindLayer(BasePage targetPage,Author video) {
		// The confirm handler reads selectedVideo at tap time, so wiring the buttons before
		// assigning it is harmless.
		bindButtons(layerView, targetPage);
		selectedVideo = video;
	}

	@Override
	public View createView() {
	    return layerView;
	}
	
	public void bindButtons(View layerView, final BasePage targetPage){
		final Context context = SdkCore.getCurrentContext();
		//back 返回
		layerView.findViewById(R.id.kt_video_layer_selecter_back).setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				if (!targetPage.isDestroyed()) {
					// Back only closes the host page through its own navigator; no notification is
					// posted.
					targetPage.getDefaultNavigator().close(context);
				}
			}
		});

		//确定			
		final ImageView imageView = (ImageView) layerView.findViewById(R.id.kt_video_layer_selecter_ok);
		imageView.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				if (!targetPage.isDestroyed()) {
					// Marks the confirm image as selected; this class never resets it.
					imageView.setSelected(true);
					Notification notification = new Notification(8000);
					notification.firstObject = selectedVideo;
					NotificationCenter.postNotification(notification);
				}
			}
		});
	}
	@Override
	public void onControlsVisibilityChanged(int visible) {
		// Same show-and-hide pattern as TopicVideoLayer, but on the selector's own top bar: hiding
		// sets GONE only when the close animation ends.
		View view = layerView.findViewById(R.id.kt_video_top_selecter_layout);
		switch(visible) {
			case View.VISIBLE:
				view.startAnimation(AnimationUtils.loadAnimation(SdkCore.getCurrentContext(), R.anim.kt_video_title_to_show));
				layerView.setVisibility(View.VISIBLE);
				break;
			case View.GONE:
				Animation anim = AnimationUtils.loadAnimation(SdkCore.getCurrentContext(), R.anim.kt_video_title_to_close);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						layerView.setVisibility(View.GONE);
					}
				});
				view.startAnimation(anim);
				break;
		}
	}
}
