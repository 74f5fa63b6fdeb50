/*
 * Binds a topic to a half-width card made of a picture area and a message line. The picture area
 * shows a video thumbnail with a play icon, the first image, or the topic text when there is no
 * picture. createTag fixes the card and picture sizes from the screen width, a side padding and
 * two integer ratio resources. onBound decides which of the three bodies to show, loads bitmaps
 * asynchronously from the normal image cache, and picks the message text. A throttled click
 * reports code 5001 with the topic.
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

public class RisingTopicItem extends AbstractItem
{
    /**
     * Released and set to null in destroy when present.
     */
    public ImageLoader contentImageLoader;

    public RisingTopicItem(TopicInfo topic, ItemActionListener listener)
    {
        layoutRes = R.layout.kryptanium_hot_item_rising_topic_sub_layout;
        super.setListener(listener);
        model = topic;
    }

    @Override
    public Object createTag(View view)
    {
        RisingTopicHolder tag = new RisingTopicHolder();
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
        // Each card takes half of the screen width left after 2.3 side paddings. For a 720 px
        // screen and 20 px padding: (720 - 46) / 2 = 337.
        double width = (w - margin * 2.3) / 2;

        params.width = (int) width;
        // New MarginLayoutParams replace the root's inflated params: the width is the computed
        // card width and the height is MATCH_PARENT.
        tag.root.setLayoutParams(params);

        // The int cast happens before the multiply, so the height is integer math. For width 337
        // and a ratio of, say, 9 over 16, it is 3033 / 16 = 189.
        int height = (int) width * resources.getInteger(R.integer.kt_hot_image_short)
                / resources.getInteger(R.integer.kt_hot_image_long);

        // The image and the text view share one params object, so the text fills exactly the
        // picture's box.
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams((int) width, height);
        tag.image.setLayoutParams(relativeLayoutParams);
        tag.content.setLayoutParams(relativeLayoutParams);

        return tag;
    }

    @Override
    public void onBound(Object tagObj, final boolean isScrolling)
    {
        final RisingTopicHolder tag = (RisingTopicHolder) tagObj;

        TopicInfo topic = (TopicInfo) model;
        if (topic != null)
        {
            // The video thumbnail is checked before the image list, so video topics show the play
            // icon even when they also carry images.
            if (topic.video != null && !TextUtils.isEmpty(topic.video.getImageUrl()))
            {
                tag.playIcon.setVisibility(View.VISIBLE);
                tag.image.setVisibility(View.VISIBLE);
                tag.content.setVisibility(View.GONE);
                String imgUrl = AppUtils.buildImageUrl(topic.video.getImageUrl(), AppConfig.maxScreenshotSize,
                        AppConfig.maxScreenshotSize);
                // The callback fires later and sets the bitmap on the holder captured at bind
                // time. A null bitmap leaves the previous image in place.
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
                // Image branch: no play icon, and the first entry of getImages() is used.
                tag.playIcon.setVisibility(View.GONE);
                tag.image.setVisibility(View.VISIBLE);
                tag.content.setVisibility(View.GONE);
                String imageUrl = AppUtils.buildImageUrl(topic.getImages().get(0), AppConfig.maxScreenshotSize,
                        AppConfig.maxScreenshotSize);
                ImageCacheManager.getNormalImageCache().loadAsync(imageUrl, new BitmapCallback()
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
                // The image is made INVISIBLE, not GONE, so its slot stays in the layout while the
                // text view shows the topic content.
                tag.image.setVisibility(View.INVISIBLE);
                tag.content.setVisibility(View.VISIBLE);
                tag.content.setImageText(topic.content);
            }

            String text = null;
            // The message prefers the description, then the content. When both are empty, it shows
            // the localized image tip in square brackets.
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
                tag.message.setImageText(new StringBuilder().append('[')
                        .append(SdkCore.getCurrentContext().getString(R.string.kt_tip_chattype_image)).append(']'));
            }

            // A fresh listener is set on every bind, overriding the one the recycled root last
            // had.
            tag.root.setOnClickListener(new ThrottledClickListener()
            {

                @Override
                public void onThrottledClick(View v)
                {
                    notifyListener(5001, model);
                }
            });
        }
    }

    @Override
    public void destroy()
    {
        // Releases the loader only when one was assigned, then runs the base class cleanup.
        if (contentImageLoader != null)
        {
            contentImageLoader.release();
            contentImageLoader = null;
        }
        super.destroy();
    }

    static class RisingTopicHolder
    {
        public ImageView    image;
        public ImageView    playIcon;
        public KTEmojiText content;
        public KTEmojiText message;
        public View         root;
    }

}
