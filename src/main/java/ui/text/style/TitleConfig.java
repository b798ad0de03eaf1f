/*
 * Holds a title typeface and text size. The builder collects both, and build returns a new config
 * and also makes it the shared default.
 */
package ui.text.style;

import android.graphics.Typeface;

/**
 * Default title style (typeface and text size) built once at start-up.
 */
public final class TitleConfig {
    public static TitleConfig defaultConfig;

    public final Typeface typeface;
    public final int textSize;

    /**
     * Package-private, so code outside this package gets configs from the builder.
     */
    TitleConfig(Typeface typeface, int textSize) {
        this.typeface = typeface;
        this.textSize = textSize;
    }

    public static final class Builder {
        private Typeface typeface;
        private int textSize;

        public static Builder create() {
            return new Builder();
        }

        public Builder setTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder setTextSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        /** Builds the config and makes it the default. */
        public TitleConfig build() {
            // Each build replaces defaultConfig, so the last config built is the default; fields
            // left unset stay null and 0.
            defaultConfig = new TitleConfig(typeface, textSize);
            return defaultConfig;
        }
    }
}
