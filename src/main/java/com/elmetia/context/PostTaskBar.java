/*
 * Drives a global status bar and popup that show progress of queued post tasks gathered from
 * registered providers. initialize subscribes to task notifications so each one triggers refresh,
 * which collects tasks from every provider, broadcasts them and redraws the bar. The bar is hidden
 * when disabled or when every task is finished; otherwise it shows a pending/total count and opens
 * a popup of provider-built rows on click. popup and displayState are shared static state updated
 * by these methods.
 */
package com.elmetia.context;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.BaseDialog;
import com.elmetia.i.page.ScreenInfo;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.sdk.R;
import com.elmetia.draft.DraftListAdapter;
import com.elmetia.util.StateTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class PostTaskBar {
    /**
     * The open popup, or null; the dismiss listener resets it, and refreshPopup only acts while it
     * is set.
     */
    public static PopupWindow popup;

	public static List<PostTaskProvider> providers = Collections.synchronizedList(new ArrayList<PostTaskProvider>());
    public static boolean enabled = false;
 
	/**
	 * Each call adds another observer, so calling it twice doubles every refresh.
	 */
	public static void initialize(Context context) {
        Observer observer = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if(data != null && data instanceof Notification) {
                    Notification notification = (Notification) data;
                    if (notification.matchesId(5003)
                    		|| notification.matchesId(5001)
                    		|| notification.matchesId(5004)
                    		|| notification.matchesId(5005)
                    		|| notification.matchesId(5006)) {
            			refresh();
            		}
                }
            }
        };
        NotificationCenter.addObserver(observer, 5003);
        NotificationCenter.addObserver(observer, 5001);
        NotificationCenter.addObserver(observer, 5004);
        NotificationCenter.addObserver(observer, 5005);
        NotificationCenter.addObserver(observer, 5006);
        
        // Draft List API
        if(FeatureFlags.communityEnabled) {
        	addProvider(DraftListAdapter.getInstance());
        }
	}
	
	/**
	 * 0 when idle, 1 while tasks are pending; 3015 and 3016 are posted only when this changes.
	 */
	public static int displayState = 0;
	
	/**
	 * Duplicates by equals are ignored, so a provider is queried once per refresh.
	 */
	public static void addProvider(PostTaskProvider provider) {
		if (!providers.contains(provider)) {
			providers.add(provider);
		}
	}
	
	public static void refresh() {
		ArrayList<StateTask> tasks = new ArrayList<StateTask>();
		for ( PostTaskProvider provider : providers ) {
			tasks.addAll( provider.getQueue().getAllTasks() );				
		}
		// Notification 3014 carries the combined task list in firstObject before the bar is
		// redrawn.
		Notification notification = new Notification(3014);
		notification.firstObject = tasks;
		NotificationCenter.postNotification(notification);
		
		updateStatusBar(tasks);
		
	}
	
	/**
	 * Needs the current dialog and its status bar view; without either nothing is updated,
	 * including the popup.
	 */
	public static void updateStatusBar(List<StateTask> tasks) {
		BaseDialog dialog = ActivityStarter.getDialog();
        if (dialog != null) {
			View v = dialog.getWindow().getDecorView().findViewById(R.id.kryptanium_global_statusbar);
			if (v != null) {
                if(!enabled) {
                    v.setVisibility(View.GONE);
                    if (popup != null) {
                        popup.dismiss();
                    }
                    return ;
                }

				// An empty task list counts as all finished, which hides the bar.
				boolean allFinished = true;
				for (StateTask task : tasks) {
					if (!task.isFinished()) {
						allFinished = false;
						break;
					}
				}
				v.setVisibility(allFinished ? View.GONE : View.VISIBLE);
				if (allFinished) {
					v.setVisibility(View.GONE);
					if (popup != null) {
						popup.dismiss();
					}
					if (displayState != 0) {
						displayState = 0;
						NotificationCenter.postNotificationWithId(3016);
					}
					
				}else{
					v.setVisibility(View.VISIBLE);
					// finished counts tasks in state 0 and total skips state 4; e.g. states 0, 2
					// and 4 give finished 1, total 2 and the text "(1/2)".
					int finished = 0, total =0;
					for (StateTask _t : tasks) {
						if (_t.state == 0) {
							finished++;
						}
						
						if (_t.state != 4) {
							total++;
						}
						
					}
					
					TextView tv = (TextView)v.findViewById(R.id.kt_item_title);
					StringBuffer sb = new StringBuffer(25);
					
					sb.append(SdkCore.getCurrentContext().getString(R.string.kt_sending))
					.append("(").append(total - finished).append('/').append(total).append(") ...");
					
					tv.setText(sb);
					
					if (displayState != 1) {
						displayState = 1;
						NotificationCenter.postNotificationWithId(3015);
					}
					
					v.setOnClickListener(getClickListener());
					
				}
				// Runs after both branches so an open popup mirrors the current providers.
				refreshPopup();
			}
		}
	}
	
	public static View.OnClickListener clickListener;
	
	/**
	 * Lazily builds one throttled listener shared by every bar view.
	 */
	public static synchronized View.OnClickListener getClickListener() {
		if (clickListener == null) {
			clickListener = new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					showPopup(v);
				}
			};
		}
		return clickListener;
	}
	
	public static void refreshPopup() {
		if (popup != null) {
			ListView lv = (ListView) popup.getContentView().findViewById(R.id.kt_list);
			if (lv != null) {
				ArrayList<AbstractItem> allItems = new ArrayList<AbstractItem>();
				for (PostTaskProvider provider : providers) {
					allItems.addAll(provider.buildItems(lv));
				}
				
				// The adapter is recovered from the list view and its items fully replaced.
				PostListAdapter a = PostListAdapter.fromView(lv);
				a.clearItems();
				a.setItems(allItems);
				a.notifyDataSetChanged();
				
			}
		}
	}
	
	/**
	 * Assumes the current context is an Activity for the inflater; no popup is created when
	 * providers build no rows.
	 */
	public static void showPopup(View v) {
		Context context = SdkCore.getCurrentContext();
		LayoutInflater inf = ((Activity)context).getLayoutInflater();
		ListView lv = (ListView) inf.inflate(R.layout.kt_queuedtask_list, null);
		
		ArrayList<AbstractItem> allItems = new ArrayList<AbstractItem>();
		
		for (PostTaskProvider provider : providers) {
			allItems.addAll(provider.buildItems(lv));
		}
		
		if (allItems.isEmpty()) {
			return ;
		}
		
		// Full screen width, content height and focusable, shown as a dropdown under the clicked
		// bar.
		popup = new PopupWindow(lv, ScreenInfo.bounds.width(), LayoutParams.WRAP_CONTENT, true);

		
		popup.setAnimationStyle(R.style.kryptanium_posttask_animationfade);
		// On dismiss every provider is told and popup is cleared so refreshPopup stops updating
		// it.
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				for ( PostTaskProvider provider : providers ) {
					provider.onDismissed();
				}
				popup = null;
			}
		});
		popup.setBackgroundDrawable(new ColorDrawable(0));
		lv.setAdapter(new PostListAdapter(context, lv, allItems));
		popup.showAsDropDown(v, 0, 0);
		
		for ( PostTaskProvider provider : providers ) {
			provider.onShown();
		}
	}
	
	/**
	 * Refreshes only on an actual change, so repeated calls with the same value do nothing.
	 */
	public static void setEnabled(boolean enabled) {
        if(PostTaskBar.enabled != enabled) {
            PostTaskBar.enabled = enabled;
            refresh();
        }
    }

	public static boolean isSending() {
		return displayState == 1;
	}
}
