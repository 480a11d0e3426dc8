package com.obvalin.model;

import com.obvalin.model.multilingual.Language;

import java.util.ArrayList;

/**
 * The data of the smaller answers: getAllLanguages (languages), getTeamTagsOnSignup (teams),
 * editProfile (accessToken) and uploadProfilePic (fleetImage).
 */
public class UniversalPojo {
    public ArrayList<Language> languages;
    public ArrayList<String> teams;
    public String accessToken;
    public String fleetImage;
}
