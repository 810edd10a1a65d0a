// Stand-in for com.facebook.share.model.ShareOpenGraphContent (Facebook SDK 4.x): an Open Graph
// action to share and the name of its property that the post previews.
package com.facebook.share.model;

public final class ShareOpenGraphContent extends ShareContent {
    private final String previewPropertyName;
    private final ShareOpenGraphAction action;

    private ShareOpenGraphContent(Builder builder) {
        this.previewPropertyName = builder.previewPropertyName;
        this.action = builder.action;
    }

    /** Renders the content, e.g. preview=fitness:course action=fitness.runs{...}. */
    @Override
    public String toString() {
        return "preview=" + previewPropertyName + " action=" + action;
    }

    public static final class Builder {
        private String previewPropertyName;
        private ShareOpenGraphAction action;

        public Builder setPreviewPropertyName(String previewPropertyName) {
            this.previewPropertyName = previewPropertyName;
            return this;
        }

        public Builder setAction(ShareOpenGraphAction action) {
            this.action = action;
            return this;
        }

        public ShareOpenGraphContent build() {
            return new ShareOpenGraphContent(this);
        }
    }
}
