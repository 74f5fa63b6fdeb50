/*
 * A background task that applyInitInfo starts. doInBackground downloads the library into the files
 * directory and passes the path to GameFragment.verifyDynamicLibrary. onPostExecute runs on the
 * main thread and either reports the loaded library to UrlBuilder and continues init, or posts
 * message 100028, which the handler of GameFragment turns into a toast.
 */
package com.dorrevik.fragment;

import android.os.AsyncTask;
import android.os.Message;

import com.dorrevik.data.UrlBuilder;
import com.dorrevik.data.to.InitInfoTO;
import com.dorrevik.download.FileDownloader;

/**
 * Downloads the dynamic library into the app's files directory off the main thread, then verifies
 * the file. Init continues only when verification returns true.
 */
final class DynamicLibraryTask extends AsyncTask<Object, Object, Boolean> {
    final GameFragment fragment;
    private final InitInfoTO info;

    DynamicLibraryTask(final GameFragment fragment, final InitInfoTO info) {
        this.fragment = fragment;
        this.info = info;
    }

    @Override
    protected final Boolean doInBackground(Object... args) {
        // A fixed file name, so each run overwrites the previous copy.
        final String tmpFile = fragment.context.getFilesDir() + "/libdcn_dynamic.so";
        final FileDownloader downloader = new FileDownloader();
        downloader.download(info.getDynamicLibraryUrl(), tmpFile);
        // Only the file check sets the result, and a missing file fails that check.
        return GameFragment.verifyDynamicLibrary(fragment, tmpFile);
    }

    @Override
    protected final void onPostExecute(Boolean ret) {
        // A null result counts as failure. On failure, message 100028 goes to the fragment handler
        // and continueInit is not called.
        if (ret != null && ret) {
            // UrlBuilder is told before continueInit runs.
            UrlBuilder.onDynamicLibraryLoaded(fragment.context);
            fragment.continueInit(info);
        } else {
            final Message toastMsg = Message.obtain(fragment.handler, 100028);
            toastMsg.sendToTarget();
        }
        super.onPostExecute(ret);
    }
}
