/*
 * Shows a PushMessage in a message box row: icon, title, content, relative time and an action
 * button whose label and click code come from getActionType. onBound draws the texts enabled only
 * for status "0". It clamps collapsed content to 10 lines and adds a one-shot pre-draw check that
 * offers a More button once the text is laid out. Expanding is stored on the message itself
 * (dismissed and version), so it survives rebinding. Event 1 sets status to "2" and refreshes,
 * which redraws the row disabled and, for a reward, shows it as claimed.
 */
package com.elmetia.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.common.AppUtils;
import com.elmetia.common.Tools;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.model.PushMessage;
import com.elmetia.image.ImageLoader;
import com.elmetia.sdk.R;
import com.elmetia.widget.TouchListener;

public class MsgBoxAdapter extends AbstractItem {

	public MsgBoxAdapter(ItemActionListener listener, PushMessage data) {
		layoutRes = R.layout.kryptanium_adapter_item_msgbox;
		super.setListener(listener);
		model = data;
		// Icons with no image of their own fall back to the default app icon.
		lifecycle = new ImageLoader(this, ImageCacheManager.getThumbnailCache());
		lifecycle.setDefaultResource(R.drawable.kryptanium_default_icon_app);
	}

	@Override
	public Object createTag(final View view) {
		MsgBoxHolder holder = new MsgBoxHolder();
		holder.icon = (ImageView) view.findViewById(R.id.kt_item_icon);
		holder.title = (TextView) view.findViewById(R.id.kt_item_title);
		holder.content = (TextView) view.findViewById(R.id.kt_item_content);
		holder.time = (TextView) view.findViewById(R.id.kt_item_time);
		holder.actionButton = (TextView) view.findViewById(R.id.kt_action);
		holder.moreButton = (TextView) view.findViewById(R.id.kryptanium_msgbox_more_textview);
		holder.itemView = view;
		return holder;
	}

	// type: 	unknown->0, reward->1, 	      notification with download url->2 (else 0), invite->3
	//          deeplink->4, gotopic->5, gocollection->6
	public int getActionType() {
		PushMessage model = (PushMessage) this.model;
		int ret = 0;
		// The constant is on the left of each equals call, so a null type matches nothing and
		// returns 0.
		if ("reward".equals(model.type)) {
			ret = 1;
		} else if ("notification".equals(model.type)) {
			// A notification counts as actionable (2) only when it carries a download URL; a null
			// or empty URL keeps it at 0, which hides the action button.
			if (TextUtils.isEmpty(model.downloadUrl)) {
				ret = 0;
			} else {
				ret = 2;
			}
		} else if ("invite".equals(model.type)) {
			ret = 3;
		} else if ("deeplink".equals(model.type)) {
		    ret = 4;
		} else if("gotopic".equals(model.type)){
		    ret = 5;
		}else if("gocollection".equals(model.type)){
		    ret = 6;
		}
		
		return ret;
	}

