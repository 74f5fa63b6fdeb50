/*
 * Builds the header shown above a collection's detail list. It inflates a layout once, then fills
 * the title, topic count, view and like stats, body text and cover image from a CollectionInfo.
 * The constructor runs initHeader before bindData because binding writes into the views that
 * initHeader looks up. setCollection and event 1 rebind the same views with new or refreshed data.
 * Tapping the cover opens a single-image preview of the collection's current cover URL.
 */
package com.elmetia.topicview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.af.image.BitmapCallback;
import com.elmetia.common.AppUtils;
import com.elmetia.common.Tools;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.model.CollectionInfo;
import com.elmetia.model.ImageItem;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.topic.create.TopicListPage3;
import com.elmetia.widget.FlipperController;
import com.elmetia.widget.KTEmojiText;

import java.util.HashMap;

public class CollectionHeaderView extends AbstractItem
{
	public PostListAdapter listAdapter = null;
	public String topicsLabel;
	public View rootView;
	public CollectionInfo collection;
	public ImageView coverImage;
	public KTEmojiText titleText;
	public TextView statsText;
	public TextView topicCountText;
	public KTEmojiText contentText;
	public CollectionHeaderView(CollectionInfo collection, ItemActionListener listener)
	{
		// The collection is stored before the two calls below because both read this field; its
		// title, content and topics must be non-null, since bindData trims and sizes them
		// directly.
		this.collection = collection;
		super.setListener(listener);
		topicsLabel = SdkCore.getCurrentContext().getString(R.string.kt_topics);
		initHeader();
		bindData();
	}
	
	public void setCollection(CollectionInfo collection )
	{
		this.collection = collection;
		bindData();
	}
	
	public void initHeader()
	{
		LayoutInflater layoutInflater = ((Activity)SdkCore.getCurrentContext()).getLayoutInflater();
		// The layout is inflated with no parent, so the caller must add rootView, returned by
		// getRootView, to its own hierarchy.
		View collectionHeaderView = layoutInflater.inflate(R.layout.kryptanium_collections_detail_header,null);
		coverImage = (ImageView) collectionHeaderView.findViewById(R.id.kt_item_image);
		ViewGroup.LayoutParams param = coverImage.getLayoutParams();
		// The cover spans the screen width and is two fifths as tall, e.g. a 1080-pixel-wide
		// screen gives a 1080 by 432 image area.
		param.width = ScreenInfo.bounds.width();
		param.height = param.width*2/5;
		coverImage.setLayoutParams(param);
		titleText = (KTEmojiText) collectionHeaderView.findViewById(R.id.kt_item_title);
		statsText = (TextView) collectionHeaderView.findViewById(R.id.kt_item_value);
		contentText = (KTEmojiText) collectionHeaderView.findViewById(R.id.kt_item_content);
		topicCountText = (TextView) collectionHeaderView.findViewById(R.id.kryptanium_topic_detail_topic_count);
		rootView = collectionHeaderView;
		
		coverImage.setOnClickListener(new ThrottledClickListener(){

			@Override
			public void onThrottledClick(View v) 
			{
				ImageItem item = new ImageItem();
				// The field is read at click time, so after setCollection the preview shows the
				// new cover.
				item.url = collection.coverUrl;
				Intent intent = new Intent();
				BasePage page = (BasePage) ActivityStarter.getMainNavigator().getCurrentPage();
				// When the current page is a TopicListPage3 with a tab navigator, its selected tab
				// page hosts the preview; otherwise the top page itself hosts it.
				if(page instanceof TopicListPage3){
					FlipperController controller = ((TopicListPage3) page).getTabNavigator();
					if(controller != null){
						page = (BasePage) controller.getCurrentPage();
					}
					
				}
				HashMap<String, Object> previewParamExtended = new HashMap<String, Object>();
				intent.putExtra("image_isPreview", true);
				previewParamExtended.put("image_single_url", item);
				PageUtils.showImagePreview(intent, previewParamExtended, page);
			}
			
		});
	}
	
	public void bindData()
	{
		titleText.setImageText(collection.title.trim());
		topicCountText.setText(topicsLabel + " " + collection.topics.size());
		// Visibility is reset first so that a stats line hidden for an earlier collection
		// reappears on rebind.
		statsText.setVisibility(View.VISIBLE);
		// Only non-zero counts are shown: both zero hides the line, and one zero shows only the
		// other. With 1200 views and 35 likes, both are shown, joined by a middle dot, and each
		// count is passed through Tools.formatCount.
		if(collection.viewCount == 0 && collection.likeCount == 0)
		{
			statsText.setVisibility(View.GONE);
		}
		else if(collection.viewCount ==0)
		{
			statsText.setText(SdkCore.getCurrentContext().getString(R.string.kt_like)+" "+Tools.formatCount(collection.likeCount));
		}
		else if(collection.likeCount ==0)
		{
			statsText.setText(SdkCore.getCurrentContext().getString(R.string.kt_views)+" "+Tools.formatCount(collection.viewCount));
		}
		else
		{
			statsText.setText(SdkCore.getCurrentContext().getString(R.string.kt_views)+" "+Tools.formatCount(collection.viewCount)
					+" \u00b7 "+SdkCore.getCurrentContext().getString(R.string.kt_like)+" "+Tools.formatCount(collection.likeCount));				
		}
		contentText.setImageText(collection.content.trim());
		if(!TextUtils.isEmpty(collection.coverUrl))
		{
			// The cover is requested at 720 by 1280 from the large-image cache. A null bitmap
			// leaves the current image in place, and an empty URL makes no request.
			ImageCacheManager.getLargeImageCache().loadAsync(AppUtils.buildImageUrl(collection.coverUrl,720,1280), new BitmapCallback()
			{
				@Override
				public void onBitmapLoaded(String url, Bitmap bitmap)
				{
					if(bitmap!=null)
					{
						coverImage.setImageBitmap(bitmap);
					}
				}
			});
		}
	}

	public View getRootView()
	{
		return rootView;
	}

	@Override
	public void onEvent(int event, int reason, Object data)
	{
		// Event 1 re-reads the current collection into the views; all other events are ignored.
		switch(event)
		{
			case 1:
			{
				bindData();
			}
			break;
			default:
			break;
		}
	}


}
