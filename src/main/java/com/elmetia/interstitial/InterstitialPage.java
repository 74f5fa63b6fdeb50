/*
 * A full-screen image page for an interstitial. On construction it raises the item's show count,
 * stamps the show time and stores it by point in the shared InterstitialStore. Once the view
 * exists, it maps two image regions to click and close actions. Each action, like loadMessages,
 * reports to the close listener and then calls InterstitialManager.unregisterAndReset.
 */
package com.elmetia.interstitial;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.model.GameInfo;
import com.elmetia.page.BasePage;
import com.elmetia.widget.KTActionImageView;

import java.util.HashMap;

/**
 * 插页展示页
 */
public class InterstitialPage extends BasePage {
	public KTActionImageView							imageView;
	public GameInfo										gameInfo;
	public InterstitialManager.InterstitialCloseListener	closeListener;

	public InterstitialPage(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);
		// 处理数据
		GameInfo gi = (GameInfo) data.get("gameinfo");
		InterstitialManager.InterstitialCloseListener cl = (InterstitialManager.InterstitialCloseListener) data.get("closelistener");
		// The store is shared through a static field and created lazily on the first page, then
		// opened on every construction.
		if (InterstitialManager.store == null) {
			InterstitialManager.store = new InterstitialManager.InterstitialStore(context);
		}
		InterstitialManager.store.open();
		// The count and time change before the write, so the stored record already includes this
		// showing.
		gi.showAmount++;
		gi.lastShowTime = System.currentTimeMillis();
		// A record for this point that has an interstitialId is updated, and otherwise the item is
		// inserted. This relies on findByPoint returning an object rather than null.
		if (InterstitialManager.store.findByPoint(gi.point).interstitialId != null) {
			InterstitialManager.store.update(gi, gi.point);
		} else {
			InterstitialManager.store.insert(gi, gi.point);
		}

		// 其他数据更新
		this.gameInfo = gi;
		this.closeListener = cl;
	}

	@Override
	public void configurePage(PageConfig c) {
		super.configurePage(c);
		c.pageId = "interstitial_notification";
		// Marks this page to skip the lifecycle handling that the base class controls with
		// skipLifecycle.
		c.skipLifecycle = true;
	}

	@Override
	public View createLayout(Context context) {
		imageView = new KTActionImageView(context, null, 0);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(lp);
		return imageView;
	}

	@Override
	public void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		// 绑定事件
		if (gameInfo.image != null) {
			imageView.setImageBitmap(gameInfo.image);
			imageView.clearActions();
			// The real bitmap size is passed along with each region to buildImageUrl, so the
			// region is computed against the image as loaded.
			int bitmapWidth = gameInfo.image.getWidth();
			int bitmapHeight = gameInfo.image.getHeight();
			imageView.addAction(gameInfo.buildImageUrl(gameInfo.clickRegion, bitmapWidth, bitmapHeight), new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					// A click counts as not closed by the user (true means a close), and the click
					// is recorded before the listener is told.
					gameInfo.recordClick();
					closeListener.onClosed(false, gameInfo, false);
					InterstitialManager.unregisterAndReset();
				}
			});
			imageView.addAction(gameInfo.buildImageUrl(gameInfo.closeRegion, bitmapWidth, bitmapHeight), new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					// The close region differs from the click action only in the final true and in
					// not recording a click.
					closeListener.onClosed(false, gameInfo, true);
					InterstitialManager.unregisterAndReset();
				}
			});
		} else {
			imageView.setVisibility(View.GONE);
		}
	}

	@Override
	public void loadMessages(Context context) {
		// 只要loadTemplate被回调，就可以认为是关闭了
		closeListener.onClosed(false, gameInfo, true);
		InterstitialManager.unregisterAndReset();
	}
}
