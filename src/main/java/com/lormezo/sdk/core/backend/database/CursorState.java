/*
 * Holds a saved view of a session: cursor position, a nine-value matrix and the remote resolution.
 * ConnectionsDbAdapter writes each value to its own column in updateCursorState and rebuilds the
 * object from those columns in getConnection. The second constructor accepts a PointF for the
 * cursor and a Point for the resolution.
 */
package com.lormezo.sdk.core.backend.database;

import android.graphics.Point;
import android.graphics.PointF;

public class CursorState {

    private float cursorX;

    private float cursorY;

    /**
     * Kept and returned as the same array reference, so changes made through the caller's array
     * show up here; the database code expects nine entries.
     */
    private float[] matrix;

    private int resolutionWidth;

    private int resolutionHeight;

    public CursorState(float cursorX, float cursorY, float[] matrix, int resolutionWidth, int resolutionHeight) {
        this.cursorX = cursorX;
        this.cursorY = cursorY;
        this.matrix = matrix;
        this.resolutionWidth = resolutionWidth;
        this.resolutionHeight = resolutionHeight;
    }

    public CursorState(PointF cursorPoint, float[] matrix, Point resolution) {
        this.cursorX = cursorPoint.x;
        this.cursorY = cursorPoint.y;
        this.matrix = matrix;
        this.resolutionWidth = resolution.x;
        this.resolutionHeight = resolution.y;
    }

    public float getCursorX() {
        return cursorX;
    }

    public float getCursorY() {
        return cursorY;
    }

    public float[] getMatrix() {
        return matrix;
    }

    public int getResolutionWidth() {
        return resolutionWidth;
    }

    public int getResolutionHeight() {
        return resolutionHeight;
    }
}
