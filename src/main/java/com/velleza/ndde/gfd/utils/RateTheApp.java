/*
 * Builds the rating prompt as an AlertDialog inside a DialogFragment, titled with the app name.
 * The positive button saves the neverShowRatingAgain flag, sends a rate_app analytics event and
 * opens the store listing for this app's package. The negative button has no listener of its own.
 */
package com.velleza.ndde.gfd.utils;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.velleza.ndde.gfd.Analytics;
import com.velleza.ndde.gfd.R;

/**
 * Asks the user to rate the app. Rating opens the app's store page and the dialog is not offered
 * again; "Later" only closes it.
 */
public class RateTheApp extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.app_name)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The flag is saved before the store is opened, so it stays set even if
                        // both store launches fail.
                        Utils.saveToSharedPreferencesBoolean("neverShowRatingAgain", true);
                        Analytics.sendEvent(getContext(), "rate_app");
                        // The package name comes from the running context, so the listing follows
                        // whatever package the app is built as.
                        String packageName = requireContext().getPackageName();
                        try {
                            // The market scheme is tried first; a device with no app that handles
                            // it throws ActivityNotFoundException and gets the store's web page
                            // instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }
                })
                .setNegativeButton(R.string.rate_later, null)
                .create();
    }
}
