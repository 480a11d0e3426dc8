package com.obvalin.model;

import java.util.ArrayList;

/**
 * The data of viewSignupFleet: the sign-up template and the values the agent gave.
 */
public class SignupTemplateData {
    public String signup_template_name;
    public boolean isTeamEnabled;
    public boolean isEditable;
    public ArrayList<SignupTemplateItem> signup_template_items;
}