	@Override
	public void onBound(Object tag, boolean scrolling) {
		final PushMessage data = (PushMessage) model;
		final MsgBoxHolder holder = (MsgBoxHolder) tag;
		// Neither data nor holder is dereferenced before this check, so a null model or tag leaves
		// the row unbound.
		if (model == null || holder == null) {
			return;
		}

		Context activity = SdkCore.getCurrentContext();

		if (TextUtils.isEmpty(data.iconUrl)) {
			holder.icon.setVisibility(View.GONE);
		} else {
			holder.icon.setVisibility(View.VISIBLE);
			// The icon is requested at 120 by 120; the third argument to load is false while the
			// list is scrolling.
			String url = AppUtils.buildImageUrl(data.iconUrl, 120, 120);

			lifecycle.load(url, holder.icon, !scrolling);
		}

		holder.title.setText("" + data.title);
		holder.content.setText(data.content);

		// Status "0" draws the title, content and time enabled; any other status, including the
		// "2" set by onEvent, draws them disabled.
		boolean enable = data.status.equals("0");
		holder.title.setEnabled(enable);
		holder.content.setEnabled(enable);

		// createTime is in seconds and is widened to long before scaling, e.g. 1500 becomes
		// 1500000 ms for the relative time format.
		long createTime = data.createTime * 1000L;
		String timeStr = Tools.formatRelativeTime(activity, createTime, false);

		holder.time.setText("" + timeStr);
		holder.time.setEnabled(enable);

		// msgbox data;
		if (!data.dismissed) {
			holder.content.setMaxLines(10);
			holder.moreButton.setVisibility(View.GONE);
		} else {
			holder.content.setMaxLines(data.version);
			holder.moreButton.setVisibility(View.GONE);
		}

		int actionType = getActionType();

		// Type 0 hides the action button; every other type shows it enabled, and a claimed reward
		// disables it again below.
		if (actionType != 0) {
			holder.actionButton.setVisibility(View.VISIBLE);
			holder.actionButton.setEnabled(true);
		} else {
			holder.actionButton.setVisibility(View.GONE);
		}

		switch (actionType) {
		case 1:// reward
			// For a reward, status "2" means claimed: the button is disabled and shows the claimed
			// label; any other status keeps it enabled with the claim label.
			boolean claim = "2".equals(data.status);
			holder.actionButton.setEnabled(claim ? false : true);
			holder.actionButton.setText(claim ? R.string.kt_claimed : R.string.kt_claim);
			break;

		default:
		    holder.actionButton.setText(R.string.kt_go);
			break;
		}

		holder.actionButton.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View view) {
				// Re-reads the type at click time and maps it to a listener code: 2 and 3 send 3,
				// 1 sends 4, 4 sends 5, 5 sends 7 and 6 sends 8. Type 0 sends nothing.
				switch (getActionType()) {
				case 2:
				case 3:// notification link or invite
					notifyListener(3, model);
					break;
				case 1:// reward
					notifyListener(4, model);
					break;
				case 5:
				    notifyListener(7,model);
				    break;
				case 6:
				    notifyListener(8,model);
				    break;
				case 4:
					notifyListener(5, model);
					break;
				default:
					break;
				}
			}
		});

		holder.actionButton.setOnTouchListener(new TouchListener());
		holder.icon.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View view) {
				// Tapping the icon always sends code 0 with the message, whatever its type.
				notifyListener(0, model);
			}
		});

		// The line count is known only after layout, so the check runs just before the next draw;
		// it removes itself first so it runs only once per bind.
		holder.content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			public boolean onPreDraw() {
				Log.v("", "OnPreDrawListener.onPreDraw");
				holder.content.getViewTreeObserver().removeOnPreDrawListener(this);
				if (model == null)
					return true;
				int viewWidth = holder.content.getWidth();

				int lineCount = holder.content.getLineCount();
				Paint paint = holder.content.getPaint();
				float textWidth = paint.measureText(holder.content.getText().toString()); // 文本内容的宽度
				// More is offered only while the message is not expanded and the content fills at
				// least 10 lines, which means the 10-line limit was reached.
				if (data.dismissed || lineCount < 10) {
					holder.moreButton.setVisibility(View.GONE);
				} else {
					holder.moreButton.setVisibility(View.VISIBLE);
					holder.moreButton.setOnClickListener(new ThrottledClickListener() {

						@Override
						public void onThrottledClick(View view) {
							// should dismiss
							if (holder.moreButton.getVisibility() == View.VISIBLE) {
								holder.content.setMaxLines(Integer.MAX_VALUE);
								holder.moreButton.setVisibility(View.GONE);
								data.dismissed = true;
								data.version = Integer.MAX_VALUE;
							}
						}
					});
				}
				return true;
			}
		});
	}

	@Override
	public void onEvent(int eventId, int reason, Object result) {
		switch (eventId) {
		// Event 1 marks the message with status "2" and refreshes the row, so onBound draws it
		// disabled and, for a reward, as claimed.
		case 1:
			((PushMessage) this.model).status = "2";
			super.refresh();

			break;
		}
	}

	static class MsgBoxHolder {
		ImageView icon;
		TextView title;
		TextView content;
		TextView time;
		TextView actionButton;
		TextView moreButton;
		View itemView;
	}

	@Override
	public boolean isValidTag(Object tag) {
		// A recycled view is reused only when its tag is a MsgBoxHolder.
		return tag != null && tag instanceof MsgBoxHolder;
	}
}
