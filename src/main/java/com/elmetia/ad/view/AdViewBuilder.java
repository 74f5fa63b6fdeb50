/*
 * Builds the native view for one promotion unit. It picks a layout from the unit's layout type
 * (banner, large banner, card, fullscreen, popup or page) and the Boolean flags in the options
 * map, then fills the title, subtitle, content, button, ad label, icon and main image. The unit's
 * texts are read by index: 1 title, 2 subtitle, 3 content, 4 icon URL, 5 image URL. The found
 * views come back in an array for the caller, and null means the unit can't be shown in that
 * layout. Images load asynchronously from the icon cache.
 */
package com.elmetia.ad.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.ads.PromoteTag;
import com.elmetia.ads.PromoteUnit;
import com.elmetia.ads.PromotionManager;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.context.AppConfig;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.image.ImageLoader;
import com.elmetia.sdk.R;
import com.elmetia.util.ViewUtils;
import com.elmetia.widget.KTRoundRectImageView;

import java.util.Map;

public class AdViewBuilder implements PromoteTag {
	public static AdViewBuilder instance;

	public static AdViewBuilder getInstance() {
		if (instance == null)
			instance = new AdViewBuilder();

		return instance;
	}

	public static String roundRectBgKey = "roundrect_bg";
	public static String imageIndentKey = "image_indent";
	public static String bannerLargeKey = "banner_large";

