/*
 * Plain holder for one chat row; every field is set and read through its own getter and setter,
 * with no checks on the values.
 */
package com.altetia.mycasterpro.model;

/**
 * One live chat message as ChatAdapter shows it: time is the formatted send time, color the row
 * colour ("#AARRGGBB") and avatarUrl the author's picture.
 */
public class ChatMessage {

    /**
     * author and text start empty rather than null and color starts at a fixed default, while time
     * and avatarUrl stay null until they are set.
     */
    private String author = "";
    private String text = "";
    private String time;
    private String color = "#DDFFFFFF";
    private String avatarUrl;

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
