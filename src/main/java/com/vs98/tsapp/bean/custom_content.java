/*
 * Carries one event record, stored as a table row through the db library's annotations and as a
 * Parcelable so it can be passed inside Android Intents or Bundles. The protected Parcel
 * constructor and writeToParcel must handle the same fields in the same order, and that order
 * differs from the declaration order. CREATOR is the entry point Android uses to rebuild objects
 * from a parcel, and it calls that constructor.
 */
package com.vs98.tsapp.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.lidroid.xutils.db.annotation.Unique;

public class custom_content implements Parcelable {

    /**
     * Marked unique for the database table, so two rows with the same id cannot both be stored.
     */
    @Unique
    private int id;
    private String event_type;
    private String os;
    private String alert;
    private String sound;
    private String uid;
    private int event_time;
    private String udid;
    private String ip;
    private boolean isChecked;

    /**
     * Leaves every field at its default, so instances can be built empty and filled through
     * setters.
     */
    public custom_content() {
    }

    /**
     * Reads in the exact order writeToParcel wrote: id, sound, uid, event_time, udid, ip, alert,
     * os, event_type, then isChecked. Reordering either side, or adding a field to only one,
     * shifts every later value into the wrong field.
     */
    protected custom_content(Parcel in) {
        id = in.readInt();
        sound = in.readString();
        uid = in.readString();
        event_time = in.readInt();
        udid = in.readString();
        ip = in.readString();
        alert = in.readString();
        os = in.readString();
        event_type = in.readString();
        // The flag is one byte, and any nonzero byte reads back as true.
        isChecked = in.readByte() != 0;
    }
    public static final Creator<custom_content> CREATOR = new Creator<custom_content>() {
        @Override
        public custom_content createFromParcel(Parcel in) {
            return new custom_content(in);
        }

        @Override
        public custom_content[] newArray(int size) {
            // Returns an array of null slots for the framework to fill.
            return new custom_content[size];
        }
    };

    public String getSound() {
        return sound;
    }

    public String getUid() {
        return uid;
    }

    public int getEvent_time() {
        return event_time;
    }

    public String getUdid() {
        return udid;
    }

    public String getIp() {
        return ip;
    }

    public String getAlert() {
        return alert;
    }

    public String getOs() {
        return os;
    }

    public String getEvent_type() {
        return event_type;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setEvent_time(int event_time) {
        this.event_time = event_time;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setEvent_type(String event_type) {
        this.event_type = event_type;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(sound);
        dest.writeString(uid);
        dest.writeInt(event_time);
        dest.writeString(udid);
        dest.writeString(ip);
        dest.writeString(alert);
        dest.writeString(os);
        dest.writeString(event_type);
        // Writes 1 for true and 0 for false, matching the byte check in the parcel constructor.
        dest.writeByte((byte) (isChecked ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public String toString() {
        return "custom_content{" +
                "id=" + id +
                ", sound='" + sound + '\'' +
                ", uid='" + uid + '\'' +
                ", event_time=" + event_time +
                ", udid='" + udid + '\'' +
                ", ip='" + ip + '\'' +
                ", alert='" + alert + '\'' +
                ", os='" + os + '\'' +
                ", event_type='" + event_type + '\'' +
                ", isChecked=" + isChecked +
                '}';
    }
}
