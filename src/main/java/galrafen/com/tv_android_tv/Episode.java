package galrafen.com.tv_android_tv;

/**
 * One item of a channel: a YouTube video (ref is its id) or a live stream (ref is the stream).
 * subscript is the duration as "m:ss"; it stays null when the item has none.
 */
public class Episode {
    private String ref;
    private String type;
    private String thumbnail;
    private String mainTitle;
    private String subscript;

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getMainTitle() {
        return mainTitle;
    }

    public void setMainTitle(String mainTitle) {
        this.mainTitle = mainTitle;
    }

    public String getSubscript() {
        return subscript;
    }

    public void setSubscript(String subscript) {
        this.subscript = subscript;
    }
}
