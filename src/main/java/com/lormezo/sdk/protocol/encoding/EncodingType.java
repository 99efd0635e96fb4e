package com.lormezo.sdk.protocol.encoding;

/**
 * RFB encoding numbers. The pseudo-encodings carry the cursor shape, a new desktop size and the
 * Tight JPEG quality (JPEG_QUALITY_LEVEL_0 + level, level 0 to 9).
 */
public enum EncodingType {

    RAW_ENCODING(0),
    COPY_RECT(1),
    HEXTILE(5),
    ZLIB(6),
    TIGHT(7),
    ZRLE(16),
    JPEG_QUALITY_LEVEL_0(-32),
    DESKTOP_SIZE(-223),
    RICH_CURSOR(-239);

    private final int id;

    EncodingType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Throws IllegalArgumentException for a number that is not listed here.
     */
    public static EncodingType fromId(int id) {
        for (EncodingType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown encoding " + id);
    }
}
