/*
 * Holds the agent's fleet record from the login JSON, with accessors that turn integer flags into
 * booleans and give a placeholder team label. Gson both writes and reads the parcel, so the
 * private fields and the nested lists and plans travel without hand-written parcel code. Because
 * Gson maps fields by name, renaming a field also changes its JSON key.
 */
package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.model.userdata.RuleDefinition;

import java.util.ArrayList;

/**
 * The agent's fleet record from the login data. Field names are the server's JSON keys.
 * The parcel carries the whole record as its JSON text, so every field travels between screens.
 */
public class FleetInfo implements Parcelable {

    public String fleet_id;
    public String access_token;
    public String name;
    public String phone;
    public String email;
    public String fleet_image;
    public int fleet_Signup;
    public int fleetType;
    public String transport_type;
    public String transport_desc;
    public String color;
    public String license;
    public boolean isTeamEnabled;
    public String selectedTeam;
    public int face_authentication;
    public int is_face_profile_image;
    private int layout_type;
    private int availability_days_limit;
    public ArrayList<FleetRight> fleetRights;
    public ArrayList<RuleDefinition> fleet_actions;
    public SubscriptionPlan subscriptionPlan;
    public MapKeys map;

    public int getLayoutType() {
        return layout_type;
    }

    public void setLayoutType(String layoutType) {
        // Integer.parseInt turns "2" into 2 but throws NumberFormatException on null, "" or any
        // non-numeric text, so callers must pass a whole-number string.
        layout_type = Integer.parseInt(layoutType);
    }

    public int getAvailability_days_limit() {
        return availability_days_limit;
    }

    public void setIsTeamenabled(boolean isTeamEnabled) {
        this.isTeamEnabled = isTeamEnabled;
    }

    public boolean showTeam() {
        return isTeamEnabled;
    }

    /**
     * The agent's team, or the "Select" placeholder when none is chosen.
     */
    public String getSelectedTeam(Context context) {
        // Null and empty both fall back to the localized placeholder; any other value, even blank
        // spaces, is shown as is.
        return selectedTeam == null || selectedTeam.isEmpty()
                ? Restring.getString(context, R.string.select_text) : selectedTeam;
    }

    public boolean isFaceAuthenticationEnabled() {
        // Only the value 1 counts as on; 0 or any other number is off, the same rule as
        // isFaceProfileImageAvailable.
        return face_authentication == 1;
    }

    public boolean isFaceProfileImageAvailable() {
        return is_face_profile_image == 1;
    }

    /** A right the agent may exercise (Settings, "Exercise your rights"). */
    public static class FleetRight {
        public int right_type;
        public String label;
    }

    public static class SubscriptionPlan {
        public String startDate;
        public String endDate;
        /** -1 means no limit. */
        public Integer tasksCount;
        public String planName;
        public String planDescrption;
    }

    public static class MapKeys {
        public String googleKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Gson writes every field by reflection, including the private layout_type and
        // availability_days_limit and the nested FleetRight, SubscriptionPlan and MapKeys objects;
        // by default null fields are left out of the text.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<FleetInfo> CREATOR = new Creator<FleetInfo>() {
        @Override
        public FleetInfo createFromParcel(Parcel in) {
            // Gson fills a new object from the JSON text, so any field whose key is absent, such
            // as a null left out when writing, keeps its Java default of null, 0 or false.
            return new Gson().fromJson(in.readString(), FleetInfo.class);
        }

        @Override
        public FleetInfo[] newArray(int size) {
            return new FleetInfo[size];
        }
    };
}
