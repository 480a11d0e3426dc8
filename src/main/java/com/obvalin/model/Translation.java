package com.obvalin.model;

import java.util.Map;

/**
 * One language's texts from getTranslations: string resource entry name to text.
 */
public class Translation {
    public Map<String, String> strings;
}
