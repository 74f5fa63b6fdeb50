/*
 * Builds and places one shared popup menu. showPopupMenu fills an ImageMenu config from
 * MenuParams, inflating the menu from menuResId when none is given, and picks a width from the
 * bounds or from three dimension steps. It then either refreshes the popup that is showing or
 * replaces it with a new MenuDialog. Finally it adjusts the offsets so the menu stays inside
 * params.bounds and shows it below the anchor. showMenuAtItem anchors the menu to a list row, and
 * dismissPopup clears currentPopup; the dismiss listener calls it too.
 */
package com.elmetia.i.page;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.elmetia.context.AbstractItem;
import com.elmetia.context.SdkCore;
import com.elmetia.sdk.R;
import com.elmetia.util.ViewUtils;
import com.elmetia.widget.menu.ActionMenuBuilder;
import com.elmetia.widget.menu.ImageMenu;
import com.elmetia.widget.menu.MenuDialog;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class PopupMenuHelper {

   /**
    * The single popup tracked at a time; dismissPopup and the dismiss listener reset it to null.
    */
   public static MenuDialog currentPopup;

   /**
    * Options for showPopupMenu. That call writes offsetX, offsetY, bounds and popupLayoutId back
    * into the object.
    */
   public static class MenuParams {
      public View anchorView;
      public int offsetX;
      public int offsetY;
      public int gravity;
      public MenuDialog.OnItemSelectedListener styleConfig;
      public int menuResId;
      public Menu menu;
      /**
       * -1 means no item is shown as checked.
       */
      public int checkedItemId = -1;
      public Rect bounds;
      public boolean reuseExisting;
      public boolean matchBoundsWidth;
      public boolean showTitle = true;
      public int popupLayoutId = 0;
      public ImageMenu popupConfig;
      // focusable: the popup takes focus; modal: touches outside reach it; the menu is always
      // placed at its anchor (alignToAnchor).
      public boolean focusable = true, modal = true, alignToAnchor = true;
   }

   public static void showPopupMenu(final Activity eactivity, MenuParams params) {

      // Offsets restart from zero here and are rebuilt by the clamping step further down.
      params.offsetX = 0;
      params.offsetY = 0;

      Resources res = eactivity.getResources();
      int popupWidth = res.getDimensionPixelSize(R.dimen.kryptanium_menu_width);

      // Pop menu dialog
      ImageMenu popupConfig = params.popupConfig;
      if (null == popupConfig) {
         popupConfig = new ImageMenu();
      }
      popupConfig.focusable = params.focusable;
      popupConfig.outsideTouchable = params.modal;

      // Layout and view ids always come from the SDK resources, replacing any on a passed-in
      // config, and popupLayoutId is written back to params.
      popupConfig.layoutId = params.popupLayoutId = R.layout.kryptanium_popup_menu;
      popupConfig.itemsContainerId = R.id.kt_menu_items;
      popupConfig.itemStyle.layoutId = R.layout.kryptanium_menuitem;
      popupConfig.itemStyle.titleId = R.id.kryptanium_menuitem_title;
      popupConfig.itemStyle.iconId = R.id.kryptanium_menuitem_icon;
      popupConfig.itemStyle.checkId = R.id.kryptanium_menuitem_check;
      popupConfig.itemStyle.itemHeight = eactivity.getResources().getDimensionPixelSize(R.dimen.kryptanium_menu_item_height);

      popupConfig.checkedItemId = -1;
      popupConfig.titleViewId = R.id.kt_menu_title;

      popupConfig.showTitle = params.showTitle;
      Menu menu = params.menu;
      if (menu == null) {
         menu = new ActionMenuBuilder(eactivity);
         eactivity.getMenuInflater().inflate(params.menuResId, menu);
      }
      popupConfig.menu = menu;

      // A checked id adds the check icon, and the width step below reserves 32dp more for it.
      if (params.checkedItemId != -1) {
         popupConfig.checkedItemId = params.checkedItemId;
         popupConfig.checkedIcon = eactivity.getResources().getDrawable(R.drawable.kryptanium_icon_checked);
      }

      // Default bounds are the window frame with its bottom moved up by one twelfth of its height.
      // For example, a frame from 0 to 1200 gives bounds ending at 1100.
      if (null == params.bounds) {
         Rect visibleFrame = ScreenInfo.windowFrame;
         params.bounds = new Rect(visibleFrame.left, visibleFrame.top, visibleFrame.right, visibleFrame.bottom
               - (visibleFrame.height() / 12));
      }

      if (params.matchBoundsWidth) {
         popupWidth = params.bounds.width();
      } else {
         // Measured width is the widest title at 16dp text, plus icon spacing when the item or the
         // config header has an icon, plus 54dp right spacing.
         int menuSize = menu.size();

         float maxWidth = 0;
         Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
         p.setStyle(Paint.Style.FILL);
         p.setTextSize(ViewUtils.dpToPx(eactivity, 16));

         int iconSpacing = ViewUtils.dpToPx(eactivity, 28);
         if (params.popupConfig != null) {
            iconSpacing = Math.max(iconSpacing, params.popupConfig.minIconSpace);
         }

         Rect bounds = new Rect();
         for (int i = 0; i < menuSize; ++i) {
            MenuItem item = menu.getItem(i);
            String name = (String) item.getTitle();
            p.getTextBounds(name, 0, name.length(), bounds);

            float w = bounds.width();
            if (item.getIcon() != null || (params.popupConfig != null && params.popupConfig.headerIcon != null)) {
               w += iconSpacing;
            }

            // Keeps the running maximum: a narrower title leaves maxWidth unchanged.
            if (!(maxWidth < w)) {
               w = maxWidth;
            }
            maxWidth = w;
         }

         float rightSpacing = ViewUtils.dpToPx(eactivity, 54);
         float width = maxWidth + rightSpacing;
         if (params.checkedItemId != -1) {
            width += ViewUtils.dpToPx(eactivity, 32);
         }

         // The default width is raised to the medium dimension, then to the large one, while the
         // measured width exceeds it. The large width is kept even if the text is wider still.
         if (popupWidth < width) {
            popupWidth = res.getDimensionPixelSize(R.dimen.kryptanium_menu_width_medium);
         }

         // If it's still smaller...
         if (popupWidth < width) {
            popupWidth = res.getDimensionPixelSize(R.dimen.kryptanium_menu_width_large);
         }
      }

      popupConfig.bounds = params.bounds;

      boolean reuso = false;
      // An existing popup is reused only when requested and while it is showing. It is then
      // refilled and resized in place rather than recreated.
      if (params.reuseExisting && currentPopup != null) {
         if (currentPopup.isShowing()) {
            reuso = true;
         }
      }

      if (reuso) {
         // Height on reuse is rows times item height plus padding at top and bottom, capped at the
         // bounds height. For example, 4 rows of 48px with 8px padding gives 208.
         int popHeight = popupConfig.itemStyle.itemHeight * menu.size();
         popHeight += res.getDimensionPixelSize(R.dimen.kt_menu_padding) * 2;
         popHeight = Math.min(popHeight, params.bounds.height());
         currentPopup.updateAdapter(SdkCore.getCurrentContext(), popupConfig);
         currentPopup.update(popupWidth, popHeight);
      } else {
         // Any older popup is dismissed before the new one is created.
         dismissPopup();
         currentPopup = MenuDialog.create(eactivity, popupConfig, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, params.styleConfig);
      }

      currentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
         @Override
         public void onDismiss() {
            dismissPopup();
         }
      });

      View v = currentPopup.getContentView();
      v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

      // Placement uses rows times item height without padding, capped at the bounds height.
      int menuHeight = popupConfig.itemStyle.itemHeight * menu.size();
      menuHeight = Math.min(menuHeight, params.bounds.height());

      Rect anchorBounds = new Rect();

      if (null != params.bounds) {
         Rect globalBounds = anchorBounds;

         params.anchorView.getGlobalVisibleRect(globalBounds);

         int[] location = new int[2];
         params.anchorView.getLocationInWindow(location);

         // The anchor rectangle is rebuilt from the anchor's window location and measured size,
         // replacing the visible rectangle just read.
         globalBounds.left = location[0];
         globalBounds.top = location[1];
         globalBounds.right = globalBounds.left + params.anchorView.getMeasuredWidth();
         globalBounds.bottom = globalBounds.top + params.anchorView.getMeasuredHeight();

         float wLeft = globalBounds.left + params.offsetX;
         float wRight = globalBounds.left + params.offsetX + popupWidth;

         float hTop = globalBounds.bottom + params.offsetY; // where menu top is
         float hBottom = (globalBounds.bottom + params.offsetY) + menuHeight;// where menu bottom is

         int spacing = SdkCore.getCurrentContext().getResources().getDimensionPixelSize(R.dimen.kt_content_padding);

         // A menu running past the bounds bottom is shifted up by the overflow; if that moves its
         // top above the bounds, it is pushed back down. With anchor bottom 1000, menu height 200
         // and bounds bottom 1100, offsetY becomes -100 and the menu spans 900 to 1100.
         if (hBottom > params.bounds.bottom) {
            params.offsetY -= hBottom - params.bounds.bottom;
            hTop = globalBounds.bottom + params.offsetY;
         }

         if (hTop < params.bounds.top) {
            params.offsetY += params.bounds.top - hTop;
         }

         // Horizontal shifts add the content padding to the overflow, so the menu ends one padding
         // inside the edge.
         if (wRight > params.bounds.right) {
            params.offsetX -= wRight - params.bounds.right + spacing;
         }
         if (wLeft < params.bounds.left) {
            params.offsetX += params.bounds.left - wLeft + spacing;
         }
      }

      // Window coordinates are the anchor's left and bottom plus the offsets, minus the window
      // offset. A reused popup is not shown again.
      if (!reuso) {
         // Show it!
         int wx = anchorBounds.left + params.offsetX - ScreenInfo.windowOffset.left;
         int wy = anchorBounds.bottom + params.offsetY - ScreenInfo.windowOffset.top;

         currentPopup.setAnimationStyle(R.style.kryptanium_previewimage_animation);
         currentPopup.showAtLocation(params.anchorView, Gravity.TOP | Gravity.START, wx, wy);
      }
   }

   public static void showMenuAtItem(Context context, ListView listView, AbstractItem item, MenuParams params) {

      View v = PageUtils.findViewForItem(listView, item);
      params.anchorView = v;
      // A zero x offset becomes the row width. A zero y offset becomes the row bottom minus the
      // list bottom minus half the row's visible height.
      if (params.offsetX == 0) {
         params.offsetX = v.getWidth();
      }

      Rect globalBounds = new Rect();
      v.getGlobalVisibleRect(globalBounds);
      if (params.offsetY == 0) {
         params.offsetY = v.getBottom() - listView.getBottom() - globalBounds.height() / 2;
      }

      params.gravity = Gravity.RIGHT;
      showPopupMenu((Activity) context, params);
   }

   public static void dismissPopup() {
      if (null != currentPopup) {
         // The listener is removed before dismiss so the dismiss callback does not call back into
         // this method.
         currentPopup.setOnDismissListener(null);
         if (currentPopup.isShowing()) {
            currentPopup.dismiss();
         }
         currentPopup = null;
      }
   }
}
