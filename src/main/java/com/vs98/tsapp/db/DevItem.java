/*
 * Describes one saved device row for the db library. id is the primary key, and devName and devID
 * are each unique, so the table rejects a second row that reuses either one. isAllow is stored as
 * an int but read back through isAllow() as a boolean.
 */
package com.vs98.tsapp.db;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Unique;

public class DevItem {
    @Id
    private int id;
    @Unique
    private String devName;
    @Unique
    private String devID;
    private String user;
    private String pass;
    private long time;
    /**
     * Starts at 1, the same default that the upgrade in DBHelper gives the isAllow column for
     * existing rows.
     */
    private int isAllow = 1;
    private boolean checked;

    public void setId(int id) {
        this.id = id;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public void setDevID(String devID) {
        this.devID = devID;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setIsAllow(int isAllow) {
        this.isAllow = isAllow;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getId() {
        return id;
    }

    public String getDevName() {
        return devName;
    }

    public String getDevID() {
        return devID;
    }

    public String getUser() {
        return user;
    }

    public String getPass() {
        return pass;
    }

    public long getTime() {
        return time;
    }

    public boolean isAllow() {
        // Only 1 counts as allowed; 0 and every other value, such as 2 or -1, return false.
        switch (isAllow) {
            case 1:
                return true;
            default:
                return false;
        }
    }

    public boolean isChecked() {
        return checked;
    }
}
