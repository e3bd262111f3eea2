/*
 * Stand-in for the native game engine: a Robolectric shadow of MuNativeActivity's native methods
 * that records what the engine is handed, for a test or a run to read.
 */
package com.telvitro.stubs;

import com.telvitro.client.MuNativeActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MuNativeActivity.class)
public class ShadowMuNativeActivity extends ShadowNativeActivity {
    /** Keyboard visibility, text and Enter, in the order the engine got them. */
    public static final List<String> events = new CopyOnWriteArrayList<>();
    /** Voice capture bytes the engine got. */
    public static final AtomicLong voiceBytes = new AtomicLong();

    @Implementation
    protected static void nativeSetKeyboardVisible(boolean visible) {
        events.add("keyboardVisible:" + visible);
    }

    @Implementation
    protected static void nativeOnVoicePcm(byte[] data, int len) {
        voiceBytes.addAndGet(len);
    }

    @Implementation
    protected static void nativeOnTextInput(String text) {
        events.add("text:" + text);
    }

    @Implementation
    protected static void nativeOnEnterPressed() {
        events.add("enter");
    }
}
