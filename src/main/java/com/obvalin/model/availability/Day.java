package com.obvalin.model.availability;

import java.io.Serializable;
import java.util.List;

/**
 * One date of the schedule: 96 quarter-hour slots from 00:00 and the blocked flag.
 * When the server reports available_status_changed, is_view and is_edit tell what the agent may
 * still do with the schedule.
 */
public class Day implements Serializable {
    private String date_time;
    private int is_day_blocked;
    private List<Slot> slots;
    private int available_status_changed;
    private int is_view;
    private int is_edit;

    public String getDateTime() {
        return date_time;
    }

    public boolean getIsDayBlocked() {
        return is_day_blocked == 1;
    }

    public void setIsDayBlocked(int isDayBlocked) {
        is_day_blocked = isDayBlocked;
    }

    public List<Slot> getSlots() {
        return slots;
    }

    public void setSlots(List<Slot> slots) {
        this.slots = slots;
    }

    public boolean isAvailableStatusChanged() {
        return available_status_changed == 1;
    }

    public boolean isView() {
        return is_view == 1;
    }

    public boolean isEdit() {
        return is_edit == 1;
    }
}
