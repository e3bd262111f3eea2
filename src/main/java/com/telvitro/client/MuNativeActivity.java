/*
 * Hosts the native game library in a NativeActivity, loading it when the class initializes, and
 * gives the native side Android services it calls into: soft keyboard, volume keys, voice audio,
 * battery level and error dialogs. A hidden 1x1 EditText receives keyboard input; its text watcher
 * and Enter handlers forward the full text and Enter presses to native static methods, while
 * showKeyboard, syncKeyboardText and hideKeyboard post to the UI thread to seed and toggle it.
 * Keyboard visibility is detected from window insets or layout changes and sent to native only
 * when it changes. Voice capture reads 16 kHz mono 16-bit PCM on a background thread and pushes
 * frames to native, and voicePlayPcm plays received frames through a lazily created AudioTrack;
 * both share the activity's lock and are torn down in onDestroy.
 */
package com.telvitro.client;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Extended NativeActivity that loads the native library.
 * Handles IME proxy for keyboard input.
 */
public class MuNativeActivity extends NativeActivity {
    private static final String TAG = "TelviTro";

    // Native method to notify keyboard visibility changes
    private static native void nativeSetKeyboardVisible(boolean visible);

    // Voice Chat native callbacks
    private static native void nativeOnVoicePcm(byte[] data, int len);
    private static native void nativeVoicePushToTalk(boolean active);

    /**
     * Exists only between a successful voiceStartCapture and the next voiceStopCapture, both of
     * which run under the activity's lock.
     */
    private AudioRecord mVoiceRecorder;
    /**
     * Volatile because the capture thread polls it without the lock; clearing it is how
     * voiceStopCapture ends the read loop.
     */
    private volatile boolean mVoiceRecording;
    private Thread mVoiceRecordThread;

    /**
     * Created on the first voicePlayPcm and reused for every later frame until onDestroy releases
     * it.
     */
    private AudioTrack mVoicePlayer;

    // Hidden EditText proxy for keyboard input
    private EditText mImeProxy;

    /**
     * Last visibility sent to native; setKeyboardVisible compares against it so repeated inset or
     * layout callbacks report only transitions.
     */
    private boolean mKeyboardVisible;
    /**
     * True only while setImeProxyText writes into the proxy, so the text watcher does not echo
     * text that came from native back to native.
     */
    private boolean mSyncingImeText;

    /**
     * Set true in onCreate and false in onDestroy; it is static, so any instance's onDestroy
     * clears it.
     */
    public static volatile boolean rdevsGameRunning;

