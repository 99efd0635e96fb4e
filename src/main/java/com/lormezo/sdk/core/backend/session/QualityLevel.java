/*
 * Lists the five picture-quality levels, each with an id stored in the connections table's "bpp"
 * column, a color depth and whether JPEG is allowed. SessionThread copies the color depth into the
 * encoding settings and turns the JPEG flag into a JPEG quality of 6 or -6.
 */
package com.lormezo.sdk.core.backend.session;

public enum QualityLevel {

        AUTO_QUALITY(26, 16, false),
        LOW_QUALITY(6, 6, false),
        MEDIUM_QUALITY(16, 16, false),
        HIGH_QUALITY(24, 24, true),
        ULTRA_QUALITY(25, 24, true);

        private int id;
        private int colorDepth;
        private boolean allowJpeg;

        QualityLevel(int id, int colorDepth, boolean allowJpeg) {
            this.id = id;
            this.colorDepth = colorDepth;
            this.allowJpeg = allowJpeg;
        }

        public int getId() {
            return id;
        }

        /**
         * Scans all levels and returns the one whose id matches; the five ids are distinct, so at
         * most one can match, and any other id, such as 7, gives AUTO_QUALITY.
         */
        public static QualityLevel fromId(int id) {
            QualityLevel result = AUTO_QUALITY;
            for (QualityLevel q : QualityLevel.values()) {
                if (q.getId() == id) {
                    result = q;
                }
            }
            return result;
        }

        public int getColorDepth() {
            return colorDepth;
        }

        public boolean isJpegAllowed() {
            return allowJpeg;
        }

        @Override
        public String toString() {
            return "name: " + this.name() + "; " + "id: " + id + "; " + "color depth: " + colorDepth + "; " + "allow jpeg: " + allowJpeg;
        }
}
