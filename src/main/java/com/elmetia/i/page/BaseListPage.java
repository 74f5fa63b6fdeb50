/*
 * Base for pages that show paged data in a ListView driven by a PagingController. bindPullRefresh
 * creates the controller: its load-more callback reaches loadData through onRefreshTriggered, and
 * its page-updated callback sets the footer state. Subclasses implement loadData and hand results
 * back through setLoadResult and setItems. The footer is inflated once and cached, and
 * updateFooterState only acts once listView is set. scheduleNext disables the controller and sets
 * refreshPending, and setLoadResult re-enables the controller and passes on the paginator and page
 * number.
 */
package com.elmetia.i.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.context.AbstractItem;
import com.elmetia.context.PostListAdapter;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.topicview.PagingController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class BaseListPage extends BasePage {

   public PagingController pullRefresh;
   public ListView listView;
   public View footerView;
   public boolean footerVisible;
   /**
    * Set by scheduleNext and setPending, then read and cleared in one step by consumePending.
    */
   public boolean refreshPending = false;

   public BaseListPage(Context context, Intent data, HashMap<String, Object> extras) {
      super(context, data, extras);
   }

   /**
    * Pages count from zero, so 0 and any negative value count as the first page. setItems uses
    * this to choose between installing a new adapter and updating the existing one.
    */
   public boolean isFirstPage(int loadedPage) {
      return loadedPage <= 0;
   }

   public void bindPullRefresh(AdapterView adapterView) {
      // bind pull refresh
      pullRefresh = new PagingController(adapterView, new PagingController.Listener() {
         @Override
         public void onLoadMore() {
            // Loading more first shows the fetching footer (state 1), then starts loadData.
            onRefreshTriggered();
         }

         @Override
         public void onPageUpdated(boolean noError, boolean hasMore) {
            // A failed load hides the footer. A good one shows the more-available text (3) when
            // hasMore is true, otherwise the no-more text (2).
            if (!noError) {
               updateFooterState(0);
            } else {
               updateFooterState(hasMore ? 3 : 2);
            }
         }
      });

      // Page size and animation style are copied from the page config at bind time.
      pullRefresh.getCurrentState().pageLimit = getPageConfig().pageLimit;
      pullRefresh.getCurrentState().animationStyle = getPageConfig().animationStyle;

      // add footer view
      if (null != adapterView && adapterView instanceof ListView) {
         // Only a ListView gets the footer, and it starts hidden until updateFooterState reveals
         // it.
         View ftview = getFooterView();
         ftview.setVisibility(View.GONE);
         ((ListView) adapterView).addFooterView(ftview);
      }

   }

   /**
    * Hides the footer and resets the controller state before fetching again, so the load starts
    * from a reset controller.
    */
   public void reload() {
      updateFooterState(0);
      if (null != pullRefresh) {
         pullRefresh.getCurrentState().reset();
      }
      loadData();
   }

   public void onRefreshTriggered() {
      updateFooterState(1);
      loadData();
   }

   /**
    * Returns 0 when no controller is bound; the bottom offset and last update time below follow
    * the same rule.
    */
   public int getRefreshOffsetTop() {
      int offset = 0;
      if (null != pullRefresh) {
         offset = pullRefresh.getCurrentState().getRefreshOffsetTop();
      }
      return offset;
   }

   public int getRefreshOffsetBottom() {
      int offset = 0;
      if (null != pullRefresh) {
         offset = pullRefresh.getCurrentState().getRefreshOffsetBottom();
      }
      return offset;
   }

   public int getPageSize() {
      return super.getPageConfig().pageLimit;
   }

   public long getLastUpdateTime() {
      long time = 0;
      if (pullRefresh != null) {
         time = pullRefresh.getCurrentState().getLastUpdateTime();
      }
      return time;
   }

   public void stopPull() {
      if (pullRefresh != null) {
         pullRefresh.getCurrentState().reset();
      }
   }

   @Override
   public void initialize(Context context) {
      // The controller and footer are released and dropped so that a later bindPullRefresh and
      // getFooterView create new ones. Clearing listView makes updateFooterState and setItems do
      // nothing until it is assigned again.
      if (null != pullRefresh) {
         pullRefresh.release();
         pullRefresh = null;
      }
      if (null != footerView) {
         footerView.setOnClickListener(null);
         footerView = null;
      }
      listView = null;
      super.initialize(context);
   }

   public View getFooterView() {
      if (null == footerView) {
         // Inflation requires the page context to be an Activity. The view is created on the first
         // call and cached until initialize clears it.
         LayoutInflater inflater = ((Activity) context).getLayoutInflater();
         footerView = inflater.inflate(R.layout.kryptanium_adapterview_footer, null);
      }

      return footerView;
   }

   public void showFooter() {
      final View footer = getFooterView();
      // The flag skips the visibility change when the footer is already showing; hideFooter resets
      // the flag unconditionally.
      if (!footerVisible) {
         footerVisible = true;
         footer.setVisibility(View.VISIBLE);
      }
   }

   public void hideFooter() {
      final View footer = getFooterView();
      footer.setVisibility(View.GONE);
      footerVisible = false;
   }

   // state: 0 hidden, 1 fetching, 2 no more pages, 3 more pages available
   public void updateFooterState(int state) {
      // Does nothing until listView is assigned.
      if (null != listView) {
         View footer = getFooterView();
         final View p = footer.findViewById(R.id.kryptanium_pull_loadingview_progress);
         final TextView t = (TextView) (footer.findViewById(R.id.kryptanium_footerview_text));

         switch (state) {
         case 0: {
            hideFooter();
            p.setVisibility(View.GONE);
            footer.findViewById(R.id.kryptanium_pull_loadingview_progress).setVisibility(View.GONE);
            break;
         }
         case 1: {
            showFooter();
            p.setVisibility(View.VISIBLE);
            t.setVisibility(View.GONE);
            break;
         }
         case 3: {
            // scrollIds[1] holds the string resource for the more-available text and scrollIds[0]
            // the one for no more pages. A null array or a non-positive id hides the footer
            // instead; with scrollIds {0, id}, state 3 shows the text for id and state 2 hides the
            // footer.
            int[] footers = getPageConfig().scrollIds;
            if (null != footers && footers[1] > 0) {
               showFooter();
               p.setVisibility(View.GONE);
               t.setVisibility(View.VISIBLE);
               t.setText(footers[1]);
            } else {
               hideFooter();
            }
            break;
         }
         case 2: {
            int[] footers = getPageConfig().scrollIds;
            if (null != footers && footers[0] > 0) {
               showFooter();
               p.setVisibility(View.GONE);
               t.setVisibility(View.VISIBLE);
               t.setText(footers[0]);
            } else {
               hideFooter();
            }
            break;
         }
         }
      }
   }

   @Override
   public void scheduleNext() {
      // Marks a load as pending and disables the controller, so no further pull starts until
      // setLoadResult re-enables it.
      refreshPending = true;
      if (null != pullRefresh) {
         pullRefresh.setEnabled(false);
      }
   }

   public boolean consumePending() {
      // Returns the flag and clears it, so one pending load is reported only once.
      final boolean r = refreshPending;
      refreshPending = false;
      return r;
   }

   public void setPending(boolean v) {
      refreshPending = v;
   }

   /**
    * Creates the list item for an entry; subclasses override this.
    * 
    * @param entry
    *           the entry to show
    * @return the item, or null to skip the entry
    */
   public AbstractItem createListItem(JsonParsable entry) {
      return null;
   }

   /**
    * Called when a load ends. The controller is re-enabled first, told of a successful refresh
    * only when there was no error, and given the paginator and page number in both cases.
    */
   public void setLoadResult(Paginator paginator, boolean loadError, int loadedPage) {

      if (null != pullRefresh) {
         pullRefresh.setEnabled(true);
      }

      if (!loadError) { // success
         if (null != pullRefresh) {
            pullRefresh.onRefreshRequested(!loadError);
         }
      }

      if (null != pullRefresh) {
         pullRefresh.onPageLoaded(paginator, loadedPage);
      }
   }

   public void setItems(List<JsonParsable> results, int loadedPage) {
      if (null == listView) {
         return;
      }

      // A null or empty first page clears the current adapter and returns. If the list has no
      // PostListAdapter yet, execution falls through and installs a new adapter with no items.
      if (isFirstPage(loadedPage)) {
         if (results == null || results.isEmpty()) {
            PostListAdapter listAdatper = PostListAdapter.fromView(listView);
            if (null != listAdatper) {
               listAdatper.clearItems();
               listAdatper.notifyDataSetChanged();
               return;
            }
         }
      }

      List<JsonParsable> actualResults = results;

      // A null result is treated as an empty list, so it still produces an adapter update with
      // zero items.
      if (null == results) {
         actualResults = new ArrayList<JsonParsable>();
      }

      ArrayList<AbstractItem> items = new ArrayList<AbstractItem>();
      for (JsonParsable entry : actualResults) {
         AbstractItem item = createListItem(entry);
         if (null != item) {
            items.add(item);
         }
      }

      // The first page gets a new adapter set on the list; later pages hand their items to the
      // adapter already attached.
      if (isFirstPage(loadedPage)) {
         final PostListAdapter listAdapter = new PostListAdapter(context, listView, items);
         listView.setAdapter(listAdapter);
      } else {
         final PostListAdapter listAdapter = PostListAdapter.fromView(listView);
         listAdapter.setItems(items);
         listAdapter.notifyDataSetChanged();
      }
   }

   /**
    * Called by reload and onRefreshTriggered to fetch data.
    */
   public abstract void loadData();

}
