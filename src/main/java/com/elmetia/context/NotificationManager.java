/*
 * Keeps a process-wide bit mask of notification status flags, arranged as a tree. Setting a flag
 * registered under a group bit also turns that group bit on, and clearing a group bit drops its
 * members. init wires the parent links, restores the mask saved last time and listens for login,
 * logout and chat events. setFlag and updateStatus change the mask through toggleFlag, and every
 * change passes through dispatchChange, which posts one 3007 notification per changed bit and
 * tells the game listener. saveStatus writes the mask under a global key and under a key suffixed
 * with the current user id, so a later login can restore that user's bits.
 */
package com.elmetia.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elmetia.chat.ChatContext;
import com.elmetia.common.AppUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.model.SdkConfig;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.open.ElmeTia;
import com.elmetia.util.Persistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class NotificationManager
{
    /**
     * Only these bits are copied from a user's saved mask in updateStatus. All of them lie within
     * the 13 bits that updateStatus and dispatchChange scan (4096 is 1<<12).
     */
    public static final List<Integer> supportedFlags = Arrays.asList(
        4,
        8,
        16,
        256,
        4096
    );
    /**
     * A change to bit 512 still posts its 3007 notification, but on its own it does not call the
     * game's activity listener in dispatchChange.
     */
    public static final List<Integer> exclusiveFlags = Arrays.asList(512);
    /**
     * Global switch read by isActive and flipped by setEnabled, which also starts or stops every
     * listener.
     */
    public static boolean enabled = true;
    /**
     * Set at the end of init; reapplyStatus does nothing until then.
     */
    public static boolean initialized = false;
    
    /**
     * Maps a group bit to the bits registered under it. Setting a member sets its group, that
     * group's group, and so on; clearing a group clears all members below it. Registrations must
     * not form a cycle, or the findGroup walk in toggleFlag and the recursion in applyGroup never
     * end.
     */
    public static HashMap<Integer, ArrayList<Integer>> flagGroups = new HashMap<Integer, ArrayList<Integer>>();
    /**
     * Polling tasks that startListeners, stopListeners and refreshListeners walk;
     * setListenerRunning adds or removes single tasks.
     */
    public static ArrayList<PollingTask> listeners = new ArrayList<PollingTask>();
    /**
     * Current mask; only dispatchChange writes it, and only when the new value differs from the
     * old one.
     */
    public static int statusFlags = 0;

    /**
     * Meant to run once before flags are used: a second call appends the two pullers to listeners
     * again and adds a second observer.
     */
    public static synchronized void init(Context context)
    {
        listeners.add(NotificationPuller.getInstance());
        listeners.add(UserStatusPuller.getInstance());
        // 监听相关事件，确定什么情况下开始或停止 Listener
        // 发生登录事件: 通知所有Listener刷新查询条件，重新设置状态
        // 社区开关标识发生变化:
        // 打开: 当功能开启时自动启动Listener
        // 关闭: 当功能开启时自动停止Listener
        Observer observer = new Observer()
        {
            @Override
            public void update(Observable observable, Object data)
            {
                if(null!=data&&data instanceof Notification)
                {
                    Notification notification = (Notification)data;
                    // On login or logout the listeners reload their query conditions, and
                    // updateStatus swaps in the bits saved for the new user, clearing the
                    // supported bits when nobody is logged in.
                    if(LoginManager.isLoginEvent(notification)||LoginManager.isLogoutEvent(notification))
                    {
                        refreshListeners();
                        updateStatus(statusFlags);
                    }
                    else if(notification.matchesId(3003))
                    {
                        // A 3003 event with firstInt 1 starts the chat task if FeatureFlags.ready
                        // is true and stops it otherwise; other values are ignored.
                        if(notification.firstInt==1)
                        {
                            setListenerRunning(ChatContext.getInstance(), FeatureFlags.ready);
                        }
                    }
                }
            }
        };
        // 将有依赖关系的flag关联起来
        registerFlag(64, 1);
        // The resulting tree puts 64 and 128 under 1, and 1 and 256 under 2048; with community
        // enabled, 8, 16, 1024 and 4096 go under 2. So setFlag(64, true) turns on 64|1|2048 =
        // 2113.
        registerFlag(128, 1);
        registerFlag(1, 2048);
        registerFlag(256, 2048);
        // Community members are registered only when the feature is on; without them, setting 8 or
        // 16 does not raise bit 2.
        if(FeatureFlags.communityEnabled)
        {
            registerFlag(8, 2);
            registerFlag(16, 2);
            registerFlag(1024, 2);
            registerFlag(4096, 2);
        }
        SharedPreferences preferences = Persistence.getPreferences(SdkCore.getCurrentContext());
        // The global key holds the mask of whoever saved last. Dispatching it from 0 posts a 3007
        // notification for each set bit and stores it in statusFlags.
        int savedFlags = preferences.getInt("kt_query_msg_status", 0);
        dispatchChange(0, savedFlags);
        NotificationCenter.addObserver(observer, 4000);
        NotificationCenter.addObserver(observer, 4004);
        NotificationCenter.addObserver(observer, 3003);
        initialized = true;
    }
    
    /**
     * Keeps list membership and running state in step. A task is started only when it is newly
     * added and stopped only when it was present, so repeated calls with the same value do
     * nothing; membership is tested with the list's contains, that is equals.
     */
    static void setListenerRunning(PollingTask listener, boolean running)
    {
        if(running)
        {
            if(!listeners.contains(listener))
            {
                listeners.add(listener);
                listener.start();
            }
        }
        else
        {
            if(listeners.contains(listener))
            {
                listeners.remove(listener);
                listener.stop();
            }
        }
    }
    
    /** 根据持久化地保存的当前用户状态位初始化状态 */
    public static int updateStatus(int statusFlags)
    {
        // The parameter is the mask to start from, and callers pass the current statusFlags. Each
        // supported bit is set or cleared to match the logged-in user's saved mask through
        // toggleFlag, so parents follow, while unsupported bits keep their value. Example: current
        // 0, saved 8, community on: 8 is set and raises 2, and the cleared bits change nothing,
        // giving 10.
        int initialFlags = 0;
        if(LoginManager.isLoggedIn())
        {
            SharedPreferences preferences = Persistence.getPreferences(SdkCore.getCurrentContext());
            String key = "kt_query_msg_status"+LoginManager.getLoginUser().userId;
            initialFlags = preferences.getInt(key, 0);
        }
        int newFlags = statusFlags;
        for(int i = 0; i < 13; i++)
        {
            int flag = 1<<i;
            if(supportedFlags.contains(flag))
            {
                newFlags = toggleFlag(newFlags, flag, (initialFlags&flag)!=0);
            }
        }
        // Compares against the passed-in mask and stores the result in statusFlags before
        // saveStatus writes it out.
        dispatchChange(statusFlags, newFlags);
        saveStatus();
        return newFlags;
    }

    public static void saveStatus()
    {
        // Writes statusFlags, not a passed value, under the global key, and also under the key
        // plus the user id when logged in (kt_query_msg_status42 for user 42). The write is
        // committed asynchronously.
        SharedPreferences.Editor editor = Persistence.getEditor(SdkCore.getCurrentContext());
        editor.putInt("kt_query_msg_status", statusFlags);
        if(LoginManager.isLoggedIn())
        {
            String key = "kt_query_msg_status"+LoginManager.getLoginUser().userId;
            editor.putInt(key, statusFlags);
        }
        Persistence.commitAsync(editor);
    }
    
    /**
     * Applies the group rules of toggleFlag to the current mask, publishes any bit changes and
     * persists the result, even when nothing changed.
     */
    public static void setFlag(int flag, boolean set)
    {
        int newFlags = toggleFlag(statusFlags, flag, set);
        dispatchChange(statusFlags, newFlags);
        saveStatus();
    }
    
    /** 将flag加入group的成员列表 */
    public static void registerFlag(int flag, int group)
    {
        // Adding an existing member is ignored, so a flag appears at most once per group. A flag
        // placed in two groups makes findGroup return whichever group the map yields first.
        ArrayList<Integer> flags = flagGroups.get(group);  
        if(null==flags)
        {
            flags = new ArrayList<Integer>();
        }
        if(!flags.contains(flag))
        {
            flags.add(flag);
        }
        flagGroups.put(group, flags);
    }
    
    /**
     * Reverse lookup used to climb the tree. It returns the group holding flag, or -1 when the
     * flag is a root; groups are scanned in HashMap order.
     */
    public static int findGroup(int flag)
    {
        for(int g: flagGroups.keySet())
        {
            ArrayList<Integer> flags = flagGroups.get(g);
            if(null!=flags&&flags.contains(flag))
            {
                return g;
            }
        }
        return -1;
    }
    
    /**
     * Returns the stored list itself, or null when nothing is registered under group.
     */
    public static ArrayList<Integer> getGroup(int group)
    {
        return flagGroups.get(group);
    }
    
    /**
     * True only when the manager switch is on, SdkConfig.userId is positive with a non-empty
     * token, and the service switch is on.
     */
    public static boolean isActive()
    {
        boolean userLoggedIn = SdkConfig.userId>0 && !TextUtils.isEmpty(SdkConfig.userToken);
        boolean isServiceEnabled = SdkConfig.isServiceEnabled();
        return NotificationManager.enabled&&userLoggedIn&&isServiceEnabled;
    }
    
    /**
     * Acts only when the value changes, so listeners are not started or stopped twice.
     */
    public static void setEnabled(boolean enabled)
    {
        if(NotificationManager.enabled!=enabled)
        {   
            NotificationManager.enabled = enabled;
            if(enabled)
            {
                NotificationManager.enabled = true;
                startListeners();
            }
            else
            {
                NotificationManager.enabled = false;
                stopListeners();
            }
        }
    }
    
    public static void startListeners()
    {
        for(PollingTask p: listeners)
        {
            p.start();
        }
    }

    public static void stopListeners()
    {
        for(PollingTask p: listeners)
        {
            p.stop();
        }
    }
    
    public static void refreshListeners()
    {
        for(PollingTask p: listeners)
        {
            p.refresh();
        }
    }
    
    /**
     * Dispatching from 0 re-posts a 3007 notification with secondInt 1 for every set bit. It calls
     * the game listener if a non-exclusive bit is set, and an empty mask produces nothing.
     */
    public static void reapplyStatus()
    {
        if(initialized)
        {
            dispatchChange(0, statusFlags);
        }
    }
    
    /**
     * Sets or clears every bit of mask in flags; for example (13, 4, false) gives 9.
     */
    private static int maskFlags(int flags, int mask, boolean set)
    {
        int newFlags = flags;
        if(set)
        {
            newFlags |= mask;
        }
        else
        {
            newFlags = flags & (~(mask));
        }
        return newFlags;
    }
    
    /**
     * Setting climbs the tree, turning on each ancestor until findGroup returns -1. Clearing turns
     * off the flag, turns off its direct group when no other member of that group is still set,
     * then clears all descendants through applyGroup; a grandparent is left as it was. Example:
     * from 2113 (64|1|2048), clearing 1 finds 256 unset so 2048 goes, then 64 is removed, giving
     * 0.
     */
    private static int toggleFlag(int oldFlags, int flag, boolean set)
    {
        int newFlags = maskFlags(oldFlags, flag, set);
        if(set)
        {
            int upperFlag = findGroup(flag);
            while(upperFlag!=-1)
            {
                newFlags = maskFlags(newFlags, upperFlag, true);
                upperFlag = findGroup(upperFlag);
            }
        }
        else
        {
            int upperFlag = findGroup(flag);
            if(upperFlag!=-1)
            {
                ArrayList<Integer> groupedFlags = flagGroups.get(upperFlag);
                boolean hasOtherFlags = false;
                for(int f: groupedFlags)
                {
                    if((f&newFlags)!=0)
                    {
                        hasOtherFlags = true;
                        break;
                    }
                }
                if(!hasOtherFlags)
                {
                    newFlags = maskFlags(newFlags, upperFlag, false);
                }
            }
            newFlags = applyGroup(newFlags, flag);
        }
        return newFlags;
    }
    
    /**
     * Clears every bit registered under group, recursing into members that are groups themselves,
     * and leaves group's own bit alone. Example: applyGroup(2113, 2048) clears 1 and 256, then 64
     * and 128 beneath 1, leaving 2048.
     */
    public static int applyGroup(int flags, int group)
    {
        int newFlags = flags;
        ArrayList<Integer> groupedFlags = getGroup(group);
        if(null!=groupedFlags)
        {
            for(int flag: groupedFlags)
            {
                newFlags = maskFlags(newFlags, flag, false);
                newFlags = applyGroup(newFlags, flag);
            }
        }
        return newFlags;
    }
    
    /**
     * Does nothing when the masks match. Only bits 0 to 12 are compared, so a change limited to
     * higher bits updates statusFlags without any notification.
     */
    private static void dispatchChange(int oldFlags, int newFlags)
    {
        if(oldFlags!=newFlags)
        {
            statusFlags = newFlags;
            boolean shouldNotify = false;
            for(int i = 0; i < 13; i++)
            {
                int bitMask = 1<<i;
                boolean oldState = (oldFlags&bitMask)!=0;
                boolean newState = (newFlags&bitMask)!=0;
                if(oldState!=newState)
                {
                    // One 3007 per changed bit: firstInt is the bit, and secondInt is 1 when it
                    // turned on and 0 when it turned off.
                    Notification notification = new Notification(3007);
                    notification.firstInt = bitMask;
                    notification.secondInt = newState ? 1 : 0;
                    NotificationCenter.postNotification(notification);   
                    if(!exclusiveFlags.contains(bitMask))
                    {
                        shouldNotify = true;
                    }
                }   
            }
            
            // 有非排除的状态位发生变化时通知游戏
            if(shouldNotify)
            {
                final GameInformManager manager = GameInformManager.getInstance();
                ElmeTia.OnActivityStatusChangedListener activityStatusListener = manager.getActivityStatusListener();
                if(null!=activityStatusListener)
                {
                    // The game only learns whether any bit remains set in the whole mask, excluded
                    // bits included, and only when a listener is registered.
                    activityStatusListener.onActivityChanged(newFlags!=0);
                    AppUtils.notifyIntegrateTaskComplete("notification_alert");
                }
            }
        }
    }
    
    /**
     * A set bit still reads as off while isFlagOverridden holds for it.
     */
    public static boolean isFlagEnabled(int flag)
    {
        return ((statusFlags&flag)!=0)&&!isFlagOverridden(flag);
    }
    
    public static boolean isFlagOverridden(int flag)
    {
        // Starts as overridden so that only the listed conditions lift it. 2, 8 and 16 need the
        // community feature and 256 needs FeatureFlags.ready. 4 is always overridden, so
        // isFlagEnabled(4) is always false, and any other flag falls to default and is never
        // overridden.
        boolean overridden = true;
        switch(flag)
        {
            case 2:
            case 8:
            case 16:
                if(FeatureFlags.communityEnabled)
                {
                    overridden = false;
                }
                break;
            case 4:
                break;
            case 256:
                if(FeatureFlags.ready)
                {
                    overridden = false;
                }
                break;
            default:
                overridden = false;
                break;
        }
        return overridden;
    }
}
