/*
 * Keeps cursor coordinates in the BaseCursor state and mirrors them onto a CursorView by posting
 * runnables to that view, so the drawing calls run on the view's UI thread.
 */
package com.lormezo.sdk.core.ui;

import com.lormezo.sdk.cursor.BaseCursor;
import com.lormezo.sdk.core.ui.views.CursorView;

public class CursorController extends BaseCursor {

    private CursorView cursorView;
    private int[] lastPoints;

    /**
     * Both runnables read cursorX and cursorY when they run, not when they are posted, so several
     * moves queued before they execute all draw the latest position.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            cursorView.placeCursorAt(cursorX, cursorY);
        }
    };

    private Runnable drawRunnable = new Runnable() {
        @Override
        public void run() {
            cursorView.moveCursorTo(cursorX, cursorY);
        }
    };

    public CursorController(CursorView cursorView) {
        super(0, 0, 0, 0);

        this.cursorView = cursorView;
    }

    @Override
    public void setPosition(int x, int y) {
        super.setPosition(x,y);
        cursorView.post(drawRunnable);
    }

    public void redraw() {
        cursorView.post(drawRunnable);
    }

    public void setPositionQuietly(int x, int y) {
        // Updates the position without posting a redraw; call redraw or refresh later to show it.
        super.setPosition(x,y);
    }

    @Override
    protected void updateCursorData(int[] points, int x, int y, int w, int h) {
        // Stores the array reference only; getLastPoints returns null until the first call.
        lastPoints = points;
    }

    public void refresh() {
        redraw();
        // Posted after the draw runnable, so placeCursorAt runs second on the same queue.
        cursorView.post(updateRunnable);
    }

    public int[] getLastPoints() {
        return lastPoints;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }
}
