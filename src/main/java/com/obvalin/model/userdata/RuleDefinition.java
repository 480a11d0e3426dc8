package com.obvalin.model.userdata;

/**
 * A fleet action rule from the login data (fleet_actions).
 */
public class RuleDefinition {
    public int actionType;
}
