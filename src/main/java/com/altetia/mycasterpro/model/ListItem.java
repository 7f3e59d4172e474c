/*
 * Holds one saved destination's connection details as plain fields with getters and setters;
 * nothing is validated or derived here.
 */
package com.altetia.mycasterpro.model;

/**
 * A saved server destination, one row of tblCommonBroadcast.
 */
public class ListItem {

    /**
     * id is 0 until set, and every string field is null until set.
     */
    private int id;
    private String name;
    /**
     * urlServer and streamKey are kept as two separate fields, each stored exactly as given.
     */
    private String urlServer;
    private String streamKey;
    /**
     * username and password are held as given, with no encoding or checking.
     */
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
}
