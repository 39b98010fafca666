package com.melvarel.fipiplayer;

/**
 * One row of the file browser: type 1 is a folder with count entries, type 3 the way up.
 */
public class FileItem {
    String path = "";
    int count = 0;
    int type = 0;
    String name = "";

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
