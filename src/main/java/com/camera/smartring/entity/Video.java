/*
 * Serializable holder for one video clip: its start and end time strings and the URL to fetch it
 * from, set and read through plain getters and setters with no checks.
 */
package com.camera.smartring.entity;

import java.io.Serializable;

public class Video implements Serializable {
    private static final long serialVersionUID = 1L;
    private String start_time;
    private String end_time;
    private String video_url;

    public Video() {
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public String getVideo_url() {
        return video_url;
    }

    public void setVideo_url(String video_url) {
        this.video_url = video_url;
    }

}
