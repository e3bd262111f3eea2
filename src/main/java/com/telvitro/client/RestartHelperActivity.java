package com.telvitro.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Trampoline activity that launches the "next" intent, kills the old process
 * identified by "pid", and then exits its own process.
 */
public class RestartHelperActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent next = getIntent().getParcelableExtra("next");
        int oldPid  = getIntent().getIntExtra("pid", -1);
        if (next != null) startActivity(next);
        // Missing pid reads as -1; only positive pids are killed.
        if (oldPid > 0) android.os.Process.killProcess(oldPid);
        finish();
        // finish() alone leaves this process alive; exiting ends it.
        Runtime.getRuntime().exit(0);
    }
}
