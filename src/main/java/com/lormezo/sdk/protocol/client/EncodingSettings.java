package com.lormezo.sdk.protocol.client;

import com.lormezo.sdk.protocol.encoding.EncodingType;

import java.util.ArrayList;
import java.util.List;

/**
 * What the client asks the server for: the preferred encoding, the colour depth (24, 16 or 6),
 * the Tight JPEG quality (0 to 9; a negative value asks for no JPEG), CopyRect and Raw. apply()
 * hands a change to the live session.
 */
public class EncodingSettings {

    private EncodingType preferredEncoding = EncodingType.TIGHT;
    private int colorDepth = 24;
    private int jpegQuality = 6;
    private boolean copyRectEnabled = true;
    private boolean allowRaw = true;
    private RemoteSession session;

    public static EncodingSettings createDefault() {
        return new EncodingSettings();
    }

    public void setPreferredEncoding(EncodingType preferredEncoding) {
        this.preferredEncoding = preferredEncoding;
    }

    public void setColorDepth(int colorDepth) {
        this.colorDepth = colorDepth;
    }

    public void setJpegQuality(int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    public void setCopyRectEnabled(boolean copyRectEnabled) {
        this.copyRectEnabled = copyRectEnabled;
    }

    /**
     * Whether Raw is named in the encoding list; the server may use Raw anyway.
     */
    public void setAllowRaw(boolean allowRaw) {
        this.allowRaw = allowRaw;
    }

    public void setSession(RemoteSession session) {
        this.session = session;
    }

    /**
     * Sends the settings to the session set with setSession and tells its listeners.
     */
    public void apply() {
        if (session != null) {
            session.applySettings();
        }
    }

    /**
     * The text on the device's clipboard, null without a session or text.
     */
    public String getClipboardText() {
        return session != null ? session.getLocalClipboardText() : null;
    }

    int getColorDepth() {
        return colorDepth;
    }

    /**
     * The SetEncodings list: the preferred encoding first, then CopyRect, the other encodings,
     * the cursor and desktop-size pseudo-encodings and the JPEG quality.
     */
    int[] getEncodings() {
        List<Integer> list = new ArrayList<Integer>();
        list.add(preferredEncoding.getId());
        if (copyRectEnabled) {
            list.add(EncodingType.COPY_RECT.getId());
        }
        for (EncodingType type : new EncodingType[] {EncodingType.TIGHT, EncodingType.ZRLE,
                EncodingType.HEXTILE, EncodingType.ZLIB, EncodingType.RAW_ENCODING}) {
            if (type != preferredEncoding && (allowRaw || type != EncodingType.RAW_ENCODING)) {
                list.add(type.getId());
            }
        }
        list.add(EncodingType.RICH_CURSOR.getId());
        list.add(EncodingType.DESKTOP_SIZE.getId());
        if (jpegQuality >= 0) {
            list.add(EncodingType.JPEG_QUALITY_LEVEL_0.getId() + Math.min(jpegQuality, 9));
        }
        int[] encodings = new int[list.size()];
        for (int i = 0; i < encodings.length; i++) {
            encodings[i] = list.get(i);
        }
        return encodings;
    }
}
