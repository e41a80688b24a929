package com.belrazo.binder.location;

import java.io.Serializable;

/**
 * A place picked on the map or fetched as the current one: its name, address, a label, its
 * coordinates and the host map's picture of it (the image a location message shows). It travels as
 * the Serializable extra "place".
 */
public class LocationPlace implements Serializable {
    private String name;
    private String address;
    private String label;
    private double latitude;
    private double longitude;
    private String mapImage;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** The path of the map's picture of the place. */
    public String getMapImage() {
        return mapImage;
    }

    public void setMapImage(String mapImage) {
        this.mapImage = mapImage;
    }
}
