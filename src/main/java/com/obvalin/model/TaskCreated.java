package com.obvalin.model;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.appdata.Constants;

/**
 * A task entered on the create-task screen, before it is sent.
 * Dates are "yyyy-MM-dd HH:mm:ss".
 */
public class TaskCreated {
    public String address;
    public String name;
    public LatLng latlng;
    public String phone;
    public String template_name;
    public String description;
    public String date;
    public String endDate;
    public String email;
    private Constants.TaskType taskType;
    /** Matches no Constants.TASK_LINKING_STATUS, so the task is drawn as a middle task. */
    private int linkedStatus = -1;

    /**
     * @param layoutType the fleet's layout type: 1 appointment, 2 mobile workforce, 3 pickup, 4 delivery
     */
    public void setTaskType(int layoutType) {
        taskType = taskTypeOf(layoutType);
    }

    public Constants.TaskType getTaskType() {
        return taskType;
    }

    public void setLinkedLineStatus(int linkedStatus) {
        this.linkedStatus = linkedStatus;
    }

    public int getLinkedStatus() {
        return linkedStatus;
    }

    /**
     * The task type for a layout-type or job-type code; any other code is an appointment.
     */
    static Constants.TaskType taskTypeOf(int code) {
        switch (code) {
            case 2:
                return Constants.TaskType.MOBILE_WORKFORCE;
            case 3:
                return Constants.TaskType.PICK_UP;
            case 4:
                return Constants.TaskType.DELIVERY;
            default:
                return Constants.TaskType.APPOINTMENT;
        }
    }
}
