/*
 * Drives one page-flow step that shows content on a primary or secondary FlipperController and
 * tracks started, paused and canceled flags. start runs the subclass onStart only when not paused
 * and either not yet started or canceled. showAt puts content on a page and clears started so that
 * the step can start again. pause and cancel both cancel the request tags held in requestTags, and
 * cancel also clears both pages and unregisters from notifications; as an Observer the step passes
 * Notification payloads on to onMessage.
 */
package com.elmetia.i.page;

import android.view.animation.Animation;

import com.elmetia.errors.RequestManager;
import com.elmetia.context.SdkCore;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.util.Logger;
import com.elmetia.widget.FlipperController;
import com.elmetia.widget.PageContent;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public abstract class AbstractLifecycle implements Observer {

    public boolean canceled;
    public boolean started;
    public boolean paused;
    public FlipperController primaryPage;
    public FlipperController secondaryPage;
    public ArrayList<Integer> requestTags;


    public AbstractLifecycle(FlipperController primary, FlipperController secondary) {

        this.primaryPage = primary;
        this.secondaryPage = secondary;

    }


    public AbstractLifecycle(FlipperController primary) {
        this(primary, null);
    }

    /**
     * Synchronized like start and showAt, so a cancel cannot interleave with starting or showing a
     * page.
     */
    public synchronized void cancel() {
        canceled = true;
        started = false;
        // With primaryPage null, any later showAt call skips showing content.
        primaryPage = null;
        secondaryPage = null;
        onCanceled();
    }

    public void onCanceled() {
        Logger.v(getClass().getSimpleName(), "LifeCycle.Canceled");
        if (this instanceof Observer) {
            NotificationCenter.removeObserverFromAll((Observer) this);
        }
        cancelRequests();
    }

    public abstract void onStart(String message);

    public synchronized void start(String message) {
        // canceled is never cleared, so once canceled every later start call reruns onStart; while
        // paused no call runs, and resume does not replay a start that was skipped.
        if ((!started || canceled) && !paused) {
            started = true;
            onStart(message);
            Logger.v(getClass().getSimpleName(), "LifeCycle.Started");
        }
    }


    public void pause() {
        paused = true;
        onPause();
    }

    /**
     * Pausing aborts outstanding requests but keeps the page references, unlike cancel.
     */
    public void onPause() {
        Logger.v(this.getClass().getSimpleName(), "LifeCycle.OnPause");
        cancelRequests();
    }

    public void resume() {
        paused = false;
        onResume();
    }

    public void onResume() {
        Logger.v(getClass().getSimpleName(), "LifeCycle.OnResume");
    }

    // cancel all the added request tags
    public void cancelRequests() {

        // requestTags stays null unless a subclass assigns it; the loop holds the list's monitor,
        // so code adding tags must lock the same list to avoid a ConcurrentModificationException.
        if (requestTags != null) {
            synchronized (requestTags) {
                for (Integer t : requestTags) {
                    int tag = (Integer) t;
                    RequestManager.cancelRequest(tag);
                    // The check skips building the log string when logging is off.
                    if (Logger.loggable) {
                        Logger.v(getClass().getSimpleName(), "KTNet-CancelFromRouter(tag=" + tag + ",thread=" + Thread.currentThread().getName() + ")");
                    }

                }
            }
        }
    }

    // move to the target page,the content will be added to the page
    public synchronized void show(PageContent content, Animation enter, Animation exit) {
        showAt(content, enter, exit, 0);
    }

    // level 0 shows the content on the primary page, otherwise on the secondary page
    public synchronized void showAt(PageContent content, Animation enter, Animation exit, int level) {

        if (!canceled && !paused) {
            if (primaryPage != null) {
                FlipperController page = (level == 0 ? primaryPage : secondaryPage);
                page.showPage(SdkCore.getCurrentContext(), content, ActivityStarter.getEnterAnimation(), ActivityStarter.getExitAnimation());
                // Clearing started lets the next start call run onStart again after content has
                // been shown.
                started = false;
            }
        }
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        // Payloads that are not Notification instances are ignored.
        if (arg1 != null && arg1 instanceof Notification) {
            this.onMessage((Notification) arg1);
        }

    }

    public void onMessage(Notification msg) {

    }

}
