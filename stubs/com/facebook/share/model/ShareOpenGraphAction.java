// Stand-in for com.facebook.share.model.ShareOpenGraphAction (Facebook SDK 4.x): an Open Graph
// action type with its properties (strings and nested objects).
package com.facebook.share.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike the SDK class, which offers getActionType and typed getters for its properties, this stub
 * exposes what it holds only through toString.
 */
public final class ShareOpenGraphAction {
    private final String actionType;
    private final Map<String, Object> properties;

    private ShareOpenGraphAction(Builder builder) {
        this.actionType = builder.actionType;
        this.properties = new LinkedHashMap<>(builder.properties);
    }

    /** Renders the action, e.g. fitness.runs{fitness:course={...}, message=...}. */
    @Override
    public String toString() {
        return actionType + properties;
    }

    public static final class Builder {
        private String actionType;
        private final Map<String, Object> properties = new LinkedHashMap<>();

        public Builder setActionType(String actionType) {
            this.actionType = actionType;
            return this;
        }

        public Builder putObject(String key, ShareOpenGraphObject value) {
            properties.put(key, value);
            return this;
        }

        public Builder putString(String key, String value) {
            properties.put(key, value);
            return this;
        }

        public ShareOpenGraphAction build() {
            return new ShareOpenGraphAction(this);
        }
    }
}
