/*
 * Binds a topic to a half-width card. The card holds a picture area, which shows a video
 * thumbnail, the first image, or the topic text when neither exists, with a message line below it.
 * createTag sizes the card and picture area from the screen width and an aspect ratio taken from
 * two integer resources. onBound chooses what the picture area shows and starts an asynchronous
 * bitmap load from the normal image cache. It then picks the message text and wires a throttled
 * click that reports code 3001 with the topic.
 */
package com.elmetia.adapter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elmetia.common.AppUtils;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppConfig;
import com.elmetia.context.SdkCore;
import com.elmetia.image.ImageLoader;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.model.TopicInfo;
import com.elmetia.sdk.R;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.af.image.BitmapCallback;
import com.elmetia.af.image.ImageCallback;

public class RecommendedTopicItem extends AbstractItem
{
    /**
     * Released and cleared in destroy if it has been set.
     */
    public ImageLoader contentImageLoader;

    public RecommendedTopicItem(TopicInfo topic, ItemActionListener listener)
    {
        layoutRes = R.layout.kryptanium_hot_item_recommended_topic_sub_layout;
        super.setListener(listener);
        model = topic;
    }

    @Override
    public Object createTag(View view)
    {
        RecommendedTopicHolder tag = new RecommendedTopicHolder();
        tag.image = (ImageView) view.findViewById(R.id.kryptanium_hot_item_image);
        tag.playIcon = (ImageView) view.findViewById(R.id.kryptanium_video_play_image);
        tag.content = (KTEmojiText) view.findViewById(R.id.kryptanium_hot_item_content);
        tag.root = view;
        tag.message = (KTEmojiText) view.findViewById(R.id.kryptanium_hot_item_msg);

        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT,
                ViewGroup.MarginLayoutParams.MATCH_PARENT);
        Resources resources = SdkCore.getCurrentContext().getResources();
        int w = ScreenInfo.bounds.width();
        int margin = resources.getDimensionPixelSize(R.dimen.kryptanium_layout_paddingLeft);
        // Card width is the screen width minus 2.3 side paddings, halved. For w = 1080 and margin
        // = 30: (1080 - 69) / 2 = 505.5, which is cast to 505.
        double width = (w - margin * 2.3) / 2;

        params.width = (int) width;
        // The root receives new MarginLayoutParams, replacing the inflated ones; its height stays
        // MATCH_PARENT.
        tag.root.setLayoutParams(params);

        // The cast applies to width before the multiplication, so the height uses integer math.
        // With width 505 and a ratio of, say, 3 over 4, it is 1515 / 4 = 378.
        int height = (int) width * resources.getInteger(R.integer.kt_hot_image_short)
                / resources.getInteger(R.integer.kt_hot_image_long);

        // One params object is shared by the image and the text view, so the text occupies the
        // same box when it stands in for a picture.
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams((int) width, height);
        tag.image.setLayoutParams(relativeLayoutParams);
        tag.content.setLayoutParams(relativeLayoutParams);

        return tag;
    }

    @Override
    public void onBound(Object tagObj, final boolean isScrolling)
    {

        final RecommendedTopicHolder tag = (RecommendedTopicHolder) tagObj;

        TopicInfo topic = (TopicInfo) model;
        if (topic != null)
        {
            // Video is checked first, so a topic with both a video thumbnail and images shows the
            // video frame with the play icon.
            if (topic.video != null && !TextUtils.isEmpty(topic.video.getImageUrl()))
            {
                tag.playIcon.setVisibility(View.VISIBLE);
                tag.image.setVisibility(View.VISIBLE);
                tag.content.setVisibility(View.GONE);
                String imgUrl = AppUtils.buildImageUrl(topic.video.getImageUrl(), AppConfig.maxScreenshotSize,
                        AppConfig.maxScreenshotSize);
                // The load is asynchronous and writes into the holder captured at bind time. A
                // null bitmap leaves the image view unchanged.
                ImageCacheManager.getNormalImageCache().loadAsync(imgUrl, new BitmapCallback()
                {

                    @Override
                    public void onBitmapLoaded(String uri, Bitmap bitmap)
                    {
                        if (bitmap != null)
                        {
                            tag.image.setImageBitmap(bitmap);
                        }
                    }
                });
            }
            else if (topic.getImages() != null && topic.getImages().size() > 0)
            {
                // Image branch: the play icon is hidden and the first entry of getImages() is
                // loaded.
                tag.playIcon.setVisibility(View.GONE);
                tag.image.setVisibility(View.VISIBLE);
                tag.content.setVisibility(View.GONE);
                String imageUrl = AppUtils.buildImageUrl(topic.getImages().get(0), AppConfig.maxScreenshotSize,
                        AppConfig.maxScreenshotSize);
                ImageCacheManager.getNormalImageCache().loadAsync(imageUrl, new ImageCallback()
                {

                    @Override
                    public void onBitmapLoaded(String s, Bitmap bitmap)
                    {
                        if (bitmap != null)
                        {
                            tag.image.setImageBitmap(bitmap);
                        }
                    }
                });
            }
            else
            {
                tag.playIcon.setVisibility(View.GONE);
                // INVISIBLE keeps the image's slot in the layout while the text view fills the
                // same box.
                tag.image.setVisibility(View.INVISIBLE);
                tag.content.setVisibility(View.VISIBLE);
                tag.content.setImageText(topic.content);
            }

            String text = null;
            // The message uses the description first and the content second. When both are empty,
            // it shows the localized image tip wrapped in square brackets.
            if (!TextUtils.isEmpty(topic.description))
            {
                text = topic.description;
                tag.message.setImageText(text);
            }
            else if (!TextUtils.isEmpty(topic.content))
            {
                text = topic.content;
                tag.message.setImageText(text);
            }
            else
            {
                tag.message.setImageText(new StringBuilder().append('[').append(SdkCore.getCurrentContext()
                        .getString(R.string.kt_tip_chattype_image)).append(']'));
            }

            // Each bind sets a new listener, replacing the one left on the recycled root.
            tag.root.setOnClickListener(new ThrottledClickListener()
            {

                @Override
                public void onThrottledClick(View v)
                {
                    notifyListener(3001, model);
                }
            });
        }
    }

    @Override
    public void destroy()
    {
        // Releases the loader only if one was set, then hands off to the base cleanup.
        if (contentImageLoader != null)
        {
            contentImageLoader.release();
            contentImageLoader = null;
        }
        super.destroy();
    }

    static class RecommendedTopicHolder
    {
        public ImageView    image;
        public ImageView    playIcon;
        public KTEmojiText content;
        public KTEmojiText message;
        public View         root;
    }

}
