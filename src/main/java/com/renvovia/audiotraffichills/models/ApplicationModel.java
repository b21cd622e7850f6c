/*
 * Holds the sponsor, banner and reports models together with the chosen location id and the last
 * coordinates, and turns them into a Parcel and back. writeToParcel and the private Parcel
 * constructor must handle the six fields in the same order and with matching types. A Parcel
 * carries no field names, so a mismatch would shift every later read.
 */
package com.renvovia.audiotraffichills.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Everything the screens show, kept by the application and saved with the activity state. The
 * nested models travel inside the parcel as Serializable values.
 */
public class ApplicationModel implements Parcelable {

    private SponsorModel sponsorModel;
    private BannerModel bannerModel;
    private ReportsModel reportsModel;
    /**
     * -1 means no location has been selected yet.
     */
    private long selectedLocationId = -1;
    private double currentLat;
    private double currentLng;

    public ApplicationModel() {
    }

    /**
     * Used only through CREATOR. A null nested model is written as a null Serializable and read
     * back as null, so a model that was never loaded survives the round trip.
     */
    private ApplicationModel(Parcel in) {
        sponsorModel = (SponsorModel) in.readSerializable();
        bannerModel = (BannerModel) in.readSerializable();
        reportsModel = (ReportsModel) in.readSerializable();
        selectedLocationId = in.readLong();
        currentLat = in.readDouble();
        currentLng = in.readDouble();
    }

    public SponsorModel getSponsorModel() {
        return sponsorModel;
    }

    public void setSponsorModel(SponsorModel sponsorModel) {
        this.sponsorModel = sponsorModel;
    }

    public BannerModel getBannerModel() {
        return bannerModel;
    }

    public void setBannerModel(BannerModel bannerModel) {
        this.bannerModel = bannerModel;
    }

    public ReportsModel getReportsModel() {
        return reportsModel;
    }

    public void setReportsModel(ReportsModel reportsModel) {
        this.reportsModel = reportsModel;
    }

    public long getSelectedLocationId() {
        return selectedLocationId;
    }

    public void setSelectedLocationId(long selectedLocationId) {
        this.selectedLocationId = selectedLocationId;
    }

    public double getCurrentLat() {
        return currentLat;
    }

    public void setCurrentLat(double currentLat) {
        this.currentLat = currentLat;
    }

    public double getCurrentLng() {
        return currentLng;
    }

    public void setCurrentLng(double currentLng) {
        this.currentLng = currentLng;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The nested models go through Java serialization, so every object they reach, including
        // the lists inside ReportsModel, must be Serializable too.
        dest.writeSerializable(sponsorModel);
        dest.writeSerializable(bannerModel);
        dest.writeSerializable(reportsModel);
        dest.writeLong(selectedLocationId);
        dest.writeDouble(currentLat);
        dest.writeDouble(currentLng);
    }

    /**
     * Android looks up this field by the name CREATOR when it rebuilds the model from saved state;
     * newArray serves typed array unparceling.
     */
    public static final Creator<ApplicationModel> CREATOR = new Creator<ApplicationModel>() {
        @Override
        public ApplicationModel createFromParcel(Parcel in) {
            return new ApplicationModel(in);
        }

        @Override
        public ApplicationModel[] newArray(int size) {
            return new ApplicationModel[size];
        }
    };
}
