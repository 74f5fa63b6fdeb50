package com.elmetia.notification;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.elmetia.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

@TargetApi(3)
public class NotificationCenter {

    /**
     * Maps a notification id to a list of listeners.
     */
    public static SparseArray<ObserverList> observers = new SparseArray<ObserverList>();
    
    /**
     * Bound to the main looper, so dispatch always runs on the UI thread, whatever thread posted.
     */
    public static Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        
        @Override
        public boolean handleMessage(Message msg) {
            
            switch (msg.what) {
            case 1:
                dispatchNotification((Notification)msg.obj);
                break;

            default:
                break;
            }
            
            // Returning false lets the Handler's own handleMessage run too. The base Handler does
            // nothing there.
            return false;
        }
    });
    
    /**
     * Starts listening to a specific notification id.
     * @param observer
     * @param notificationId
     */
    static public synchronized void addObserver(Observer observer, int notificationId)
    {
        // A null observer is ignored here, whereas ObserverList.addListener would throw on null.
        if (observer != null)
        {
            synchronized (observers) {
                ObserverList observerList = observers.get(notificationId);
                if (observerList == null) {
                    observerList = new ObserverList();
                }
                
                observerList.addListener(observer);
                observers.put(notificationId, observerList);
            }

            // The list is created on first use for an id. put on an existing list just stores the
            // same object again.
            Logger.debug("KTNotificationCenter", "Added Observer " + observer.getClass().getName() + " for " + notificationId);
        }
    }

    /**
     * Stops listening to all notifications.
     * @param observer
     */
    static public synchronized void removeObserverFromAll(Observer observer)
    {
        if (observer != null)
        {
            synchronized (observers) {
                for (int i = 0; i < observers.size(); ++i) {
                    ObserverList observerList = observers.valueAt(i);
                    observerList.removeListener(observer);
                    if (observerList.size() == 0) {
                        // Removal shifts later entries down one index. Stepping i back keeps the
                        // next entry from being skipped.
                        observers.remove(observers.keyAt(i));
                        --i;
                    }
                }
            }

            Logger.debug("KTNotificationCenter", "Removed Observer " + observer.getClass().getName());
        }
    }
    
    /**
     * Stops listening to a specific notification.
     * @param observer
     * @param notificationId
     */
    static public synchronized void removeObserver(Observer observer, int notificationId)
    {
        if (observer != null)
        {
            synchronized (observers) {
                ObserverList observerList = observers.get(notificationId);
                if (observerList != null) {
                    observerList.removeListener(observer);
                    if (observerList.size() == 0) {
                        observers.remove(notificationId);
                    }
                }
            }
            
            Logger.debug("KTNotificationCenter", "Removed Observer " + observer.getClass().getName() + " for " + notificationId);
        }
    }

    /**
     * Removes all observers of a specific notification id.
     * @param notificationId
     */
    static public synchronized void removeObserversById(int notificationId)
    {
        ObserverList observerList = observers.get(notificationId);
        if (observerList != null) {
            // Emptying the list object as well means any holder of this list also sees no
            // listeners.
            observerList.clear();
            observers.remove(notificationId);
        }
    }

    /**
     * Posts a notification which will be sent on the UI thread.
     * The notification is queued on the main looper and can be posted from any thread.
     * @param notificationId
     */
    static public synchronized void postNotificationWithId(int notificationId)
    {
        // firstObject and secondObject start null, and firstInt and secondInt start 0.
        Notification notification = new Notification(notificationId);
        postNotification(notification);
    }

    /**
     * Posts the given notification which will be sent on the UI thread.
     * The notification is queued on the main looper and can be posted from any thread.
     * @param notification
     */
    static public synchronized void postNotification(Notification notification)
    {
        // What 1 must match the case in the handler callback, or the message is silently dropped.
        handler.obtainMessage(1, notification).sendToTarget();
    }
    
    /**
     * Delivers the given notification to the observers registered for its id.
     * @param notification
     */
    static public void dispatchNotification(Notification notification)
    {
        if (notification != null) {
            int notificationId = notification.notificationId;
            ObserverList observerList = observers.get(notificationId);
            if (observerList != null) {
                // dispatch fires only after beginDispatch and clears the flag itself. Calling
                // dispatch alone delivers nothing.
                observerList.beginDispatch();
                observerList.dispatch(notification);
                
                Logger.debug("KTNotificationCenter", "Post Notification " + notification);
            }
        }
    }
    
    public static class ObserverList {

        /**
         * Insertion-ordered and free of duplicates, so listeners are notified in registration
         * order.
         */
        List<Observer> observers = new ArrayList<Observer>();
        boolean dispatching = false;
        
        /**
         * Add a listener.
         * Will not add if the listener is already present.
         * @param listener
         */
        public void addListener(Observer listener) {
            if (listener == null) {
                throw new NullPointerException("observer == null");
            }
            
            synchronized (this) {
                if (!observers.contains(listener)) {
                    observers.add(listener);
                }
            }
        }
        
        protected void endDispatch() {
            dispatching = false;
        }
        
        public int size()
        {
            return observers.size();   
        }

        public synchronized void removeListener(Observer listener) {
            observers.remove(listener);
        }
        
        public synchronized void clear() {
            observers.clear();
        }

        /**
         * Check if the list has been prepared for an event broadcast.
         */
        public boolean isDispatching() {
            return dispatching;
        }
        
        /**
         * Fires an event to all the listeners.
         * @param event
         */
        public void dispatch(Object event) {
            // Listeners are copied under the lock and called outside it. An update may then add or
            // remove observers without disturbing this loop.
            Observer[] listeners = null;
            synchronized (ObserverList.this) {
                if (isDispatching()) {
                    endDispatch();
                    listeners = new Observer[observers.size()];
                    observers.toArray(listeners);
                }
            }
            
            if (listeners != null) {
            
                int length = listeners.length;
                for (int i = 0; i < length; i++) {
                    // The Observable argument is always null. The notification arrives as the
                    // second argument.
                    listeners[i].update(null, event);
                }
            }
        }
        
        /**
         * Prepare the list for an event broadcast.
         */
        protected void beginDispatch() {
            dispatching = true;
        }
    }
}
