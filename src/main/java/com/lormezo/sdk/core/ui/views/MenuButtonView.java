/*
 * Draws a menu-button bitmap at a free position over the layout, drags it with the finger, and
 * treats a short tap as a toggle for the toolbar's extended panel. onTouchEvent records the grab
 * offset on down and moves left and top on each move. It moves them freely, or through moveToTouch
 * when a navigation bar is shown, and checks the tap distance on up. Nothing is drawn or handled
 * until setActive(true), and setToolbar must be called before a tap or clampToScreen.
 */
package com.lormezo.sdk.core.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.lormezo.res.Resources2;

public class MenuButtonView extends LinearLayout {

    private boolean active = false;
    private Bitmap passiveBitmap;
    private Bitmap pressedBitmap;
    private Bitmap currentBitmap;
    private float left;
    private float top;

    private ToolbarView toolbar;

    private final PointF touchPoint = new PointF();
    private float offsetX;
    private float offsetY;
    private float anchorX;
    private float anchorY;


    private boolean dragging = false;
    private boolean navigationBarShown = false;
    private int navigationBarHeight = 0;

    /**
     * The hit box is the bitmap's rectangle with 5 pixels of slack on the left and top edges only.
     * Example: left 100 and width 80 accept x in (95, 180).
     */
    private boolean isTouchInside(MotionEvent event) {
        Log.d("RemoteRipple.", "checkFingerInTool");

        float x_min = left;
        float x_max = left + passiveBitmap.getWidth();
        float y_min = top;
        float y_max = top + passiveBitmap.getHeight();

        return (event.getX() > x_min - 5 &&
                event.getX() < x_max &&
                event.getY() > y_min - 5 &&
                event.getY() < y_max);
    }

    public MenuButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        passiveBitmap = BitmapFactory.decodeResource(getResources(), Resources2.DrawableIds.menu_button_only_passive);
        pressedBitmap = BitmapFactory.decodeResource(getResources(), Resources2.DrawableIds.menu_button_only_pressed);
        currentBitmap = passiveBitmap;
        // The context must be an Activity. The button starts at the top-right corner of the
        // default display.
        Activity activity = (Activity) context;
        Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
        this.left = display.getWidth()-passiveBitmap.getWidth();
        this.top = 0;
        offsetX = 0;
        offsetY = 0;
        anchorX = 0;
        anchorY = 0;
        // A LinearLayout skips its own draw by default; without this line the draw override below
        // would not run.
        setWillNotDraw(false);
    }

    public void clampToScreen()
    {
        Activity activity = (Activity) getContext();
        Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
        // Example: display height 1920, keyboard height 600 and top 1400 give 1920 - 1400 - 600 =
        // -80. So top becomes 1920 - 600 - bitmap height, which sits the button on the keyboard.
        if( display.getHeight() - top - toolbar.getExtendedKeyboardHeight() < 0 )
        {
            top = -toolbar.getExtendedKeyboardHeight() + display.getHeight() - passiveBitmap.getHeight();
        }

        // The snap back to the right edge happens only when the left edge is past the display
        // width; a button that is partly off screen stays where it is.
        if( display.getWidth() - left < 0)
        {
            left = display.getWidth()-passiveBitmap.getWidth();
        }
    }

    public void setAnchor(float x, float y)
    {
        anchorX = x;
        anchorY = y;
    }


    /**
     * Centres the button under the finger, minus the grab offset, and keeps it clear of the
     * navigation bar. Landscape caps x and portrait caps y. Example: height 1920 and bar height 801
     * give extraY 1520, because the integer division drops the half.
     */
    public void moveToTouch(MotionEvent e)
    {
        Activity activity = (Activity) getContext();
        Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            float extraX = display.getWidth() - navigationBarHeight/2;
            if(e.getX() > extraX){
                left = extraX - passiveBitmap.getWidth() / 2.0f - offsetX;
            }else{
                left = e.getX() - passiveBitmap.getWidth() / 2.0f - offsetX;
            }
            top = e.getY() - passiveBitmap.getHeight() / 2.0f - offsetY;
        }else{
            float extraY = display.getHeight() - navigationBarHeight/2;

            left = e.getX() - passiveBitmap.getWidth() / 2.0f - offsetX;
            if(e.getY() > extraY){
                top = extraY - passiveBitmap.getHeight() / 2.0f - offsetY;
            }else{
                top = e.getY() - passiveBitmap.getHeight() / 2.0f - offsetY;
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw is not called, so only the bitmap is painted, and only while the button is
        // active.
        if (active) {
            canvas.drawBitmap(currentBitmap, left, top, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once a drag has started, events outside the hit box still reach the switch, so the
        // button keeps following a fast finger.
        boolean touchInside = (active && (isTouchInside(event) || dragging == true));
        if (touchInside) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    currentBitmap = pressedBitmap;
                    touchPoint.set(event.getX(), event.getY());

                    // The offset is the grab point measured from the bitmap centre. Example: left
                    // 100, width 80 and touch x 150 give offsetX 10. A later move to x 300 sets
                    // left to 300 - 40 - 10 = 250, which keeps the finger 50 pixels in from the
                    // left edge.
                    offsetX = (event.getX() - (passiveBitmap.getWidth() / 2.0f)) - left;
                    offsetY = (event.getY() - (passiveBitmap.getHeight() / 2.0f)) - top;
                    dragging = true;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    // With an on-screen navigation bar, moves are capped so the button stays clear
                    // of it. Otherwise the button follows the finger freely.
                    if(navigationBarShown == true) {
                        moveToTouch(event);
                        invalidate();
                    }
                    else{
                        left = event.getX() - passiveBitmap.getWidth() / 2.0f - offsetX;
                        top = event.getY() - passiveBitmap.getHeight() / 2.0f - offsetY;
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_UP:
                    currentBitmap = passiveBitmap;
                    // A release within 5 pixels of the down point on both axes counts as a tap and
                    // toggles the toolbar panel; a longer movement is only a drag.
                    if (touchPoint.x + 5.0f > event.getX() && touchPoint.x - 5.0f < event.getX() &&
                            touchPoint.y + 5.0f > event.getY() && touchPoint.y - 5.0f < event.getY()) {
                        if (toolbar.isExtendedPanelVisible()) {
                            toolbar.hideExtendedPanel();
                        } else {
                            toolbar.showExtendedPanel();
                        }
                    }

                    dragging = false;
                    invalidate();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    currentBitmap = passiveBitmap;
                    dragging = false;
                    invalidate();
                    break;
            }
        }
        // Returning false leaves touches outside the button unconsumed.
        return touchInside;
    }

    public void setActive(boolean value) {
        active = value;
    }

    public void setNavigationBarHeight(int height) {
        navigationBarHeight = height;
    }

    public void setToolbar(ToolbarView tool)
    {
        this.toolbar = tool;
    }

    public void setNavigationBarShown(boolean shown) {
        navigationBarShown = shown;
    }
}
