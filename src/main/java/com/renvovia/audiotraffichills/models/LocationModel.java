/*
 * An immutable pair of a location's id and name, built from the reports answer by
 * NetworkProvider.parseLocation.
 */
package com.renvovia.audiotraffichills.models;

import java.io.Serializable;

public class LocationModel implements Serializable {

    private final long id;
    private final String name;

    public LocationModel(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
