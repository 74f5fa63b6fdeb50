/*
 * Shows either the rules for earning influence or the explanation of influence levels, as a list
 * whose header card holds the viewed user's avatar, overall rank, points and growth. The
 * constructor fixes the user, whether this is the viewer's own profile, and the intentType mode,
 * and both configurePage and onResult branch on that mode. Opening the view shows a loading state
 * and starts the notes request. onResult is that request's callback: it inflates the header, fills
 * the list, then binds the header through bindData. Tapping the avatar opens an image preview, and
 * tapping the rank row opens the influencers ranking.
 */
package com.elmetia.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.adapter.InfluencePointAdapter;
import com.elmetia.cache.Request;
import com.elmetia.common.AppUtils;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppConfig;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.ui.api.MessageApi;
import com.elmetia.i.page.BaseListPage;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.influencers.InfluencersPage;
import com.elmetia.login.LoginManager;
import com.elmetia.model.ImageItem;
import com.elmetia.model.InfluenceText;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.UserInfo2;
import com.elmetia.sdk.R;
import com.elmetia.util.DeviceUtils;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;

/**
 * 玩家影响力说明及我的排行
 *
 */
public class AboutInfluencePage extends BaseListPage implements Observer {
	/**
	 * Set only from the intent extra "is_myprofile". It controls the growth-rate row and the rank
	 * link in bindData, whatever user userInfo holds.
	 */
	public boolean isMyProfile;//是否是登陆用户自己
	public UserInfo2 userInfo;// 用户信息
	public int intentType;//进入查看影响力的方式,0获取影响力点数规则，1查看影响力等级说明,默认为0
	public View headerView;

	public AboutInfluencePage(Context context, Intent data, HashMap<String, Object> extras) {
		super(context, data, extras);
		if (extras != null) {
			// The "mode" extra must be a UserInfo2 or the cast throws. When it is absent, the
			// logged-in user is used below, so userInfo stays null only if getLoginUser returns
			// null.
			userInfo = (UserInfo2) extras.get("mode");
		}
		if (userInfo == null) {
			userInfo = LoginManager.getLoginUser();
		}
		// A null intent gives false here and leaves intentType at 0, the point-rules mode.
		this.isMyProfile = (data != null && data.getBooleanExtra("is_myprofile", false));
		if (data != null) {
			intentType = data.getIntExtra("intent_type", 0);
		}
	}

	@Override
	public void configurePage(PageConfig config) {
		super.configurePage(config);
		config.layoutResId = R.layout.kryptanium_about_influence_point_layout;

		// intentType 0 gets the point-rules id and the ranking title. Every other value gets the
		// influence-explanation id and title.
		if (intentType == 0) {
			config.pageId = "about_influence_point";
		} else {
			config.pageId = "about_influence";
		}

		config.hideCloseButton = true;
		config.titleBarConfig = new TitleBarHelper.TitleBarConfig();
		config.titleBarConfig.showBack = true;
		if(intentType == 0) {
			config.titleBarConfig.title = context.getString(R.string.kt_influence_rank);
		}else {
			config.titleBarConfig.title = context.getString(R.string.kt_about_Influence);
		}
		
		config.clickIds = new int[]{ R.id.kt_item_avatar, R.id.kryptanium_see_rank_layout };
	}

