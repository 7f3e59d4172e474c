package com.altetia.mycasterpro.model;

/**
 * A saved server destination, one row of tblCommonBroadcast. The Ustream and Wowza screens name
 * the same four fields title (server URL), state (stream key), description (user name) and url
 * (password); those names read and write the stored fields, so their values reach the row.
 */
public class ListItem {

    private int id;
    private String name;
    private String urlServer;
    private String streamKey;
    private String username;
    private String password;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrlServer() {
        return urlServer;
    }

    public void setUrlServer(String urlServer) {
        this.urlServer = urlServer;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public void setStreamKey(String streamKey) {
        this.streamKey = streamKey;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTitle() {
        return urlServer;
    }

    public void setTitle(String title) {
        this.urlServer = title;
    }

    public String getState() {
        return streamKey;
    }

    public void setState(String state) {
        this.streamKey = state;
    }

    public String getDescription() {
        return username;
    }

    public void setDescription(String description) {
        this.username = description;
    }

    public String getUrl() {
        return password;
    }

    public void setUrl(String url) {
        this.password = url;
    }

    public int getCount() {
        return id;
    }
}
