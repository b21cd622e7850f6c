/*
 * Immutable pair of the sponsor's image URL and text, filled from the imageUrl and text fields of
 * the sponsor answer.
 */
package com.renvovia.audiotraffichills.models;

import java.io.Serializable;

public class SponsorModel implements Serializable {

    private final String imageUrl;
    private final String sponsorText;

    public SponsorModel(String imageUrl, String sponsorText) {
        this.imageUrl = imageUrl;
        this.sponsorText = sponsorText;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSponsorText() {
        return sponsorText;
    }
}
