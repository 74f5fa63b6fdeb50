/*
 * Binds a topic to a list row whose body is chosen once, at construction: a text block, an image,
 * or a video thumbnail. The constructor derives contentType from the topic. createTag inflates the
 * matching layout into the row's ViewStub and sizes it. onBound fills that body and wires a click
 * that reports code 1001 with the topic. isValidTag lets a recycled holder be reused only when its
 * contentType matches, because each holder's stub was inflated with one fixed layout.
 */
package com.elmetia.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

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
import com.elmetia.util.Logger;
import com.elmetia.widget.KTEmojiText;

public class FeaturedTopicItem extends AbstractItem
{
    // 0 = text, 1 = image, 2 = video
    public int          contentType = 0;
    public ImageLoader contentImageLoader;

    public FeaturedTopicItem(TopicInfo topic, ItemActionListener listener)
    {
        layoutRes = R.layout.kryptanium_hot_item_featured_topic_sub_layout;
        super.setListener(listener);
        model = topic;
        // A cover URL is checked before the video, so a topic with both is shown as an image. The
        // image list is checked only when both are absent. With none of the three, contentType
        // stays 0 (text).
        if (!TextUtils.isEmpty(topic.coverUrl))
        {
            contentType = 1;
        }
        else if (topic.video != null)
        {
            contentType = 2;
        }
        else if (topic.imageList != null && !topic.imageList.isEmpty())
        {
            contentType = 1;
        }
    }

    @Override
    public Object createTag(View view)
    {
        Logger.v("TAG", "debugPager.findView,view.visibility=" + view.getVisibility() + ",obj=" + this);

        FeaturedTopicHolder tag = new FeaturedTopicHolder();
        // The holder records which layout its stub received, so isValidTag can reject it for an
        // item of another type.
        tag.contentType = this.contentType;
        ViewStub stub = (ViewStub) view.findViewById(R.id.kt_stub);
        int resId = R.layout.kt_featuredtopic_text;
        switch (contentType)
        {
            case 1:
                resId = R.layout.kt_featuredtopic_image;
                break;
            case 2:
                resId = R.layout.kt_featuredtopic_video;
                break;
            default:
                break;
        }
        // A ViewStub can be inflated only once, so this choice is fixed for the holder's lifetime.
        stub.setLayoutResource(resId);
        View inflatedView = stub.inflate();

        switch (contentType)
        {
            case 0:
                tag.content = (KTEmojiText) inflatedView.findViewById(R.id.kt_content);
                break;
            case 1:
            case 2:
                tag.image = (ImageView) view.findViewById(R.id.kt_image);
                break;
            default:
                break;
        }
        tag.root = view;

        SdkCore.getCurrentContext().getResources();
        int w = ScreenInfo.bounds.width();
        // The content area is the full screen width with a 5:2 shape, using integer math: a 1080
        // px screen gives 1080 x 432.
        int h = w * 2 / 5;
        ViewGroup.LayoutParams params = inflatedView.getLayoutParams();
        params.width = w;
        params.height = h;

        return tag;
    }

    @Override
    public void onBound(Object tagObj, final boolean isScrolling)
    {
        Logger.v("TAG", "debugPager.setValue,obj=" + this);

        final FeaturedTopicHolder tag = (FeaturedTopicHolder) tagObj;

        TopicInfo topic = (TopicInfo) model;
        if (topic != null)
        {
            switch (contentType)
            {
                case 1:
                case 2:
                    // Type 2 is reached only when the cover URL is empty, so it uses the video
                    // thumbnail. Type 1 uses the cover, or else the first entry of getImages().
                    String imageUrl = contentType == 2 ? topic.video.getImageUrl()
                            : TextUtils.isEmpty(topic.coverUrl) ? topic.getImages().get(0) : topic.coverUrl;

                    // A new loader is created on each bind and kept in the inherited lifecycle
                    // field. The last argument is !isScrolling, which passes the scroll state on
                    // to the loader.
                    lifecycle = new ImageLoader(tag.image, ImageCacheManager.getNormalImageCache());
                    lifecycle.load(AppUtils.buildImageUrl(imageUrl, AppConfig.maxScreenshotSize,
                            AppConfig.maxScreenshotSize), tag.image, !isScrolling);
                    break;
                case 0:
                    String text = topic.content;
                    // When the topic has no content text, the summary is shown instead.
                    if (TextUtils.isEmpty(text))
                    {
                        text = topic.getSummary();
                    }
                    tag.content.setImageText(text);
                    break;
                default:
                    break;
            }

            // Each bind installs a new throttled listener, replacing any left on the recycled
            // root.
            tag.root.setOnClickListener(new ThrottledClickListener()
            {

                @Override
                public void onThrottledClick(View v)
                {
                    notifyListener(1001, model);
                }
            });
        }
    }

    @Override
    public boolean isValidTag(Object obj)
    {
        FeaturedTopicHolder holder = (FeaturedTopicHolder) obj;
        // Only contentType is compared, because a holder of another type lacks the views this type
        // reads; for example, a text holder has no image.
        return this.contentType == holder.contentType;
    }

    @Override
    public void destroy()
    {
        // The loader is released only if one was set, and it is cleared before the base cleanup
        // runs.
        if (contentImageLoader != null)
        {
            contentImageLoader.release();
            contentImageLoader = null;
        }
        super.destroy();
    }

    static class FeaturedTopicHolder
    {
        public ImageView    image;
        public KTEmojiText content;
        public View         root;
        public int          contentType = 0;
    }
}
