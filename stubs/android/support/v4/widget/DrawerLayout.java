// Stub: replaces the support library's DrawerLayout (its real one needs the library's own
// classes and resources); the first child is the content, each later child a drawer, and no
// drawer is opened here.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 1 = locked closed: every drawer is closed */
    public void setDrawerLockMode(int lockMode) {
        if (lockMode == 1) {
            for (int i = 1; i < getChildCount(); i++) {
                getChildAt(i).setVisibility(GONE);
            }
        }
    }
}
