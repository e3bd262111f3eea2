package com.telvitro.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;

/**
 * Launcher screen: shows the loading art and a status line, brings the game data up to date on a
 * worker thread, then opens the game screen.
 */
public class BootstrapActivity extends Activity implements IncrementalUpdateManager.Listener {
    private TextView status;
    private volatile String stage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        status.setGravity(Gravity.CENTER);
        status.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bootstrap_loading, 0, 0);
        setContentView(status);
        new Thread(this::prepare, "MU-Bootstrap").start();
    }

    private void prepare() {
        try {
            File root = getExternalFilesDir(null);
            RDevsPortal portal = null;
            if (BuildConfig.RDEVS_CUSTOMER_BUILD) {
                portal = RDevsPortal.initialize(this);
                root = portal.root;
            }
            // Fail open only when there is data to play with.
            IncrementalUpdateManager.Result result = new IncrementalUpdateManager(this, root, this, null)
                    .run(isDataUsable(new File(root, "Data")));
            if (result == IncrementalUpdateManager.Result.APK_INSTALL_STARTED) {
                finish();
                return;
            }
            if (portal != null) {
                // A new Data folder lacks the identity; the mobile configuration goes beside it.
                if (result == IncrementalUpdateManager.Result.DATA_UPDATED) portal.restoreBootstrap();
                portal.refresh();
            }
            Intent game = new Intent(this, MuNativeActivity.class);
            // A game already running in this process is replaced through the restart helper.
            Intent next = !MuNativeActivity.rdevsGameRunning ? game
                    : new Intent(this, RestartHelperActivity.class)
                            .putExtra("next", game)
                            .putExtra("pid", Process.myPid());
            runOnUiThread(() -> {
                startActivity(next);
                finish();
            });
        } catch (Exception e) {
            show(e.getMessage());
        }
    }

    private void show(String text) {
        runOnUiThread(() -> status.setText(text));
    }

    @Override
    public void onStage(String message, String detail) {
        stage = message + "\n" + detail;
        show(stage);
    }

    @Override
    public void onDownload(long downloadedBytes, long totalBytes) {
        show(stage + "\n" + (downloadedBytes * 100 / totalBytes) + "%");
    }

    @Override
    public boolean isDataUsable(File dataRoot) {
        File[] children = dataRoot.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isFile() || isDataUsable(child)) return true;
            }
        }
        return false;
    }
}
