/*
 * Turns a link typed or shared on the download screen into choices the DownloadView can offer.
 * Facebook links go straight to the view's WebView. For YouTube links the id is taken out and a
 * background thread asks YtExtractor for streams; when the extractor returns null, the server's
 * GetVideos endpoint is asked instead. Results and errors reach the view on the main thread, and
 * every showLoader is followed by hideLoader on success or through showError. The extractor and
 * Retrofit share one OkHttpClient, so both go through its connectivity check.
 */
package com.velleza.ndde.gfd.download;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.velleza.ndde.gfd.R;
import com.velleza.ndde.gfd.api.ApiClient;
import com.velleza.ndde.gfd.api.NoConnectivityException;
import com.velleza.ndde.gfd.api.ytmedia.GetVideos;
import com.velleza.ndde.gfd.model.FragmentedVideo;
import com.velleza.ndde.gfd.model.MediaInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import ytextractor.YtExtractor;
import ytextractor.YtFile;

public class DownloadPresenter {
    /**
     * Captures the id after v= in a youtube.com watch query, at any position in the query, or the
     * path after youtu.be/; the id ends at the first character that is not a letter, digit,
     * underscore or hyphen. For example, a watch query of list=x&v=abc-1&t=5 gives abc-1.
     */
    private static final Pattern YOUTUBE_ID =
            Pattern.compile("(?:youtube\\.com/watch\\?(?:.*&)?v=|youtu\\.be/)([\\w-]+)");

    private final DownloadView view;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final YtExtractor extractor;
    private final GetVideos getVideos;

    public DownloadPresenter(DownloadView view, Context context) {
        this.view = view;
        this.context = context;
        OkHttpClient httpClient = ApiClient.getHttpClient(context);
        extractor = new YtExtractor(httpClient, context.getString(R.string.api_base_url));
        getVideos = ApiClient.getClient(context, httpClient).create(GetVideos.class);
    }

    /**
     * Facebook links load in the view's WebView; YouTube links are looked up by their id; any other
     * link is refused.
     */
    public void fetchVideo(String url) {
        String host = Uri.parse(url).getHost();
        Matcher youtubeId = YOUTUBE_ID.matcher(url);
        if (host != null && (host.endsWith("facebook.com") || host.equals("fb.watch"))) {
            view.loadUrlWebView(url);
        } else if (youtubeId.find()) {
            fetchYoutubeVideo(youtubeId.group(1));
        } else {
            view.showMessage(context.getString(R.string.invalid_url_message));
        }
    }

    private void fetchYoutubeVideo(final String videoId) {
        view.showLoader();
        // Extraction does blocking network work, so it runs on a new thread, and every view call
        // from it is posted to mainHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final YtExtractor.Result result = extractor.extract(videoId);
                    // A null result hands over to the server lookup, which hides the loader and
                    // reports the outcome itself; enqueue does not block, so this thread ends
                    // here.
                    if (result == null) {
                        fetchFromServer(videoId);
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.hideLoader();
                            view.showQualityDialog(toFragmentedVideos(result.streams), result.title);
                        }
                    });
                } catch (final IOException e) {
                    // showError touches views, so it is posted back to the main thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showError(e);
                        }
                    });
                }
            }
        }).start();
    }

    private void fetchFromServer(final String videoId) {
        getVideos.getVideos(videoId).enqueue(new Callback<HashMap<String, MediaInfo>>() {
            @Override
            public void onResponse(Call<HashMap<String, MediaInfo>> call, Response<HashMap<String, MediaInfo>> response) {
                // An empty map fails like a non-2xx reply, so the dialog never opens with no
                // choices; an empty 200 body is reported as HTTP 200.
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    view.hideLoader();
                    // The map's keys are dropped, and its values become choices in the map's
                    // iteration order, titled by the video id.
                    view.showRemoteQualityDialog(new ArrayList<>(response.body().values()), videoId);
                } else {
                    showError(new IOException("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<HashMap<String, MediaInfo>> call, Throwable t) {
                showError(t);
            }
        });
    }

    private void showError(Throwable t) {
        view.hideLoader();
        // Only a NoConnectivityException gets the no-connection text; every other failure, HTTP
        // errors included, gets the generic one.
        view.showMessage(context.getString(t instanceof NoConnectivityException
                ? R.string.no_connection_message : R.string.fetch_failed_message));
    }

    /**
     * One entry per video height, highest first, each paired with the best audio stream, then the
     * best audio stream alone (height -1).
     */
    static List<FragmentedVideo> toFragmentedVideos(List<YtFile> streams) {
        // Reverse key order makes iteration run from the tallest height down, e.g. 720 before 360.
        TreeMap<Integer, YtFile> videos = new TreeMap<>(Collections.<Integer>reverseOrder());
        YtFile bestAudio = null;
        for (YtFile stream : streams) {
            int height = stream.getFormat().getHeight();
            // A positive height marks a video stream; every other stream counts as audio.
            if (height > 0) {
                YtFile current = videos.get(height);
                // At the same height the higher frame rate wins and on equal fps the first stream
                // seen stays, so 720p streams at 30 and 60 fps leave only the 60 fps one.
                if (current == null || stream.getFormat().getFps() > current.getFormat().getFps()) {
                    videos.put(height, stream);
                }
            } else if (bestAudio == null || stream.getFormat().getAudioBitrate() > bestAudio.getFormat().getAudioBitrate()) {
                bestAudio = stream;
            }
        }
        List<FragmentedVideo> list = new ArrayList<>();
        for (Map.Entry<Integer, YtFile> entry : videos.entrySet()) {
            FragmentedVideo video = new FragmentedVideo();
            video.height = entry.getKey();
            video.videoFile = entry.getValue();
            // Every video entry shares the same audio stream, which is null when the input has no
            // audio stream.
            video.audioFile = bestAudio;
            list.add(video);
        }
        // The audio-only entry is added last and only when some audio stream exists, so an empty
        // input gives an empty list.
        if (bestAudio != null) {
            FragmentedVideo audio = new FragmentedVideo();
            audio.height = -1;
            audio.audioFile = bestAudio;
            list.add(audio);
        }
        return list;
    }
}
