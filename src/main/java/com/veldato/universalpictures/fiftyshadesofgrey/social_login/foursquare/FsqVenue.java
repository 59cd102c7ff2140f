/*
 * Plain holder of one venue's fields, filled and read by other code; it has no behaviour of its
 * own.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.social_login.foursquare;

import android.location.Location;

public class FsqVenue {
    public String address;
    public String id;
    public String name;
    public String type;
    public int herenow;
    public int distance;
    public int direction;
    public Location location;

}
