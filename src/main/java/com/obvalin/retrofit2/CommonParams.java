/*
 * Collects form fields through a Builder; build shares the builder's own map with the result, so
 * later adds on that builder also appear in getMap.
 */
package com.obvalin.retrofit2;

import java.util.HashMap;
import java.util.Map;

/**
 * The form fields of a request. A null value leaves its field out.
 */
public class CommonParams {

    private final Map<String, String> map;

    private CommonParams(Builder builder) {
        map = builder.map;
    }

    public Map<String, String> getMap() {
        return map;
    }

    public static class Builder {
        private final Map<String, String> map = new HashMap<>();

        public Builder add(String key, Object value) {
            // A repeated key keeps the last value.
            if (value != null) map.put(key, value.toString());
            return this;
        }

        public CommonParams build() {
            return new CommonParams(this);
        }
    }
}
