/*
 * Bundles one reports answer: the current location, all selectable locations, the traffic report
 * and the bulletin list. The lists are kept as passed in, not copied, so a change made through a
 * getter is seen by every holder of this model.
 */
package com.renvovia.audiotraffichills.models;

import java.io.Serializable;
import java.util.List;

public class ReportsModel implements Serializable {

    private final LocationModel currentLocation;
    private final List<LocationModel> locations;
    private final TrafficReportModel trafficReportModel;
    private final List<BulletInModel> bulletInModels;

    public ReportsModel(LocationModel currentLocation, List<LocationModel> locations,
                        TrafficReportModel trafficReportModel, List<BulletInModel> bulletInModels) {
        this.currentLocation = currentLocation;
        this.locations = locations;
        this.trafficReportModel = trafficReportModel;
        this.bulletInModels = bulletInModels;
    }

    public LocationModel getCurrentLocation() {
        return currentLocation;
    }

    public List<LocationModel> getLocations() {
        return locations;
    }

    public TrafficReportModel getTrafficReportModel() {
        return trafficReportModel;
    }

    public List<BulletInModel> getBulletInModels() {
        return bulletInModels;
    }
}
