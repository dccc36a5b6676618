package ytextractor;

/**
 * Stand-in for the YouTube stream-extraction library: one stream and the address it downloads from.
 */
public class YtFile {
    private String url;
    private Format format;

    public String getUrl() {
        return url;
    }

    public Format getFormat() {
        return format;
    }
}
