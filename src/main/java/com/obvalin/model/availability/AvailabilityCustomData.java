package com.obvalin.model.availability;

import java.util.ArrayList;

/**
 * A schedule grid item: a slot's status, or one hour cell holding its four slots.
 */
public class AvailabilityCustomData {
    public int availableStatus;
    public ArrayList<AvailabilityCustomData> availabilityCustomDatas;

    public AvailabilityCustomData(int availableStatus) {
        this.availableStatus = availableStatus;
    }

    public AvailabilityCustomData(ArrayList<AvailabilityCustomData> availabilityCustomDatas) {
        this.availabilityCustomDatas = availabilityCustomDatas;
    }
}
