package com.obvalin.model.multilingual;

/**
 * A language the app can be shown in: its English name, its own name and its code.
 */
public class Language {
    private String name;
    private String localName;
    private String code;

    public String getName() {
        return name;
    }

    public String getLocalName() {
        return localName;
    }

    public String getCode() {
        return code;
    }
}
