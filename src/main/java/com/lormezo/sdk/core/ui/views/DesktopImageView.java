/*
 * Shows a remote desktop frame buffer in a zoomable, pannable image view and turns touch and mouse
 * input into pointer moves and button masks on the session connection. The session calls
 * createRenderer once the desktop size is known; that builds the bitmap renderer, works out the
 * zoom factors against screenFrame and, on the main thread, either restores the saved view or fits
 * the desktop. One Matrix holds pan and zoom, and matrixValues mirrors it; every screen/remote
 * conversion reads matrixValues, so it is refreshed after each matrix change. onTouchEvent runs a
 * small state machine in touchMode, with delayed runnables for long-press drags, and bounds
 * animations that repost themselves each frame bring the view back within limits. bindControls,
 * setScreenFrame and setMainHandler have to run before the desktop arrives, because these paths
 * use the toolbar, cursor view, frame and handler without null checks.
 */
package com.lormezo.sdk.core.ui.views;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.Toast;

import com.lormezo.res.Resources2.AnimationResources;
import com.lormezo.res.Resources2.StringIds;
import com.lormezo.sdk.protocol.RemoteDisplayCallback;
import com.lormezo.sdk.protocol.rfb.PixelFormat;
import com.lormezo.sdk.protocol.rfb.geometry.DrawRect;
import com.lormezo.sdk.core.ObjectWrapper;
import com.lormezo.sdk.core.backend.database.ConnectionRecord;
import com.lormezo.sdk.core.backend.database.ConnectionsDbAdapter;
import com.lormezo.sdk.core.backend.database.CursorState;
import com.lormezo.sdk.core.backend.display.ViewRefresher;
import com.lormezo.sdk.core.backend.session.SessionThread;
import com.lormezo.sdk.core.ui.views.touch.TouchPointer;
import com.lormezo.sdk.core.util.AppSettings;
import com.lormezo.sdk.core.util.CoordinateUtils;
import com.lormezo.sdk.graphics.CanvasBase;
import com.lormezo.sdk.metrics.BandwidthMeterBase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The session side drives the view through the RemoteDisplayCallback methods (createRenderer,
 * onUpdateRect, updateCursor, setPixelFormat, settingsChanged), while the activity calls the
 * public zoom, pan and button methods.
 */
public class DesktopImageView extends AppCompatImageView implements RemoteDisplayCallback {
   /**
    * Largest pan step, in pixels per axis, that panViewAndRedraw and panViewInBounds apply in one
    * call; bigger offsets are cut to this size with their sign kept.
    */
   private static final float dragThreshold;
   /**
    * Remote desktop size in pixels, copied from the renderer by updateViewSize; zero until
    * createRenderer runs, which matters to setScreenFrame.
    */
   private int viewWidth;
   private int viewHeight;
   // 0 idle, 1 drag, 2 zoom, 3 touch down, 4 pointer up, 5 second pointer down
   private int touchMode = 0;
   /**
    * Starting value for zoomMin and zoomFit, used only until updateViewSize replaces both from the
    * desktop and frame sizes.
    */
   private float zoomDefault = 0.5F;
   /**
    * Lowest scale the bounds animations accept; snapZoom lifts any pinch below it up to it, and
    * the fit-width and fit-height actions overwrite it with their own base scale.
    */
   private float zoomMin;
   /**
    * Scale at which the desktop's shorter side fills the frame's shorter side; it is the default
    * fit in createRenderer and one of the pinch snap targets.
    */
   private float zoomFit;
   /**
    * This and the next three fields are further snap targets for snapZoom, each the ratio of one
    * frame side to one desktop side, so both orientations get a fit-width and a fit-height stop.
    */
   private float zoomFitPortraitMax;
   private float zoomFitPortraitMin;
   private float zoomFitLandscapeMax;
   private float zoomFitLandscapeMin;
   /**
    * Upper bound the bounds animations scale back to; a pinch can pass it while the fingers are
    * down, and the animation after the lift pulls it back.
    */
   private float zoomMax;
   /**
    * Live image matrix; after each change the code calls getValues into matrixValues and, to show
    * the change, setImageMatrix.
    */
   private final Matrix matrix;
   /**
    * Baseline for single-finger pans: each pan move restarts from it, so offsets are measured from
    * touch-down instead of being added up. Zoom steps and animation frames write their result back
    * into it.
    */
   private final Matrix savedMatrix;
   /**
    * Cached values of matrix, read by CoordinateUtils for every screen/remote conversion; index 0
    * is used throughout as the uniform scale. A stale copy sends pointer moves to the wrong remote
    * point.
    */
   private final float[] matrixValues;
   /**
    * Pivot for the pinch postScale; because the translate that follows re-anchors finger 0 over
    * its remote point, the pivot does not change where the image ends up.
    */
   private PointF zoomPivot;
   /**
    * Remote coordinates under the first two fingers, taken when the second finger goes down and
    * again after each zoom step.
    */
   private PointF[] touchPoints;
   /**
    * True from down to up; while set, the bounds animations stop reposting, so a new touch halts
    * them.
    */
   private boolean touchHeld;
   /**
    * Screen point of the last tap target, and the reference for single-finger pan offsets and the
    * 15 px move test.
    */
   private final PointF touchOrigin;
   /**
    * Time of the last down; moves only count as a hold once 100 ms have passed since it.
    */
   private long touchDownTime;
   private final PointF tempPoint;
   /**
    * Finger distance at the previous zoom step; each step scales by the ratio of the new distance
    * to this one.
    */
   private float pinchSpacing;
   private long startTime;
   /**
    * Down event that longPressTask turns into a MOVE and replays.
    */
   private MotionEvent lastEvent;
   private float[] tempCoords;
   private int pendingIndex;
   /**
    * Scale picked by zoomToFitWidth, worked out once and kept until zoomToFitHeight clears it;
    * zero means not yet worked out.
    */
   private float zoomFitBase;
   /**
    * Scale picked by zoomToFitHeight, with the same once-only rule; zoomToFitWidth clears it.
    */
   private float zoomHeightBase;
   private boolean unusedFlag;
   /**
    * When set, pinch zoom and pans are skipped and the relative cursor is kept inside screenFrame.
    */
   private boolean screenFixMode;
   /**
    * Set by createRenderer when the record's saved matrix and cursor point were applied.
    */
   private boolean viewRestored;
   private LongPressDetector gestureHelper;
   /**
    * Visible area used for the zoom factors and the edge pan bands; set by setScreenFrame and
    * needed before createRenderer.
    */
   private Rect screenFrame;
   private SessionThread connection;
   private BitmapCanvas renderer;
   private ProgressDialog connectionDialog;
   private ToolbarView toolbarView;
   private CursorView cursorView;
   private android.os.Handler mainHandler;
   /**
    * ViewRefresher for this view, run on its own thread from construction on; release calls stop
    * on it.
    */
   private final ViewRefresher invalidateLoop;
   private ViewRefresher cursorRefresher;
   private Button popupButton;
   private Vibrator vibrator;
   private Runnable cursorRepaintTask;
   private Runnable emptyTask;
   private Runnable invalidateTask;
   /**
    * Soft keyboard height, or 0 for heights of 100 px or less; subtracted from the frame height in
    * clampY and the vertical edge bands.
    */
   private int keyboardHeight;
   /**
    * True while a held drag keeps button mask 1 pressed; the next up clears it and releases the
    * buttons.
    */
   private boolean dragging;
   /**
    * Set on every down; cleared on up, when a pinch begins, and when a move leaves the 15 px box.
    * Both the long-press replay and the relative cursor path need it still set.
    */
   private boolean longPressPending;
   /**
    * Cursor pixels last posted for repaint; null until the first repaint, which forces that first
    * one.
    */
   private int[] lastPixels;
   private Runnable longPressTask;
   private Runnable popupTask;
   /**
    * Relative cursor position in screen pixels for the touchpad-style path; -1 means not seeded
    * yet, and up resets it to -1.
    */
   private float cursorX;
   private float cursorY;
   /**
    * Finger position at the previous relative move, used to compute each move's delta.
    */
   private float lastRawX;
   private float lastRawY;
   private float dragStartX;
   private float dragStartY;
   private Context context;
   private Drawable drawable;

