package com.altetia.mycasterpro.model;

/**
 * A row of the local recordings list. VideoListFragment fills it and VideoListAdapter shows it:
 * channelId is the date, title the duration, description the resolution, status the size and
 * privacy the file path.
 */
public class LiveEvent {

    private String id;
    private String title;
    private String description;
    private String status;
    private String privacy;
    private String channelId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPrivacy() {
        return privacy;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }
}
