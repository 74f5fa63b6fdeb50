/*
 * Binds one option row of a vote attached to a topic. The constructor copies what the row needs
 * from the topic's vote result: option text, image, vote count, total, and whether this option was
 * voted. It also links the option to its matching entry in voteResult.topics, if there is one; an
 * option without an entry is shown as removed and ignores selection taps. onBound draws a
 * selection view with a check box while the vote is open. Once the vote has ended, or when
 * topic.stats.count is zero or less, it draws a results view with count, percent and a
 * proportional bar instead. Selection taps reach the listener as action 1 (chosen) or 2
 * (unchosen), and image taps as action 3.
 */
package com.elmetia.adapter;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.common.AppUtils;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppConfig;
import com.elmetia.context.SdkCore;
import com.elmetia.context.FeatureFlags;
import com.elmetia.context.FeatureGate;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.model.Author;
import com.elmetia.model.TopicInfo;
import com.elmetia.model.VoteResult;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.util.DeviceUtils;

import java.util.ArrayList;

/**
 * The Vote item
 */
public class VoteOptionItem extends AbstractItem {

    public boolean checked;
    public boolean voted;
    public boolean forceHighlight;
    public boolean noOptionImages;

    /**
     * Zero-based position in the option list; the title shows it one-based.
     */
    public int optionIndex;
    public int voteMode;
    /**
     * 2 when topic.stats.count is zero or less, 1 when the vote has ended, 0 otherwise; only 0
     * shows the selectable view.
     */
    public int displayMode;
    /**
     * Equals currentOptionId when voteResult.topics has an entry for this option, otherwise 0;
     * several display and click paths compare the two.
     */
    public int selectedValue;
    public int currentOptionId;
    public int userAnswerId;
    public int totalVotes;
    public int voteCount;

    public String optionText;
    public String imageUrl;

    public Author owner;
    public TopicInfo matchedItem;
    public TopicInfo vote;
    public ArrayList selectedValues;

    /**
     * Static, so every VoteOptionItem shares it; each constructor call resets it to false.
     */
    public static boolean clickDisabled;

    /**
     * Builds one row for option optionIndex of the topic's vote. optionIndex must be a valid index
     * into both voteResult.options and voteResult.results, which are read side by side.
     */
    public VoteOptionItem(ItemActionListener listener, TopicInfo topic, int optionIndex, boolean checked, boolean forceHighlight) {
        layoutRes = R.layout.kt_vote_item;
        super.setListener(listener);
        this.optionIndex = optionIndex;
        model = topic.voteResult.options.get(optionIndex);
        vote = topic;
        this.forceHighlight = forceHighlight;

        // For each option i, selectedValues[i] starts at 0 and becomes the option id when some
        // entry of voteResult.topics has that id as its topicId. For example, options with ids 7
        // and 9 and one topic entry with topicId 9 give [0, 9]. The loop leaves currentOptionId at
        // the last option's id, so it is set again below.
        selectedValues = new ArrayList();
        for (int i = 0; i < topic.voteResult.options.size(); i++) {
            currentOptionId = (topic.voteResult.options.get(i)).id;
            selectedValues.add(0);

            for (int j = 0; j < topic.voteResult.topics.size(); j++) {
                userAnswerId = (int) topic.voteResult.topics.get(j).topicId;
                if (currentOptionId == userAnswerId) {
                    selectedValues.set(i, userAnswerId);
                }
            }
        }

        selectedValue = Integer.parseInt(String.valueOf(selectedValues.get(optionIndex)));
        currentOptionId = topic.voteResult.options.get(optionIndex).id;
        // The first topic entry whose topicId matches this option supplies owner and matchedItem,
        // which openDetail uses; with no match both stay null.
        for (TopicInfo item : topic.voteResult.topics) {
            if (item.topicId == ((VoteResult.VoteOption) model).id) {
                owner = item.video;
                matchedItem = item;
                break;
            }
        }

        ImageCacheManager manager = ImageCacheManager.getInstance();
        com.elmetia.af.image.ImageLoader cache = manager.getThumbnailCache();
        lifecycle = new ImageLoader(this, cache);
        voteMode = topic.voteResult.mode;
        if (topic.stats.count <= 0) {
            displayMode = 2;
        } else if (topic.voteResult.ended) {
            displayMode = 1;
        } else {
            displayMode = 0;
        }
        voted = topic.voteResult.results.get(optionIndex).voted;
        totalVotes = topic.voteResult.totalVotes;
        voteCount = topic.voteResult.results.get(optionIndex).count;
        imageUrl = topic.voteResult.options.get(optionIndex).imageUrl;
        optionText = topic.voteResult.options.get(optionIndex).text;
        // Computed over all options, so a row without an image can tell whether the vote uses
        // images at all.
        noOptionImages = hasNoOptionImage(topic);
        this.checked = checked;
        clickDisabled = false;
    }

