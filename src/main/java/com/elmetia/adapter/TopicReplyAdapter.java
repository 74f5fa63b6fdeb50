/*
 * Renders one reply to a topic: author, time, trimmed text, images, a like button, and a short
 * list of sub replies. createTag caches the row's views once, and onBound fills them from the
 * BaseJsonModel and then calls bindSubReplies, which rebuilds the nested rows. Taps go out through
 * notifyListener with action codes. Before the listener is notified, replyTarget and replyTargetId
 * on the model are set to say whether the reply answers this reply or one of its sub replies.
 * onEvent records the last action in pendingAction and refreshes; the next onBound reads
 * pendingAction and resets it to 0.
 */
package com.elmetia.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.util.DeviceUtils;
import com.elmetia.common.Tools;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.Answer;
import com.elmetia.model.BaseJsonModel;
import com.elmetia.model.UserInfo2;
import com.elmetia.sdk.R;
import com.elmetia.draft.SizedImageLoader;
import com.elmetia.topic.create.ContentBinder;
import com.elmetia.widget.IconButton;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;

public class TopicReplyAdapter extends AbstractItem {

    /**
     * Two loaders with their own defaults: thumbnails for the reply and sub-reply avatars, and the
     * normal cache with a small image default. destroy releases both.
     */
    public ImageLoader avatarLoader;
    public ImageLoader imageLoader;
    /**
     * The last action code given to onEvent. Only the value 2 affects the next bind.
     */
    public int pendingAction;
    /**
     * When false, bindSubReplies shows at most two sub replies and always offers the "more" text
     * if there are over two.
     */
    public boolean expanded = false;

    /**
     * The inherited lifecycle loader is sized to ScreenInfo.replyImageSize and is the one passed
     * to the image section.
     */
    public TopicReplyAdapter(ItemActionListener listener, BaseJsonModel model) {
        super.setListener(listener);
        layoutRes = R.layout.kryptanium_adapter_item_topicreply;
        super.model = model;
        avatarLoader = new ImageLoader(this, ImageCacheManager.getThumbnailCache());
        avatarLoader.setDefaultImage(R.drawable.kryptanium_default_icon_head);
        imageLoader = new ImageLoader(this, ImageCacheManager.getNormalImageCache());
        imageLoader.setDefaultImage(R.drawable.kryptanium_default_icon_image_small);
        lifecycle = new SizedImageLoader(this, ImageCacheManager.getNormalImageCache(), ScreenInfo.replyImageSize);
        lifecycle.setDefaultImage(-1);
    }

    @Override
    public Object createTag(View contentView) {
        TopicReplyViewHolder tag = new TopicReplyViewHolder();
        Context context = SdkCore.getCurrentContext();
        tag.itemView = contentView;
        tag.itemLayout = (RelativeLayout) contentView.findViewById(R.id.kryptanium_item_layout);
        tag.avatar = (ImageView) contentView.findViewById(R.id.kt_item_avatar);
        tag.title = (TextView) contentView.findViewById(R.id.kt_item_title);
        tag.time = (TextView) contentView.findViewById(R.id.kt_item_time);
        tag.contentText = (KTEmojiText) contentView.findViewById(R.id.kt_item_content);
        tag.image = (ImageView) contentView.findViewById(R.id.kt_item_image);
        tag.imageGrid = (KTNoScrollGridView) contentView.findViewById(R.id.kt_item_images);
        tag.menuButton = (ImageView) contentView.findViewById(R.id.kt_item_menu);
        tag.likeButton = new IconButton(context, contentView.findViewById(R.id.kt_like));
        tag.likeButton.setIcon(R.drawable.kt_icon_like);
        tag.replyButton = new IconButton(context, contentView.findViewById(R.id.kt_sub_replay));
        tag.replyButton.setIcon(R.drawable.kryptanium_icon_reply);
        tag.subReplyTitle = (TextView) contentView.findViewById(R.id.kt_item_sub_reply_title);
        tag.moreSubReplyText = (TextView) contentView.findViewById(R.id.kt_more_sub_reply_textview);
        tag.subReplyLayout = (LinearLayout) contentView.findViewById(R.id.kryptanium_topic_item_sub_reply);
        return tag;
    }

    @Override
    public boolean isValidTag(Object tag) {
        return tag != null && tag instanceof TopicReplyViewHolder;
    }

