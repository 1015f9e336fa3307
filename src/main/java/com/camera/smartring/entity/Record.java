/*
 * Serializable record of one door opening: its type label, time, thumbnail, user and device name,
 * read and set through plain accessors.
 */
package com.camera.smartring.entity;

import android.text.TextUtils;

import java.io.Serializable;

public class Record implements Serializable {
    private static final long serialVersionUID = 821316881889227904L;
    private String open_type;
    private String open_time;
    private String thumbnail;
    private String open_user;
    private String devicename;

    public Record() {
    }

    public String getOpen_type() {
        return open_type;
    }

    public void setOpen_type(String open_type) {
        // Stores a fixed label, not the argument. A null or empty value gives the phone-unlock
        // label, and any other text, such as "1", gives the card-swipe label "[开门类型] 刷卡开门".
        if (TextUtils.isEmpty(open_type)) {
            this.open_type = "[开门类型] 手机开门";
        } else {
            this.open_type = "[开门类型] 刷卡开门";
        }
    }

    public String getOpen_time() {
        return open_time;
    }

    public void setOpen_time(String open_time) {
        this.open_time = open_time;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getopen_user() {
        return open_user;
    }

    public void setopen_user(String open_user) {
        this.open_user = open_user;
    }

    public String getdevicename() {
        return devicename;
    }

    public void setdevicename(String devicename) {
        this.devicename = devicename;
    }

}
