/*
 * The start: a Robolectric launcher that does the device's part and no more. It starts
 * BootstrapActivity (with the server link given as -Dtelvitro.serverLink, if any), waits for its
 * worker, prints the status line, then builds the activity BootstrapActivity started and prints
 * what it has. The README gives the command.
 */
package com.telvitro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvitro.client.BootstrapActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Waits for BootstrapActivity's worker thread, then runs what it posted to the main thread. */
    public static void awaitWorker() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("MU-Bootstrap")) thread.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher's status line. */
    public static String status(Activity launcher) {
        ViewGroup content = launcher.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        String link = System.getProperty("telvitro.serverLink");
        Intent launch = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        BootstrapActivity launcher = Robolectric.buildActivity(BootstrapActivity.class, launch).setup().get();
        awaitWorker();
        System.out.println("Launcher status: " + status(launcher));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            System.out.println("Launcher handed on: " + next);
            return;
        }
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("Screen up: " + screen.getClass().getSimpleName());
        File data = new File(screen.getExternalFilesDir(null), "Data");
        if (!data.isDirectory()) return;
        try (Stream<Path> files = Files.walk(data.toPath())) {
            files.filter(Files::isRegularFile).forEach(file -> System.out.println("Data file: " + data.toPath().relativize(file)));
        }
    }
}
