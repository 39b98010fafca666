/*
 * A value holder filled through its setters. title and content start as empty strings, so their
 * getters return null only if a setter was given null.
 */
package com.melvarel.fipiplayer;

/**
 * One notification from get-notifications.php. date is in milliseconds.
 */
public class NotificationItem {
    int id;
    String title = "";
    String content = "";
    long date;

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
