// Stand-in for com.facebook.share.model.ShareOpenGraphObject (Facebook SDK 4.x): an Open Graph
// object's properties, in the order they were put.
package com.facebook.share.model;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ShareOpenGraphObject {
    private final Map<String, Object> properties;

    private ShareOpenGraphObject(Builder builder) {
        this.properties = new LinkedHashMap<>(builder.properties);
    }

    /** Renders the properties, e.g. {og:title=Run, fitness:calories=120}. */
    @Override
    public String toString() {
        return properties.toString();
    }

    public static final class Builder {
        private final Map<String, Object> properties = new LinkedHashMap<>();

        public Builder putString(String key, String value) {
            properties.put(key, value);
            return this;
        }

        public Builder putInt(String key, int value) {
            properties.put(key, value);
            return this;
        }

        public Builder putDouble(String key, double value) {
            properties.put(key, value);
            return this;
        }

        public ShareOpenGraphObject build() {
            return new ShareOpenGraphObject(this);
        }
    }
}
