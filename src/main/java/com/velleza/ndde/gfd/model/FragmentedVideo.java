package com.velleza.ndde.gfd.model;

import ytextractor.YtFile;

/**
 * One choice of the quality dialog: a video stream of one height with the audio stream it is
 * downloaded with, or an audio stream alone (height -1, no videoFile).
 */
public class FragmentedVideo {
    public int height;
    public YtFile videoFile;
    public YtFile audioFile;
}