	/**
	 * A null view is ignored, and empty or null text hides the view with GONE so it takes no
	 * space.
	 */
	public static void setTextOrHide(TextView view, CharSequence text) {
		if (view != null) {
			if (!TextUtils.isEmpty(text)) {
				view.setVisibility(View.VISIBLE);
				view.setText(text);
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}

	public View[] buildViews(Context context, PromoteUnit promoteUnit,
			Map options) {
		// 0: root view, 1: ad_title, 2: app_image, 3: ad_content,
		// 4: ad_button, 5: ad_icon, 6: ad_subtitle
		View[] views = null;
		int viewType = promoteUnit.getViewType();
		String layoutType = promoteUnit.manager.config.layout;
		CharSequence icon = promoteUnit.getText(4);
		CharSequence image = promoteUnit.getText(5);
		boolean isBanner = "banner".equals(layoutType);
		// This is true only for a banner layout whose options map holds bannerLargeKey as Boolean
		// true; any other value type there throws ClassCastException. A large banner is then no
		// longer treated as a plain banner.
		boolean hasLargeBannerTag = !isBanner
				|| options == null
				|| !options.containsKey(bannerLargeKey)
				|| !((Boolean) options.get(bannerLargeKey)).booleanValue() ? false
				: true;
		isBanner = isBanner && !hasLargeBannerTag;

		// A plain banner with no icon URL skips everything, and the method returns null.
		if (!isBanner || !TextUtils.isEmpty(icon)) {
			boolean isCard = "card".equals(layoutType);
			boolean isPopup = "popup".equals(layoutType);
			boolean isFullscreen = "fullscreen".equals(layoutType);
			boolean isPage = "page".equals(layoutType);
			boolean hasImageIndentTag = false;
			if (options == null || !options.containsKey(imageIndentKey)
					|| !((Boolean) options.get(imageIndentKey)).booleanValue()) {
			} else {
				hasImageIndentTag = true;
			}

			// When title (text 1) and content (text 3) are both empty, banners return null below,
			// the icon stays hidden, and fullscreen hides its button and text block.
			boolean hasNoTitleOrContent = (TextUtils.isEmpty(promoteUnit
					.getText(3))) && (TextUtils.isEmpty(promoteUnit.getText(1)));

			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			views = new View[8];
			int layout = 0;
			if (isBanner) {
				if (hasNoTitleOrContent) {
					return null;
				}

				layout = R.layout.kt_ad_install_banner_layout;
			} else if (hasLargeBannerTag) {
				if (hasNoTitleOrContent) {
					return null;
				}

				layout = R.layout.kt_ad_install_banner_large_layout;
			} else if (isCard) {
				if (hasImageIndentTag) {
					layout = R.layout.kt_ad_install_card_layout_imageindent;
				} else {
					layout = R.layout.kt_ad_install_card_layout;
				}
			} else if (isFullscreen) {
				layout = R.layout.kt_ad_install_fullscreen_layout;
			} else if (isPopup) {
				layout = R.layout.kt_ad_install_popup_layout;
			} else if (isPage) {
				layout = R.layout.kt_ad_install_page_layout;
			}

			// A layout type not handled above yields null.
			if (layout == 0)
				return null;

			View contentView = inflater.inflate(layout, null);
			views[0] = contentView;

			if (views != null) {
				Resources res = context.getResources();

				boolean hasRoundRect = false;
				if (options == null || !options.containsKey(roundRectBgKey)
						|| !((Boolean) options.get(roundRectBgKey))
								.booleanValue()) {
				} else {
					hasRoundRect = true;
				}

				// isBanner is already false for large banners, so only plain banners and cards get
				// the rounded background. Its horizontal padding is card padding plus card margin
				// on each side.
				if (hasRoundRect && (isBanner || isCard)) {
					contentView
							.setBackgroundResource(R.drawable.kryptanium_card_bg_with_padding);
					int hpadding = res
							.getDimensionPixelSize(R.dimen.kt_card_hpadding)
							+ res.getDimensionPixelSize(R.dimen.kt_card_hmargin);
					int vpadding = res
							.getDimensionPixelOffset(R.dimen.kt_card_vpadding);
					contentView.setPadding(hpadding, vpadding, hpadding,
							vpadding);
				}

				TextView adTag = (TextView) contentView
						.findViewById(R.id.kt_ad_flag);
				String resServiceName = PromotionManager.getDisplayName(promoteUnit.getServiceName());
				resServiceName = TextUtils.isEmpty(resServiceName) ? promoteUnit.getServiceName() : resServiceName;
				// The label is the ad string, a space and the display name, falling back to the
				// raw service name when there is no display name.
				adTag.setText(context.getString(R.string.kt_ad) + " " + resServiceName);
				views[1] = contentView.findViewById(R.id.kt_ad_title);
				setTextOrHide((TextView) views[1], promoteUnit.getText(1));

				views[6] = contentView.findViewById(R.id.kt_ad_subtitle);
				setTextOrHide((TextView) views[6], promoteUnit.getText(2));

				CharSequence content = promoteUnit.getText(3);
				// A large banner without content gets two blank lines, so setTextOrHide keeps the
				// content view visible and occupying space.
				if (hasLargeBannerTag && TextUtils.isEmpty(content)) {
					content = "\n\n";
				}

				views[3] = contentView.findViewById(R.id.kt_ad_content);
				setTextOrHide((TextView) views[3], content);

				views[4] = contentView.findViewById(R.id.kt_ad_button);
				// The button reads download for view type 1 and open for any other type.
				setTextOrHide(
						(TextView) views[4],
						context.getString(viewType == 1 ? R.string.kt_ad_download
								: R.string.kt_ad_open));

				views[5] = contentView.findViewById(R.id.kt_ad_icon);

				if (views[5] instanceof KTRoundRectImageView) {
					KTRoundRectImageView rrImage = (KTRoundRectImageView) views[5];
					rrImage.setRadius(ViewUtils.dpToPx(context, 8.0F));
				}

				if (isBanner && TextUtils.isEmpty(icon))
					icon = image;

				// The icon is loaded only for a URL starting with http, and it is requested as a
				// square of albumThumbnailSize pixels.
				boolean hasIcon = icon != null
						&& !hasNoTitleOrContent
						&& icon.toString().startsWith("http");
				if (views[5] != null && hasIcon) {
					views[5].setVisibility(View.VISIBLE);
					ImageLoader iconLoader = new ImageLoader(
							(ImageView) views[5], ImageCacheManager.getIconCache());
					iconLoader.setImageType(-1);
					com.elmetia.af.image.ImageLoader.RequestKey key = new com.elmetia.af.image.ImageLoader.RequestKey();
					key.url = icon.toString();
					key.width = AppConfig.albumThumbnailSize;
					key.height = AppConfig.albumThumbnailSize;
					key.sized = true;
					iconLoader.load(key, views[5], true);
				} else if (views[5] != null) {
					views[5].setVisibility(View.GONE);
				}

				views[2] = contentView.findViewById(R.id.kt_app_image);

				// The main image loads only for a URL starting with http. The default request is
				// 1280 square, and card, popup and large banner lower it to 720.
				if (!(views[2] == null || image == null || !image.toString()
						.startsWith("http"))) {
					ImageLoader imageLoader = null;
					views[2].setVisibility(View.VISIBLE);
					com.elmetia.af.image.ImageLoader.RequestKey key = new com.elmetia.af.image.ImageLoader.RequestKey();
					key.url = image.toString();
					key.width = 1280;
					key.height = 1280;
					AdImageLoader.ImageOptions imageOption = new AdImageLoader.ImageOptions();

					if (isFullscreen) {
						imageOption.minWidth = imageOption.maxWidth = res
								.getDisplayMetrics().widthPixels;
					} else if (isPage) {
						imageOption.maxWidth = ScreenInfo.bounds.width();
						imageOption.minWidth = imageOption.maxWidth;
						// Page images appear 500 ms after loading.
						imageOption.delayMillis = 500;
					} else if (isCard) {
						key.width = 720;
						key.height = 720;
						imageOption.maxWidth = ScreenInfo.cardWidth;
						if (!hasRoundRect) {
							imageOption.maxWidth += res
									.getDimensionPixelSize(R.dimen.kt_card_hmargin) * 2;
						}
						if (hasImageIndentTag && hasIcon) {
							imageOption.maxWidth -= res.getDimensionPixelSize(R.dimen.kt_icon_width) + res.getDimensionPixelSize(R.dimen.kt_content_padding);
						}
						imageOption.minWidth = imageOption.maxWidth;
						// The card's height cap is two thirds of the longer window side, so a
						// 1080x1920 window gives 1920*2/3 = 1280. Width starts at cardWidth, gains
						// two margins without the rounded background, and loses icon width plus
						// padding when the image is indented beside an icon.
						imageOption.maxHeight = Math.max(
								ScreenInfo.windowFrame.width(),
								ScreenInfo.windowFrame.height()) * 2 / 3;
					} else if (isPopup) {
						key.width = 720;
						key.height = 720;
						// The popup's width is 80% of the smaller screen side on large screens and
						// 90% otherwise; a 1080 side gives 9*1080/10 = 972.
						imageOption.minWidth = imageOption.maxWidth = (ScreenInfo.isLargeScreen ? 8 : 9)
								* Math.min(ScreenInfo.bounds.width(),
										ScreenInfo.bounds.height())
								/ 10;
					} else if (hasLargeBannerTag) {
						key.width = 720;
						key.height = 720;
					}
					// Banner using default

					key.sized = true;
					com.elmetia.af.image.ImageLoader ic = null;

					// Large banners use the plain loader, so their image view is not resized.
					// Every other layout goes through AdImageLoader with the options above, and a
					// plain banner leaves all of those options at zero.
					if (hasLargeBannerTag) {
						ic = ImageCacheManager.getIconCache();
						imageLoader = new ImageLoader((ImageView) views[2],
								ic);
					} else {
						ic = ImageCacheManager.getIconCache();
						imageLoader = new AdImageLoader((ImageView) views[2],
								ic, imageOption);
					}

					imageLoader.setImageType(-1);
					imageLoader.load(key, views[2], true);
				} else if (views[2] != null) {
					views[2].setVisibility(View.GONE);
				}

				// A fullscreen ad with no title and no content shows only its image, because the
				// button and the text block are hidden.
				if (isFullscreen && hasNoTitleOrContent) {
					if (views[4] != null) {
						views[4].setVisibility(View.GONE);
					}

					View ktcontent = contentView.findViewById(R.id.kt_content);
					if (ktcontent != null)
						ktcontent.setVisibility(View.GONE);
				}
			}
		}

		return views;
	}
}
