/*
 * Binds an Answer as a nested reply row: time, avatar and one emoji text built from the nickname,
 * an optional reply-to prefix and the content. It keeps two loaders. avatarLoader draws avatars
 * from the normal image cache with a small default image, and a SizedImageLoader held as lifecycle
 * is sized to ScreenInfo.imageSize. onEvent switches a highlight flag on and off by its reason,
 * and onBound turns the flag into the row background. The item itself is the click and long-click
 * listener for the views it binds.
 */
package com.elmetia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.common.Tools;
import com.elmetia.draft.SizedImageLoader;
import com.elmetia.topic.create.ContentBinder;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.model.Answer;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.UserInfo2;
import com.elmetia.sdk.R;
import com.elmetia.util.DeviceUtils;
import com.elmetia.widget.KTEmojiText;

/**
 * 话题盖楼的回复 adapter
 * 
 */
public class TopicReplyAdapter2 extends AbstractItem implements View.OnClickListener, View.OnLongClickListener {

	public boolean         highlighted;
	/**
	 * Owned by this item, separately from lifecycle; destroy releases it.
	 */
	public ImageLoader      avatarLoader;

	public TopicReplyAdapter2(ItemActionListener listener, Answer data) {
		layoutRes = R.layout.kt_adapter_item_topic_sub_reply;
		super.setListener(listener);
		model = data;
		avatarLoader = new ImageLoader(this, ImageCacheManager.getNormalImageCache());
		avatarLoader.setDefaultResource(R.drawable.kryptanium_default_icon_image_small);
		lifecycle = new SizedImageLoader(this, ImageCacheManager.getNormalImageCache(), ScreenInfo.imageSize);
		lifecycle.setDefaultResource(-1);
	}

	@Override
	public Object createTag(View view) {
		TopicReplyHolder holder = new TopicReplyHolder();
		holder.itemView = view;
		holder.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
		holder.content = (KTEmojiText) view.findViewById(R.id.kt_item_content);
		holder.time = (TextView) view.findViewById(R.id.kt_item_time);
		return holder;
	}

	@Override
	public void onBound(Object tag, boolean scrolling) {
		TopicReplyHolder holder = (TopicReplyHolder) tag;
		Answer data = (Answer) model;
		// Sets the background in both cases, so a recycled view does not keep another row's
		// highlight.
		if (highlighted){
			holder.itemView.setBackgroundColor(SdkCore.getCurrentContext().getResources().getColor(R.color.kt_theme_highlighted_item_background));
		}
		else{
			holder.itemView.setBackgroundResource(R.drawable.kryptanium_listview_item_bg);
		}
		if (data != null) {
			Context activity = SdkCore.getCurrentContext();
			//reply time
			String timeStr = Tools.formatRelativeTime(activity, data.createTime * 1000L, false);
			holder.time.setText("" + timeStr);

			//reply user name + a colon
			boolean rtl = DeviceUtils.isRtl(activity);
			String nickname = data.user.nickname + ": ";
			// In right-to-left layouts, a U+200F right-to-left mark is prefixed to the name and to
			// the content so each keeps right-to-left order.
			nickname = rtl ? "\u200f" + nickname : nickname;

			//reply to 
			UserInfo2 hto = data.replyToUser;
			String replyTo = "";
			if (hto != null) {
				// If the reply is addressed to a user nicknamed nick, this becomes the localized
				// reply string, then " nick ".
				replyTo = SdkCore.getCurrentContext().getString(R.string.kt_create_reply) + " " + hto.nickname + " ";
			}

			//content
			String content = data.content;
			if (!TextUtils.isEmpty(content)) {
				// Newlines are rewritten as <br> before ContentBinder builds the reply text; a
				// null or empty content is passed on unchanged.
				content = content.replaceAll("\n", "<br>");
				content = rtl ? "\u200f" + content : content;
			}

			CharSequence s = ContentBinder.buildReplyText(nickname,replyTo,content);

			holder.content.setImageText(s);
			String url = data.user.avatarUrl;
			PageUtils.loadAvatar(url, avatarLoader, holder.avatar, scrolling);
			holder.avatar.setOnClickListener(this);
			holder.itemView.setOnClickListener(this);
			holder.itemView.setOnLongClickListener(this);
		}
	}

    @Override
	public void onEvent(int eventId, int reason, Object result) {
		// Switches on reason, not eventId. Reason 1 highlights and 2 clears; any other reason
		// leaves the flag unchanged until the next bind.
		switch (reason) {
		case 1:
			highlighted = true;
			break;
		case 2:
			highlighted = false;
			break;
		}
	}

	@Override
	public void destroy() {
		// The null check and reset let destroy run more than once without releasing the loader
		// twice.
		if (avatarLoader != null) {
			avatarLoader.release();
			avatarLoader = null;
		}
		super.destroy();
	}

	static class TopicReplyHolder {

		ImageView  avatar;
		KTEmojiText content;
		TextView   time;
		View	   itemView;
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id: the avatar sends 0, and the view with id kt_item_layout sends 1.
		// Clicks from any other id send nothing.
		int id = v.getId();
		if (id == R.id.kt_item_avatar) {
			notifyListener(0, model);
		} else if (id == R.id.kt_item_layout) {
			notifyListener(1, model);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// A long press on the row sends 3; returning true consumes it so no click follows.
		notifyListener(3, model);
		return true;
	}

}
