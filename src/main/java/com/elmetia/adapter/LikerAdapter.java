/*
 * Builds one row of a list of users who liked something. It shows the user's nickname, a relative
 * time, an avatar, and a one-line summary of the liked original. The summary starts with a label
 * string for the original's type, topic or reply, followed by one detail chosen by a fixed order
 * of fallbacks. Taps report through notifyListener: 2 from the row and 1 from the avatar, each
 * passing the bound model.
 */
package com.elmetia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.common.Tools;
import com.elmetia.image.ImageLoader;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.FeatureFlags;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserInfo2;
import com.elmetia.sdk.R;
import com.elmetia.widget.KTEmojiText;

public class LikerAdapter extends AbstractItem {
public long lastQueryTime;
public boolean selectable;

    public LikerAdapter(UserInfo2 info, ItemActionListener listener, long lastQueryTime,boolean selectable) {
        this.layoutRes = R.layout.kryptanium_adapter_item_liker;
        this.lastQueryTime = lastQueryTime;
        this.selectable = selectable;
        this.setListener(listener);
        this.model = info;
        ImageCacheManager.getInstance();
        lifecycle = new ImageLoader(this, ImageCacheManager.getThumbnailCache());
        // The avatar shows this drawable until PageUtils.loadAvatar has fetched the real image.
        lifecycle.setPlaceholder(R.drawable.kryptanium_default_icon_head);
    }


    @Override
    public Object createTag(View view) {
        LikerHolder holder = new LikerHolder();
        holder.rootView = view;
        SdkCore.getCurrentContext();
        holder.avatarImage = (ImageView) view.findViewById(R.id.kt_item_avatar);
        holder.nicknameText = (TextView) view.findViewById(R.id.kt_item_nickname);
        holder.timeText = (TextView) view.findViewById(R.id.kt_item_time);
        holder.contentText = (KTEmojiText) view.findViewById(R.id.kt_item_content);
        return holder;
    }

    @Override
    public void onBound(Object tag, boolean resume) {
        final LikerHolder holder = (LikerHolder) tag;
        UserInfo2 info = (UserInfo2) this.model;
        // info is the same object cast from model, so this check also guards every info access
        // below.
        if (this.model != null) {
            Context context = SdkCore.getCurrentContext();
            holder.nicknameText.setText(info.nickname);
            // The builder holds the type label, and each branch appends a single space-prefixed
            // detail before handing the whole text to setImageText.
            StringBuilder stringBuilder = new StringBuilder();
            // Made visible on every bind because the default branch hides it, and a later bind of
            // a known type must show it again.
            holder.contentText.setVisibility(View.VISIBLE);
            // A missing original or an empty type skips the label entirely and shows only the
            // removed text.
            if(info.original != null && !TextUtils.isEmpty(info.original.type)){
                switch (info.original.type){
                    case "topic":
                        stringBuilder.append(SdkCore.getCurrentContext().getString(R.string.kt_original_topic));
                        // The title is tested both raw and trimmed, so a title of only spaces,
                        // such as "   ", falls through to the content check.
                        if(!TextUtils.isEmpty(info.original.topic.title)&& !TextUtils.isEmpty(info.original.topic.title.trim())){
                            holder.contentText.setImageText(stringBuilder.append(" "+info.original.topic.title.trim()));
                        }
                        else if(!TextUtils.isEmpty(info.original.topic.content)) {
                            holder.contentText.setImageText(stringBuilder.append(" " + info.original.topic.content));
                        }
                        else if(TextUtils.isEmpty(info.original.topic.text)&&(info.original.topic.images == null||info.original.topic.images.size()<=0)){
                            // The video label needs both a video and video support. If
                            // either is missing, the removed text is shown instead.
                            if(info.original.topic.video!=null && FeatureFlags.VideoSupport.isSupported()) {
                                holder.contentText.setImageText(stringBuilder.append(" [" + SdkCore.getCurrentContext().getString(R.string.kt_video) + "]"));
                            } else {
                                holder.contentText.setImageText(stringBuilder.append(" " + SdkCore.getCurrentContext().getString(R.string.kt_content_already_removed)));
                            }
                        }else{
                            // Reached when title and content are empty but text is non-empty or
                            // images has at least one entry; it appends the bracketed image label.
                            holder.contentText.setImageText(stringBuilder.append(" [" + SdkCore.getCurrentContext().getString(R.string.kt_tip_chattype_image) + "]"));
                        }
                        break;
                    case "reply":
                        stringBuilder.append( SdkCore.getCurrentContext().getString(R.string.kt_original_reply));
                        // Replies use content first, then the image label if any images exist, and
                        // finally the removed text.
                        if(!TextUtils.isEmpty(info.original.reply.content)){
                            holder.contentText.setImageText(stringBuilder.append(" "+info.original.reply.content));
                        }else{
                            if (info.original.reply.images != null && info.original.reply.images.size() > 0){
                                holder.contentText.setImageText(stringBuilder.append(" [" + SdkCore.getCurrentContext().getString(R.string.kt_tip_chattype_image) + "]"));

                            } else {
                                holder.contentText.setImageText(stringBuilder.append(" " + SdkCore.getCurrentContext().getString(R.string.kt_content_already_removed)));
                            }
                        }
                        break;
                    // An unrecognised type hides the summary line and leaves the builder unused.
                    default:
                        holder.contentText.setVisibility(View.GONE);
                }
            }else {
                holder.contentText.setImageText(SdkCore.getCurrentContext().getString(R.string.kt_content_already_removed));
            }
            if(LoginManager.isLoggedIn()){


            }
            // Prefixing "" turns the formatter's result into the String given to setText.
            holder.timeText.setText(""+ Tools.formatRelativeTime(context,info.createTime,false));
            PageUtils.loadAvatar(info.avatarUrl,lifecycle,holder.avatarImage,resume);
        }
        // The same cached listener is set on the row each time, while a new avatar listener is
        // created on every bind.
        holder.rootView.setOnClickListener(getItemClickListener());
        // 1: avatar clicked
        holder.avatarImage.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                notifyListener(1, model);
            }
        });
    }

    public View.OnClickListener topicClickListener;

    /**
     * Created lazily once and kept in topicClickListener, so every bind of this item attaches the
     * same instance.
     */
    public View.OnClickListener getItemClickListener() {
        if (topicClickListener == null) {
            // 2: item clicked
            topicClickListener = new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    notifyListener(2, model);
                }
            };
        }
        return topicClickListener;
    }

    /**
     * Filled once by createTag and returned to onBound as its tag.
     */
    static class LikerHolder {

        View rootView;
        ImageView avatarImage;
        TextView nicknameText;
        TextView timeText;
        KTEmojiText contentText;
    }
}