   /**
    * Every instance starts a background thread here, so release has to be called to stop it when
    * the view is dropped.
    */
   public DesktopImageView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.zoomMin = this.zoomDefault;
      this.zoomFit = this.zoomDefault;
      this.zoomFitPortraitMax = 1.0F;
      this.zoomFitPortraitMin = 1.0F;
      this.zoomFitLandscapeMax = 1.0F;
      this.zoomFitLandscapeMin = 1.0F;
      this.zoomMax = 2.5F;
      this.matrix = new Matrix();
      this.savedMatrix = new Matrix();
      this.matrixValues = new float[]{1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F};
      this.zoomPivot = new PointF();
      this.touchPoints = new PointF[]{new PointF(), new PointF()};
      this.touchHeld = false;
      this.touchOrigin = new PointF();
      this.touchDownTime = 0L;
      this.tempPoint = new PointF();
      this.pinchSpacing = 1.0F;
      this.startTime = 0L;
      this.tempCoords = new float[8];
      this.pendingIndex = 0;
      this.zoomFitBase = 0.0F;
      this.zoomHeightBase = 0.0F;
      this.unusedFlag = false;
      this.screenFixMode = false;
      this.cursorRepaintTask = new Runnable() {
         @Override
         public void run() {
            try {
               // Copies the controller's cursor image, size and hotspot into the cursor view and
               // redraws it; updateCursor posts this when the pixels change.
               DesktopImageView.this.cursorView.setPixelData(DesktopImageView.this.renderer.getCursorController().getCursorPixels(), DesktopImageView.this.renderer.getCursorController().cursorWidth, DesktopImageView.this.renderer.getCursorController().cursorHeight, DesktopImageView.this.renderer.getCursorController().getHotspotX(), DesktopImageView.this.renderer.getCursorController().getHotspotY());
               DesktopImageView.this.cursorView.invalidate();
            } catch (NullPointerException e) {
               // Reached when the post runs after release has cleared renderer, since a queued
               // post can outlive the session.
               Log.e("Hollis", "cursorRepaint Runnable: Queue of updates didn't finished before view was closed.");
            }

         }
      };
      this.emptyTask = new Runnable() {
         @Override
         public synchronized void run() {
         }
      };
      this.invalidateTask = new Runnable() {
         @Override
         public void run() {
            DesktopImageView.this.invalidate();
         }
      };
      this.keyboardHeight = 0;
      this.dragging = false;
      this.longPressPending = false;
      this.longPressTask = new Runnable() {
         @Override
         public void run() {
            // Runs 100 ms after touch-down. If the finger is still in tap mode, not dragging and
            // still pending, the stored down event is turned into a MOVE. After another 100 ms it
            // is fed back through onTouchEvent, if the finger is still so. More than 100 ms have
            // passed since touch-down by then, so the replay starts a drag even if the finger
            // never moved.
            if (DesktopImageView.this.touchMode == 3 && System.currentTimeMillis() - DesktopImageView.this.touchDownTime >= 100L && !DesktopImageView.this.dragging && DesktopImageView.this.longPressPending) {
               DesktopImageView.this.lastEvent.setAction(MotionEvent.ACTION_MOVE);
               final MotionEvent pendingEvent = DesktopImageView.this.lastEvent;
               DesktopImageView.this.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     if (DesktopImageView.this.touchMode != 3 || DesktopImageView.this.dragging || !DesktopImageView.this.longPressPending) {
                        return;
                     }

                     // The replay uses the stored event's x as is and rounds its y with
                     // roundToPixel.
                     DesktopImageView.this.touchOrigin.set(pendingEvent.getX(), CoordinateUtils.roundToPixel(pendingEvent.getY()));
                     // Only in viewMode 0 are the remote pointer and the drawn cursor moved to the
                     // held point before the replay starts the drag.
                     if (AppSettings.viewMode == 0 && DesktopImageView.this.connection != null && DesktopImageView.this.renderer != null) {
                        DesktopImageView.this.cursorView.setCursorPosition(DesktopImageView.this.touchOrigin.x, DesktopImageView.this.touchOrigin.y, DesktopImageView.this.renderer.getCursorController().getHotspotX(), DesktopImageView.this.renderer.getCursorController().getHotspotY());
                        DesktopImageView.this.connection.movePointer(CoordinateUtils.screenToRemoteX(DesktopImageView.this.matrixValues, DesktopImageView.this.touchOrigin.x), CoordinateUtils.screenToRemoteY(DesktopImageView.this.matrixValues, DesktopImageView.this.touchOrigin.y));
                        DesktopImageView.this.renderer.getCursorController().updatePointer(CoordinateUtils.screenToRemoteX(DesktopImageView.this.matrixValues, DesktopImageView.this.touchOrigin.x), CoordinateUtils.screenToRemoteY(DesktopImageView.this.matrixValues, DesktopImageView.this.touchOrigin.y));
                     }

                     // The replayed MOVE takes the normal onTouchEvent path; in the direct-touch
                     // branch, mode 3 past 100 ms starts a drag with mask 1 held.
                     DesktopImageView.this.onTouchEvent(pendingEvent);
                  }
               }, 100L);
            }

         }
      };
      this.popupTask = new Runnable() {
         @Override
         public void run() {
            // The animation is stretched to 1500 ms before it is started on the button.
            Animation animation = AnimationUtils.loadAnimation(DesktopImageView.this.context, AnimationResources.popup_button_animation);
            animation.setDuration(1500L);
            // showHelp is set every time the task runs, whether or not the text below changes.
            AppSettings.showHelp = true;
            // With cursorVisible alone the button shows the progress text, with keepAwake as well
            // the speed-up text; with neither it keeps whatever text it had.
            if (AppSettings.cursorVisible) {
               DesktopImageView.this.popupButton.setText(StringIds.suggest_speedup_demo_progress_popup);
               if (AppSettings.keepAwake) {
                  DesktopImageView.this.popupButton.setText(StringIds.suggest_speedup_popup);
               }
            }

            DesktopImageView.this.popupButton.setVisibility(View.VISIBLE);
            DesktopImageView.this.popupButton.startAnimation(animation);
         }
      };
      this.cursorX = -1.0F;
      this.cursorY = -1.0F;
      this.lastRawX = -1.0F;
      this.lastRawY = -1.0F;
      this.dragStartX = -1.0F;
      this.dragStartY = -1.0F;
      this.context = context;
      super.setClickable(true);
      this.matrix.setTranslate(1.0F, 1.0F);
      this.setImageMatrix(this.matrix);
      this.invalidateLoop = new ViewRefresher(this);
      (new Thread(this.invalidateLoop, "InvalidateThread")).start();
      this.startTime = System.currentTimeMillis();
      this.gestureHelper = new LongPressDetector(this.context);
      // The detector's long press sends a mask-4 click, the same mask the mouse path sends for the
      // secondary button, unless the cursor view is both enabled and showing its tools.
      this.gestureHelper.setListener(new LongPressDetector.LongPressListener() {
         @Override
         public void onLongPress() {
            Log.e("Hollis", "onLongPressed!");
            boolean cursorEnabled = DesktopImageView.this.cursorView.isCursorEnabled();
            boolean toolsVisible = DesktopImageView.this.cursorView.isToolsVisible();
            if (!cursorEnabled || !toolsVisible) {
               if (DesktopImageView.this.connection != null) {
                  DesktopImageView.this.connection.sendButtonClick((byte)4);
               }
            }

         }
      });
   }

   /**
    * Euclidean distance between pointers 0 and 1: fingers at (0,0) and (30,40) give 50. Callers
    * need two pointers down.
    */
   private float pointerSpacing(TouchPointer pointer) {
      float dx = pointer.getX(0) - pointer.getX(1);
      float dy = pointer.getY(0) - pointer.getY(1);
      return (float)Math.sqrt(dx * dx + dy * dy);
   }

   /**
    * Snaps only the right and bottom edges: if the desktop's far edge, after adding the offset,
    * would land within 14 px of the view's edge, the offset is changed so it lands exactly on it.
    * With a 1080 px view, a right edge at 1000 and offset 75, the edge would be at 1075, so the
    * offset becomes 80.
    */
   private PointF snapToEdges(PointF offset) {
      if (CoordinateUtils.remoteToScreenX(this.matrixValues, (float)this.viewWidth) + offset.x < (float)(this.getWidth() + 14) && CoordinateUtils.remoteToScreenX(this.matrixValues, (float)this.viewWidth) + offset.x > (float)(this.getWidth() - 14)) {
         offset.x = (float)this.getWidth() - CoordinateUtils.remoteToScreenX(this.matrixValues, (float)this.viewWidth);
      }

      if (CoordinateUtils.remoteToScreenY(this.matrixValues, (float)this.viewHeight) + offset.y < (float)(this.getHeight() + 14) && CoordinateUtils.remoteToScreenY(this.matrixValues, (float)this.viewHeight) + offset.y > (float)(this.getHeight() - 14)) {
         offset.y = (float)this.getHeight() - CoordinateUtils.remoteToScreenY(this.matrixValues, (float)this.viewHeight);
      }

      return offset;
   }

   /**
    * Example: a 1080x1920 frame and a 1920x1080 desktop give zoomMax 1920/1080*5 ≈ 8.89, zoomFit
    * 1.0, zoomMin 0.5625, portrait max 1.778 and min 0.5625, landscape max and min 1.0. These are
    * float divisions, so a zero size yields Infinity rather than an exception.
    */
   private void updateViewSize(int width, int height) {
      this.viewWidth = width;
      this.viewHeight = height;
      this.getResources().getDisplayMetrics();
      this.zoomMax = (float)Math.max(this.screenFrame.width(), this.screenFrame.height()) / (float)Math.min(width, height) * 5.0F;
      this.zoomFit = (float)Math.min(this.screenFrame.width(), this.screenFrame.height()) / (float)Math.min(width, height);
      this.zoomMin = (float)Math.min(this.screenFrame.width(), this.screenFrame.height()) / (float)Math.max(width, height);
      this.zoomFitPortraitMax = (float)this.screenFrame.height() / (float)height;
      this.zoomFitPortraitMin = (float)this.screenFrame.width() / (float)width;
      this.zoomFitLandscapeMax = (float)this.screenFrame.width() / (float)height;
      this.zoomFitLandscapeMin = (float)this.screenFrame.height() / (float)width;
      Log.d("Remote Ripple. Snapping", "zoomFit:" + this.zoomFit);
      Log.d("Remote Ripple. Snapping", "zoomFitPortraitMax:" + this.zoomFitPortraitMax);
      Log.d("Remote Ripple. Snapping", "zoomFitPortraitMin:" + this.zoomFitPortraitMin);
      Log.d("Remote Ripple. Snapping", "zoomFitLandscapeMax:" + this.zoomFitLandscapeMax);
      Log.d("Remote Ripple. Snapping", "zoomFitLandscapeMin:" + this.zoomFitLandscapeMin);
   }

   /**
    * Hover moves use the fine edge band, so the view pans once the mouse comes within about a
    * tenth of the frame of an edge.
    */
   private void moveCursorToEvent(MotionEvent event) {
      this.panViewAndRedraw(event.getX(), event.getY(), true);
   }

   /**
    * Returns the offset to use. It keeps the screen x that remoteToScreenX gives for viewWidth from
    * moving left of mid-view, and the one for 0 from moving right of 0. If both apply, the second
    * rule wins because it runs last. getWidth()/2 is integer division.
    */
   private float clampX(float offset) {
      float clamped = offset;
      if (CoordinateUtils.remoteToScreenX(this.matrixValues, (float)this.viewWidth) + offset < (float)(this.getWidth() / 2)) {
         clamped = (float)(this.getWidth() / 2) - CoordinateUtils.remoteToScreenX(this.matrixValues, (float)this.viewWidth);
      }

      if (CoordinateUtils.remoteToScreenX(this.matrixValues, 0.0F) + offset > 0.0F) {
         clamped = 0.0F - CoordinateUtils.remoteToScreenX(this.matrixValues, 0.0F);
      }

      return clamped;
   }

   /**
    * Same idea as clampX but against half of the height above the keyboard. If scale times
    * viewHeight is no more than that half, the target for the bottom becomes scale times
    * viewHeight instead. With a 1920 px view and an 800 px keyboard the half is (1920-800)/2 =
    * 560, integer division. The top rule runs last and wins.
    */
   private float clampY(float offset) {
      float clamped = offset;
      if (CoordinateUtils.remoteToScreenY(this.matrixValues, (float)this.viewHeight) + offset < (float)((this.getHeight() - this.keyboardHeight) / 2)) {
         if (this.matrixValues[0] * (float)this.viewHeight > (float)((this.getHeight() - this.keyboardHeight) / 2)) {
            clamped = (float)((this.getHeight() - this.keyboardHeight) / 2) - CoordinateUtils.remoteToScreenY(this.matrixValues, (float)this.viewHeight);
         } else {
            clamped = this.matrixValues[0] * (float)this.viewHeight - CoordinateUtils.remoteToScreenY(this.matrixValues, (float)this.viewHeight);
         }
      }

      if (CoordinateUtils.remoteToScreenY(this.matrixValues, 0.0F) + offset > 0.0F) {
         clamped = 0.0F - CoordinateUtils.remoteToScreenY(this.matrixValues, 0.0F);
      }

      return clamped;
   }

   /**
    * Returns the factor to apply, not the new scale. The first band that matches wins: below
    * zoomMin is lifted to zoomMin, and within ±2% of a fit target the factor is set to hit that
    * target exactly. With zoomFit 1.5 at scale 1.0, a pinch ratio of 1.49 lies between 1.47 and
    * 1.53 and becomes 1.5. There is no upper clamp here; zoomMax is enforced by the animation
    * after the lift.
    */
   private float snapZoom(float scale) {
      float snapped;
      if (this.matrixValues[0] * scale < this.zoomMin) {
         snapped = this.zoomMin / this.matrixValues[0];
         Log.d("Remote Ripple. Snapping", "zoomMin");
      } else if (this.matrixValues[0] * scale > this.zoomFit * 0.98F && this.matrixValues[0] * scale < this.zoomFit * 1.02F) {
         snapped = this.zoomFit / this.matrixValues[0];
         Log.d("Remote Ripple. Snapping", "zoomFit");
      } else if (this.matrixValues[0] * scale > this.zoomFitPortraitMax * 0.98F && this.matrixValues[0] * scale < this.zoomFitPortraitMax * 1.02F) {
         snapped = this.zoomFitPortraitMax / this.matrixValues[0];
         Log.d("Remote Ripple. Snapping", "zoomFitPortraitMax");
      } else if (this.matrixValues[0] * scale > this.zoomFitPortraitMin * 0.98F && this.matrixValues[0] * scale < this.zoomFitPortraitMin * 1.02F) {
         snapped = this.zoomFitPortraitMin / this.matrixValues[0];
         Log.d("Remote Ripple. Snapping", "zoomFitPortraitMin");
      } else if (this.matrixValues[0] * scale > this.zoomFitLandscapeMax * 0.98F && this.matrixValues[0] * scale < this.zoomFitLandscapeMax * 1.02F) {
         snapped = this.zoomFitLandscapeMax / this.matrixValues[0];
         Log.d("Remote Ripple. Snapping", "zoomFitLandscapeMax");
      } else if (this.matrixValues[0] * scale > this.zoomFitLandscapeMin * 0.98F && this.matrixValues[0] * scale < this.zoomFitLandscapeMin * 1.02F) {
         snapped = this.zoomFitLandscapeMin / this.matrixValues[0];
         Log.d("Remote Ripple. Snapping", "zoomFitLandscapeMin");
      } else {
         snapped = scale;
      }

      return snapped;
   }

   // Animates the view back into bounds in steps of 1/8 per frame.
   private void animateZoomBounds() {
      // Step sizes are fixed from the offsets at the start: clampX(0) is the correction the
      // current matrix needs, so an offset of -80 moves 10 px per frame.
      final float dxStep = Math.abs(this.clampX(0.0F) / 8.0F);
      final float dyStep = Math.abs(this.clampY(0.0F) / 8.0F);
      final float maxStep = Math.max(dxStep, dyStep);
      float zoomStep;
      if (this.isZoomInRange()) {
         zoomStep = 1.0F;
      } else if (this.matrixValues[0] < this.zoomMin) {
         // zoomStep is the eighth root of the ratio to the broken bound, so eight postScale calls
         // reach it: at scale 0.4 with zoomMin 0.5 the step is 1.25^(1/8), about 1.0283.
         zoomStep = (float)Math.exp(Math.log(this.zoomMin / this.matrixValues[0]) / 8.0D);
      } else {
         zoomStep = (float)Math.exp(Math.log(this.zoomMax / this.matrixValues[0]) / 8.0D);
      }

      Log.d("Hollis", "dxStep:" + dxStep + "; dyStep:" + dyStep + "; zoomStep:" + zoomStep);
      final float scaleStep = zoomStep;
      this.post(new Runnable() {
         // Scales about the view centre only while the scale is out of range, so a view already in
         // range is moved but not scaled.
         private void applyZoomStep() {
            if (DesktopImageView.this.matrixValues[0] < DesktopImageView.this.zoomMin || DesktopImageView.this.matrixValues[0] > DesktopImageView.this.zoomMax) {
               DesktopImageView.this.matrix.postScale(scaleStep, scaleStep, (float)DesktopImageView.this.getWidth() / 2.0F, (float)DesktopImageView.this.getHeight() / 2.0F);
               DesktopImageView.this.matrix.getValues(DesktopImageView.this.matrixValues);
            }

         }

         // Moves the whole remaining offset once it is below maxStep, else one axis step in its
         // direction. The threshold is the larger of the two steps, so with steps 10 and 2 a y
         // offset of 8 is closed in one frame.
         private void applyTranslate(float offset, boolean vertical) {
            if (offset < 0.0F) {
               if (Math.abs(offset) < maxStep) {
                  if (vertical) {
                     DesktopImageView.this.matrix.postTranslate(0.0F, offset);
                  } else {
                     DesktopImageView.this.matrix.postTranslate(offset, 0.0F);
                  }
               } else if (vertical) {
                  DesktopImageView.this.matrix.postTranslate(0.0F, -dyStep);
               } else {
                  DesktopImageView.this.matrix.postTranslate(-dxStep, 0.0F);
               }

               DesktopImageView.this.matrix.getValues(DesktopImageView.this.matrixValues);
            } else if (offset > 0.0F) {
               if (Math.abs(offset) < maxStep) {
                  if (vertical) {
                     DesktopImageView.this.matrix.postTranslate(0.0F, offset);
                  } else {
                     DesktopImageView.this.matrix.postTranslate(offset, 0.0F);
                  }
               } else if (vertical) {
                  DesktopImageView.this.matrix.postTranslate(0.0F, dyStep);
               } else {
                  DesktopImageView.this.matrix.postTranslate(dxStep, 0.0F);
               }

               DesktopImageView.this.matrix.getValues(DesktopImageView.this.matrixValues);
            }

         }

         @Override
         public void run() {
            this.applyZoomStep();
            // Offsets are measured after the zoom step, because scaling about the centre moves the
            // desktop's edges.
            float dx = DesktopImageView.this.clampX(0.0F);
            float dy = DesktopImageView.this.clampY(0.0F);
            this.applyTranslate(dx, false);
            this.applyTranslate(dy, true);
            // savedMatrix follows every frame, so a pan that starts during the animation begins
            // from the position on screen.
            DesktopImageView.this.savedMatrix.set(DesktopImageView.this.matrix);
            DesktopImageView.this.setImageMatrix(DesktopImageView.this.matrix);
            // The task reposts itself each frame until both offsets are zero and the scale is
            // within zoomMin and zoomMax. A new touch-down sets touchHeld, which stops
            // it.
            if (!DesktopImageView.this.touchHeld && (dx != 0.0F || dy != 0.0F || !DesktopImageView.this.isZoomInRange())) {
               DesktopImageView.this.post(this);
            }

         }
      });
   }

   /**
    * Same animation as animateZoomBounds, with the steps fixed the same way; the difference is
    * that it tells the cursor controller after each frame that the viewport changed. The
    * direct-touch up path uses this one.
    */
   private void animateZoomBoundsSync() {
      final float dxStep = Math.abs(this.clampX(0.0F) / 8.0F);
      final float dyStep = Math.abs(this.clampY(0.0F) / 8.0F);
      final float maxStep = Math.max(dxStep, dyStep);
      float zoomStep;
      if (this.isZoomInRange()) {
         zoomStep = 1.0F;
      } else if (this.matrixValues[0] < this.zoomMin) {
         zoomStep = (float)Math.exp(Math.log(this.zoomMin / this.matrixValues[0]) / 8.0D);
      } else {
         zoomStep = (float)Math.exp(Math.log(this.zoomMax / this.matrixValues[0]) / 8.0D);
      }

      Log.d("Hollis", "dxStep:" + dxStep + "; dyStep:" + dyStep + "; zoomStep:" + zoomStep);
      final float scaleStep = zoomStep;
      this.post(new Runnable() {
         private void applyZoomStep() {
            if (DesktopImageView.this.matrixValues[0] < DesktopImageView.this.zoomMin || DesktopImageView.this.matrixValues[0] > DesktopImageView.this.zoomMax) {
               DesktopImageView.this.matrix.postScale(scaleStep, scaleStep, (float)DesktopImageView.this.getWidth() / 2.0F, (float)DesktopImageView.this.getHeight() / 2.0F);
               DesktopImageView.this.matrix.getValues(DesktopImageView.this.matrixValues);
            }

         }

         private void applyTranslate(float offset, boolean vertical) {
            if (offset < 0.0F) {
               if (Math.abs(offset) < maxStep) {
                  if (vertical) {
                     DesktopImageView.this.matrix.postTranslate(0.0F, offset);
                  } else {
                     DesktopImageView.this.matrix.postTranslate(offset, 0.0F);
                  }
               } else if (vertical) {
                  DesktopImageView.this.matrix.postTranslate(0.0F, -dyStep);
               } else {
                  DesktopImageView.this.matrix.postTranslate(-dxStep, 0.0F);
               }

               DesktopImageView.this.matrix.getValues(DesktopImageView.this.matrixValues);
            } else if (offset > 0.0F) {
               if (Math.abs(offset) < maxStep) {
                  if (vertical) {
                     DesktopImageView.this.matrix.postTranslate(0.0F, offset);
                  } else {
                     DesktopImageView.this.matrix.postTranslate(offset, 0.0F);
                  }
               } else if (vertical) {
                  DesktopImageView.this.matrix.postTranslate(0.0F, dyStep);
               } else {
                  DesktopImageView.this.matrix.postTranslate(dxStep, 0.0F);
               }

               DesktopImageView.this.matrix.getValues(DesktopImageView.this.matrixValues);
            }

         }

         @Override
         public void run() {
            this.applyZoomStep();
            float dx = DesktopImageView.this.clampX(0.0F);
            float dy = DesktopImageView.this.clampY(0.0F);
            this.applyTranslate(dx, false);
            this.applyTranslate(dy, true);
            // The controller hears of every frame, not only the last, so it can keep up with each
            // step of the viewport change.
            if (DesktopImageView.this.renderer != null && DesktopImageView.this.renderer.getCursorController() != null) {
               DesktopImageView.this.renderer.getCursorController().onViewportChanged();
            }

            DesktopImageView.this.savedMatrix.set(DesktopImageView.this.matrix);
            DesktopImageView.this.setImageMatrix(DesktopImageView.this.matrix);
            if (!DesktopImageView.this.touchHeld && (dx != 0.0F || dy != 0.0F || !DesktopImageView.this.isZoomInRange())) {
               DesktopImageView.this.post(this);
            }

         }
      });
   }

   /**
    * Inclusive at both ends, so a scale exactly at zoomMin or zoomMax ends the animations.
    */
   private boolean isZoomInRange() {
      return this.matrixValues[0] >= this.zoomMin && this.matrixValues[0] <= this.zoomMax;
   }

   /**
    * Passes the cursor view this view and the matrixValues array, which this class refreshes in
    * place with getValues, then starts a second ViewRefresher thread for the cursor view.
    */
   private void setCursorView(CursorView view) {
      this.cursorView = view;
      view.setDesktopView(this);
      view.setMatrixValues(this.matrixValues);
      this.cursorRefresher = new ViewRefresher(view);
      (new Thread(this.cursorRefresher)).start();
   }

   @Override
   public CanvasBase createRenderer(BandwidthMeterBase meter, int width, int height, PixelFormat pixelFormat) {
      this.renderer = new BitmapCanvas(this.cursorView, width, height, pixelFormat);
      this.updateViewSize(this.renderer.getWidth(), this.renderer.getHeight());
      Log.e("Hollis", "createRenderer : " + this.renderer.getWidth() + ", " + this.renderer.getHeight());
      this.post(new Runnable() {
         @Override
         public void run() {
            DesktopImageView.this.drawable = new DesktopDrawable();
            DesktopImageView.this.setImageDrawable(DesktopImageView.this.drawable);
            DesktopImageView.this.matrix.setValues(new float[]{1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F});
            CursorState cursorState = null;
            // The record's saved matrix and cursor point are reused only when the saved resolution
            // equals the new desktop size; otherwise the desktop is scaled to zoomFit from the
            // top-left corner.
            if (DesktopImageView.this.connection != null && DesktopImageView.this.connection.getRecord() != null) {
               cursorState = DesktopImageView.this.connection.getRecord().getCursorState();
            }

            if (DesktopImageView.this.connection != null && DesktopImageView.this.connection.getRecord() != null && DesktopImageView.this.renderer.getWidth() == cursorState.getResolutionWidth() && DesktopImageView.this.renderer.getHeight() == cursorState.getResolutionHeight()) {
               DesktopImageView.this.matrix.setValues(cursorState.getMatrix());
               DesktopImageView.this.savedMatrix.set(DesktopImageView.this.matrix);
               DesktopImageView.this.touchOrigin.set(cursorState.getCursorX(), cursorState.getCursorY());
               DesktopImageView.this.viewRestored = true;
            } else {
               DesktopImageView.this.matrix.postScale(DesktopImageView.this.zoomFit, DesktopImageView.this.zoomFit);
               DesktopImageView.this.savedMatrix.set(DesktopImageView.this.matrix);
               DesktopImageView.this.matrix.getValues(DesktopImageView.this.matrixValues);
               DesktopImageView.this.touchOrigin.set(0.0F, 0.0F);
               DesktopImageView.this.viewRestored = false;
            }

            // The cursor is placed from the saved state whenever one exists, even when its matrix
            // was not reused.
            if (cursorState != null) {
               DesktopImageView.this.cursorView.setCursorPosition(cursorState.getCursorX(), cursorState.getCursorY(), DesktopImageView.this.renderer.getCursorController().getHotspotX(), DesktopImageView.this.renderer.getCursorController().getHotspotY());
            }

            DesktopImageView.this.cursorView.setVisibility(View.VISIBLE);
            DesktopImageView.this.mainHandler.sendEmptyMessage(1001);
            DesktopImageView.this.post(DesktopImageView.this.popupTask);
            DesktopImageView.this.setImageMatrix(DesktopImageView.this.matrix);
            // matrix is reset from savedMatrix and matrixValues refreshed, so both agree before
            // any input is handled.
            DesktopImageView.this.matrix.set(DesktopImageView.this.savedMatrix);
            DesktopImageView.this.matrix.getValues(DesktopImageView.this.matrixValues);
            PointF offset = new PointF(0.0F, 0.0F);
            DesktopImageView.this.matrix.postTranslate(offset.x, offset.y);
            DesktopImageView.this.setImageMatrix(DesktopImageView.this.matrix);
            // Dismisses the connecting dialog and may rename the record from the server name, now
            // that the desktop is shown.
            DesktopImageView.this.onConnectionReady();
            DesktopImageView.this.invalidate();
            // desktopReady is set last, after the first matrix and cursor are in place.
            AppSettings.desktopReady = true;
         }
      });
      return this.renderer;
   }

   @Override
   public void updateCursor() {
      // A repaint is posted when no pixels have been posted yet, or, outside viewMode 2, when the
      // controller's pixel array differs in content from the last one posted. In viewMode 2 only
      // the first repaint happens.
      if (this.renderer != null && this.renderer.getCursorController() != null && (this.lastPixels == null || AppSettings.viewMode != 2 && !Arrays.equals(this.lastPixels, this.renderer.getCursorController().getCursorPixels()))) {
         this.cursorView.post(this.cursorRepaintTask);
         this.lastPixels = this.renderer.getCursorController().getCursorPixels();
      }

   }

   public void sendButtonEvent(byte button) {
      if (this.connection != null) {
         this.connection.sendButtonClick(button);
      }

   }

   /**
    * Shifts the desktop by the distance cut toward zero to an int (12.7 gives 12, -3.9 gives -3)
    * with no clamp; the controller is told afterwards.
    */
   public void scrollVertically(float distance) {
      this.matrix.getValues(this.matrixValues);
      PointF offset = new PointF(0.0F, (float)((int)distance));
      this.matrix.postTranslate(offset.x, offset.y);
      this.matrix.getValues(this.matrixValues);
      this.setImageMatrix(this.matrix);
      this.renderer.getCursorController().onScrolled();
   }

   /**
    * Converts the screen point with the current matrix and sends it both to the server and to the
    * cursor controller; nothing happens before the connection and renderer exist.
    */
   public void sendCursorPosition(float x, float y) {
      if (this.connection != null && this.renderer != null) {
         this.matrix.getValues(this.matrixValues);
         this.connection.movePointer(CoordinateUtils.screenToRemoteX(this.matrixValues, x), CoordinateUtils.screenToRemoteY(this.matrixValues, y));
         this.renderer.getCursorController().updatePointer(CoordinateUtils.screenToRemoteX(this.matrixValues, x), CoordinateUtils.screenToRemoteY(this.matrixValues, y));
      }

   }

   /**
    * Pans when the point is inside an edge band and shows the result. fine gives a divisor of
    * 10.24 and a band about a tenth of the frame wide; otherwise 1024 and a band near one pixel.
    * With a 1080 px frame and fine set, x = 50 lies under 105.5, so the view moves right by
    * clampX(55.5), then cut to dragThreshold.
    */
   public void panViewAndRedraw(float x, float y, boolean fine) {
      PointF offset = new PointF();
      if (this.renderer != null) {
         float heightFactor = 1024.0F / (float)(fine ? 100 : 1);
         float widthFactor = 1024.0F / (float)(fine ? 100 : 1);
         if (x < (float)this.screenFrame.width() / widthFactor) {
            offset.x = this.clampX((float)this.screenFrame.width() / widthFactor - x);
         }

         // On a frame narrow enough for both tests to pass, the right-edge test wins because it
         // runs second.
         if (x > (float)this.screenFrame.width() - (float)this.screenFrame.width() / widthFactor) {
            offset.x = this.clampX(-(x - ((float)this.screenFrame.width() - (float)this.screenFrame.width() / widthFactor)));
         }

         // The vertical band uses the height above the keyboard, so the bottom band sits just
         // above the keyboard.
         if (y < (float)(this.screenFrame.height() - this.keyboardHeight) / heightFactor) {
            offset.y = this.clampY((float)(this.screenFrame.height() - this.keyboardHeight) / heightFactor - y);
         }

         if (y > (float)(this.screenFrame.height() - this.keyboardHeight) - (float)(this.screenFrame.height() - this.keyboardHeight) / heightFactor) {
            offset.y = this.clampY(-(y - ((float)(this.screenFrame.height() - this.keyboardHeight) - (float)(this.screenFrame.height() - this.keyboardHeight) / heightFactor)));
         }

         // Cuts each axis to dragThreshold, so edge panning moves at most that many pixels per
         // event and a held finger scrolls steadily.
         if (Math.abs(offset.x) > dragThreshold) {
            offset.x = offset.x / Math.abs(offset.x) * dragThreshold;
         }

         if (Math.abs(offset.y) > dragThreshold) {
            offset.y = offset.y / Math.abs(offset.y) * dragThreshold;
         }

         this.matrix.postTranslate(offset.x, offset.y);
         this.matrix.getValues(this.matrixValues);
         // The controller is told before setImageMatrix shows the new position.
         this.renderer.getCursorController().onViewportChanged();
         this.setImageMatrix(this.matrix);
      }

   }

   /**
    * Heights of 100 px or less count as no keyboard for the clamps, but the toolbar always gets
    * the raw height.
    */
   public void setKeyboardHeight(int height) {
      if (height > 100) {
         this.keyboardHeight = height;
      } else {
         this.keyboardHeight = 0;
      }

      this.toolbarView.setExtendedPanelOffset(height);
   }

   /**
    * Posts the invalidate instead of calling it, so it runs on the main thread whatever thread
    * reports the update; the whole view is redrawn for every rectangle.
    */
   public void requestRedraw(int x, int y, int width, int height) {
      this.post(this.invalidateTask);
      this.post(this.emptyTask);
   }

   @Override
   public void onUpdateRect(DrawRect rect) {
      this.requestRedraw(rect.x, rect.y, rect.width, rect.height);
   }

   /**
    * setCursorView starts the cursor refresher thread, so this is where that second thread begins.
    */
   public void bindControls(SessionThread connection, ToolbarView toolbar, CursorView cursor, Button button, Vibrator vibrator) {
      this.connection = connection;
      this.toolbarView = toolbar;
      this.setCursorView(cursor);
      this.popupButton = button;
      this.vibrator = vibrator;
   }

   /**
    * A dialog that is already showing is reused; otherwise a new one is built before show.
    */
   public void showConnectingDialog(ConnectionRecord record) {
      if (this.connectionDialog == null || !this.connectionDialog.isShowing()) {
         this.connectionDialog = new ProgressDialog(this.getContext());
         this.connectionDialog.setTitle(StringIds.connecting_text_title);
         this.connectionDialog.setMessage(this.getResources().getString(StringIds.connecting_text_msg));
      }

      this.connectionDialog.show();
   }

   /**
    * Releases every held button on the server, the same call a drag end makes.
    */
   public void sendPointerIdle() {
      if (this.connection != null) {
         this.connection.releaseButtons();
      }

   }

   /**
    * Sets the mask without a release, so the button stays down until releaseButtons or a click.
    */
   public void holdButtonEvent(byte button) {
      if (this.connection != null) {
         this.connection.setButtonMask(button);
         Log.d("Remote Ripple", "hold button event");
      }

   }

   public void panViewBy(float x, float y) {
      this.panViewAndRedraw(x, y, false);
   }

   /**
    * Same edge-band pan as panViewAndRedraw but updates only matrix and matrixValues; the caller
    * must call setImageMatrix to show it and the controller is not told, as the touchpad path
    * shows.
    */
   public void panViewInBounds(float x, float y, boolean fine) {
      PointF offset = new PointF();
      if (this.renderer != null) {
         float heightFactor = 1024.0F / (float)(fine ? 100 : 1);
         float widthFactor = 1024.0F / (float)(fine ? 100 : 1);
         if (x < (float)this.screenFrame.width() / widthFactor) {
            offset.x = this.clampX((float)this.screenFrame.width() / widthFactor - x);
         }

         if (x > (float)this.screenFrame.width() - (float)this.screenFrame.width() / widthFactor) {
            offset.x = this.clampX(-(x - ((float)this.screenFrame.width() - (float)this.screenFrame.width() / widthFactor)));
         }

         if (y < (float)(this.screenFrame.height() - this.keyboardHeight) / heightFactor) {
            offset.y = this.clampY((float)(this.screenFrame.height() - this.keyboardHeight) / heightFactor - y);
         }

         if (y > (float)(this.screenFrame.height() - this.keyboardHeight) - (float)(this.screenFrame.height() - this.keyboardHeight) / heightFactor) {
            offset.y = this.clampY(-(y - ((float)(this.screenFrame.height() - this.keyboardHeight) - (float)(this.screenFrame.height() - this.keyboardHeight) / heightFactor)));
         }

         if (Math.abs(offset.x) > dragThreshold) {
            offset.x = offset.x / Math.abs(offset.x) * dragThreshold;
         }

         if (Math.abs(offset.y) > dragThreshold) {
            offset.y = offset.y / Math.abs(offset.y) * dragThreshold;
         }

         this.matrix.postTranslate(offset.x, offset.y);
         this.matrix.getValues(this.matrixValues);
      }

   }

   public void panViewQuietly(float x, float y) {
      this.panViewInBounds(x, y, false);
   }

   /**
    * Writes a 100 px tall PNG named after connectionId under the thumbnails path, replacing an
    * older one; returns false when there is no usable bitmap or writing fails.
    */
   public boolean saveThumbnail() {
      boolean saved = false;
      if (this.renderer != null && this.renderer.getBitmap() != null && !this.renderer.getBitmap().isRecycled() && this.renderer.getWidth() != 0) {
         String storagePath = Environment.getExternalStorageDirectory().toString();
         File directory = new File(storagePath + this.getContext().getString(StringIds.thumbnails_path));
         directory.mkdirs();
         String fileName = AppSettings.connectionId + ".png";
         File file = new File(directory, fileName);
         if (file.exists()) {
            file.delete();
         }

         try (FileOutputStream stream = new FileOutputStream(file)) {
            // Width keeps the aspect ratio in integer math: a 1920x1080 desktop gives
            // 1920*100/1080 = 177 px.
            Bitmap thumbnail = Bitmap.createScaledBitmap(this.renderer.getBitmap(), this.renderer.getBitmap().getWidth() * 100 / this.renderer.getBitmap().getHeight(), 100, false);
            thumbnail.compress(Bitmap.CompressFormat.PNG, 10, stream);
            stream.flush();
            thumbnail.recycle();
            saved = true;
            Log.d("Hollis:", "Thumbnail is saved: " + directory + "/" + fileName);
         } catch (Exception e) {
            Log.e("LMMViewer", "Cannot save thumbnail: " + directory + "/" + fileName);
         }

         return saved;
      } else {
         return false;
      }
   }

   /**
    * Sets the fit-width scale from the top-left corner and makes it the new zoomMin. The base is
    * the landscape zoomFit on a wide frame and zoomFitPortraitMin otherwise, worked out once until
    * zoomToFitHeight clears it.
    */
   public void zoomToFitWidth() {
      this.zoomHeightBase = 0.0F;
      if (this.zoomFitBase == 0.0F) {
         this.zoomFitBase = (float)this.screenFrame.width() > (float)this.screenFrame.height() ? this.zoomFit : this.zoomFitPortraitMin;
         this.zoomMin = this.zoomFitBase;
      }

      // The desktop's corner goes to 0,0 at exactly the base scale, which is also zoomMin, so the
      // bounds animation finds the view in range.
      this.matrix.setScale(this.zoomFitBase, this.zoomFitBase);
      this.savedMatrix.set(this.matrix);
      this.matrix.getValues(this.matrixValues);
      this.setImageMatrix(this.matrix);
      this.toolbarView.hideExtendedPanel();
      this.invalidate();
   }

   /**
    * Fits the bitmap's height to the frame's height: a 1920 px frame and a 1080 px desktop give
    * 1.778, which also becomes zoomMin. Nothing happens before a renderer exists.
    */
   public void zoomToFitHeight() {
      if (this.renderer != null) {
         this.zoomFitBase = 0.0F;
         if (this.zoomHeightBase == 0.0F) {
            this.zoomHeightBase = (float)this.screenFrame.height() / (float)this.renderer.getBitmap().getHeight();
            this.zoomMin = this.zoomHeightBase;
         }

         this.matrix.setScale(this.zoomHeightBase, this.zoomHeightBase);
         this.savedMatrix.set(this.matrix);
         this.matrix.getValues(this.matrixValues);
         this.setImageMatrix(this.matrix);
         this.toolbarView.hideExtendedPanel();
         this.invalidate();
      }

   }

   /**
    * Stops the invalidate threads and recycles the renderer. Posted tasks that still run afterwards
    * check renderer for null or catch the NullPointerException.
    */
   public void release() {
      this.cursorRepaintTask = null;
      this.invalidateLoop.stop();
      if (this.cursorRefresher != null) {
         this.cursorRefresher.stop();
      }

      if (this.renderer != null) {
         this.renderer.recycle();
      }

      this.renderer = null;
   }

   /**
    * Acts only while the connecting dialog is showing, so later calls do nothing. An empty
    * connection name is replaced by the server's name, and the stored record is renamed through a
    * short-lived database adapter.
    */
   public void onConnectionReady() {
      if (this.connection != null && this.connectionDialog != null && this.connectionDialog.isShowing()) {
         this.connectionDialog.dismiss();
         if ("".equals(AppSettings.connectionName)) {
            AppSettings.connectionName = this.connection.getServerName();
            ConnectionsDbAdapter adapter = new ConnectionsDbAdapter(this.getContext());
            adapter.open();
            adapter.renameConnection(AppSettings.connectionId, AppSettings.connectionName);
            adapter.close();
         }

         // The cursor is refreshed once the dialog is gone, so the first cursor image shows.
         this.updateCursor();
      }

   }

   public ProgressDialog getConnectionDialog() {
      return this.connectionDialog;
   }

   public PointF getCursorPosition() {
      this.matrix.getValues(this.matrixValues);
      return new PointF(this.cursorView.getX(), this.cursorView.getY());
   }

   public int getKeyboardHeight() {
      return this.keyboardHeight;
   }

   /** True when the view saved for the record was restored, which the first fit then keeps. */
   public boolean isViewRestored() {
      return this.viewRestored;
   }

   /**
    * Returns the live array, not a copy; callers see later updates in place.
    */
   public float[] getMatrixValues() {
      return this.matrixValues;
   }

   /**
    * Zero when there is no renderer, before createRenderer or after release.
    */
   public float getRemoteHeight() {
      float height;
      if (this.renderer != null) {
         height = (float)this.renderer.getHeight();
      } else {
         height = 0.0F;
      }

      return height;
   }

   public float getRemoteWidth() {
      float width;
      if (this.renderer != null) {
         width = (float)this.renderer.getWidth();
      } else {
         width = 0.0F;
      }

      return width;
   }

   /**
    * null before the first renderer and after release.
    */
   public Point getResolution() {
      Point resolution;
      if (this.renderer == null) {
         resolution = null;
      } else {
         resolution = new Point(this.renderer.getWidth(), this.renderer.getHeight());
      }

      return resolution;
   }

   public boolean getScreenFixMode() {
      return this.screenFixMode;
   }

   @Override
   @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
   public boolean onGenericMotionEvent(MotionEvent event) {
      boolean result;
      if (this.connection != null && !this.connectionDialog.isShowing() && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
         // tool type 3 is a mouse
         if (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) {
            // A button is seen on HOVER_EXIT, when hovering ends because it went down; the state
            // must equal one button exactly, so pressing two at once matches none of these.
            if (event.getButtonState() == MotionEvent.BUTTON_PRIMARY && event.getAction() == MotionEvent.ACTION_HOVER_EXIT && !this.cursorView.isFingerInTool(event)) {
               this.connection.setButtonMask((byte)1);
            }

            if (event.getButtonState() == MotionEvent.BUTTON_SECONDARY && event.getAction() == MotionEvent.ACTION_HOVER_EXIT && !this.cursorView.isFingerInTool(event)) {
               this.connection.setButtonMask((byte)4);
            }

            if (event.getButtonState() == MotionEvent.BUTTON_TERTIARY && event.getAction() == MotionEvent.ACTION_HOVER_EXIT && !this.cursorView.isFingerInTool(event)) {
               this.connection.setButtonMask((byte)2);
            }

            // HOVER_ENTER with no buttons means hovering has resumed after a release, so any held
            // masks are cleared.
            if (event.getButtonState() == 0 && event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
               this.connection.releaseButtons();
            }

            // A plain hover moves the remote pointer and the drawn cursor, then pans near the
            // edges with the fine band.
            if (event.getButtonState() == 0 && event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
               this.connection.movePointer(CoordinateUtils.screenToRemoteX(this.matrixValues, event.getX()), CoordinateUtils.screenToRemoteY(this.matrixValues, event.getY()));
               this.cursorView.moveCursorTo(CoordinateUtils.screenToRemoteX(this.matrixValues, event.getX()), CoordinateUtils.screenToRemoteY(this.matrixValues, event.getY()));
               this.moveCursorToEvent(event);
            }

            // Every event is still passed on to super, and its result is returned.
            result = super.onGenericMotionEvent(event);
         } else {
            result = super.onGenericMotionEvent(event);
         }
      } else {
         result = super.onGenericMotionEvent(event);
      }

      return result;
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      boolean cursorEnabled = this.cursorView.isCursorEnabled();
      boolean handled = true;
      // The long-press detector sees every event, before either path.
      this.gestureHelper.handleTouch(this, event);
      if (!cursorEnabled && this.connection != null) {
         TouchPointer pointer = TouchPointer.wrap(event);
         PointF offset;
         float spacing;
         float scale;
         switch(event.getAction() & MotionEvent.ACTION_MASK) {
         case MotionEvent.ACTION_DOWN:
            this.touchHeld = true;
            this.longPressPending = true;
            // Kept as is, unlike the copy taken on the other path; nothing on this path posts a
            // replay.
            this.lastEvent = event;
            this.toolbarView.hideExtendedPanel();
            this.savedMatrix.set(this.matrix);
            this.touchDownTime = System.currentTimeMillis();
            this.touchMode = 3;
            break;
         case MotionEvent.ACTION_UP:
            this.cursorX = -1.0F;
            this.cursorY = -1.0F;
            this.touchHeld = false;
            this.longPressPending = false;
            // A touch that never became a move or pinch is a tap: a mask-1 click, unless viewMode
            // is 2.
            if (this.touchMode == 3 && AppSettings.viewMode != 2) {
               this.connection.sendButtonClick((byte)1);
               this.dragStartX = -1.0F;
               this.dragStartY = -1.0F;
            }

            // Mode 2 survives the lift; the next down sets mode 3 anyway.
            if (this.touchMode != 2) {
               this.touchMode = 0;
            }
            break;
         case MotionEvent.ACTION_MOVE:
            // A pinch starts only when a finger leaves a 4 px box around where its remote point
            // now projects; smaller jitter keeps mode 5, which a later pointer-up turns into a
            // two-finger click.
            if (this.touchMode == 5 && (CoordinateUtils.remoteToScreenX(this.matrixValues, this.touchPoints[0].x) - 4.0F > pointer.getX(0) || pointer.getX(0) > CoordinateUtils.remoteToScreenX(this.matrixValues, this.touchPoints[0].x) + 4.0F || CoordinateUtils.remoteToScreenY(this.matrixValues, this.touchPoints[0].y) - 4.0F > pointer.getY(0) || pointer.getY(0) > CoordinateUtils.remoteToScreenY(this.matrixValues, this.touchPoints[0].y) + 4.0F || CoordinateUtils.remoteToScreenX(this.matrixValues, this.touchPoints[1].x) - 4.0F > pointer.getX(1) || pointer.getX(1) > CoordinateUtils.remoteToScreenX(this.matrixValues, this.touchPoints[1].x) + 4.0F || CoordinateUtils.remoteToScreenY(this.matrixValues, this.touchPoints[1].y) - 4.0F > pointer.getY(1) || pointer.getY(1) > CoordinateUtils.remoteToScreenY(this.matrixValues, this.touchPoints[1].y) + 4.0F)) {
               this.touchMode = 2;
               this.longPressPending = false;
            }

            if (this.touchMode == 2) {
               if (this.getScreenFixMode()) {
                  break;
               }

               // Each step scales by the change in spacing since the previous step, with snapZoom
               // applied, so small steps add up to the whole pinch.
               spacing = this.pointerSpacing(pointer);
               scale = this.snapZoom(spacing / this.pinchSpacing);
               this.matrix.postScale(scale, scale, this.zoomPivot.x, this.zoomPivot.y);
               this.matrix.getValues(this.matrixValues);
               // Translates so finger 0 sits over its recorded remote point again; the content
               // under that finger stays under it while the spacing drives the scale.
               offset = new PointF(pointer.getX(0) - CoordinateUtils.remoteToScreenX(this.matrixValues, this.touchPoints[0].x), pointer.getY(0) - CoordinateUtils.remoteToScreenY(this.matrixValues, this.touchPoints[0].y));
               this.matrix.postTranslate(offset.x, offset.y);
               this.matrix.getValues(this.matrixValues);
               this.renderer.getCursorController().onViewportChanged();
               // Remote points are taken again from the new matrix, so the next move compares
               // against the updated mapping.
               this.touchPoints[0].set(CoordinateUtils.screenToRemoteX(this.matrixValues, pointer.getX(0)), CoordinateUtils.screenToRemoteY(this.matrixValues, pointer.getY(0)));
               this.touchPoints[1].set(CoordinateUtils.screenToRemoteX(this.matrixValues, pointer.getX(1)), CoordinateUtils.screenToRemoteY(this.matrixValues, pointer.getY(1)));
               this.pinchSpacing = spacing;
               this.savedMatrix.set(this.matrix);
               this.setImageMatrix(this.matrix);
            } else if (this.longPressPending && System.currentTimeMillis() - this.touchDownTime > 100L) {
               if (this.cursorX != -1.0F && this.cursorY != -1.0F) {
                  // Adds the finger's delta since the previous move: a cursor at (300,400) and a
                  // move of (+12,-5) goes to (312,395).
                  float dx = event.getX() - this.lastRawX;
                  float dy = event.getY() - this.lastRawY;
                  this.lastRawX = event.getX();
                  this.lastRawY = event.getY();
                  this.cursorX += dx;
                  this.cursorY += dy;
                  if (this.getScreenFixMode()) {
                     // In screen-fix mode the cursor is kept within 0 to frame width and 0 to
                     // frame height, bounds included.
                     if (this.cursorX < 0.0F) {
                        this.cursorX = 0.0F;
                     } else if (this.cursorX > (float)this.screenFrame.width()) {
                        this.cursorX = (float)this.screenFrame.width();
                     }

                     if (this.cursorY < 0.0F) {
                        this.cursorY = 0.0F;
                     } else if (this.cursorY > (float)this.screenFrame.height()) {
                        this.cursorY = (float)this.screenFrame.height();
                     }
                  }

                  if (!this.getScreenFixMode()) {
                     // Pans when the cursor is near an edge; panViewQuietly leaves the display to
                     // the setImageMatrix below.
                     this.panViewQuietly(this.cursorX, this.cursorY);
                  }

                  // Converted with the matrixValues the pan just refreshed, so the pointer matches
                  // the view that is about to be shown.
                  this.connection.movePointer(CoordinateUtils.screenToRemoteX(this.matrixValues, this.cursorX), CoordinateUtils.screenToRemoteY(this.matrixValues, this.cursorY));
                  this.cursorView.moveCursorTo(CoordinateUtils.screenToRemoteX(this.matrixValues, this.cursorX), CoordinateUtils.screenToRemoteY(this.matrixValues, this.cursorY));
                  if (!this.getScreenFixMode()) {
                     this.setImageMatrix(this.matrix);
                     this.cursorView.moveCursorTo(CoordinateUtils.screenToRemoteX(this.matrixValues, this.cursorX), CoordinateUtils.screenToRemoteY(this.matrixValues, this.cursorY));
                     this.cursorView.invalidate();
                  }
               } else {
                  // The first qualifying move only seeds the cursor and the reference point; no
                  // pointer is sent until the next move.
                  this.cursorX = this.cursorView.getCursorX();
                  this.cursorY = this.cursorView.getCursorY();
                  this.lastRawX = event.getX();
                  this.lastRawY = event.getY();
                  this.dragStartX = this.lastRawX;
                  this.dragStartY = this.lastRawY;
               }

               this.touchMode = 1;
            }
            break;
         case MotionEvent.ACTION_POINTER_DOWN:
            // A second finger counts only when it is more than 10 px from the first; closer pairs
            // leave the mode as it was.
            this.pinchSpacing = this.pointerSpacing(pointer);
            if (this.pinchSpacing > 10.0F) {
               this.savedMatrix.set(this.matrix);
               this.matrix.getValues(this.matrixValues);
               this.cursorView.applyPendingDelta();
               this.touchMode = 5;
               this.touchPoints[0].set(CoordinateUtils.screenToRemoteX(this.matrixValues, pointer.getX(0)), CoordinateUtils.screenToRemoteY(this.matrixValues, pointer.getY(0)));
               this.touchPoints[1].set(CoordinateUtils.screenToRemoteX(this.matrixValues, pointer.getX(1)), CoordinateUtils.screenToRemoteY(this.matrixValues, pointer.getY(1)));
            }
            break;
         case MotionEvent.ACTION_POINTER_UP:
            // Mode 5 at the lift means the fingers never moved enough to pinch: a two-finger tap,
            // sent as mask 4 unless viewMode is 2.
            if (this.touchMode == 5 && AppSettings.viewMode != 2) {
               this.connection.sendButtonClick((byte)4);
            }

            if (!this.getScreenFixMode()) {
               this.animateZoomBounds();
            }

            this.touchMode = 4;
            if (!this.getScreenFixMode()) {
               // After 100 ms the pointer is sent to this event's pointer.getX()/getY(), converted
               // with the matrix at that moment, which the bounds animation may have changed by
               // then.
               final float pointerX = pointer.getX();
               final float pointerY = pointer.getY();
               this.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     DesktopImageView.this.connection.movePointer(CoordinateUtils.screenToRemoteX(DesktopImageView.this.matrixValues, pointerX), CoordinateUtils.screenToRemoteY(DesktopImageView.this.matrixValues, pointerY));
                     DesktopImageView.this.cursorView.moveCursorTo(CoordinateUtils.screenToRemoteX(DesktopImageView.this.matrixValues, pointerX), CoordinateUtils.screenToRemoteY(DesktopImageView.this.matrixValues, pointerY));
                     DesktopImageView.this.cursorView.invalidate();
                  }
               }, 100L);
            }
            break;
         default:
            break;
         }
      } else {
         boolean isMouse;
         // Tool type checks need an SDK above Honeycomb; older versions always take the touch
         // path.
         if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) {
            isMouse = true;
         } else {
            isMouse = false;
         }

         // Mouse presses and drags move the pointer to the event point and are passed on to super,
         // skipping the state machine.
         if (isMouse && this.connection != null) {
            this.connection.movePointer(CoordinateUtils.screenToRemoteX(this.matrixValues, event.getX()), CoordinateUtils.screenToRemoteY(this.matrixValues, event.getY()));
            this.cursorView.moveCursorTo(CoordinateUtils.screenToRemoteX(this.matrixValues, event.getX()), CoordinateUtils.screenToRemoteY(this.matrixValues, event.getY()));
            handled = super.onTouchEvent(event);
            return handled;
         }

         // Needs a dialog that exists and is hidden, and a connection; otherwise the event is
         // reported unhandled.
         if (this.connectionDialog != null && !this.connectionDialog.isShowing() && this.connection != null && !isMouse) {
            TouchPointer pointer = TouchPointer.wrap(event);
            Point remoteOffset;
            PointF offset;
            float spacing;
            float scale;
            // Any event that arrives outside mode 3 cancels the pending long press.
            if (this.touchMode != 3) {
               this.longPressPending = false;
            }

            switch(pointer.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
               this.touchHeld = true;
               this.longPressPending = true;
               // A copy, since the framework reuses the event once this call returns.
               this.lastEvent = MotionEvent.obtain(event);
               // longPressTask checks 100 ms later whether this touch is still a hold that has not
               // moved.
               this.postDelayed(this.longPressTask, 100L);
               this.toolbarView.hideExtendedPanel();
               this.savedMatrix.set(this.matrix);
               this.touchDownTime = System.currentTimeMillis();
               // touchOrigin follows the finger only when it lands more than 15 px from the
               // previous origin on some axis; a tap at (210,305) after one at (200,300) reuses
               // (200,300), so repeated taps hit the same remote point.
               if (this.touchMode != 3 && (Math.abs(this.touchOrigin.x - pointer.getX()) > 15.0F || Math.abs(this.touchOrigin.y - pointer.getY()) > 15.0F)) {
                  this.touchOrigin.set(pointer.getX(), pointer.getY());
               }

               this.touchMode = 3;
               break;
            case MotionEvent.ACTION_UP:
               this.touchHeld = false;
               this.longPressPending = false;
               // Ending a drag releases mask 1 and brings back the idle cursor.
               if (this.dragging) {
                  this.dragging = false;
                  this.cursorView.showIdleCursor();
                  this.connection.releaseButtons();
               }

               if (this.touchMode == 3 && AppSettings.viewMode != 2) {
                  this.matrix.getValues(this.matrixValues);
                  // movePointer returns a Point that is scaled and added to touchOrigin, so the
                  // drawn cursor lands where that correction puts it: a return of (2,-1) at scale
                  // 1.5 shifts the origin by (3,-1.5).
                  remoteOffset = this.connection.movePointer(CoordinateUtils.screenToRemoteX(this.matrixValues, this.touchOrigin.x), CoordinateUtils.screenToRemoteY(this.matrixValues, this.touchOrigin.y));
                  this.touchOrigin.x += (float)remoteOffset.x * this.matrixValues[0];
                  this.touchOrigin.y += (float)remoteOffset.y * this.matrixValues[0];
                  this.cursorView.setToolMode(true);
                  this.cursorView.setCursorPosition(this.touchOrigin.x, this.touchOrigin.y, this.renderer.getCursorController().getHotspotX(), this.renderer.getCursorController().getHotspotY());
                  // The click goes out after the pointer move, so it lands at the tapped point.
                  this.connection.sendButtonClick((byte)1);
                  this.renderer.getCursorController().updatePointer(CoordinateUtils.screenToRemoteX(this.matrixValues, this.touchOrigin.x), CoordinateUtils.screenToRemoteY(this.matrixValues, this.touchOrigin.y));
               }

               // After a pan or pinch the origin becomes the lift point, ready for the next 15 px
               // test.
               if (this.touchMode != 3) {
                  this.touchOrigin.set(pointer.getX(), pointer.getY());
               }

               // Pending cursor deltas from a pan are applied once, at the lift.
               if (this.touchMode == 1 || this.touchMode == 2) {
                  this.cursorView.applyPendingDelta();
               }

               if (this.touchMode != 2) {
                  this.touchMode = 0;
               }

               // Runs on every lift; with touchHeld now false its frames keep posting until the
               // view is back within bounds.
               this.animateZoomBoundsSync();
            // Also reached by falling through from ACTION_UP, so touchMode is 4 after every lift;
            // the mask-4 test cannot match then, because up left the mode at 0 or 2.
            case MotionEvent.ACTION_POINTER_UP:
               if (this.touchMode == 5 && AppSettings.viewMode != 2) {
                  this.connection.sendButtonClick((byte)4);
               }

               this.touchMode = 4;
               break;
            case MotionEvent.ACTION_MOVE:
               if (this.touchMode == 5 && (CoordinateUtils.remoteToScreenX(this.matrixValues, this.touchPoints[0].x) - 4.0F > pointer.getX(0) || pointer.getX(0) > CoordinateUtils.remoteToScreenX(this.matrixValues, this.touchPoints[0].x) + 4.0F || CoordinateUtils.remoteToScreenY(this.matrixValues, this.touchPoints[0].y) - 4.0F > pointer.getY(0) || pointer.getY(0) > CoordinateUtils.remoteToScreenY(this.matrixValues, this.touchPoints[0].y) + 4.0F || CoordinateUtils.remoteToScreenX(this.matrixValues, this.touchPoints[1].x) - 4.0F > pointer.getX(1) || pointer.getX(1) > CoordinateUtils.remoteToScreenX(this.matrixValues, this.touchPoints[1].x) + 4.0F || CoordinateUtils.remoteToScreenY(this.matrixValues, this.touchPoints[1].y) - 4.0F > pointer.getY(1) || pointer.getY(1) > CoordinateUtils.remoteToScreenY(this.matrixValues, this.touchPoints[1].y) + 4.0F)) {
                  this.touchMode = 2;
                  Log.e("Hollis", "touchMode = ZOOM!");
               }

               // A hold past 100 ms that is still in mode 3 starts a drag: the pointer goes to the
               // finger, the controller starts dragging there, and mask 1 stays held until up
               // releases it.
               if (this.touchMode == 3 && System.currentTimeMillis() - this.touchDownTime > 100L && !this.dragging) {
                  this.dragging = true;
                  this.cursorView.hideIdleCursor();
                  this.matrix.getValues(this.matrixValues);
                  remoteOffset = this.connection.movePointer(CoordinateUtils.screenToRemoteX(this.matrixValues, pointer.getX()), CoordinateUtils.screenToRemoteY(this.matrixValues, pointer.getY()));
                  remoteOffset.x = (int)(pointer.getX() + (float)remoteOffset.x * this.matrixValues[0]);
                  remoteOffset.y = (int)(pointer.getY() + (float)remoteOffset.y * this.matrixValues[0]);
                  this.renderer.getCursorController().dragPointer(CoordinateUtils.screenToRemoteX(this.matrixValues, pointer.getX()), CoordinateUtils.screenToRemoteY(this.matrixValues, pointer.getY()));
                  this.connection.setButtonMask((byte)1);
               }

               if (this.touchMode == 2) {
                  if (this.getScreenFixMode()) {
                     break;
                  }

                  // Same zoom step as on the relative path; the matrix is shown by the
                  // setImageMatrix after the switch.
                  spacing = this.pointerSpacing(pointer);
                  scale = this.snapZoom(spacing / this.pinchSpacing);
                  this.matrix.postScale(scale, scale, this.zoomPivot.x, this.zoomPivot.y);
                  this.matrix.getValues(this.matrixValues);
                  offset = new PointF(pointer.getX(0) - CoordinateUtils.remoteToScreenX(this.matrixValues, this.touchPoints[0].x), pointer.getY(0) - CoordinateUtils.remoteToScreenY(this.matrixValues, this.touchPoints[0].y));
                  this.matrix.postTranslate(offset.x, offset.y);
                  this.matrix.getValues(this.matrixValues);
                  this.renderer.getCursorController().onViewportChanged();
                  this.touchPoints[0].set(CoordinateUtils.screenToRemoteX(this.matrixValues, pointer.getX(0)), CoordinateUtils.screenToRemoteY(this.matrixValues, pointer.getY(0)));
                  this.touchPoints[1].set(CoordinateUtils.screenToRemoteX(this.matrixValues, pointer.getX(1)), CoordinateUtils.screenToRemoteY(this.matrixValues, pointer.getY(1)));
                  this.pinchSpacing = spacing;
                  this.savedMatrix.set(this.matrix);
               } else if (this.touchMode == 1) {
                  if (this.getScreenFixMode()) {
                     break;
                  }

                  // Restarts from savedMatrix and shifts by the finger's offset from touchOrigin,
                  // snapped to the right and bottom edges. The cursor view gets the same delta, so
                  // the cursor moves with the desktop until applyPendingDelta.
                  if (!this.dragging) {
                     this.matrix.set(this.savedMatrix);
                     this.matrix.getValues(this.matrixValues);
                     offset = this.snapToEdges(new PointF(pointer.getX() - this.touchOrigin.x, pointer.getY() - this.touchOrigin.y));
                     this.matrix.postTranslate(offset.x, offset.y);
                     this.cursorView.setDelta(offset.x, offset.y);
                     this.matrix.getValues(this.matrixValues);
                  } else {
                     // During a drag the coarse edge pan scrolls the desktop once the finger
                     // reaches the frame edge, and the held button follows the finger.
                     this.panViewBy(pointer.getX(), pointer.getY());
                     this.matrix.getValues(this.matrixValues);
                     remoteOffset = this.connection.movePointer(CoordinateUtils.screenToRemoteX(this.matrixValues, pointer.getX()), CoordinateUtils.screenToRemoteY(this.matrixValues, pointer.getY()));
                     this.renderer.getCursorController().dragPointer(CoordinateUtils.screenToRemoteX(this.matrixValues, pointer.getX()), CoordinateUtils.screenToRemoteY(this.matrixValues, pointer.getY()));
                     remoteOffset.x = (int)(pointer.getX() + (float)remoteOffset.x * this.matrixValues[0]);
                     remoteOffset.y = (int)(pointer.getY() + (float)remoteOffset.y * this.matrixValues[0]);
                  }
               }

               // Moves within 15 px of touchOrigin on both axes stop here, so a tap with slight
               // jitter stays a tap.
               if (!(Math.abs(this.touchOrigin.x - pointer.getX()) > 15.0F)) {
                  if (!(Math.abs(this.touchOrigin.y - pointer.getY()) > 15.0F)) {
                     break;
                  }
               }

               // A move past 15 px turns the touch into a pan, or keeps a started drag going, and
               // cancels the long press, unless a pinch or pointer-up already set the mode.
               if (this.touchMode != 2 && this.touchMode != 4) {
                  this.touchMode = 1;
                  this.longPressPending = false;
               }
               break;
            case MotionEvent.ACTION_POINTER_DOWN:
               this.pinchSpacing = this.pointerSpacing(pointer);
               if (this.pinchSpacing > 10.0F) {
                  this.savedMatrix.set(this.matrix);
                  this.matrix.getValues(this.matrixValues);
                  this.cursorView.applyPendingDelta();
                  this.touchMode = 5;
                  this.touchPoints[0].set(CoordinateUtils.screenToRemoteX(this.matrixValues, pointer.getX(0)), CoordinateUtils.screenToRemoteY(this.matrixValues, pointer.getY(0)));
                  this.touchPoints[1].set(CoordinateUtils.screenToRemoteX(this.matrixValues, pointer.getX(1)), CoordinateUtils.screenToRemoteY(this.matrixValues, pointer.getY(1)));
               }
               break;
            default:
               break;
            }

            // Applied for every event on this path, so each case only has to update matrix.
            this.setImageMatrix(this.matrix);
         } else {
            handled = false;
         }
      }

      return handled;
   }

   public void setConnection(SessionThread connection) {
      this.connection = connection;
   }

   public void setMainHandler(android.os.Handler handler) {
      this.mainHandler = handler;
   }

   @Override
   public void setPixelFormat(PixelFormat pixelFormat) {
      if (this.renderer != null) {
         this.renderer.setPixelFormat(pixelFormat);
      }

   }

   public void setScreenFixMode(boolean enabled) {
      this.screenFixMode = enabled;
   }

   /**
    * Expects bindControls to have run, since it calls the toolbar and cursor view.
    */
   public void setScreenFrame(Rect frame) {
      this.screenFrame = frame;
      this.matrix.getValues(this.matrixValues);
      PointF offset = new PointF(0.0F, 0.0F);
      this.matrix.postTranslate(offset.x, offset.y);
      this.setImageMatrix(this.matrix);
      // Same factors as updateViewSize except zoomMax, from the stored desktop size; before
      // createRenderer that size is 0 and the float divisions give Infinity until updateViewSize
      // runs.
      this.zoomFit = (float)Math.min(frame.width(), frame.height()) / (float)Math.min(this.viewWidth, this.viewHeight);
      this.zoomMin = (float)Math.min(frame.width(), frame.height()) / (float)Math.max(this.viewWidth, this.viewHeight);
      this.zoomFitPortraitMax = (float)frame.height() / (float)this.viewHeight;
      this.zoomFitPortraitMin = (float)frame.width() / (float)this.viewWidth;
      this.zoomFitLandscapeMax = (float)frame.width() / (float)this.viewHeight;
      this.zoomFitLandscapeMin = (float)frame.height() / (float)this.viewWidth;
      this.toolbarView.setScreenFrame(frame);
      // The cursor view is repositioned last, after the factors and toolbar frame are updated.
      this.cursorView.repositionAfterKeyboard();
   }

   @Override
   public void settingsChanged(ObjectWrapper settings) {
      if (this.connection != null) {
         this.connection.setConnectionListener(settings);
      }

   }

   static {
      // Fixed at class load from AppSettings.screenDensityDpi; a density of 48 dpi gives 2 px per call.
      // Later changes to screenDensityDpi are not seen.
      dragThreshold = AppSettings.screenDensityDpi / 24.0F;
   }

   /**
    * Wraps the renderer's bitmap so the image view applies the matrix to it; building one needs
    * renderer set, and each draw reads the current renderer.
    */
   public class DesktopDrawable extends BitmapDrawable {
      public DesktopDrawable() {
         super(DesktopImageView.this.getResources(), DesktopImageView.this.renderer.getBitmap());
      }

      @Override
      public void draw(Canvas canvas) {
         if (DesktopImageView.this.renderer != null) {
            // Desktops up to 2048 px on each side are drawn as one bitmap; larger ones go through
            // splitIntoTiles with bitmap filtering.
            if (DesktopImageView.this.renderer.getWidth() <= 2048 && DesktopImageView.this.renderer.getHeight() <= 2048) {
               if (DesktopImageView.this.renderer.getBitmap() != null) {
                  canvas.drawBitmap(DesktopImageView.this.renderer.getBitmap(), 0.0F, 0.0F, null);
               }
            } else {
               // large desktops are drawn tile by tile
               Paint paint = new Paint();
               paint.setFilterBitmap(true);
               for (BitmapInfo tile : DesktopImageView.this.renderer.splitIntoTiles()) {
                  canvas.drawBitmap(tile.getBitmap(), tile.getWidth(), tile.getHeight(), paint);
               }
            }

            // A screenshot request is handled inside draw; the flag is cleared first, so one
            // request saves one file.
            if (DesktopImageView.this.toolbarView.isScreenshotTaken()) {
               DesktopImageView.this.toolbarView.clearScreenshotTaken();

               String directory;
               try {
                  // Froyo and later use the public DCIM folder; older versions use the storage
                  // root. Both get a Remote Ripple subfolder.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                     directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "Remote Ripple" + File.separator;
                  } else {
                     directory = Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator + "Remote Ripple" + File.separator;
                  }

                  (new File(directory)).mkdirs();
                  File file = new File(directory + "screenshot.png");
                  int index = 1;

                  // Picks the first free name: screenshot.png, then screenshot1.png,
                  // screenshot2.png and so on.
                  while(file.exists()) {
                     file = new File(directory + "screenshot" + index + ".png");
                     ++index;
                  }

                  try (FileOutputStream stream = new FileOutputStream(file.getAbsolutePath())) {
                     // Saves the full-size desktop bitmap, not the zoomed view.
                     DesktopImageView.this.renderer.getBitmap().compress(Bitmap.CompressFormat.PNG, 90, stream);
                  }
                  // Opens the saved file in a viewer chosen by the MIME type of its extension.
                  Intent intent = new Intent(Intent.ACTION_VIEW);
                  String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
                  String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                  intent.setDataAndType(Uri.fromFile(file), mimeType);
                  DesktopImageView.this.context.startActivity(intent);
                  // Asks the media scanner to scan the new file so it shows up.
                  DesktopImageView.this.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                  // Progress is dismissed through a post, after this draw pass returns.
                  DesktopImageView.this.post(new Runnable() {
                     @Override
                     public void run() {
                        if (DesktopImageView.this.toolbarView != null) {
                           DesktopImageView.this.toolbarView.dismissProgress();
                        }

                     }
                  });
               } catch (Exception e) {
                  // Any failure, including no app to view the file, lands here; the toast shows
                  // the exception message.
                  Log.e("LMMViewer", "Cannot save screenshot", e);
                  DesktopImageView.this.post(new Runnable() {
                     @Override
                     public void run() {
                        if (DesktopImageView.this.toolbarView != null) {
                           DesktopImageView.this.toolbarView.dismissProgress();
                        }
                        Toast.makeText(DesktopImageView.this.getContext(), DesktopImageView.this.getContext().getString(StringIds.screenshot_failed, e.getMessage()), Toast.LENGTH_LONG).show();

                     }
                  });
               }
            }
         }

      }
   }
}
