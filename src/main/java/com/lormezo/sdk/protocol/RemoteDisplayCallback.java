package com.lormezo.sdk.protocol;

import com.lormezo.sdk.core.ObjectWrapper;
import com.lormezo.sdk.graphics.CanvasBase;
import com.lormezo.sdk.metrics.BandwidthMeterBase;
import com.lormezo.sdk.protocol.rfb.PixelFormat;
import com.lormezo.sdk.protocol.rfb.geometry.DrawRect;

/**
 * The display a session draws into. Called from the session's thread.
 */
public interface RemoteDisplayCallback {

    /**
     * Called when the session starts and again when the desktop size changes.
     */
    CanvasBase createRenderer(BandwidthMeterBase meter, int width, int height, PixelFormat pixelFormat);

    /**
     * The cursor shape of the canvas has changed.
     */
    void updateCursor();

    /**
     * The given rectangle of the canvas has been redrawn.
     */
    void onUpdateRect(DrawRect rect);

    /**
     * The session now receives pixels in this format.
     */
    void setPixelFormat(PixelFormat pixelFormat);

    /**
     * The wrapper holds the EncodingSettings that were applied.
     */
    void settingsChanged(ObjectWrapper settings);
}
