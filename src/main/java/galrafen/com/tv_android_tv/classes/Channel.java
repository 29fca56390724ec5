/*
 * Holds a channel's card fields on their way from the home rows to the player and into stored
 * lists. Its identity rests on channelId alone, which is what lets lists find, replace or remove a
 * channel by id.
 */
package galrafen.com.tv_android_tv.classes;

import java.io.Serializable;

/**
 * A channel card of the home rows. It travels to PlayerActivity as an intent extra and is stored
 * in the favourite and record lists, so two instances with the same channel id are equal.
 */
public class Channel implements Serializable {
    /**
     * Stored lists are serialized Channel objects and are read back against this id; changing it
     * would make files written earlier stop matching the class.
     */
    private static final long serialVersionUID = 1L;

    private String channelId;
    private String type;
    private String ref;
    private String vectorId;
    private String tabPage;
    private String thumbnail;
    private String thumbnailHQ;
    private String mainTitle;
    private String subTitle;
    private String description;

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getVectorId() {
        return vectorId;
    }

    public void setVectorId(String vectorId) {
        this.vectorId = vectorId;
    }

    public void setTabPage(String tabPage) {
        this.tabPage = tabPage;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getThumbnailHQ() {
        return thumbnailHQ;
    }

    public void setThumbnailHQ(String thumbnailHQ) {
        this.thumbnailHQ = thumbnailHQ;
    }

    public String getMainTitle() {
        return mainTitle;
    }

    public void setMainTitle(String mainTitle) {
        this.mainTitle = mainTitle;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Compares only channelId, so a copy with a different title or thumbnail still matches its
     * stored entry. Two channels whose ids are both null count as equal. Because of this rule,
     * playing pl_travel twice leaves a single pl_travel entry in the record list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Channel)) {
            return false;
        }
        String otherId = ((Channel) o).channelId;
        return channelId == null ? otherId == null : channelId.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, so equal channels always hash alike; a null id
        // hashes to 0.
        return channelId == null ? 0 : channelId.hashCode();
    }
}
