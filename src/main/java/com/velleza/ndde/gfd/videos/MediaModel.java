/*
 * Plain holder for one media item: display name, path, File, time taken, duration and an audio
 * flag, each read and written through its own getter and setter with no checks.
 */
package com.velleza.ndde.gfd.videos;

import java.io.File;

public class MediaModel {
    private String name;
    private String path;
    /**
     * The path and the File are set separately and are not kept in step with each other.
     */
    private File file;
    private long dateTaken;
    private int duration;
    private boolean audio;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isAudio() {
        return audio;
    }

    public void setAudio(boolean audio) {
        this.audio = audio;
    }
}
