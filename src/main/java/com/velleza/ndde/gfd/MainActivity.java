/*
 * Hosts the app's one content area: on a fresh start it puts a DownloadFragment there, handing it
 * any plain text shared into the app, and the downloads button pushes a VideosFragment onto the
 * back stack. The button shows only while the back stack is empty, so it is hidden on every pushed
 * screen. The activity also owns one interstitial ad, which is reloaded after every show attempt.
 * It relays runtime permission requests: requestPermission stores one PermissionHandler, and
 * onRequestPermissionsResult answers it once and clears it.
 */
package com.velleza.ndde.gfd;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.velleza.ndde.gfd.download.DownloadFragment;
import com.velleza.ndde.gfd.utils.Utils;
import com.velleza.ndde.gfd.videos.VideosFragment;

import ads.InterstitialAd;

public class MainActivity extends AppCompatActivity {
    private InterstitialAd interstitialAd;
    private PermissionHandler permissionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets up Utils' preference store before any screen of this activity uses it; until init
        // runs, Utils' preference helpers work on a null store.
        Utils.init(this);
        setContentView(R.layout.activity_main);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.loadAd();

        final View downloadsBtn = findViewById(R.id.downloads_btn);
        downloadsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_content, new VideosFragment())
                        .addToBackStack(null).commit();
            }
        });
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Zero entries means the DownloadFragment from onCreate is showing; pushing a
                // VideosFragment hides the button, and popping it shows the button again.
                downloadsBtn.setVisibility(getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });

        // Only on a first creation: after recreation the fragment manager restores the existing
        // fragment, and replacing it here would discard the restored one.
        if (savedInstanceState == null) {
            DownloadFragment downloadFragment = new DownloadFragment();
            Intent intent = getIntent();
            // Only a text/plain ACTION_SEND carries a link; its EXTRA_TEXT is passed under the
            // shareableUrlExtra key, and any other launch gives a fragment with no arguments.
            if (Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType())) {
                Bundle args = new Bundle();
                args.putString("shareableUrlExtra", intent.getStringExtra(Intent.EXTRA_TEXT));
                downloadFragment.setArguments(args);
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content, downloadFragment).commit();
        }
    }

    public void showInterstitialAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        // The next ad is loaded whether or not one was shown, so a later call may find one ready.
        interstitialAd.loadAd();
    }

    public void requestPermission(String permission, PermissionHandler handler) {
        // Only one handler is kept, so a second call before the first result arrives replaces the
        // first handler; the request code is not checked when the result comes back.
        permissionHandler = handler;
        ActivityCompat.requestPermissions(this, new String[]{permission}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A result that arrives with no pending handler is ignored.
        if (permissionHandler == null) {
            return;
        }
        // The field is cleared before the handler runs, so each handler is answered at most once
        // and a handler that asks for another permission does not have its new handler wiped
        // afterwards.
        PermissionHandler handler = permissionHandler;
        permissionHandler = null;
        // Only the first permission's result is read, and an empty result array counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            handler.onGranted();
        } else {
            handler.onDenied();
        }
    }
}