	@Override
	public void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
		if (contentView != null) {
			// Loading stays visible until onResult hides it. A null contentView skips the request
			// altogether.
			super.showLoading();
			loadData();
		}
	}
	
	@Override
	public void onViewClick(View view) {

		// The preview receives a single ImageItem built from the avatar URL, and the intent flag
		// turns off downloading.
		if (R.id.kt_item_avatar == view.getId()) {
			HashMap<String, Object> extras = new HashMap<String, Object>();
			ImageItem image = new ImageItem();
			image.url = userInfo.avatarUrl;
			extras.put("image_single_url", image);
			Intent data = new Intent();
			data.putExtra("is_show_download", false);
			PageUtils.showImagePreview(data, extras, this);
		} else if (R.id.kryptanium_see_rank_layout == view.getId()) {
			Intent intent = new Intent();
			InfluencersPage page = new InfluencersPage(context, intent, null);
			super.openPage(context, page);
		}
	}

	/**
	 * Fills an already inflated header view. The see-rank row at the end is handled even when
	 * userInfo is null.
	 */
	public void bindData(View view) {
		if (userInfo != null) {
			ImageView avatarImageView = (ImageView) view.findViewById(R.id.kt_item_avatar);
			// With an empty avatar URL no loader is built, and null is passed to loadAvatarSized.
			ImageLoader imageLoader = !TextUtils.isEmpty(userInfo.avatarUrl) ? new ImageLoader(avatarImageView, ImageCacheManager.getNormalImageCache()) : null;
			PageUtils.loadAvatarSized(userInfo.avatarUrl, imageLoader, avatarImageView, false, AppConfig.largeIconSize);
			TextView rank = (TextView) view.findViewById(R.id.kt_user_influence_rank);
			// A rank of 0 counts as unranked and hides the rank line.
			if (userInfo.overallRank.rank != 0L) {
				rank.setText("No." + AppUtils.formatWithSeparator(userInfo.overallRank.rank, ',', 3));
			} else {
				rank.setVisibility(View.GONE);
			}
			TextView rankLowerInAllPlayers = (TextView) view.findViewById(R.id.kt_user_influence_rank_in_all_player);
			if (userInfo.overallRank.rank != 0L && userInfo.overallRank.totalPlayers != 0) {
				int percentTop = 0;
				if (userInfo.overallRank.totalPlayers != 0) {
					// Integer division turns the rank into a whole percentile. Rank 30 of 200
					// gives 15, shown as top 15%. Rank 180 of 200 gives 90, which is above 50, so
					// the lower branch shows 10%.
					percentTop = (int) userInfo.overallRank.rank * 100 / userInfo.overallRank.totalPlayers;
				}
				if (percentTop > 50) {
					// 显示在后百分之多少
					int percent = 100 - percentTop;
					// Last place gives percentTop 100, so percent is 0 here. It is raised to 1 so
					// the text never reads lower 0%.
					if (percent == 0) {
						percent = 1;
					}
					rankLowerInAllPlayers.setText(AppUtils.formatString(SdkCore.getCurrentContext().getString(R.string.kt_you_rank_lower), AppUtils.formatWithSeparator(userInfo.overallRank.rank, ',', 3), percent));
				} else {
					// 显示在前百分之多少
					rankLowerInAllPlayers.setText(AppUtils.formatString(SdkCore.getCurrentContext().getString(R.string.kt_you_rank_top), AppUtils.formatWithSeparator(userInfo.overallRank.rank, ',', 3), percentTop));
				}
			} else {
				rankLowerInAllPlayers.setVisibility(View.GONE);
			}
			TextView userInfluenceTextView = (TextView) view.findViewById(R.id.kt_influence_points);
			userInfluenceTextView.setText(PageUtils.formatInfluencePoints(userInfo, true));
			TextView growthRate = (TextView) view.findViewById(R.id.kt_growth_rate);
			ImageView ktGrowthRateIcon = (ImageView) view.findViewById(R.id.kt_growth_rate_icon);
			if (isMyProfile) {
				ktGrowthRateIcon.setVisibility(View.VISIBLE);
				growthRate.setVisibility(View.VISIBLE);
				// The threshold is 50, not 0. A value of 51 gets the green up icon, while 50 and
				// every lower value, positive ones included, get the red down icon.
				if (userInfo.growthRate > 50) {
					ktGrowthRateIcon.setImageResource(R.drawable.kt_growth_up_img);
					growthRate.setTextColor(Color.parseColor("#FF16AE2B"));
				} else {
					ktGrowthRateIcon.setImageResource(R.drawable.kt_growth_down_img);
					growthRate.setTextColor(Color.parseColor("#FFEF354F"));
				}
				Context context = SdkCore.getCurrentContext();
				if (DeviceUtils.isRtl(context)) {
					// 右对齐语言下，负数在负号后加方向标记，保证显示顺序
					if (userInfo.growthRate >= 0) {
						growthRate.setText(userInfo.growthRate + "%");
					} else {
						// For -12 this writes the minus sign, then the mark, then "12%".
						growthRate.setText("-" + "\u200E" + Math.abs(userInfo.growthRate) + "%");
					}
				} else {
					growthRate.setText(userInfo.growthRate + "%");
				}
			} else {
				ktGrowthRateIcon.setVisibility(View.GONE);
				growthRate.setVisibility(View.GONE);
			}
			
			TextView ktUserTopic = (TextView) view.findViewById(R.id.kt_count);
			if (ktUserTopic != null) {
				ktUserTopic.setText(context.getString(R.string.kt_topics) + " " + userInfo.topicCount);
			}
		}
		// The see-rank row is offered only on the user's own profile. Otherwise it is removed from
		// the layout with GONE.
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.kryptanium_see_rank_layout);
		if (isMyProfile) {
			ll.setOnTouchListener(new TouchListener());
		} else {
			ll.setVisibility(View.GONE);
		}
	}

	/** 请求影响力说明列表 */
	@Override
	public void loadData() {
		
		// The page itself is the callback, so the answer arrives in onResult. The id is registered
		// with the base page as a request tag.
		int requestId = MessageApi.requestInfluenceNotes(this);
		super.addRequestTag(requestId);
	}

	@Override
	public void onResult(Request request, boolean succeeded, Object result, Object extra) {
		// A result can arrive after the page is destroyed, and returning early keeps it away from
		// views that are gone.
		if (super.isDestroyed()) {
			return;
		}
		super.hideLoading();
		if (succeeded) {
			Paginator influenceNotes = (Paginator) result;
			ArrayList<AbstractItem> items = new ArrayList<AbstractItem>();
			ArrayList<JsonParsable> itemList = new ArrayList<JsonParsable>();
			// A null paginator on success skips all list and header building, and the page is only
			// shown.
			if (influenceNotes != null) {
				itemList.addAll(influenceNotes.getItems());
				final View contentView = this.contentView;
				LayoutInflater inflater = LayoutInflater.from(this.context);
				headerView = inflater.inflate(R.layout.kt_about_influence_header, null, false);
				View scoreView = headerView.findViewById(R.id.kt_about_influence_score);
				View pointView = headerView.findViewById(R.id.kt_about_influence_point);

				// Mode 0 shows the point section and hides the score section. Any other mode does
				// the reverse.
				if (intentType == 0) {
					if (scoreView != null) {
						scoreView.setVisibility(View.GONE);
					}
					if (pointView != null) {
						pointView.setVisibility(View.VISIBLE);
					}
				} else {
					if (scoreView != null) {
						scoreView.setVisibility(View.VISIBLE);
					}
					if (pointView != null) {
						pointView.setVisibility(View.GONE);
					}
				}
				listView = (ListView) contentView.findViewById(R.id.kt_list);
				PageUtils.addListHeader(listView, headerView);
				bindClickListeners(contentView);
				/** 取消listView 的焦点驱动 */
				listView.setFocusable(false);

				// Each note must be an InfluenceText or the cast throws. Each one is wrapped as an
				// InfluencePointAdapter row for PostListAdapter.
				for (JsonParsable item : itemList) {
					InfluenceText text = (InfluenceText) item;
					AbstractItem aItem = new InfluencePointAdapter(null, text);
					items.add(aItem);

				}
				PostListAdapter mAdapter = new PostListAdapter(this.context, listView, items);

				/** 将适配器绑定到ListView */
				listView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				super.hideLoading();
				// bindData runs only after headerView has been inflated earlier in this call.
				bindData(headerView);
				super.show();
			}
			super.show();
		} else {
			// A failed request hides the page instead of showing an error.
			super.hide();
		}
	}

}
