/*
 * Drives incremental loading for a Gallery or AbsListView. A scroll hook calls requestNextPage
 * near the end of the data, and that asks the Listener for more only when canLoadMore allows. The
 * host reports each finished fetch through onPageLoaded, which updates the current PageState and
 * clears the loading flag. Loading stays blocked until onRefreshRequested(true) marks the state
 * ready. For lists, the same hook also tracks scroll direction and whether the list is at its top,
 * posting a notification whenever that at-top flag changes.
 */
package com.elmetia.topicview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.elmetia.context.PostListAdapter;
import com.elmetia.i.page.PageUtils;
import com.elmetia.model.Paginator;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.sdk.R;

/**
 * 分页控制类
 *
 */
public class PagingController 
{
	public AdapterView adapterView;
	public PageState pageState;
	public PageState currentState;
	public Listener listener;
	public boolean loading = false;
	public boolean enabled = true;
	
	public PagingController(AdapterView view,Listener listener)
	{
		adapterView = view;
		this.listener = listener;
		// init runs after the listener is stored, because attachScrollListener installs nothing
		// while the listener is null.
		init();
	}
	
	public void release()
	{
		adapterView = null;
		pageState = null;
		listener = null;
		currentState = null;
	}

	public void init()
	{
		pageState = new PageState();
		currentState = pageState;
		attachScrollListener();
	}
	
