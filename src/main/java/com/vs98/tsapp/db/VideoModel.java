package com.vs98.tsapp.db;

/**
 * A video recorded from a camera: FilePath is its cover picture, VideoPath the recording.
 */
public class VideoModel {
    public int id;
    public long time;
    public String FilePath;
    /**
     * The day counted from the epoch, as in Pcture.
     */
    public int date;
    public String VideoPath;
    public int type;
}
