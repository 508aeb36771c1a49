package com.talnoria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for the phone's microphone and its permission dialog, which Robolectric lacks: the
 * microphone hears a 440 Hz tone in real time (16 kHz mono 16-bit), and the dialog is answered as
 * the user would.
 */
public final class PhoneMicrophone {
    private static ShadowActivity.PermissionsRequest answered;

    private PhoneMicrophone() {}

    public static void tone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                int length = size - size % 2;
                for (int i = 0; i < length; i += 2, sample++) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16_000.0));
                    buffer[offset + i] = (byte) value;
                    buffer[offset + i + 1] = (byte) (value >> 8);
                }
                try {
                    Thread.sleep(length / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return length;
            }
        });
    }

    /** Answers the pending microphone permission dialog; false when none is showing. */
    public static boolean answer(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) return false;
        answered = request;
        if (allow) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return true;
    }
}