    @Override
    public Object createTag(View c) {
        VoteViewHolder holder = new VoteViewHolder();
        holder.thumbnail = (ImageView) c.findViewById(R.id.kryptanium_vote_images);
        holder.videoPlay = (ImageView) c.findViewById(R.id.kryptanium_vote_video_play);
        holder.videoPlayMask = (ImageView) c.findViewById(R.id.kryptanium_vote_video_play_mask);
        holder.title = (TextView) c.findViewById(R.id.kryptanium_vote_title);
        holder.check = (CheckBox) c.findViewById(R.id.kryptanium_vote_check);
        holder.bar = (TextView) c.findViewById(R.id.kryptanium_vote_bar);
        holder.percent = (TextView) c.findViewById(R.id.kryptanium_vote_percent);
        holder.layout = (LinearLayout) c.findViewById(R.id.kryptanium_vote_layout);
        holder.root = c;
        return holder;
    }

    @Override
    public void onBound(Object tag, boolean scrollFast) {
        VoteResult.VoteOption option = (VoteResult.VoteOption) model;
        final VoteViewHolder holder = (VoteViewHolder) tag;
        if (option.kind == 1)
            holder.videoPlay.setVisibility(View.VISIBLE);
        else
            holder.videoPlay.setVisibility(View.GONE);
        // A vote with no images anywhere hides the thumbnail. An option with an image loads it at
        // largeIconSize. An option without one, in a vote that has images, keeps its space as
        // INVISIBLE.
        if (option != null && holder != null) {
            if (noOptionImages) {
                holder.thumbnail.setVisibility(View.GONE);
            } else if (!TextUtils.isEmpty(imageUrl)) {
                String result = AppUtils.buildImageUrl(imageUrl, AppConfig.largeIconSize, AppConfig.largeIconSize);
                lifecycle.loadImage(result, holder.thumbnail, !scrollFast);
                holder.thumbnail.setVisibility(View.VISIBLE);
            } else {
                holder.thumbnail.setVisibility(View.INVISIBLE);
            }
            // In right-to-left layouts a right-to-left mark is put first, so the leading number
            // follows right-to-left ordering.
            if (DeviceUtils.isRtl(SdkCore.getCurrentContext()))
                holder.title.setText("\u200F" + (optionIndex + 1) + ". " + optionText);
            else
                holder.title.setText((optionIndex + 1) + ". " + optionText);
        }
        // Selection view (displayMode 0). voteMode 1 and 2 both hide the bar and title. The
        // percent view then carries the option text. An option without a topic entry gets the
        // removed notice instead, and its thumbnail is hidden and the play mask shown.
        if (displayMode != 2 && displayMode != 1) {
            switch (voteMode) {
                case 1:
                    holder.bar.setVisibility(View.GONE);
                    holder.title.setVisibility(View.GONE);
                    break;
                case 2:
                    holder.bar.setVisibility(View.GONE);
                    holder.title.setVisibility(View.GONE);
                    break;
            }

            holder.percent.setTextAppearance(SdkCore.getCurrentContext(), R.style.kryptanium_menu_text);
            if (currentOptionId == selectedValue) {
                holder.percent.setText(optionText);
                holder.videoPlayMask.setVisibility(View.GONE);
            } else {
                holder.videoPlayMask.setVisibility(View.VISIBLE);
                holder.thumbnail.setVisibility(View.GONE);
                holder.percent.setText(R.string.kt_content_already_removed);
            }
            holder.check.setChecked(checked);
        } else {
            // Results view: an option without a topic entry gets the removed notice as its title,
            // with the thumbnail hidden behind the play mask.
            if (currentOptionId != selectedValue) {
                holder.videoPlayMask.setVisibility(View.VISIBLE);
                holder.thumbnail.setVisibility(View.GONE);
                holder.title.setText(R.string.kt_content_already_removed);
            } else {
                holder.videoPlayMask.setVisibility(View.GONE);
            }
            Resources r = SdkCore.getCurrentContext().getResources();

            // Highlighted when the option was voted, forced or checked, and the voted label is
            // appended. The percent comes from getPercent, e.g. 1234 of 5000 votes gives 24; in
            // right-to-left layouts the percent sign goes before the number.
            if (voted || forceHighlight || checked) {
                holder.layout.setBackgroundColor(r.getColor(R.color.kt_theme_highlighted_item_background));
                if (DeviceUtils.isRtl(SdkCore.getCurrentContext()))
                    holder.percent.setText(AppUtils.formatWithSeparator(voteCount, ',', 3) + " (%" + getPercent() + ")" + SdkCore.getCurrentContext().getString(R.string.kt_voted));
                else
                    holder.percent.setText(AppUtils.formatWithSeparator(voteCount, ',', 3) + " (" + getPercent() + "%)" + SdkCore.getCurrentContext().getString(R.string.kt_voted));
            } else {
                holder.layout.setBackgroundResource(R.drawable.kryptanium_listview_item_bg);
                if (DeviceUtils.isRtl(SdkCore.getCurrentContext()))
                    holder.percent.setText('\u200F' + AppUtils.formatWithSeparator(voteCount, ',', 3) + " (" + '\u0025' + getPercent() + ")");
                else
                    holder.percent.setText(AppUtils.formatWithSeparator(voteCount, ',', 3) + " (" + getPercent() + "%)");
            }
            holder.check.setVisibility(View.GONE);
            holder.percent.setTextAppearance(SdkCore.getCurrentContext(), R.style.kryptanium_secondary_text_light);
            // The bar width scales with this option's share of all votes; see getBarWidth.
            holder.bar.setWidth(getBarWidth());
        }

        final View v = holder.root;
        v.setEnabled(true);
        v.setClickable(true);

        // A video option (kind 1) opens its topic only when it has a topic entry. Any other kind
        // reports its image URL as action 3.
        holder.thumbnail.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (((VoteResult.VoteOption) model).kind == 1) {
                    if (currentOptionId == selectedValue) {
                        openDetail();
                    }
                } else {
                    notifyListener(3, imageUrl);
                }
            }
        });

        // If the shared flag is set at bind time, no row listener is attached. The flag is checked
        // again inside the listener because it can change after binding.
        if (clickDisabled) {
            holder.root.setOnClickListener(null);
        } else {
            holder.root.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    if (!clickDisabled) {
                        // Single-choice mode marks and reports an option only while it is
                        // unchecked, so a second tap does nothing until onEvent action 1 clears
                        // checked.
                        if (voteMode == 1 && !checked) {
                            if (currentOptionId == selectedValue) {
                                checked = true;
                                notifyListener(1, VoteOptionItem.this);
                            }
                        }
                        // Multi-choice mode toggles the check box and reports 1 when it becomes
                        // checked and 2 when it is unchecked; an option without a topic entry is
                        // never toggled.
                        if (voteMode == 2) {
                            if (holder.check.isChecked()) {
                                if (currentOptionId == selectedValue) {
                                    holder.check.setChecked(false);
                                    notifyListener(2, VoteOptionItem.this);
                                }
                            } else {
                                if (currentOptionId == selectedValue) {
                                    holder.check.setChecked(true);
                                    notifyListener(1, VoteOptionItem.this);
                                }
                            }
                        }

                    }
                }

                @Override
                public long resetInterval() {
                    return 200;
                }
            });
        }
    }

    /**
     * Integer percent rounded down, e.g. 7 of 30 votes gives 700 / 30 = 23; the result is 0 when
     * either count is zero or less.
     */
    public int getPercent() {
        if (voteCount > 0 && totalVotes > 0) {
            return voteCount * 100 / totalVotes;
        } else {
            return 0;
        }
    }

    /**
     * Bar width is the screen width minus three card paddings, and also minus the image width when
     * the row has an image. A row without an image, in a vote where other options have one, uses
     * the same reduced width, so the bars in such a vote share one scale. The width is then
     * multiplied by voteCount / totalVotes, e.g. 600px at 1 of 4 votes gives 150.
     */
    public int getBarWidth() {
        int totalWidth;
        int result;
        Resources r = SdkCore.getCurrentContext().getResources();
        if (TextUtils.isEmpty(imageUrl))
            totalWidth = ScreenInfo.bounds.width() - r.getDimensionPixelSize(R.dimen.kt_card_hpadding) * 2 - r.getDimensionPixelSize(R.dimen.kt_card_hpadding);
        else
            totalWidth = ScreenInfo.bounds.width() - r.getDimensionPixelSize(R.dimen.kt_card_hpadding) * 2 - r.getDimensionPixelSize(R.dimen.kt_vote_image_width) - r.getDimensionPixelSize(R.dimen.kt_card_hpadding);
        if (noOptionImages || (!TextUtils.isEmpty(imageUrl))) {
            result = totalWidth;
        } else {
            result = ScreenInfo.bounds.width() - r.getDimensionPixelSize(R.dimen.kt_card_hpadding) * 2 - r.getDimensionPixelSize(R.dimen.kt_vote_image_width) - r.getDimensionPixelSize(R.dimen.kt_card_hpadding);
        }
        return (int) (result * ((double) voteCount / totalVotes));
    }

    /**
     * True when options is null or empty, or when no option has a non-empty imageUrl.
     */
    public boolean hasNoOptionImage(TopicInfo topic) {
        if (topic.voteResult.options != null) {
            for (int i = 0; i < topic.voteResult.options.size(); i++) {
                if (!TextUtils.isEmpty(topic.voteResult.options.get(i).imageUrl)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Gate outcomes named osVersion and plugin both show the same version notice and stop.
     * Otherwise, an option with a topic entry opens the video topic on the main navigator's
     * current page, or shows the removed notice when that entry has no video owner.
     */
    public void openDetail() {
        FeatureGate.Result gate = FeatureFlags.osFlags.evaluate();
        if ("osVersion".equalsIgnoreCase(gate.flagName)) {
            AppUtils.showToastById(R.string.kt_app_version_support);
        } else if ("plugin".equalsIgnoreCase(gate.flagName)) {
            AppUtils.showToastById(R.string.kt_app_version_support);
        } else if (currentOptionId == selectedValue) {
            if (owner == null) {
                // The topic has been deleted
                AppUtils.showToastById(R.string.kt_content_already_removed);
            } else {
                PageUtils.openVideoTopic(owner, matchedItem, (BasePage) ActivityStarter.getMainNavigator().getCurrentPage());
            }
        }
    }

    /**
     * Superclass handling runs first. Action 1 then clears checked, which lets the row be chosen
     * again in single-choice mode.
     */
    @Override
    public void onEvent(int action, int position, Object param) {
        super.onEvent(action, position, param);
        switch (action) {
            case 1:
                checked = false;
                break;

            default:
                break;
        }
    }

    static class VoteViewHolder {
        ImageView thumbnail;
        ImageView videoPlay;
        ImageView videoPlayMask;
        TextView title;
        CheckBox check;
        TextView bar;
        TextView percent;
        LinearLayout layout;
        View root;
    }
}
