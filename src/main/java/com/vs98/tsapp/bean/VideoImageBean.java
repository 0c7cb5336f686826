/*
 * Carries an album video between Android components as a Parcelable. writeToParcel flattens the
 * inherited picture fields and the video fields, and CREATOR rebuilds the object through the
 * constructor, reading them in the same order.
 */
package com.vs98.tsapp.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video of the album: its cover picture (the ImageBean part), recording path and start time.
 */
public class VideoImageBean extends ImageBean implements Parcelable {
    public int id;
    public String video_path;
    public long time;

    public VideoImageBean(int id, String imagePath, boolean isSelect, int type, String videoPath, long time) {
        super(imagePath, isSelect, type);
        this.id = id;
        this.video_path = videoPath;
        this.time = time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel exactly: id, image path,
        // select flag, type, video path, time.
        dest.writeInt(id);
        dest.writeString(str_imagePath);
        // The boolean travels as an int, 1 or 0, and is read back as "nonzero".
        dest.writeInt(isSelect ? 1 : 0);
        dest.writeInt(type);
        dest.writeString(video_path);
        dest.writeLong(time);
    }

    public static final Creator<VideoImageBean> CREATOR = new Creator<VideoImageBean>() {
        @Override
        public VideoImageBean createFromParcel(Parcel in) {
            return new VideoImageBean(in.readInt(), in.readString(), in.readInt() != 0, in.readInt(),
                    in.readString(), in.readLong());
        }

        @Override
        public VideoImageBean[] newArray(int size) {
            return new VideoImageBean[size];
        }
    };
}
