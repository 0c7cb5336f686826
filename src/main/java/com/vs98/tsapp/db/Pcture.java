package com.vs98.tsapp.db;

/**
 * A picture taken from a camera; date is the day of the picture counted from the epoch.
 */
public class Pcture {
    public int id;
    public long time;
    public String FilePath;
    public int type;
    /**
     * Equal for all pictures taken on the same day.
     */
    public int date;
}