	public void attachScrollListener()
	{
		if(listener == null)
			return;
		if (adapterView instanceof Gallery)
		{
			final Gallery gallery = (Gallery) adapterView;
			// The existing selection listener is kept and called first, so wrapping it does not
			// drop the host's own handling.
			final AdapterView.OnItemSelectedListener previous = gallery.getOnItemSelectedListener();
			gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					if (previous != null)
						previous.onItemSelected(parent, view, position, id);
					// Selecting an item within three of the end asks for more, e.g. 20 items at
					// position 17 gives 3.
					if (gallery.getCount() - position <= 3)
					{
						requestNextPage();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
					if (previous != null)
						previous.onNothingSelected(parent);
				}
			});
		}
		else if (adapterView instanceof AbsListView)
		{
			AbsListView listView = (AbsListView) adapterView;
			listView.setOnScrollListener(new PostListAdapter.ScrollListener()
			{
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{
					super.onScrollStateChanged(view, scrollState);
					switch (scrollState)
					{
						case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
							PageUtils.clearChildFocus((ViewGroup) view);
						break;
						default:
						break;
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{
					// After the parent handler runs, the next page is requested when fewer than 2
					// items lie below the window. For example, 20 items with first visible 12 and
					// 7 visible leave 1 below. Lists of 2 or fewer items never trigger a request.
					super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
					//如果剩下的item少于两个，则自动加载更多
					if (totalItemCount > 2 && totalItemCount - (firstVisibleItem + visibleItemCount) < 2)
					{
						requestNextPage();
					}
					
					if(adapterView != null && adapterView.getChildCount()>0)
					{
					View topChild = (View) view.getChildAt(0);
					int[] location = new int[2];
					topChild.getLocationOnScreen(location);
					
					// When the first visible index changes, direction comes from comparing
					// indexes. Otherwise it comes from the top child's screen y, where a smaller y
					// than last time means the content moved up, which counts as scrolling down.
					if (firstVisibleItem != lastFirstVisible)
					{
						scrollingDown = firstVisibleItem > lastFirstVisible;
						lastFirstVisible = firstVisibleItem;
						lastTop = location[1];
					}
					else
					{
						if (lastTop > location[1])
							scrollingDown = true;
						else if (lastTop < location[1])
							scrollingDown = false;
						lastTop = location[1];
					}					
					// Index 0 forces atTop true and any index above 1 clears it, while index 1
					// leaves it unchanged, so the flag does not flicker near the top.
					if (firstVisibleItem == 0)
					{
						scrollingDown = false;
						atTop = true;
					}
					else if (firstVisibleItem > 1)
					{
						atTop = false;
					}
					
					// The notification is posted only on a change, and it carries the new atTop
					// value as its first object.
					if (atTop != reportedTop)
					{									

						reportedTop = atTop;
						Notification notification = new Notification(2019);
						notification.firstObject = atTop;
						NotificationCenter.postNotification(notification);
							
					}
					if (reportedDown != scrollingDown)
					{
						reportedDown = scrollingDown;
					}
				}
				}
				
			});
			// Tags the list to record that this controller's scroll listener is installed.
			listView.setTag(R.id.kt_tag_list_tounchcontroller_set, true);
		}
	}
	public int lastFirstVisible = 0;
	public int lastTop = 0;
	public boolean reportedDown = false;
	boolean  scrollingDown = false;
	public boolean reportedTop = false;
	boolean atTop = false;
	

	/**
	 * set whether current controller is enabled. If false then it
	 * is disabled and will not load more pages
	 */
	public synchronized void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean canLoadMore()
	{
		// Loading more requires all of these: enabled, no fetch in flight, and the state not yet
		// marked loaded by markDirty. It also needs no failed request within the last second, and
		// ready set by onRefreshRequested.
		return (enabled && currentState != null && ((!loading) && (!currentState.loaded) && (!currentState.isWithinCooldown())) && currentState.ready);
	}

	public void requestNextPage()
	{
		if (canLoadMore())
		{
			// Loading is set before the callback, so scroll events that arrive during the fetch
			// are refused by canLoadMore.
			setLoading(true);
			if (listener != null)
				listener.onLoadMore();
		}
	}

	/**
	 * 更新分页状态并通知监听器
	 */
	public void onPageLoaded(Paginator paginator, int total)
	{
		// A null paginator counts as a failed fetch: only the request time is recorded, which
		// starts a one-second cooldown.
		if (paginator != null)
		{
			currentState.incrementPage();
			currentState.setStartTimeIfUnset(paginator.time);
			currentState.needsRefresh = false;
			
			final int actual = paginator.getCount();
			final int expected = paginator.total;
			// The state is marked loaded, which stops further requests, when ended is 1. It is
			// also marked when ended is -10 and either the page is empty, the total is zero, or
			// the total is no larger than the caller's count, e.g. a total of 50 with 50 already
			// held.
			boolean pageDirty = paginator.ended == 1
					|| (paginator.ended == -10 && (actual == 0 || expected == 0 || expected <= total));
			if (pageDirty)
				currentState.markDirty();
			if (listener != null)
			{
				boolean endPage = false;
				// endPage can be true only while at most one page has loaded. Style 0 needs both
				// counts to be zero; style 1 checks the page's count when ended is 1 and the total
				// otherwise.
				if (currentState.animationStyle == 0)
				{
					endPage = (expected == 0 && actual == 0 && getCurrentState().pageCount <= 1);

				}
				else if (currentState.animationStyle == 1)
				{
					if (paginator.ended == 1)
					{
						endPage = (actual == 0 && getCurrentState().pageCount <= 1);
					}
					else
					{
						endPage = (expected == 0 && getCurrentState().pageCount <= 1);
					}
				}
				listener.onPageUpdated(pageDirty, endPage);
			}
		}
		else
			currentState.markRequestTime();
		// The flag is cleared on both success and failure, so a later scroll can request again.
		setLoading(false);
	}

	/**
	 * 刷新调用
	 */
	public void onRefreshRequested(boolean refresh)
	{
		// Only a true argument changes anything; it sets the state ready, which unblocks loading.
		if (refresh)
		{
			currentState.ready = true;
			currentState.needsRefresh = false;
		}
	}

	public PageState getCurrentState()
	{
		return currentState;
	}

	public synchronized void setLoading(boolean loading)
	{
		this.loading = loading;
	}

	/**
	 * 分页状态
	 *
	 */
	public class PageState
	{
		public boolean loaded;
		public boolean ready;
		public int pageCount = 0;
		public int pageLimit = 20;

		public long startTime;
		public long lastRequestTime;
		public boolean needsRefresh;

		public int animationStyle = 0;

		public void incrementPage()
		{
			++pageCount;
		}

		public void setStartTimeIfUnset(long time)
		{
			// Keeps the time of the first loaded page; later pages leave it as is, and
			// getLastUpdateTime returns it.
			if (startTime <= 0)
				startTime = time;
		}

		/**
		 * Style 0 counts pages. Style 1 counts item slots, e.g. 3 pages of 20 gives 60.
		 */
		public int getRefreshOffsetTop()
		{
			if (animationStyle == 0)
				return pageCount;
			else
				return pageCount * pageLimit;
		}

		public int getRefreshOffsetBottom()
		{
			// Unlike getRefreshOffsetTop, this always counts item slots, whatever the
			// animationStyle.
			return pageCount * pageLimit;
		}

		public long getLastUpdateTime()
		{
			return startTime;
		}

		public void reset()
		{
			// ready, needsRefresh and lastRequestTime are left as they are by a reset.
			pageCount = 0;
			startTime = 0;
			loaded = false;
		}

		public void markDirty()
		{
			loaded = true;
		}

		public void markRequestTime()
		{
			lastRequestTime = System.currentTimeMillis();
		}

		public boolean isWithinCooldown()
		{
			// lastRequestTime starts at zero, so no cooldown applies until a failed fetch records
			// a time.
			return (System.currentTimeMillis() - lastRequestTime) < 1000;
		}
	}

	/**
	 * 分页监听接口
	 *
	 */
	public static interface Listener
	{
		/**
		 * 请求更多数据
		 */
		public void onLoadMore();

		/**
		 * 页面更新后被调用
		 */
		public void onPageUpdated(boolean pageDirty, boolean endPage);
	}
}