    @Override
    public void onBound(Object tag, boolean onFling) {
        BaseJsonModel model = (BaseJsonModel) super.model;
        TopicReplyViewHolder holder = (TopicReplyViewHolder) tag;

        // With no model, the row keeps whatever its views showed before and gets no new click
        // listeners.
        if (model == null) {
            return;
        }
        Context context = SdkCore.getCurrentContext();
        // event 2 means the like state changed since the last bind
        boolean likeChanged = pendingAction == 2;
        // Reset at once, so a later bind that no event preceded reports no like change.
        pendingAction = 0;
        holder.likeButton.setCount(model.likeCount);
        // A likeStatus above zero counts as liked.
        holder.likeButton.setState(context, model.likeStatus > 0, likeChanged);

        ContentBinder.bindUserTags(context, holder.itemView, model.author, false, 0);
        holder.title.setText(model.author.nickname);

        // createTime is multiplied by 1000L, so the product is computed as a long and cannot
        // overflow int.
        holder.time.setText("" + Tools.formatRelativeTime(context, model.createTime * 1000L, false));
        // The content is trimmed before display, and contentText is hidden when nothing is left
        // after trimming.
        holder.contentText.setImageText("" + model.content.trim());
        if (model.content.trim().length() == 0) {
            holder.contentText.setVisibility(View.GONE);
        } else {
            holder.contentText.setVisibility(View.VISIBLE);
        }

        PageUtils.loadAvatar(model.author.avatarUrl, avatarLoader, holder.avatar, onFling);

        // bindImageSection chooses between the single image and the grid for model.images. It uses
        // the lifecycle loader sized to replyImageSize.
        PageUtils.bindImageSection(model.images,
                holder.image,
                holder.imageGrid,
                onFling,
                ScreenInfo.replyImageSize,
                lifecycle,
                listener);

        bindSubReplies(holder, onFling);

        // action codes: 6 menu, 2 like, 10 sub reply, 7 reply to reply, 3 profile
        holder.menuButton.setOnClickListener(createClickListener(6));
        holder.likeButton.getView().setOnClickListener(createClickListener(2));
        holder.replyButton.getView().setOnClickListener(createClickListener(10));
        // Tapping the row and tapping the "more sub replies" text both send action 7.
        holder.itemLayout.setOnClickListener(createClickListener(7));
        holder.moreSubReplyText.setOnClickListener(createClickListener(7));
        holder.avatar.setOnClickListener(createClickListener(3));
    }

