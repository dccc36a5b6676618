package com.velleza.ndde.gfd.model;

/**
 * One downloadable file as the app's server lists it, e.g. format "MP4 720p".
 */
public class MediaInfo {
    private String format;
    private String url;

    public String getFormat() {
        return format;
    }

    public String getUrl() {
        return url;
    }
}
