package com.melvarel.fipiplayer;

/**
 * One recorded video. duration is in seconds.
 */
public class RecordingItem {
    String filePath = "";
    String thumbnailPath = "";
    long duration = 0;
}
