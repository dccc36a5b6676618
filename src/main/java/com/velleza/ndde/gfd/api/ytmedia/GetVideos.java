/*
 * Retrofit service with one GET to the "youtube_downloader" path, sending the video id as the "id"
 * query and returning a map of MediaInfo keyed by string.
 */
package com.velleza.ndde.gfd.api.ytmedia;

import com.velleza.ndde.gfd.model.MediaInfo;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GetVideos {
    @GET("youtube_downloader")
    Call<HashMap<String,MediaInfo>> getVideos(@Query("id") String videoId);
}
