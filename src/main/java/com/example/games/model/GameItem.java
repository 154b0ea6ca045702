/*
 * Holds one item's id, title, url and thumbnail as plain strings, which callers read and write
 * through paired getters and setters with no checks.
 */
package com.example.games.model;

public class GameItem {
    private boolean checked= false;
    /**
     * Each of these strings stays null until its setter runs, and setters store null, empty or
     * repeated values as given.
     */
    private String id;
    private String title;
    private String url;
    private String thumbnail;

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
