/*
 * Holds an update's version, description and URL, and logs the URL each time it is read.
 */
package com.camera.smartring.entity;

import android.util.Log;

public class UpdateInfo {
    private String version;
    private String description;
    private String url;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // Each '#' becomes a line break, so "a#b#c" gives "a\nb\nc". split drops trailing empty
        // parts, so "a##" gives "a". A null description throws NullPointerException.
        String[] strarray = description.split("#");
        String result = strarray[0];
        for (int i = 1; i < strarray.length; i++) {
            Log.e("setDescription", "========================:" +strarray[i]);
            result  = result + "\n" + strarray[i];
        }
        this.description = result;
    }

    public String getUrl() {
        Log.e("getUrl", "========================:" +url);
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
