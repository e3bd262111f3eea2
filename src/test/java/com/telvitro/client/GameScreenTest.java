/*
 * Drives the game screen, MuNativeActivity, under Robolectric, with the native engine shadowed so
 * its calls are recorded as strings in a shared event list and voice bytes in a counter. Each test
 * builds the activity, clears those records, finds the one EditText the activity adds to its decor
 * view as a keyboard proxy, and then checks window setup, text and Enter input, keyboard
 * visibility, volume keys, voice capture and playback, release on destroy, battery level, error
 * dialogs and the per-server data folder. The audio source is replaced so microphone reads are
 * slow and observable.
 */
package com.telvitro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.telvitro.stubs.ShadowMuNativeActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    /**
     * The list is static in the shadow, so it carries events across tests until setUp clears it.
     */
    private static final List<String> ENGINE = ShadowMuNativeActivity.events;

    private ActivityController<MuNativeActivity> controller;
    private MuNativeActivity activity;
    private ViewGroup decor;
    private EditText proxy;
    /**
     * Set from the audio thread that builds the recorder and read by the test thread, hence
     * volatile.
     */
    private volatile AudioRecord recorder;

    @Before
    public void setUp() {
        // The microphone takes 50 ms per read, so a stop can come while a read is under way.
        ShadowAudioRecord.setSourceProvider(record -> {
            // Keeps the recorder the activity creates so a test can check its state after destroy.
            recorder = record;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so a capture thread being stopped still sees
                        // the interrupt.
                        Thread.currentThread().interrupt();
                    }
                    // Reports the whole buffer as filled, so each read gives the engine
                    // sizeInBytes bytes.
                    return sizeInBytes;
                }
            };
        });
        controller = Robolectric.buildActivity(MuNativeActivity.class).setup();
        // Clearing after setup drops anything the engine recorded while the activity was created,
        // so tests see only their own events.
        ENGINE.clear();
        ShadowMuNativeActivity.voiceBytes.set(0);
        activity = controller.get();
        decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            // The proxy is found by type among the decor's direct children; if none is there it
            // stays null and the first test fails on it.
            if (decor.getChildAt(i) instanceof EditText) proxy = (EditText) decor.getChildAt(i);
        }
    }

    @After
    public void tearDown() {
        // The destroy test already destroys the activity, and destroying it a second time is
        // skipped.
        if (!activity.isDestroyed()) controller.destroy();
        // The source provider is global to the audio shadow, so it is removed before the next
        // test.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void gameScreenIsFullscreenKeptOnAsksForMicrophoneAndHoldsKeyboardProxy() {
        assertNotNull(proxy);
        assertEquals(1, proxy.getLayoutParams().width);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 2001 is the request code the activity uses when it asks for the microphone at start.
        assertEquals(2001, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                decor.getWindowInsetsController().getSystemBarsBehavior());
        assertTrue(MuNativeActivity.rdevsGameRunning);
    }

    @Test
    public void keyboardShowsEngineTextAndSendsTypedTextWithoutEchoes() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        activity.showKeyboard("abc");
        // Setting the proxy text from the engine sends nothing back; only the later typed "d"
        // produces text:abcd, carrying the whole field.
        assertEquals("abc", proxy.getText().toString());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertEquals(Arrays.asList(), ENGINE);

        proxy.append("d");
        assertEquals(Arrays.asList("text:abcd"), ENGINE);

        activity.syncKeyboardText("zz");
        // Syncing replaces the field without an engine event, and a null value leaves it empty
        // rather than failing.
        activity.syncKeyboardText(null);
        assertEquals("", proxy.getText().toString());
        assertEquals(Arrays.asList("text:abcd"), ENGINE);
    }

    @Test
    public void enterAsKeyOrDoneActionReachesEngineAndHidesKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        activity.showKeyboard("");
        // Enter pressed on the proxy is consumed and hides the keyboard; the Done editor action
        // does the same, so two "enter" events are recorded.
        assertTrue(proxy.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertFalse(shadowOf(imm).isSoftInputVisible());

        activity.showKeyboard("");
        proxy.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals(Arrays.asList("enter", "enter"), ENGINE);
    }

    @Test
    public void keyboardVisibilityReachesEngineOncePerChange() {
        WindowInsets shown = new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), true).build();
        WindowInsets hidden = new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), false).build();
        decor.dispatchApplyWindowInsets(shown);
        // The repeated shown insets change nothing, so only two events are recorded: one per
        // change of visibility.
        decor.dispatchApplyWindowInsets(shown);
        decor.dispatchApplyWindowInsets(hidden);
        assertEquals(Arrays.asList("keyboardVisible:true", "keyboardVisible:false"), ENGINE);
    }

    @Test
    public void volumeKeysChangeMusicOnDownOnlyAndNeverReachEngine() {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Volume 5 goes to 6 on the key press; the release is consumed without a second step, and
        // the down key brings it back to 5.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(Arrays.asList(), ENGINE);
    }

    @Test
    public void voiceCaptureNeedsPermissionAndFeedsEngineUntilStopped() throws Exception {
        // Without the microphone permission, starting capture asks for it again and no bytes reach
        // the engine within 100 ms.
        activity.voiceStartCapture();
        Thread.sleep(100);
        assertEquals(0, ShadowMuNativeActivity.voiceBytes.get());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.voiceStartCapture();
        // Polls every 20 ms for up to 100 rounds, about two seconds, until the capture thread has
        // fed some bytes.
        for (int i = 0; i < 100 && ShadowMuNativeActivity.voiceBytes.get() == 0; i++) Thread.sleep(20);
        activity.voiceStopCapture();
        long captured = ShadowMuNativeActivity.voiceBytes.get();
        assertTrue(captured > 0);
        // Reads take 50 ms each, so waiting 100 ms after stop would let any read that was under
        // way finish; the count must not grow.
        Thread.sleep(100);
        assertEquals(captured, ShadowMuNativeActivity.voiceBytes.get());
    }

    @Test
    public void voicePlaybackWritesEngineSoundAndIgnoresEmptyPackets() {
        List<Integer> written = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.add(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            activity.voicePlayPcm(new byte[320], 320);
            // A length of 400 with only 100 bytes writes 100, and the null packet and zero length
            // write nothing, giving [320, 100].
            activity.voicePlayPcm(new byte[100], 400);
            activity.voicePlayPcm(null, 10);
            activity.voicePlayPcm(new byte[4], 0);
            assertEquals(Arrays.asList(320, 100), written);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void destroyEndsVoiceCaptureAndReleasesPlayer() throws Exception {
        List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> tracks.add(track);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            activity.voiceStartCapture();
            activity.voicePlayPcm(new byte[320], 320);
            // The recorder is built on the capture thread, so the test waits up to about two
            // seconds for it before destroying.
            for (int i = 0; i < 100 && recorder == null; i++) Thread.sleep(20);
            controller.destroy();
            assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
            // The first written track is the player; after destroy both it and the recorder report
            // the uninitialized state, that is, released.
            assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(0).getState());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void batteryPercentIsCapacityOrMinusOneWhenOutOfRange() {
        BatteryManager bm = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        assertEquals(57, activity.getBatteryPercent());
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 101);
        // 57 passes through unchanged, while 101 lies outside 0 to 100 and is returned as -1.
        assertEquals(-1, activity.getBatteryPercent());
    }

    @Test
    public void errorDialogShowsMessageUnlessFinishing() {
        activity.showRDevsError("Server is full.");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Server is full.", shadowOf(dialog).getMessage().toString());

        ShadowAlertDialog.reset();
        activity.finish();
        // Once the activity is finishing, a new error shows no dialog at all.
        activity.showRDevsError("Too late.");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void dataRootNeedsSavedServerSelection() {
        // With no server_id saved in the rdevs-mobile preferences, asking for the data root
        // throws.
        assertThrows(IllegalStateException.class, activity::getRDevsDataRoot);
        String serverId = "RDS-0123456789ABCDEF0123456789ABCDEF";
        activity.getSharedPreferences("rdevs-mobile", Context.MODE_PRIVATE).edit().putString("server_id", serverId).commit();
        // Once saved, the root is servers/<id> under the external files folder, as an absolute
        // path.
        assertEquals(new File(activity.getExternalFilesDir(null), "servers/" + serverId).getAbsolutePath(),
                activity.getRDevsDataRoot());
    }
}
