/*
 * Holds one video's counts and timing as plain fields, set one at a time by the reader and read
 * back by the screens; several getters carry names that differ from the setters that fill them.
 */
package com.altetia.mycasterpro.model;

import com.google.api.client.util.DateTime;

/**
 * A YouTube video's statistics as YouTubeClient reads them (not the streamer's byte counters).
 */
public class StreamStats {

    /**
     * All counts are int and default to 0, so a count that was never set reads as zero rather than
     * as missing.
     */
    private int viewCount;
    /**
     * viewers is filled by setViewers and read through getLiveViewCount.
     */
    private int viewers;
    /**
     * likes and dislikes are read through getLikeCount and getDislikeCount.
     */
    private int likes;
    private int dislikes;
    private int commentCount;
    /**
     * endTime is the Google API client's DateTime, returned by getActualEndTime, and is null until
     * set.
     */
    private DateTime endTime;
    private String duration;
    private String thumbnailUrl;
    private int fileSize;

    public int getViewCount() {
        return viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public int getLiveViewCount() {
        return viewers;
    }

    public void setViewers(int viewers) {
        this.viewers = viewers;
    }

    public int getLikeCount() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getDislikeCount() {
        return dislikes;
    }

    public void setDislikes(int dislikes) {
        this.dislikes = dislikes;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public DateTime getActualEndTime() {
        return endTime;
    }

    public void setEndTime(DateTime endTime) {
        this.endTime = endTime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }
}
