/*
 * Immutable description of one banner: its URL, the link it leads to and the Date it expires,
 * which NetworkProvider builds from seconds. It is Serializable so it can travel inside
 * ApplicationModel's parcel.
 */
package com.renvovia.audiotraffichills.models;

import java.io.Serializable;
import java.util.Date;

public class BannerModel implements Serializable {

    private final String bannerUrl;
    private final String bannerLink;
    /**
     * The banner is replaced by a new one at this date.
     */
    private final Date endDate;

    public BannerModel(String bannerUrl, String bannerLink, Date endDate) {
        this.bannerUrl = bannerUrl;
        this.bannerLink = bannerLink;
        this.endDate = endDate;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getBannerLink() {
        return bannerLink;
    }

    public Date getEndDate() {
        return endDate;
    }
}
