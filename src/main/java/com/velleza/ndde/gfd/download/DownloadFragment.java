/*
 * Fragment screen that takes a pasted or shared URL, hands it to DownloadPresenter to resolve, and
 * enqueues the resolved media with the system DownloadManager. Edits to url_field trigger
 * presenter.fetchVideo, and the presenter answers through the DownloadView methods: title and URI
 * setters, a WebView page load, or one of two quality dialogs whose choice leads to startDownload.
 * For pages loaded into the WebView, onPageFinished injects script that sends the page HTML to
 * MyJavaScriptInterface.processHTML. That method either opens FacebookLoginDialog and reloads the
 * page after login, or injects a second script that reports video sources back through
 * processVideo. The url and title fields are shared state: every URL edit clears them and
 * startDownload reads them.
 */
package com.velleza.ndde.gfd.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.velleza.ndde.gfd.Analytics;
import com.velleza.ndde.gfd.BaseFragment;
import com.velleza.ndde.gfd.MainActivity;
import com.velleza.ndde.gfd.ProgressWheel;
import com.velleza.ndde.gfd.R;
import com.velleza.ndde.gfd.login.FacebookLoginDialog;
import com.velleza.ndde.gfd.model.FragmentedVideo;
import com.velleza.ndde.gfd.model.MediaInfo;
import com.velleza.ndde.gfd.utils.RateTheApp;
import com.velleza.ndde.gfd.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class DownloadFragment extends BaseFragment implements DownloadView {
    /**
     * url is the resolved media URL that startDownload enqueues, and title is the file name base;
     * both are reset to null whenever the URL field text changes.
     */
    private String url, title;
    private Button download_btn;
    private WebView webview;
    private TextInputEditText url_field;
    private TextInputLayout title_input_layout;
    private VideoView videoView;
    private ImageView controller_icon;
    private TextInputEditText video_title;
    private DownloadPresenter presenter;
    private Dialog progressDialog;
    /**
     * Read from the "shareableUrlExtra" argument in onCreate and pasted into the field once
     * onCreateView has built the views.
     */
    private String shareableUrl = null;

    /**
     * Set to true just before the extraction script is injected, so later page finishes skip the
     * HTML dump; pasteUrlIntoField resets it.
     */
    boolean facebookFetched = false;

    /**
     * Last URL given to loadUrlWebView, reloaded after a successful login in processHTML.
     */
    private String facebookUrl;

    public DownloadFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onCreateView so the URL watcher and the shared-link paste can already
        // call it.
        presenter = new DownloadPresenter(this, getActivity());
        if (getArguments() != null) {
            shareableUrl = getArguments().getString("shareableUrlExtra");
        }
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.download_fragment, container, false);

        // A failure here is only logged, so progressDialog may stay null or be partly set up;
        // showLoader checks it for null before use.
        try {
            progressDialog = new Dialog(getContext());
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            progressDialog.setContentView(R.layout.dialog_progress);
        } catch (Exception e) {
            e.printStackTrace();
        }

        url_field = root.findViewById(R.id.url_field);
        webview = root.findViewById(R.id.webview);
        download_btn = root.findViewById(R.id.download_btn);
        Button paste_btn = root.findViewById(R.id.paste_btn);
        videoView = root.findViewById(R.id.player_view);
        controller_icon = root.findViewById(R.id.controller_icon);
        video_title = root.findViewById(R.id.video_title);
        title_input_layout = root.findViewById(R.id.title_input_layout);
        // Stays disabled until a media URI has been set by setVideoURI or startDownload(Uri, ...).
        download_btn.setEnabled(false);

        // A single tap toggles playback: pausing shows the controller icon and starting hides it.
        GestureDetector.SimpleOnGestureListener simpleOnGestureListener
                = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    controller_icon.setVisibility(View.VISIBLE);
                } else {
                    videoView.start();
                    controller_icon.setVisibility(View.GONE);
                }
                return true;
            }

        };
        // The video view and the controller icon both feed touches to this one detector, so a tap
        // on either toggles playback.
        final GestureDetector mGestureDetector = new GestureDetector(getContext(), simpleOnGestureListener);

        controller_icon.setEnabled(false);
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                // Consuming every event, including the initial down, keeps the rest of the gesture
                // flowing to this view and the detector.
                return true;
            }
        });
        controller_icon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
        paste_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pastedText;
                Context context = getContext();
                if (context == null) {
                    return;
                }
                // Only the first clip item is read; an empty clipboard, a missing item or non-text
                // content gives null, which pasteUrlIntoField ignores.
                ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (manager != null && manager.hasPrimaryClip()) {
                    ClipData clipData = manager.getPrimaryClip();
                    ClipData.Item item = clipData.getItemAt(0);
                    if (item == null || item.getText() == null) {
                        pastedText = null;
                    } else {
                        pastedText = item.getText().toString();
                    }
                } else {
                    pastedText = null;
                }
                pasteUrlIntoField(pastedText);

            }
        });
        url_field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit clears the previous title and resolved url, so startDownload rejects
                // the old media until a new URI arrives.
                title_input_layout.setVisibility(View.GONE);
                video_title.setText("");
                title = null;
                url = null;

                String result = url_field.getText().toString().trim();
                if (URLUtil.isValidUrl(result)) {
                    presenter.fetchVideo(result);
                } else {
                    // https is checked before http, and the field is rewritten only when the cut
                    // text is itself valid, so invalid text stays as typed and no chain of
                    // rewrites starts.
                    if (result.contains("https://")) {
                        result = result.substring(result.indexOf("https://"));
                        if (URLUtil.isValidUrl(result)) {
                            url_field.setText(result);
                        }

                    } else if (result.contains("http://")) {
                        result = result.substring(result.indexOf("http://"));
                        if (URLUtil.isValidUrl(result)) {
                            url_field.setText(result);
                        }

                    }
                }


            }
        });

        download_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A manual download always uses ".mp4" and a visible notification, whatever format
                // was chosen before.
                startDownload(".mp4", false);
            }
        });
        // JavaScript must be on for both injected scripts and the DownloadFragment bridge to run.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Sets whether the WebView should use its built-in zoom mechanisms.
        webview.getSettings().setBuiltInZoomControls(true);

        // Sets whether the WebView should display zoom controls. This includes
        // both the zoom-in and zoom-out controls.
        webview.getSettings().setDisplayZoomControls(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        // Exposes MyJavaScriptInterface to page scripts as window.DownloadFragment; WebView calls
        // its @JavascriptInterface methods on a background thread, not the UI thread.
        webview.addJavascriptInterface(new MyJavaScriptInterface(), "DownloadFragment");
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Page console output, including the src logged by the extraction script, goes to
                // logcat.
                Log.d("Jordan: WebView", cm.message());
                return true;
            }
        });
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The page title becomes the default title; processVideo later runs it through
                // setVideoTitle.
                title = view.getTitle();

                // Until the extraction script has been injected, each finished page sends its HTML
                // to processHTML.
                if (!facebookFetched)
                    webview.loadUrl("javascript: " +
                            "window.DownloadFragment.processHTML(document.getElementsByTagName('html')[0].innerHTML);");

                hideLoader();
            }

            @Override
            public void onLoadResource(WebView view, String url) {

            }
        });
        // Cookies are accepted and synced so pages loaded here can keep session cookies between
        // loads, such as the reload after login.
        CookieSyncManager.createInstance(getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieSyncManager.getInstance().startSync();
        // A shared link is pasted only after all views and listeners exist, so its text change
        // triggers the fetch.
        if (shareableUrl != null && !shareableUrl.isEmpty()) {
            pasteUrlIntoField(shareableUrl);
        }
        return root;
    }


    /**
     * Resets facebookFetched so the next page finish dumps HTML again. Setting the text fires the
     * URL watcher, which starts the fetch, and the text is then put back on the clipboard as plain
     * text.
     */
    public void pasteUrlIntoField(String pastedText) {
        facebookFetched = false;
        if (pastedText == null || pastedText.isEmpty()) {
            return;
        }
        url_field.setText(pastedText);
        Bundle bundle = new Bundle();
        bundle.putString("content_type", pastedText);
        Analytics.sendEvent(getContext(), "paste_success", bundle);
        video_title.setText("");
        if (getContext() != null) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Source Text", pastedText);
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
        }
    }

    /**
     * Enqueues url with DownloadManager and returns its id, or -1 when url is missing or invalid
     * or the enqueue throws. The name comes from the title field if it is non-empty, else from the
     * stored title, else "NewVideo", plus fileExtension: "Clip" and ".mp4" give "Clip.mp4". A
     * split download hides its notification and its Downloads UI entry.
     */
    private long startDownload(String fileExtension, boolean isSplitDownload) {
        long downloadId = -1;
        if (url != null && !url.isEmpty() && URLUtil.isValidUrl(url)) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showInterstitialAd();
            }
            if (getActivity() != null && !getActivity().isFinishing() && isAdded())
                showMessage(getString(R.string.download_start_message));
            String vidTitle = video_title.getText().toString();
            if (!vidTitle.isEmpty())
                title = vidTitle;
            if (title == null || title.isEmpty()) {
                title = "NewVideo";
                video_title.setText(title);
            }
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // Mobile and Wi-Fi are allowed; roaming is not.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverRoaming(false);
            request.setTitle(title + fileExtension);

            if (isSplitDownload) {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                request.setVisibleInDownloadsUi(false);
            } else {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }

            request.allowScanningByMediaScanner();
            try {
                // Files go to a "Video Downloader" folder in public external storage; if that call
                // throws IllegalStateException, the same folder under the external storage root is
                // built by hand.
                request.setDestinationInExternalPublicDir(File.separator + "Video Downloader", title + fileExtension);

            } catch (IllegalStateException e) {
                request.setDestinationUri(
                        Uri.withAppendedPath(
                                Uri.fromFile(
                                        new File(Environment.getExternalStorageDirectory() + File.separator + "Video Downloader/")),
                                title + fileExtension
                        )
                );
            }

            // A failure is caught and shown as a toast; downloadId stays -1 and the analytics
            // event below is still sent.
            try {
                DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                downloadId = manager.enqueue(request);
                // Marks the rating dialog as due and records the time; onResume shows it once the
                // configured delay has passed.
                Utils.saveToSharedPreferencesBoolean("openRatingDialog", true);
                Utils.saveToSharedPreferencesLong("timeOfRating", new Date().getTime());
            } catch (Exception e) {
                e.printStackTrace();
                if (getContext() != null)
                    Toast.makeText(getContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            }

            Bundle bundle = new Bundle();
            bundle.putString("item_name", title);
            bundle.putString("content_type", url);
            Analytics.sendEvent(getContext(), "start_download", bundle);
        } else {
            if (getActivity() != null && !getActivity().isFinishing() && isAdded())
                showMessage(getString(R.string.invalid_url_message));
        }
        return downloadId;
    }

    /**
     * Set video uri and start the download
     */
    @Override
    public void setVideoURI(final Uri videoURI, final String fileFormat) {
        // Called by the presenter and by processVideo, possibly off the UI thread: url is stored
        // at once, view updates run on the UI thread, and the download starts there with a visible
        // notification.
        hideLoader();
        url = videoURI.toString();
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                download_btn.setEnabled(true);
                videoView.setVideoURI(videoURI);
                videoView.seekTo(300);
                videoView.requestFocus();
                controller_icon.setVisibility(View.VISIBLE);
                controller_icon.setEnabled(true);

                startDownload(fileFormat, false);
            }
        });
    }

    /**
     * Same view updates as setVideoURI, but run on the calling thread, with isSplitDownload passed
     * through and the DownloadManager id returned so the quality dialog can record it.
     */
    public long startDownload(Uri videoUri, String fileFormat, boolean isSplitDownload) {
        hideLoader();
        url = videoUri.toString();
        download_btn.setEnabled(true);
        videoView.setVideoURI(videoUri);
        videoView.seekTo(300);
        videoView.requestFocus();
        controller_icon.setVisibility(View.VISIBLE);
        controller_icon.setEnabled(true);

        return startDownload(fileFormat, isSplitDownload);
    }

    @Override
    public void setVideoTitle(String videoTitle) {
        if (videoTitle == null) {
            return;
        }
        // Pass one deletes path and special characters. Pass two then turns only @, +, [, ] and
        // the apostrophe into spaces, since the rest are already gone: "a/b'c" becomes "ab c".
        // Pass three removes the remaining marks such as ! and commas.
        videoTitle = videoTitle.replaceAll("[\\\\><\"|*?%:#/]", "");
        videoTitle = videoTitle.replaceAll("[#@|?*<\":>+\\[\\]/']", " ");
        videoTitle = videoTitle.replaceAll("[#@؟!,،']", "");
        // Deletes characters in several fixed Unicode ranges, four in the BMP and two
        // supplementary ranges written in \x{...} syntax.
        videoTitle = videoTitle.replaceAll("[\u2190-\u21FF]|[\u2600-\u26FF]|[\u2700-\u27BF]|[\u3000-\u303F]|[\\x{1F300}-\\x{1F64F}]|[\\x{1F680}-\\x{1F6FF}]", "");
        videoTitle = videoTitle.replaceAll("\n", "");
        videoTitle = videoTitle.replaceAll("\\(", "");
        videoTitle = videoTitle.replaceAll("\\)", "");
        title = videoTitle;
        // The limit counts UTF-16 chars: a 40-char name keeps its first 25.
        if (title.length() > 25) {
            title = title.substring(0, 25);
        }
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                title_input_layout.setVisibility(View.VISIBLE);
                video_title.setText(title);
            }
        });
    }

    /**
     * fetch the url or get the WebVideoClient link
     */
    @Override
    public void loadUrlWebView(final String url) {
        // Remembers the URL for the reload after login and shows the loader; onPageFinished hides
        // it and starts the HTML check.
        facebookUrl = url;
        showLoader();
        webview.loadUrl(url);
    }

    @Override
    public void showLoader() {
        // Runs only while the fragment is attached, its activity is not finishing and the dialog
        // exists; errors from show are caught and logged.
        if (getActivity() != null && !getActivity().isFinishing() && isAdded() && progressDialog != null) {
            ProgressWheel wheel = progressDialog.findViewById(R.id.progressWheel);
            wheel.startSpinning();
            try {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void hideLoader() {
        // Dismisses only when the context is an Activity that is not finishing; when the fragment
        // is detached, getContext() is null and nothing happens.
        if (getContext() instanceof Activity) {
            if (!((Activity) getContext()).isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void showMessage(final String message) {
        // Callable from any thread: the toast is posted to the UI thread and rechecks attachment
        // there, since the fragment may detach before the runnable runs.
        if (getActivity() == null) {
            return;
        }
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null && getActivity() != null && !getActivity().isFinishing() && isAdded())
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showQualityDialog(final List<FragmentedVideo> formatsToShowList, final String vidName) {
        if (getContext() == null) {
            return;
        }
        // One entry per FragmentedVideo. Height -1 marks audio only and shows its bitrate, e.g.
        // "Audio (mp3) 128 kbit/s". Others show the height, with "p60" at 60 fps: 720 at 60 fps
        // gives "720p60", otherwise "720p".
        CharSequence[] singleItems = new CharSequence[formatsToShowList.size()];
        for (int i = 0; i < formatsToShowList.size(); i++) {
            FragmentedVideo fragmentedVideo = formatsToShowList.get(i);
            if (fragmentedVideo.height == -1) {
                //audio
                singleItems[i] = "Audio (mp3) " + fragmentedVideo.audioFile.getFormat().getAudioBitrate() + " kbit/s";
            } else {
                singleItems[i] = fragmentedVideo.videoFile.getFormat().getFps() == 60 ? fragmentedVideo.height + "p60" : fragmentedVideo.height + "p";
            }
        }

        // The positive button gets a null listener here and its real one in onShow, so a click
        // with nothing chosen can show a toast without the dialog closing itself.
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.choose_quality))
                .setSingleChoiceItems(singleItems, -1, null).setCancelable(false)
                .setPositiveButton(R.string.download, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialogInterface) {

                Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The list starts with no item checked, so this is -1 until the user picks
                        // one.
                        int position = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
                        if (position > -1) {

                            FragmentedVideo fragmentedVideo = formatsToShowList.get(position);
                            // The name is vidName cut to 55 chars, or the current epoch millis
                            // when vidName is null, with file-name characters stripped and a
                            // height suffix for video: "Trip" at 1080 gives "Trip-1080p".
                            // setVideoTitle then cleans it again and cuts it to 25 chars.
                            String vidTitle = vidName != null ? (vidName.length() > 55 ? vidName.substring(0, 55) : vidName) : "" + new Date().getTime();
                            vidTitle = vidTitle.replaceAll("[\\\\><\"|*?%:#/]", "");

                            vidTitle += fragmentedVideo.height == -1 ? "" : "-" + fragmentedVideo.height + "p";

                            setVideoTitle(vidTitle);
                            // Each enqueued id is recorded with its hidden flag, video first:
                            // "12_false-13_true" for a pair, "12_false-" for video only,
                            // "13_false" for audio only.
                            String downloadIds = "";
                            if (fragmentedVideo.videoFile != null) {
                                String extension = fragmentedVideo.videoFile.getFormat().getExt();
                                // A leading dot is added when the format's extension has none, so
                                // "mp4" becomes ".mp4".
                                extension = extension.contains(".") ? extension : "." + extension;
                                long assignedId = startDownload(Uri.parse(fragmentedVideo.videoFile.getUrl()), extension, false);
                                downloadIds += assignedId + "_" + false + "-";
                            }
                            if (fragmentedVideo.audioFile != null) {
                                // When both parts exist, the audio download is hidden so only the
                                // video shows a notification.
                                boolean hideNotification = fragmentedVideo.videoFile != null;
                                String extension = fragmentedVideo.audioFile.getFormat().getExt();
                                extension = extension.contains(".") ? extension : "." + extension;
                                long assignedId = startDownload(Uri.parse(fragmentedVideo.audioFile.getUrl()), extension, hideNotification);
                                downloadIds += assignedId + "_" + hideNotification;
                            }

                            // The id string is kept as the name of an empty file in the cache
                            // directory.
                            cacheDownloadIds(downloadIds);
                            dialogInterface.dismiss();
                        } else {
                            if (getActivity() != null && !getActivity().isFinishing() && isAdded())
                                Toast.makeText(getContext(), getString(R.string.no_quality_chosen), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });


        if (getActivity() != null && !getActivity().isFinishing() && isAdded())
            dialog.show();
    }

    /**
     * Creates an empty marker file named by downloadIds in the app cache directory; the name is
     * all it stores. Creation errors are logged and ignored, and nothing happens when the fragment
     * is detached.
     */
    private void cacheDownloadIds(String downloadIds) {
        if (getContext() == null) {
            return;
        }
        File file = new File(getContext().getCacheDir().getAbsolutePath() + "/" + downloadIds);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showRemoteQualityDialog(final List<MediaInfo> qualities, final String vidName) {
        if (getContext() == null) {
            return;
        }
        CharSequence[] singleItems = new CharSequence[qualities.size()];
        for (int i = 0; i < qualities.size(); i++) {
            singleItems[i] = qualities.get(i).getFormat();
        }

        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.choose_quality))
                .setSingleChoiceItems(singleItems, -1, null).setCancelable(false)
                .setPositiveButton(R.string.download, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialogInterface) {

                Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        int position = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
                        if (position > -1) {
                            MediaInfo remoteFile = qualities.get(position);
                            // The name is cut to 55 chars here, and setVideoTitle then cleans it
                            // and cuts it to 25.
                            String vidTitle = vidName.length() > 55 ? vidName.substring(0, 55) : vidName;
                            setVideoTitle(vidTitle);
                            String format = remoteFile.getFormat();
                            // The extension is picked by substrings of the format label, with
                            // later checks overriding earlier ones, so MP4 beats MP3 and MP3 beats
                            // 3GP: "MP4 360p" gives ".mp4". A label matching none gives an empty
                            // extension.
                            String fileExtension = format.contains("3GP") ? ".3gp" : "";
                            fileExtension = format.contains("mp3") || format.contains("MP3") ? ".mp3" : fileExtension;
                            fileExtension = format.contains("mp4") || format.contains("MP4") ? ".mp4" : fileExtension;

                            setVideoURI(Uri.parse(remoteFile.getUrl()), fileExtension);
                            dialogInterface.dismiss();
                        } else {
                            if (getActivity() != null && !getActivity().isFinishing() && isAdded())
                                Toast.makeText(getContext(), getString(R.string.no_quality_chosen), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });


        if (getActivity() != null && !getActivity().isFinishing() && isAdded())
            dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The rating dialog shows only if the user has not opted out, a download has set
        // openRatingDialog, and more than the configured seconds have passed since then. With a
        // delay of 30 that means a diff above 30000 ms; the flag is cleared once the dialog is
        // shown.
        boolean neverShowRatingAgain = Utils.readFromSharedPreferencesBoolean("neverShowRatingAgain", false);
        boolean openRatingDialog = Utils.readFromSharedPreferencesBoolean("openRatingDialog", false);
        if (!neverShowRatingAgain && openRatingDialog) {
            int delaySeconds = getResources().getInteger(R.integer.show_rating_delay_in_secs);
            long timeOfRating = Utils.readFromSharedPreferencesLong("timeOfRating");
            Date date = new Date();
            long diff = date.getTime() - timeOfRating;
            if (diff > delaySeconds * 1000) {
                RateTheApp rateTheApp = new RateTheApp();
                if (getActivity() != null && !getActivity().isFinishing() && isAdded() && !rateTheApp.isAdded()) {
                    rateTheApp.show(getActivity().getSupportFragmentManager(), "RateTheApp");
                    Analytics.sendEvent(getContext(), "show_app_rater");
                    Utils.saveToSharedPreferencesBoolean("openRatingDialog", false);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The progress dialog is dismissed as the fragment is destroyed; errors are caught and
            // logged.
            if (progressDialog != null)
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bridge exposed as window.DownloadFragment; its methods run on the WebView's JavaScript
     * thread, so UI work goes through runOnUiThread or webview.post.
     */
    class MyJavaScriptInterface {

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void processVideo(String videoUrl, String videoId) {
            setVideoTitle(title);
            setVideoURI(Uri.parse(videoUrl), ".mp4");
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void processHTML(String html) {
            // HTML containing "log in" in any case counts as needing login: the loader is hidden,
            // any dialog tagged "facebookLogin" is removed in the same transaction that shows a
            // new one, and a successful login shows the loader and reloads facebookUrl.
            if (html.toLowerCase().contains("log in")) {
                hideLoader();
                if (getActivity() == null) {
                    return;
                }

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Fragment existingFacebookLoginDialog = fragmentManager.findFragmentByTag("facebookLogin");

                if (existingFacebookLoginDialog != null) {
                    fragmentTransaction.remove(existingFacebookLoginDialog);
                }

                FacebookLoginDialog dialog = FacebookLoginDialog.getInstance();
                dialog.setCallback(new FacebookLoginDialog.LoginCallback() {
                    @Override
                    public void onLoginSuccess() {
                        showLoader();

                        webview.loadUrl(facebookUrl);
                    }
                });
                if (!dialog.isAdded()) {
                    dialog.show(fragmentTransaction, "facebookLogin");
                }
            } else {
                // Otherwise the extraction script is injected through webview.post because WebView
                // calls must run on the UI thread; facebookFetched is set first so later page
                // finishes skip the HTML dump.
                webview.post(new Runnable() {
                    @Override
                    public void run() {
                        facebookFetched = true;
                        // The script scans divs with data-sigil. For each whose sigil contains
                        // "inlineVideo", it parses data-store as JSON and passes its src and
                        // videoID to processVideo.
                        webview.loadUrl("javascript:var el = document.querySelectorAll('div[data-sigil]');\n" +
                                "for(var i=0;i<el.length; i++) {\n" +
                                "var sigil = el[i].dataset.sigil;\n" +
                                "if(sigil.indexOf('inlineVideo') > -1){\n" +
                                "var jsonData = JSON.parse(el[i].dataset.store);\n" +
                                "console.log(jsonData['src']);\n" +
                                "window.DownloadFragment.processVideo(jsonData['src'],jsonData['videoID']);}}");
                    }
                });
            }
        }

    }
}
