package com.obvalin.model.availability;

import java.io.Serializable;
import java.util.List;

/**
 * The data of getWeekAvailability: one Day per date from today, and whether the agent may edit.
 */
public class AvailabilityData implements Serializable {
    private List<Day> days;
    private int edit_status;

    public List<Day> getDays() {
        return days;
    }

    public boolean isEdit() {
        return edit_status == 1;
    }

    public void setEditStatus(int editStatus) {
        edit_status = editStatus;
    }
}
