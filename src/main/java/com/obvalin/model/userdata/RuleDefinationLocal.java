package com.obvalin.model.userdata;

import java.util.HashMap;

/**
 * The fleet's action rules keyed by actionType, as stored after login.
 */
public class RuleDefinationLocal {
    private HashMap<Integer, RuleDefinition> mapActionType;

    public HashMap<Integer, RuleDefinition> getMapActionType() {
        return mapActionType;
    }

    public void setMapActionType(HashMap<Integer, RuleDefinition> mapActionType) {
        this.mapActionType = mapActionType;
    }
}
