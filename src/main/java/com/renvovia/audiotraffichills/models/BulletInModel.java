/*
 * Describes one bulletin as parsed from the reports answer. Every field is final except the new
 * flag, which setNew can clear later.
 */
package com.renvovia.audiotraffichills.models;

import java.io.Serializable;
import java.util.Comparator;

public class BulletInModel implements Serializable {

    /**
     * New bulletins first, the newest first within each group.
     */
    public static final Comparator<BulletInModel> COMPARATOR = new Comparator<BulletInModel>() {
        @Override
        public int compare(BulletInModel lhs, BulletInModel rhs) {
            // For example, a new bulletin dated 100 sorts before a bulletin dated 200 that is not
            // new. Between two bulletins with the same flag, dates 100 and 200 put 200 first,
            // because the arguments to Long.compare are swapped.
            if (lhs.isNew() != rhs.isNew()) {
                return lhs.isNew() ? -1 : 1;
            }
            return Long.compare(rhs.getDate(), lhs.getDate());
        }
    };

    private final long id;
    private final String title;
    private final String location;
    private final String url;
    /**
     * Seconds since the epoch.
     */
    private final long date;
    private boolean isNew;

    public BulletInModel(long id, String title, String location, String url, long date, boolean isNew) {
        this.id = id;
        this.title = title;
        this.location = location;
        this.url = url;
        this.date = date;
        this.isNew = isNew;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getLocation() {
        return location;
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

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }
}
