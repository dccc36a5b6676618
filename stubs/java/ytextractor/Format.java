package ytextractor;

/**
 * Stand-in for the YouTube stream-extraction library: what one stream holds. height is -1 for an
 * audio-only stream, audioBitrate -1 for a video-only one.
 */
public class Format {
    private String ext;
    private int height;
    private int fps;
    private int audioBitrate;

    public String getExt() {
        return ext;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }
}
