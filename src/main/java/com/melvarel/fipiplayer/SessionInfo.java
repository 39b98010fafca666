package com.melvarel.fipiplayer;

/**
 * Plain holder whose fields default to "". detail has a setter but no getter.
 */
public class SessionInfo {
    public String name = "";
    public String title = "";
    public String status = "";
    public String detail = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