    static {
        android.util.Log.i(TAG, "=== MuNativeActivity static initializer ===");
        // Load failures are logged and swallowed, so the class still initializes; every native
        // call in this class is wrapped in a Throwable catch, so a missing library makes those
        // calls silent no-ops.
        try {
            android.util.Log.i(TAG, "Loading native library 'telvitro'...");
            System.loadLibrary("telvitro");
            android.util.Log.i(TAG, "Native library loaded successfully!");
        } catch (UnsatisfiedLinkError e) {
            android.util.Log.e(TAG, "Failed to load native library: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            android.util.Log.e(TAG, "Exception loading native library: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns whatever RDevsPortal.nativeRoot computes for this activity.
     */
    public String getRDevsDataRoot() {
        return RDevsPortal.nativeRoot(this);
    }

    private static native void nativeOnTextInput(String text);
    private static native void nativeOnDeleteText(int count);
    private static native void nativeOnEnterPressed();

    /**
     * Only transitions reach native: callbacks reporting visible, visible, hidden produce two
     * native calls, true then false. The field is updated before the native call, so a
     * notification that throws is not retried.
     */
    private void setKeyboardVisible(boolean visible) {
        if (mKeyboardVisible == visible) return;
        mKeyboardVisible = visible;
        try {
            nativeSetKeyboardVisible(visible);
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else, so the flag is true even if the setup below throws and is only
        // logged.
        rdevsGameRunning = true;
        android.util.Log.i(TAG, "=== MuNativeActivity.onCreate() ===");
        try {
            // Applied on both sides of super.onCreate, and again in onResume and on focus gain, so
            // it is reapplied after the native window setup and each return to the foreground.
            FullscreenHelper.apply(this);
            super.onCreate(savedInstanceState);
            FullscreenHelper.apply(this);

            // Volume keys control the MUSIC stream
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // Keep screen on while playing
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Asked up front; voiceStartCapture checks the permission again before recording.
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2001);
            }

            // Create hidden EditText as IME proxy
            mImeProxy = new EditText(this) {
                // Enter is consumed here: native gets one Enter event and the keyboard is closed;
                // other keys take the normal EditText path.
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        Log.i(TAG, "onKeyDown: ENTER");
                        try {
                            nativeOnEnterPressed();
                        } catch (Throwable ignored) {
                        }
                        hideKeyboard();
                        return true;
                    }
                    return super.onKeyDown(keyCode, event);
                }

                @Override
                public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
                    // The options are set after super builds the connection so they replace what
                    // EditText filled in; the Done action arrives in the editor-action listener
                    // below.
                    InputConnection conn = super.onCreateInputConnection(outAttrs);
                    // IME_FLAG_NO_FULLSCREEN: keep the IME from switching to fullscreen mode.
                    outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE
                            | EditorInfo.IME_FLAG_NO_FULLSCREEN;
                    return conn;
                }

                // Reports the view as a text editor so the input method service accepts it as a
                // target for showSoftInput.
                @Override
                public boolean onCheckIsTextEditor() {
                    return true;
                }
            };

            mImeProxy.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Sends the whole current text on each change, not a delta, so native must
                    // replace its buffer: typing a then b sends "a" then "ab". Text written by
                    // setImeProxyText is skipped.
                    if (mSyncingImeText || s == null) return;
                    try {
                        nativeOnTextInput(s.toString());
                    } catch (Throwable ignored) {
                    }
                }
            });

            mImeProxy.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done, Next and Go are all treated as Enter, as in onKeyDown, so either path
                    // sends one native Enter and closes the keyboard; other actions return false
                    // so default handling runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_NEXT ||
                            actionId == EditorInfo.IME_ACTION_GO) {
                        Log.i(TAG, "onEditorAction: ENTER");
                        try {
                            nativeOnEnterPressed();
                        } catch (Throwable ignored) {
                        }
                        hideKeyboard();
                        return true;
                    }
                    return false;
                }
            });

            // Add to view hierarchy (but keep invisible and non-intrusive)
            mImeProxy.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
            // A transparent 1x1 view added straight to the decor view can take focus and receive
            // IME input without covering the native surface.
            mImeProxy.setBackgroundColor(Color.TRANSPARENT);
            mImeProxy.setFocusable(true);
            mImeProxy.setFocusableInTouchMode(true);
            mImeProxy.setSingleLine(true);

            ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
            rootView.addView(mImeProxy);

            // API 30 and later read IME visibility directly from the insets; older versions infer
            // it from how much the visible frame shrinks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                        boolean visible = insets.isVisible(WindowInsets.Type.ime());
                        setKeyboardVisible(visible);
                        return insets;
                    }
                });
            } else {
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);
                        int screenHeight = rootView.getRootView().getHeight();
                        int keypadHeight = screenHeight - r.bottom;
                        // Visible when the hidden part exceeds 15% of the root height, in integer
                        // math: a 2000 px root with r.bottom at 1200 gives 800 > 300, visible;
                        // r.bottom at 1900 gives 100, hidden. A zero height before layout counts
                        // as hidden.
                        boolean visible = screenHeight > 0 && keypadHeight > (screenHeight * 15 / 100);
                        setKeyboardVisible(visible);
                    }
                });
            }

            Log.i(TAG, "IME proxy view created");
        } catch (Exception e) {
            android.util.Log.e(TAG, "Exception in onCreate: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Handle hardware volume keys here and consume them.
        int keyCode = event.getKeyCode();
        // All three volume keys are consumed on both down and up, so they never reach native or
        // the default handler; only ACTION_DOWN adjusts, so each down event, including
        // auto-repeats, changes the volume once.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (am != null) {
                    // Up raises, Down lowers and Mute toggles mute on the music stream, with the
                    // system volume panel shown.
                    int dir = (keyCode == KeyEvent.KEYCODE_VOLUME_UP) ? AudioManager.ADJUST_RAISE
                            : (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ? AudioManager.ADJUST_LOWER
                            : AudioManager.ADJUST_TOGGLE_MUTE;
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, dir, AudioManager.FLAG_SHOW_UI);
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onStart() {
        android.util.Log.i(TAG, "=== MuNativeActivity.onStart() ===");
        super.onStart();
    }

    @Override
    protected void onResume() {
        android.util.Log.i(TAG, "=== MuNativeActivity.onResume() ===");
        super.onResume();
        FullscreenHelper.apply(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            FullscreenHelper.apply(this);
    }

    @Override
    protected void onPause() {
        android.util.Log.i(TAG, "=== MuNativeActivity.onPause() ===");
        super.onPause();
    }

    @Override
    protected void onStop() {
        android.util.Log.i(TAG, "=== MuNativeActivity.onStop() ===");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        android.util.Log.i(TAG, "=== MuNativeActivity.onDestroy() ===");
        super.onDestroy();
        // Voice capture and playback end with the screen.
        voiceStopCapture();
        synchronized (this) {
            if (mVoicePlayer != null) {
                mVoicePlayer.release();
                mVoicePlayer = null;
            }
        }
        rdevsGameRunning = false;
    }

    /**
     * Synchronized with voiceStopCapture and voicePlayPcm; a call while already recording returns
     * at once, so at most one capture thread runs.
     */
    public synchronized void voiceStartCapture() {
        if (mVoiceRecording) return;

        // Without permission it only issues the request and returns; the caller has to call again
        // once it is granted.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2001);
            return;
        }

        final int sampleRate = 16000;
        final int channel = AudioFormat.CHANNEL_IN_MONO;
        final int encoding = AudioFormat.ENCODING_PCM_16BIT;
        int minBuffer = AudioRecord.getMinBufferSize(sampleRate, channel, encoding);
        // At least 4096 bytes, or the platform minimum if larger; a negative error code from
        // getMinBufferSize is also lifted to 4096 by max.
        int bufferSize = Math.max(minBuffer, 4096);

        try {
            mVoiceRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, channel, encoding, bufferSize);
            // A recorder that fails to initialize is released and the method returns without
            // setting the recording flag.
            if (mVoiceRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "VoiceChat AudioRecord init failed");
                mVoiceRecorder.release();
                mVoiceRecorder = null;
                return;
            }

            // Set before startRecording and before the thread starts, so the loop's first check
            // passes.
            mVoiceRecording = true;
            mVoiceRecorder.startRecording();

            mVoiceRecordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // 640 bytes is 320 16-bit samples, 20 ms at 16000 Hz; read may return fewer,
                    // and only the count read goes to native. The same buffer is overwritten by
                    // the next read.
                    byte[] buf = new byte[640]; // ~20ms @16kHz,16-bit mono
                    while (mVoiceRecording && mVoiceRecorder != null) {
                        int read = mVoiceRecorder.read(buf, 0, buf.length);
                        if (read > 0) {
                            try {
                                nativeOnVoicePcm(buf, read);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            }, "MU-VoiceRecord");
            // The thread runs until voiceStopCapture clears the flag and joins it.
            mVoiceRecordThread.start();
        } catch (Throwable t) {
            Log.e(TAG, "voiceStartCapture failed: " + t.getMessage());
            // Any failure after the recorder exists tears down through the same path as a normal
            // stop.
            voiceStopCapture();
        }
    }

    /**
     * The flag is cleared first so the capture loop stops. The capture thread is joined before the
     * recorder is released, so it never reads a released or a newer recorder.
     */
    public synchronized void voiceStopCapture() {
        mVoiceRecording = false;
        try {
            if (mVoiceRecorder != null) {
                try {
                    mVoiceRecorder.stop();
                } catch (Throwable ignored) {
                }
                // The join is skipped when called from the capture thread itself, which would
                // otherwise wait on itself forever; an interrupt during the join restores the
                // interrupt flag and release still happens.
                if (mVoiceRecordThread != null && mVoiceRecordThread != Thread.currentThread()) {
                    try {
                        mVoiceRecordThread.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                mVoiceRecorder.release();
                mVoiceRecorder = null;
            }
        } catch (Throwable ignored) {
        }
        // Cleared even when no recorder existed, so the next start always creates a fresh thread.
        mVoiceRecordThread = null;
    }

    /**
     * Plays one frame in the same 16 kHz mono 16-bit format as capture. Null data or non-positive
     * lengths are ignored, and the length is clipped to the array: len 1000 with a 640-byte array
     * writes 640.
     */
    public synchronized void voicePlayPcm(byte[] data, int len) {
        if (data == null || len <= 0) return;
        try {
            if (mVoicePlayer == null) {
                int sampleRate = 16000;
                int channel = AudioFormat.CHANNEL_OUT_MONO;
                int encoding = AudioFormat.ENCODING_PCM_16BIT;
                int minBuffer = AudioTrack.getMinBufferSize(sampleRate, channel, encoding);
                int bufferSize = Math.max(minBuffer, 4096);
                // Created once in stream mode, with volume set to full and play started before the
                // first write; later calls only write.
                mVoicePlayer = new AudioTrack(
                        AudioManager.STREAM_ALARM,
                        sampleRate,
                        channel,
                        encoding,
                        bufferSize,
                        AudioTrack.MODE_STREAM);
                setVoicePlayerVolume(1.0f);
                mVoicePlayer.play();
            }

            setVoicePlayerVolume(1.0f);
            // A stream-mode write blocks until the data is queued while holding the activity lock,
            // so voiceStartCapture and voiceStopCapture wait behind it.
            mVoicePlayer.write(data, 0, Math.min(len, data.length));
        } catch (Throwable t) {
            Log.e(TAG, "voicePlayPcm failed: " + t.getMessage());
        }
    }

    private void setVoicePlayerVolume(float volume) {
        if (mVoicePlayer == null) return;
        try {
            mVoicePlayer.setVolume(volume);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns 0 to 100 from the battery service, or -1 when the service is missing, the value is
     * out of range, or the call throws.
     */
    public int getBatteryPercent() {
        try {
            BatteryManager bm = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
            if (bm != null) {
                int p = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                if (p >= 0 && p <= 100) return p;
            }
        } catch (Throwable t) {
            Log.e(TAG, "getBatteryPercent failed: " + t.getMessage());
        }
        return -1;
    }

    /**
     * Callable from any thread: the work is posted to the UI thread, where the proxy is seeded
     * with the current text without echoing it to native, focused, and the IME asked to show.
     */
    public void showKeyboard(final String currentText) {
        Log.i(TAG, "showKeyboard() called with text: " + currentText);
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null && mImeProxy != null) {
                            setImeProxyText(currentText);
                            mImeProxy.requestFocus();
                            imm.showSoftInput(mImeProxy, InputMethodManager.SHOW_IMPLICIT);
                            Log.i(TAG, "Keyboard show requested via IME proxy");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in showKeyboard runOnUiThread: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception in showKeyboard: " + e.getMessage());
        }
    }

    /**
     * Replaces the proxy text from native state on the UI thread without triggering
     * nativeOnTextInput, keeping the IME's buffer in line with native.
     */
    public void syncKeyboardText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setImeProxyText(text);
            }
        });
    }

    /**
     * Null becomes an empty string and the caret goes to the end so typing appends. The finally
     * block clears the guard even if setText throws; otherwise every later keystroke would be
     * dropped by the watcher.
     */
    private void setImeProxyText(String text) {
        if (mImeProxy == null) return;
        String safe = text == null ? "" : text;
        mSyncingImeText = true;
        try {
            mImeProxy.setText(safe);
            mImeProxy.setSelection(mImeProxy.getText().length());
        } finally {
            mSyncingImeText = false;
        }
    }

    /**
     * Also called from both Enter handlers after native has received Enter; it posts to the UI
     * thread like showKeyboard.
     */
    public void hideKeyboard() {
        Log.i(TAG, "hideKeyboard() called");
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null && mImeProxy != null) {
                            imm.hideSoftInputFromWindow(mImeProxy.getWindowToken(), 0);
                            Log.i(TAG, "Keyboard hidden");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in hideKeyboard runOnUiThread: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception in hideKeyboard: " + e.getMessage());
        }
    }

    /**
     * Posts a dialog with one OK button to the UI thread; it is skipped once the activity is
     * finishing or destroyed, so no dialog is attached to a window that is going away.
     */
    public void showRDevsError(final String message) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            new AlertDialog.Builder(this)
                    .setTitle("RDevs Emulators")
                    .setMessage(message)
                    .setPositiveButton("OK", (d, i) -> d.dismiss())
                    .show();
        });
    }
}
