package ytextractor;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the YouTube stream-extraction library (not served): it asks the stand-in server
 * (stubs/StubServer.java) for one video's streams and title, instead of reading YouTube's pages.
 */
public class YtExtractor {
    private final OkHttpClient client;
    private final String baseUrl;

    public static class Result {
        public String title;
        public List<YtFile> streams;
    }

    public YtExtractor(OkHttpClient client, String baseUrl) {
        this.client = client;
        this.baseUrl = baseUrl;
    }

    /**
     * Blocks; returns null when the video has no streams.
     */
    public Result extract(String videoId) throws IOException {
        HttpUrl url = HttpUrl.get(baseUrl).newBuilder().addPathSegment("streams")
                .addQueryParameter("id", videoId).build();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (response.code() == 404) {
                return null;
            }
            if (!response.isSuccessful()) {
                throw new IOException("Stream request failed: " + response.code());
            }
            return new Gson().fromJson(response.body().charStream(), Result.class);
        }
    }
}
