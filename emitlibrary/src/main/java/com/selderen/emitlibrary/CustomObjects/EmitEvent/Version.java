/*
 * Pairs a version number with its list of VersionDetails, and EmitEvent appends these through
 * updateVersionHistory. setDetails keeps the caller's list itself, not a copy.
 */
package com.selderen.emitlibrary.CustomObjects.EmitEvent;

import java.util.ArrayList;

public class Version {

    private int version;
    private ArrayList<VersionDetails> details;

    public void setVersion(int version) {
        this.version = version;
    }

    public void setDetails(ArrayList<VersionDetails> details) {
        this.details = details;
    }

    public int getVersion() {
        return version;
    }

    public ArrayList<VersionDetails> getDetails() {
        return details;
    }

}