    /**
     * Maps a tap to a listener call. Code 3 sends the author rather than the reply. Code 2 becomes
     * 5 when likeStatus is above zero.
     */
    public View.OnClickListener createClickListener(final int action) {
        return new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                switch (action) {
                    case 3:
                        notifyListener(action, ((BaseJsonModel) model).author);
                        break;
                    case 7:
                        ((BaseJsonModel) model).replyTarget = null;
                        ((BaseJsonModel) model).replyTargetId = 0;
                        notifyListener(action, model);
                        break;
                    case 10:
                        ((BaseJsonModel) model).replyTarget = null;
                        ((BaseJsonModel) model).replyTargetId = 0;
                        notifyListener(action, model);
                        break;
                    case 2:
                        // 5 cancels an existing like
                        if (((BaseJsonModel) model).likeStatus > 0) {
                            notifyListener(5, model);
                        } else {
                            notifyListener(2, model);
                        }
                        break;
                    // The menu action notifies the listener and then reaches default, which does
                    // nothing more.
                    case 6:
                        notifyListener(action, model);
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void onEvent(int action, int code, Object data) {

        // Recorded before the switch, so every action is stored, including those the switch
        // ignores.
        pendingAction = action;
        switch (action) {
            case 2:
                super.refresh();
                break;
            case 1:
                super.refresh();
                break;
            case 10:
                // a sub reply was deleted
                Answer reply = (Answer) data;
                ((BaseJsonModel) super.model).subReplies.remove(reply);
                super.refresh();
                break;
            default:
                break;
        }
    }

    /**
     * Releases and nulls both loaders, so calling destroy again skips them; the base class is then
     * torn down.
     */
    @Override
    public void destroy() {
        if (avatarLoader != null) {
            avatarLoader.release();
            avatarLoader = null;
        }
        if (imageLoader != null) {
            imageLoader.release();
            imageLoader = null;
        }
        super.destroy();
    }

    static class TopicReplyViewHolder {
        View itemView;
        ImageView avatar;
        TextView title;
        TextView time;
        KTEmojiText contentText;
        ImageView image;
        KTNoScrollGridView imageGrid;
        ImageView menuButton;
        IconButton likeButton;
        IconButton replyButton;
        TextView subReplyTitle;
        TextView moreSubReplyText;
        LinearLayout subReplyLayout;
        RelativeLayout itemLayout;
    }

    /**
     * Rebuilds the nested reply rows from model.subReplies and decides whether the "more" text is
     * visible.
     */
    public void bindSubReplies(TopicReplyViewHolder holder, boolean onFling) {
        final BaseJsonModel model = (BaseJsonModel) super.model;

        if (holder.subReplyLayout != null) {
            // After removeAllViews the layout has no children, so viewCount below is zero. Every
            // sub reply therefore inflates a new view with listeners tied to its own answer.
            holder.subReplyLayout.removeAllViews();
        }

        if (model.subReplies == null || model.subReplies.isEmpty()) {
            holder.subReplyLayout.setVisibility(View.GONE);
            holder.moreSubReplyText.setVisibility(View.GONE);
            return;
        }
        holder.subReplyLayout.setVisibility(View.VISIBLE);

        // Example: 5 sub replies while collapsed show two rows plus the "more" text. 5 sub replies
        // while expanded show all five, with the "more" text only if remainingSubReplyCount is
        // above zero. 2 sub replies show both rows and no "more" text.
        if (model.subReplies.size() > 2) {
            if (expanded) {
                if (model.remainingSubReplyCount > 0) {
                    holder.moreSubReplyText.setVisibility(View.VISIBLE);
                } else {
                    holder.moreSubReplyText.setVisibility(View.GONE);
                }
            } else {
                holder.moreSubReplyText.setVisibility(View.VISIBLE);
            }
        } else {
            holder.moreSubReplyText.setVisibility(View.GONE);
        }

        int count = 0;
        int viewCount = holder.subReplyLayout.getChildCount();

        for (final Answer answer : model.subReplies) {

            View subReplyView;
            if (count < viewCount) {

                subReplyView = holder.subReplyLayout.getChildAt(count);

            } else {
                LayoutInflater inflater = ((Activity) SdkCore.getCurrentContext()).getLayoutInflater();
                subReplyView = inflater.inflate(R.layout.kryptanium_adapter_item_sub_reply,
                        holder.subReplyLayout,
                        false);

                View itemLayout = subReplyView.findViewById(R.id.kt_item_sub_reply_title_layout);
                View avatarView = subReplyView.findViewById(R.id.kt_item_avatar);

                // A tap on a sub-reply avatar sends action 9 with that answer's author.
                avatarView.setOnClickListener(new ThrottledClickListener() {

                    @Override
                    public void onThrottledClick(View v) {
                        notifyListener(9, answer.author);
                    }
                });

                itemLayout.setOnClickListener(new ThrottledClickListener() {

                    @Override
                    public void onThrottledClick(View v) {
                        // Setting the target to this answer's author and id before sending action
                        // 7 marks the new reply as aimed at this sub reply.
                        model.replyTarget = answer.author;
                        model.replyTargetId = answer.id;
                        notifyListener(7, model);
                    }
                });

                holder.subReplyLayout.addView(subReplyView);
            }
            if (answer == null) {
                subReplyView.setVisibility(View.GONE);
            } else {

                subReplyView.setVisibility(View.VISIBLE);
                KTEmojiText title = (KTEmojiText) subReplyView.findViewById(R.id.kt_item_sub_reply_title);
                final UserInfo2 user2 = answer.replyTo;
                String replyStr = "";
                // When the answer replies to a specific user, the kt_create_reply string, the
                // user's nickname and a space are prepended as the reply part.
                if (user2 != null) {
                    replyStr = SdkCore.getCurrentContext().getString(R.string.kt_create_reply) + " " + user2.nickname + " ";
                }
                // The author's name is followed by ": ". In right-to-left locales U+200F, the
                // right-to-left mark, is put in front so the name is ordered correctly.
                String name = answer.author.nickname + ": ";
                if (DeviceUtils.isRtl(SdkCore.getCurrentContext())) {
                    name = "\u200f" + name;
                }

                String content = answer.content;
                if (!TextUtils.isEmpty(content)) {
                    // Newlines become <br> tags before ContentBinder combines name, reply part and
                    // content.
                    content = content.replaceAll("\n", "<br>");
                    if (DeviceUtils.isRtl(SdkCore.getCurrentContext())) {
                        content = "\u200f" + content;
                    }
                }
                title.setImageText(ContentBinder.buildSubReplyText(name, replyStr, content));
                ImageView avatarView = (ImageView) subReplyView.findViewById(R.id.kt_item_avatar);
                PageUtils.loadAvatar(answer.author.avatarUrl, avatarLoader, avatarView, onFling);
                TextView subReplayTime = ((TextView) subReplyView.findViewById(R.id.kt_item_replytoreply_time));
                subReplayTime.setText(Tools.formatRelativeTime(SdkCore.getCurrentContext(), answer.createTime * 1000L, false));
            }

            count++;
            // Collapsed rows stop after two sub replies, so count never goes past 2 unless
            // expanded is true.
            if (!expanded && count >= 2) {
                break;
            }
        }
    }

    /**
     * Exposes avatarLoader and imageLoader to the base item. After destroy both entries are null.
     */
    @Override
    public ImageLoader[] getChildLifecycles() {
        return new ImageLoader[]{avatarLoader, imageLoader};
    }
}
