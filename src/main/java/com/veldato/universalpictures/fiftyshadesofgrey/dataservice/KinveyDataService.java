/*
 * Provides one lazily created shared instance whose data methods all have empty bodies, so each
 * call returns at once and changes nothing.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.dataservice;

public class KinveyDataService {

    private static volatile KinveyDataService sInstance = null;

    public static KinveyDataService getInstance() {
        if (sInstance == null) {
            sInstance = new KinveyDataService();
        }

        return sInstance;
    }

    public void pullData() {
    }

    public void saveDataToDisk() {

    }

    public void reloadDataFromDisk() {

    }

    public void clearDataFromDisk() {

    }

    public void clearNewData() {

    }

}
