package com.obvalin.retrofit2;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * The parts of a multipart request: text fields and image files. A null value leaves its part out.
 */
public class MultipartParams {

    private final Map<String, RequestBody> map;

    private MultipartParams(Builder builder) {
        map = builder.map;
    }

    public Map<String, RequestBody> getMap() {
        return map;
    }

    public static class Builder {
        private final Map<String, RequestBody> map = new HashMap<>();

        public Builder add(String key, Object value) {
            if (value != null) map.put(key, RequestBody.create(MediaType.parse("text/plain"), value.toString()));
            return this;
        }

        /**
         * The part name carries the file name, which Retrofit writes into the part's
         * Content-Disposition: name="key"; filename="file name".
         */
        public Builder addFile(String key, File file) {
            map.put(key + "\"; filename=\"" + file.getName(), RequestBody.create(MediaType.parse("image/*"), file));
            return this;
        }

        public MultipartParams build() {
            return new MultipartParams(this);
        }
    }
}
