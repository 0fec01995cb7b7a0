package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult (a jar, not served):
 * the missing-service result, whose error dialog offers to install the YouTube app.
 */
public enum YouTubeInitializationResult {
    /**
     * Only SERVICE_MISSING exists here; the real enum also has SUCCESS and other results.
     */
    SERVICE_MISSING;

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        Intent install = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.youtube"));
        return new AlertDialog.Builder(activity)
                .setMessage("This app won't run without the YouTube App, which is missing from your device")
                .setPositiveButton("Get YouTube App", (dialog, which) -> {
                    try {
                        activity.startActivityForResult(install, requestCode);
                    } catch (ActivityNotFoundException e) {
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
