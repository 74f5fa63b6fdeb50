/*
 * Shows the upgrade screen from the UpgradeTO passed in the fragment arguments. The button starts
 * a background AsyncTask that downloads the package to upgrade.apk in the download folder. The
 * button stays disabled while the download runs and is re-enabled when the result arrives. On
 * success the system package installer is started for the file; on failure a toast is shown.
 */
package com.dorrevik.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevik.activity.SdkActivity;
import com.dorrevik.data.to.UpgradeTO;
import com.dorrevik.download.FileDownloader;
import com.dorrevik.util.ResourceIds;
import com.dorrevik.util.ResourceIds.IdRes;
import com.dorrevik.util.StorageDirs;

import java.io.File;

/**
 * The upgrade screen (SdkActivity position 11): the new version's text and a button that
 * downloads its package into the download folder, then hands it to the installer.
 */
public class UpgradeFragment extends BaseFragment {

    private UpgradeTO upgrade;
    private Button downloadButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must hold the UpgradeTO under SdkActivity.KEY_DATA, because the title
        // lookup below dereferences it. A null title falls back to the default upgrade title
        // string.
        upgrade = (UpgradeTO) getArguments().getSerializable(SdkActivity.KEY_DATA);
        View root = inflater.inflate(ResourceIds.LayoutIds.dcn_download_progress, container, false);
        ((TextView) root.findViewById(IdRes.dcn_dialog_title)).setText(upgrade.getTitle() != null
                ? upgrade.getTitle() : getString(ResourceIds.StringRes.upgradeTitle));
        ((TextView) root.findViewById(IdRes.dcn_dialog_message)).setText(upgrade.getDesc());
        downloadButton = (Button) root.findViewById(IdRes.dcn_dialog_button);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download();
            }
        });
        return root;
    }

    private void download() {
        downloadButton.setEnabled(false);
        downloadButton.setText(ResourceIds.StringRes.downloading);
        // The file name is fixed, so every download targets the same path in the download folder.
        final File target = new File(StorageDirs.getDownloadDir(), "upgrade.apk");
        new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... args) {
                return new FileDownloader().download(upgrade.getUrl(), target.getAbsolutePath());
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                // The result can arrive after the fragment has left its activity; in that case the
                // button updates and startActivity are skipped.
                if (getActivity() == null) {
                    return;
                }
                downloadButton.setEnabled(true);
                downloadButton.setText(ResourceIds.StringRes.upgradeNow);
                if (!ok) {
                    Toast.makeText(context, ResourceIds.StringRes.downloadFailed, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The file is passed as a file: Uri with the APK MIME type. FLAG_ACTIVITY_NEW_TASK
                // starts the installer in its own task.
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(Uri.fromFile(target), "application/vnd.android.package-archive");
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(install);
            }
        }.execute();
    }
}
