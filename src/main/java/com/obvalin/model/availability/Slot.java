package com.obvalin.model.availability;

import java.io.Serializable;

/**
 * A quarter hour of a Day; available_status is a Constants.AvailableStatus code.
 */
public class Slot implements Serializable {
    private Integer available_status;

    public Integer getAvailableStatus() {
        return available_status;
    }

    public void setAvailableStatus(Integer availableStatus) {
        available_status = availableStatus;
    }
}
