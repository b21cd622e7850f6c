/*
 * One traffic report from the reports answer: title, URL, date in epoch seconds and whether it is
 * new. Unlike BulletInModel, the new flag is final here, so it changes only when a fresh reports
 * answer replaces the model.
 */
package com.renvovia.audiotraffichills.models;

import java.io.Serializable;

public class TrafficReportModel implements Serializable {

    private final String title;
    private final String url;
    /**
     * Seconds since the epoch.
     */
    private final long date;
    private final boolean isNew;

    public TrafficReportModel(String title, String url, long date, boolean isNew) {
        this.title = title;
        this.url = url;
        this.date = date;
        this.isNew = isNew;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public long getDate() {
        return date;
    }

    public boolean isNew() {
        return isNew;
    }
}
