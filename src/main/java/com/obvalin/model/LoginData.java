package com.obvalin.model;

import java.util.ArrayList;

/**
 * The data of a login answer (fleetAccessTokenLogin, fleetLogin).
 */
public class LoginData {
    public ArrayList<FleetInfo> fleetInfo;
}
