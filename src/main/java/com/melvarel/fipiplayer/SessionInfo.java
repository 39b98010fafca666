/*
 * Mutable record for one playable entry. name, logo and url each have a getter and a setter, but
 * all four fields are public too, so callers can read and write them directly without the
 * accessors.
 */
package com.melvarel.fipiplayer;

/**
 * Plain holder whose fields default to "". group has a setter but no getter.
 */
public class SessionInfo {
    public String name = "";
    public String logo = "";
    public String url = "";
    public String group = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
