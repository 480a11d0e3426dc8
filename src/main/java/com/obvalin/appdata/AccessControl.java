package com.obvalin.appdata;

import android.app.Activity;
import android.content.Context;

import com.obvalin.model.userdata.RuleDefinationLocal;
import com.obvalin.model.userdata.RuleDefinition;

import java.util.Map;

/**
 * What the agent may do, from the fleet's action rules stored at login (FleetInfo.fleet_actions,
 * kept by Dependencies.saveActionType). A rule present for an action type grants that action.
 * Action types (the fleet server sends the same numbers):
 * 1 = change the profile picture, 2 = change name, phone and email,
 * 3 = create unassigned tasks (send to others), 4 = edit the schedule.
 */
public class AccessControl {

    private static final int UPDATE_PROFILE_PIC = 1;
    private static final int UPDATE_PROFILE_DATA = 2;
    private static final int CREATE_UNASSIGNED_TASK = 3;
    private static final int UPDATE_SCHEDULE = 4;

    /** The stored rules keyed by action type, or null when the fleet has none. */
    public static Map<Integer, RuleDefinition> getAgentRules(Context context) {
        RuleDefinationLocal rules = Dependencies.getActionType(context);
        if (rules == null || rules.getMapActionType() == null || rules.getMapActionType().isEmpty()) return null;
        return rules.getMapActionType();
    }

    public static boolean isUpdateProfilePic(Context context) {
        return isGranted(context, UPDATE_PROFILE_PIC);
    }

    public static boolean isUpdateProfileData(Context context) {
        return isGranted(context, UPDATE_PROFILE_DATA);
    }

    public static boolean isCreateUnassignedTask(Context context) {
        return isGranted(context, CREATE_UNASSIGNED_TASK);
    }

    /** Whether a schedule cell may open the day editor: the schedule is editable and the rule granted. */
    public static boolean isUpdateSchedule(Activity activity, boolean isEdit) {
        return isEdit && isGranted(activity, UPDATE_SCHEDULE);
    }

    private static boolean isGranted(Context context, int actionType) {
        Map<Integer, RuleDefinition> rules = getAgentRules(context);
        return rules != null && rules.containsKey(actionType);
    }
}
