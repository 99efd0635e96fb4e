/*
 * Draws the remote cursor image and a draggable on-screen tool with three mouse-button areas and a
 * bottom row of view-only, keyboard and menu buttons, and turns touches on that tool into cursor
 * moves and button events on a DesktopImageView. toolX/toolY hold the tool's top-left corner in
 * this view's coordinates. cursorX/cursorY hold the cursor's screen position, which is kept inside
 * the remote desktop by converting through matrixValues. setDesktopView, setMenuButtonView,
 * setMatrixValues and then bindToolbar must run before touches, drawing or tool-mode changes,
 * because those paths use these references directly. While AppSettings.viewMode is 2 (view-only),
 * no mouse-button events are sent, but the view-only toggle still works.
 */
package com.lormezo.sdk.core.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import com.lormezo.res.Resources2;
import com.lormezo.sdk.core.util.AppSettings;
import com.lormezo.sdk.core.util.RatingHelper;

public class CursorView extends LinearLayout {
	
	/**
	 * deltaX/deltaY are a pending offset that draw adds to cursorX/cursorY until applyPendingDelta
	 * folds it in or setCursorPosition clears it.
	 */
	private float deltaX, deltaY, cursorX, cursorY;
	private Bitmap cursorBitmap;
	/**
	 * draw compares this array by reference against lastPixels, so the cursor bitmap is rebuilt
	 * only when a new array is passed; changing the same array in place does not refresh the
	 * image.
	 */
	private int[] pixels;
	private int[] lastPixels;
	private int pixelWidth;
	private int pixelHeight;
	/**
	 * Subtracted from the cursor position when drawing, so the image's hotspot lands on
	 * cursorX/cursorY rather than its top-left corner.
	 */
	private int imageOffsetX;
	private int imageOffsetY;
	/**
	 * Passed to every RatingHelper conversion; it must be set before any clamp or
	 * remote-coordinate placement runs.
	 */
	private float[] matrixValues;
	/**
	 * Top-left of the tool in view coordinates; the overridden getX/getY return these instead of
	 * the view's own position.
	 */
	private float toolX;
	private float toolY;
	private boolean touchingTool = false;
	private boolean idleCursorVisible = true;
	private boolean toolMode = false;
	
	/**
	 * Drawing the tool and handling touches both require toolsVisible and cursorEnabled to be
	 * true.
	 */
	private boolean toolsVisible = true;
	private boolean cursorEnabled = true;
	
	/**
	 * Field initializers run after the LinearLayout constructor returns, so getResources() is
	 * already usable when these bitmaps are decoded.
	 */
	private Bitmap cursorInactiveBitmap = BitmapFactory.decodeResource(getResources(), Resources2.drawable.cursor_tool_inactive);
	private Bitmap cursorToolBitmap = BitmapFactory.decodeResource(getResources(), Resources2.drawable.cursor_tool);
	private Bitmap viewOnlyCursorBitmap = BitmapFactory.decodeResource(getResources(), Resources2.drawable.cursor_tool_view_only);
	
	private Bitmap mouseLeftBitmap = BitmapFactory.decodeResource(getResources(), Resources2.drawable.mouse_left);
	private Bitmap mouseMiddleBitmap = BitmapFactory.decodeResource(getResources(), Resources2.drawable.mouse_middle);
	private Bitmap mouseRightBitmap = BitmapFactory.decodeResource(getResources(), Resources2.drawable.mouse_right);
	
	private Bitmap mouseLeftPressedBitmap = BitmapFactory.decodeResource(getResources(), Resources2.drawable.mouse_left_pressed);
	private Bitmap mouseMiddlePressedBitmap = BitmapFactory.decodeResource(getResources(), Resources2.drawable.mouse_middle_pressed);
	private Bitmap mouseRightPressedBitmap = BitmapFactory.decodeResource(getResources(), Resources2.drawable.mouse_right_pressed);
	
	private Bitmap viewOnlyButtonBitmap = BitmapFactory.decodeResource(getResources(), Resources2.drawable.view_only_button);
	private Bitmap viewOnlyButtonPressedBitmap = BitmapFactory.decodeResource(getResources(), Resources2.drawable.view_only_button_pressed);
	
	private Bitmap keyboardButtonBitmap = BitmapFactory.decodeResource(getResources(), Resources2.drawable.keyboard_button);
	private Bitmap keyboardButtonPressedBitmap = BitmapFactory.decodeResource(getResources(), Resources2.drawable.keyboard_button_pressed); 
	private Bitmap keyboardButtonPassiveBitmap = BitmapFactory.decodeResource(getResources(), Resources2.drawable.keyboard_button_passive);
	
	private Bitmap mainMenuButtonBitmap = BitmapFactory.decodeResource(getResources(), Resources2.drawable.main_menu_button);
	private Bitmap mainMenuButtonPressedBitmap = BitmapFactory.decodeResource(getResources(), Resources2.drawable.main_menu_button_pressed);
	
	/**
	 * These are the images drawn right now; each one points to either the normal or the pressed
	 * bitmap.
	 */
	private Bitmap leftButtonImage, middleButtonImage, rightButtonImage;
	private Bitmap viewOnlyButtonImage, keyboardButtonImage, mainMenuButtonImage;
	
	/**
	 * The three mouse-button areas sit side by side along the top, each starting at the previous
	 * one's right edge. For example, with widths 40, 30 and 40, they span 0–40, 40–70 and 70–110.
	 */
	private RectF leftButtonRect = new RectF(0, 0, mouseLeftBitmap.getWidth() + 0f, mouseLeftBitmap.getHeight() + 0f);
	private RectF middleButtonRect = new RectF(leftButtonRect.width() + 0f, 0, leftButtonRect.width() + 0f + mouseMiddleBitmap.getWidth(), mouseMiddleBitmap.getHeight() + 0f);
	private RectF rightButtonRect = new RectF(leftButtonRect.width() + 0f + middleButtonRect.width(), 0, leftButtonRect.width() + 0f + middleButtonRect.width() + mouseRightBitmap.getWidth(), mouseRightBitmap.getHeight() + 0f);
	
	/**
	 * The bottom row starts below both the mouse-button row and the tool bitmap, at the left
	 * button height plus the tool bitmap height, and its three buttons again sit edge to edge.
	 */
	private RectF viewOnlyButtonRect = new RectF(0, leftButtonRect.height() + 0f + cursorToolBitmap.getHeight(), viewOnlyButtonBitmap.getWidth() + 0f, leftButtonRect.height() + 0f + cursorToolBitmap.getHeight() + viewOnlyButtonBitmap.getHeight());
	private RectF keyboardButtonRect = new RectF(viewOnlyButtonRect.width() + 0f, viewOnlyButtonRect.top, viewOnlyButtonRect.width() + 0f + keyboardButtonBitmap.getWidth(), viewOnlyButtonRect.top + keyboardButtonBitmap.getHeight());
	private RectF mainMenuButtonRect = new RectF(viewOnlyButtonRect.width() + 0f + keyboardButtonRect.width(), viewOnlyButtonRect.top, viewOnlyButtonRect.width() + 0f + keyboardButtonRect.width() + mainMenuButtonBitmap.getWidth(), viewOnlyButtonRect.top + mainMenuButtonBitmap.getHeight());
	
	private final float toolOffsetX = 0.0f;
	/**
	 * The tool bitmap is drawn below the mouse-button row, shifted down by the height of the
	 * pressed left-button image.
	 */
	private final float toolOffsetY = mouseLeftPressedBitmap.getHeight();
	private Bitmap currentToolBitmap;
	/**
	 * The finger's offset from the tool's centre at ACTION_DOWN, so that dragging keeps the same
	 * grip instead of snapping the centre to the finger.
	 */
	private float touchOffsetX, touchOffsetY;
	
	/**
	 * True when ACTION_DOWN landed on a mouse button; ACTION_UP then skips the bottom-row tap
	 * handling.
	 */
	private boolean buttonPressed = false;
	
	private float scrollOffsetY;
	
	private DesktopImageView desktopView;
	private View bigScrollView;
	/**
	 * Records the tool's position (not the finger's) at ACTION_DOWN in tool mode. Later checks
	 * treat the gesture as a tap only if the tool is still within 5 px of it.
	 */
	private final Point touchDownPoint;
	
	/**
	 * True only when ACTION_DOWN arrived while tool mode was already on, which lets ACTION_UP tell
	 * a second tap from the tap that switched tool mode on.
	 */
	private boolean toolTouchStarted = false;
	private ToolbarView toolbar;
	private LinearLayout toolsLayout;
	private MenuButtonView menuButtonView;
	private Handler handler;
	
	public CursorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Clears the no-draw flag that a LinearLayout sets by default, so the overridden draw runs
		// for this view.
		setWillNotDraw(false);
		
		resetButtonImages();
		viewOnlyButtonImage = viewOnlyButtonBitmap;
		keyboardButtonImage = keyboardButtonBitmap;
		mainMenuButtonImage = mainMenuButtonBitmap;
		
		currentToolBitmap = cursorInactiveBitmap;
		touchDownPoint = new Point();
		
		// Both fades last 300 ms, which matches the 300 ms delays the fade methods use before
		// changing state.
		fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(300);
		fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setDuration(300);
	}
	
	/**
	 * Checks the three mouse-button areas, offset by the tool position, in the order left, right,
	 * middle; the first match wins. The left area also reaches 5 px beyond the tool to the left
	 * and above. On a hit, it sends the tool position, then a hold event (1 for left, 4 for right,
	 * 2 for middle), swaps in the pressed image and returns true. In view-only mode it always
	 * returns false.
	 */
	private boolean pressButtonAt(MotionEvent motionEvent) {
		boolean pressed = false;
		
		// view mode 2 is view-only
		if (AppSettings.viewMode != 2) {
			if (motionEvent.getX() > toolX - 5 && motionEvent.getX() < toolX + leftButtonRect.right && motionEvent.getY() > toolY - 5 + leftButtonRect.top && motionEvent.getY() < toolY + leftButtonRect.bottom) {
				desktopView.sendCursorPosition(toolX, toolY);
				desktopView.holdButtonEvent((byte) 1);
				leftButtonImage = mouseLeftPressedBitmap;
				pressed = true;
			} else if (motionEvent.getX() > toolX + rightButtonRect.left && motionEvent.getX() < toolX + rightButtonRect.right && motionEvent.getY() > toolY + rightButtonRect.top && motionEvent.getY() < toolY + rightButtonRect.bottom) {
				desktopView.sendCursorPosition(toolX, toolY);
				desktopView.holdButtonEvent((byte) 4);
				rightButtonImage = mouseRightPressedBitmap;
				pressed = true;
			} else if (motionEvent.getX() > toolX + middleButtonRect.left && motionEvent.getX() < toolX + middleButtonRect.right && motionEvent.getY() > toolY + middleButtonRect.top && motionEvent.getY() < toolY + middleButtonRect.bottom) {
				desktopView.sendCursorPosition(toolX, toolY);
				desktopView.holdButtonEvent((byte) 2);
				middleButtonImage = mouseMiddlePressedBitmap;
				pressed = true;
			}
		}
		
		return pressed;
	}
	
	/**
	 * Does the same hit test for the second pointer (index 1) when a finger goes down while
	 * another is already down, so two buttons can be held. This path only sends the hold event and
	 * swaps the image.
	 */
	private void pressSecondaryButton(MotionEvent event) {
		if (AppSettings.viewMode != 2) {
			if (event.getX(1) > toolX - 5 && event.getX(1) < toolX + leftButtonRect.right && event.getY(1) > toolY - 5 + leftButtonRect.top && event.getY(1) < toolY + leftButtonRect.bottom) {
				desktopView.holdButtonEvent((byte) 1);
				leftButtonImage = mouseLeftPressedBitmap;
			} else if (event.getX(1) > toolX + rightButtonRect.left && event.getX(1) < toolX + rightButtonRect.right && event.getY(1) > toolY + rightButtonRect.top && event.getY(1) < toolY + rightButtonRect.bottom) {
				desktopView.holdButtonEvent((byte) 4);
				rightButtonImage = mouseRightPressedBitmap;
			} else if (event.getX(1) > toolX + middleButtonRect.left && event.getX(1) < toolX + middleButtonRect.right && event.getY(1) > toolY + middleButtonRect.top && event.getY(1) < toolY + middleButtonRect.bottom) {
				desktopView.holdButtonEvent((byte) 2);
				middleButtonImage = mouseMiddlePressedBitmap;
			}
		}
	}
	
	private void positionToolsLayout(float posX, float posY) {
		// setX/setY exist only from Honeycomb on; older versions move the layout's contents with
		// left and top padding instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			toolsLayout.setX(posX);
			toolsLayout.setY(posY);
		} else {
			toolsLayout.setPadding((int) posX, (int) posY, 0, 0);
		}
	}
	
	private boolean handleToolbarTap(MotionEvent motionEvent) {
		// Acts only if the tool is still within 5 px of its ACTION_DOWN position, so a drag that
		// ends over a button does not press it. The method returns true when a bottom-row button
		// was handled.
		if (touchDownPoint.x - 5 < toolX && touchDownPoint.x + 5 > toolX && touchDownPoint.y - 5 < toolY && touchDownPoint.y + 5 > toolY) {
			if (motionEvent.getX() > toolX + viewOnlyButtonRect.left && motionEvent.getX() < toolX + viewOnlyButtonRect.right && motionEvent.getY() > toolY + viewOnlyButtonRect.top && motionEvent.getY() < toolY + viewOnlyButtonRect.bottom) {
				// toggle between mode 0 and view-only mode 2
				if (AppSettings.viewMode == 0) {
					AppSettings.viewMode = 2;
					keyboardButtonImage = keyboardButtonPassiveBitmap;
					if (toolbar.isKeyboardShown()) {
						toolbar.hide();
						if (handler != null) {
							// Message 2002 is sent whenever the keyboard is hidden from here, and
							// 2001 when it is shown.
							handler.sendEmptyMessage(2002);
						}
					}
					toolsLayout.setVisibility(INVISIBLE);
					viewOnlyButtonImage = viewOnlyButtonPressedBitmap;
				} else {
					AppSettings.viewMode = 0;
					keyboardButtonImage = keyboardButtonBitmap;
					viewOnlyButtonImage = viewOnlyButtonBitmap;
					if (isToolsVisible()) {
						toolsLayout.setVisibility(VISIBLE);
					}
				}
				invalidate();
				return true;
			} else if (AppSettings.viewMode != 2 && motionEvent.getX() > toolX + keyboardButtonRect.left && motionEvent.getX() < toolX + keyboardButtonRect.right && motionEvent.getY() > toolY + keyboardButtonRect.top && motionEvent.getY() < toolY + keyboardButtonRect.bottom) {
				if (toolbar.isKeyboardShown()) {
					toolbar.hide();
					if (handler != null) {
						handler.sendEmptyMessage(2002);
					}
					keyboardButtonImage = keyboardButtonBitmap;
				} else {
					toolbar.showKeyboard();
					if (handler != null) {
						handler.sendEmptyMessage(2001);
					}
					
					// After 700 ms, if the cursor lies below the space left above the keyboard and
					// extended keyboard, the view scrolls by that negative amount. For example,
					// with height 1000, cursorY 800 and keyboards 300 high, 1000 − 800 − 300 =
					// −100, so it scrolls by −100.
					postDelayed(new Runnable() {					
						@Override
						public void run() {
							if (desktopView.getHeight() - cursorY - (desktopView.getKeyboardHeight() + toolbar.getExtendedKeyboardHeight()) < 0) {
								desktopView.scrollVertically(desktopView.getHeight() - cursorY - (desktopView.getKeyboardHeight() + toolbar.getExtendedKeyboardHeight()));
							}
						}
					}, 700);
					
					keyboardButtonImage = keyboardButtonPressedBitmap;
				}
				invalidate();
				return true;
			} else if (motionEvent.getX() > toolX + mainMenuButtonRect.left && motionEvent.getX() < toolX + mainMenuButtonRect.right && motionEvent.getY() > toolY + mainMenuButtonRect.top && motionEvent.getY() < toolY + mainMenuButtonRect.bottom) {
				if (!toolbar.isExtendedPanelVisible()) {
					toolbar.showExtendedPanel();
				} else {
					toolbar.hideExtendedPanel();
				}
				
				mainMenuButtonImage = mainMenuButtonBitmap;
				invalidate();
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Converts each screen coordinate to remote space. If the result is below 0 or beyond the
	 * remote width or height, the cursor snaps to the screen position of that edge; otherwise the
	 * screen value is kept. The x and y axes are clamped separately.
	 */
	private void clampCursorPosition(float screenX, float screenY) {
		if (RatingHelper.screenToRemoteX(matrixValues, screenX) < 0) {
			cursorX = RatingHelper.remoteToScreenX(matrixValues, 0);
		} else if (RatingHelper.screenToRemoteX(matrixValues, screenX) > desktopView.getRemoteWidth()) {
			cursorX = RatingHelper.remoteToScreenX(matrixValues, desktopView.getRemoteWidth());
		} else {
			cursorX = screenX;
		}
		if (RatingHelper.screenToRemoteY(matrixValues, screenY) < 0) {
			cursorY = RatingHelper.remoteToScreenY(matrixValues, 0);
		} else if (RatingHelper.screenToRemoteY(matrixValues, screenY) > desktopView.getRemoteHeight()) {
			cursorY = RatingHelper.remoteToScreenY(matrixValues, desktopView.getRemoteHeight());
		} else {
			cursorY = screenY;
		}
	}
	
	private void updateToolsPosition() {
		// Puts the scroll-tools column 10 px to the right of the current tool bitmap, lowered by
		// scrollOffsetY so it is centred against the tool.
		positionToolsLayout(toolX + currentToolBitmap.getWidth() + 10.0f, toolY + scrollOffsetY);
	}
	
	/**
	 * Only negative positions are corrected here; there is no upper bound.
	 */
	private void clampToolPosition() {
		if (toolX < 0) toolX = 0;
		if (toolY < 0) toolY = 0;
	}
	
	private void resetButtonImages() {
		leftButtonImage = mouseLeftBitmap;
		middleButtonImage = mouseMiddleBitmap;
		rightButtonImage = mouseRightBitmap;
	}
	
	/**
	 * Makes the pending drag offset permanent, so the cursor stays where it was drawn once the
	 * deltas are zeroed.
	 */
	public void applyPendingDelta() {
		cursorX += deltaX;
		cursorY += deltaY;
		deltaX = 0;
		deltaY = 0;
		invalidate();
	}
	
	/**
	 * Converts a remote point to screen coordinates and clamps it; the tool does not move.
	 */
	public void moveCursorTo(float remoteX, float remoteY) {
		clampCursorPosition(RatingHelper.remoteToScreenX(matrixValues, remoteX), RatingHelper.remoteToScreenY(matrixValues, remoteY));
		
		invalidate();
	}
	
	/**
	 * Places the tool and the cursor at the same screen point. The cursor may still be clamped
	 * away from it if the point lies outside the remote desktop.
	 */
	public void setCursorPosition(float x, float y, int offsetX, int offsetY) {
		deltaX = 0;
		deltaY = 0;
		toolX = x;
		toolY = y;
		clampCursorPosition(x, y);
		imageOffsetX = offsetX;
		imageOffsetY = offsetY;
		updateToolsPosition();
		invalidate();
	}
	
	/**
	 * Must run after setMenuButtonView, because it passes the toolbar to the menu button. The
	 * layout and the toolbar both start hidden.
	 */
	public void bindToolbar(ToolbarView toolbar, LinearLayout toolsLayout) {
		this.toolbar = toolbar;
		final View topScroll = toolsLayout.findViewById(Resources2.id.top_scroll_btn);
		final View bottomScroll = toolsLayout.findViewById(Resources2.id.bottom_scroll_btn);
		bigScrollView = toolsLayout.findViewById(Resources2.id.big_scroll);
		
		this.toolsLayout = toolsLayout;
		this.toolsLayout.setVisibility(GONE);
		toolbar.setVisibility(GONE);
		
		menuButtonView.setToolbar(toolbar);
		
		int inactiveToolHeight = cursorInactiveBitmap.getHeight();
		int topWrapperHeight = toolsLayout.findViewById(Resources2.id.top_scroll_btn_wrapper).getLayoutParams().height;
		int bigScrollWrapperHeight = toolsLayout.findViewById(Resources2.id.big_scroll_wrapper).getLayoutParams().height;
		int bottomWrapperHeight = toolsLayout.findViewById(Resources2.id.bottom_scroll_btn_wrapper).getLayoutParams().height;
		// Centres the scroll column against the idle tool bitmap. The division is done on ints,
		// so, for example, a tool 121 high with wrappers 40 + 30 + 40 gives (121 − 110) / 2 = 5,
		// not 5.5.
		scrollOffsetY = (inactiveToolHeight - (topWrapperHeight + bigScrollWrapperHeight + bottomWrapperHeight)) / 2;
		
		
		// Sends one scroll event (16 for downward movement, 8 for upward) for each 20 px the
		// finger moves from the last point that produced an event. lastY resets only when an event
		// fires, so slow drags build up until they cross the threshold.
		bigScrollView.setOnTouchListener(new View.OnTouchListener() {
			private float lastY;
			
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				clampToolPosition();
				
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastY = motionEvent.getY();
					break;
					
				case MotionEvent.ACTION_MOVE:
					if (!bigScrollView.isPressed()) {
						bigScrollView.setPressed(true);
					}
					if (motionEvent.getY() - lastY > 20) {
						lastY = motionEvent.getY();
						desktopView.sendButtonEvent((byte) 16);
					} else if (motionEvent.getY() - lastY < -20) {
						lastY = motionEvent.getY();
						desktopView.sendButtonEvent((byte) 8);
					}
					break;
					
				case MotionEvent.ACTION_UP:
					lastY = motionEvent.getY();
					bigScrollView.setPressed(false);
					break;
				}
				
				return true;
			}
		});
		
		// The top button sends 8, the same code as an upward drag on the big scroll area; the
		// bottom button sends 16.
		topScroll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				desktopView.sendButtonEvent((byte) 8);
			}
		});
		
		bottomScroll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				desktopView.sendButtonEvent((byte) 16);
			}
		});
		
		// Each wrapper moves the event to 2 px inside its inner button's left and top edges, then
		// passes it to that button, so touches anywhere in the wrapper act on the button.
		toolsLayout.findViewById(Resources2.id.top_scroll_btn_wrapper).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				event.setLocation(topScroll.getLeft() + 2, topScroll.getTop() + 2);
				topScroll.onTouchEvent(event);
				return true;
			}
		});
		
		toolsLayout.findViewById(Resources2.id.bottom_scroll_btn_wrapper).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				event.setLocation(bottomScroll.getLeft() + 2, bottomScroll.getTop() + 2);
				bottomScroll.onTouchEvent(event);
				return true;
			}
		});
		
		toolsLayout.findViewById(Resources2.id.big_scroll_wrapper).setOnTouchListener(new View.OnTouchListener() {	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				event.setLocation(bigScrollView.getLeft() + 2, bigScrollView.getTop() + 2);
				bigScrollView.onTouchEvent(event);
				return true;
			}
		});
		
		// Starts with tool mode off. When the session is already view-only, the bottom-row images
		// are set to match it.
		setToolMode(false);
		if (AppSettings.viewMode == 2) {
			keyboardButtonImage = keyboardButtonPassiveBitmap;
			this.toolsLayout.setVisibility(INVISIBLE);
			viewOnlyButtonImage = viewOnlyButtonPressedBitmap;
		}
	}
	
	/**
	 * Turning tool mode on shows the tools layout only when the mode is not view-only, the cursor
	 * is enabled and the tools are visible. Turning it off always hides the layout. Both branches
	 * need toolsLayout to be bound.
	 */
	public void setToolMode(boolean on) {
		toolMode = on;
		if (on){
			currentToolBitmap = cursorToolBitmap;
			if (AppSettings.viewMode != 2 && cursorEnabled && isToolsVisible()) {
				toolsLayout.setVisibility(VISIBLE);
			}
			updateToolsPosition();
		} else {
			currentToolBitmap = cursorInactiveBitmap;
			toolsLayout.setVisibility(GONE);
		}
	}
	
	/**
	 * Only stores the pixels; the bitmap is built and scaled lazily in the next draw.
	 */
	public void setPixelData(int[] pixels, int width, int height, int offsetHotX, int offsetHotY) {
	    this.pixels = pixels;
	    this.pixelWidth = width;
	    this.pixelHeight = height;
	    this.imageOffsetX = offsetHotX;
	    this.imageOffsetY = offsetHotY;
	    invalidate();
	}
	
	/**
	 * The hit area is always the idle bitmap's size at toolX/toolY, extended 5 px to the left and
	 * above, whatever tool mode is active.
	 */
	public boolean isFingerInTool(MotionEvent motionEvent) {
		Log.d("RemoteRipple.", "checkFingerInTool");
		
		float left = toolX;
		float right = toolX + cursorInactiveBitmap.getWidth();
		float top = toolY;
		float bottom = toolY + cursorInactiveBitmap.getHeight();
		
		return (motionEvent.getX() > left - 5 && motionEvent.getX() < right && motionEvent.getY() > top - 5 && motionEvent.getY() < bottom);
	}
	
	/**
	 * After 700 ms, if the tool sits below the space above the keyboards, its bottom edge is moved
	 * onto their top. For example, height 1000, keyboards 300 + 100 and bitmap 80 give toolY =
	 * −400 + 1000 − 80 = 520. The x position is pulled back only when toolX exceeds the full
	 * width.
	 */
	public void repositionAfterKeyboard() {
		Log.d("RemoteRipple. CT", "x:" + toolX + "; y:" + toolY);
		
		postDelayed(
				new Runnable() {
					@Override
					public void run() {
						if (desktopView.getHeight() - toolY - (desktopView.getKeyboardHeight() + toolbar.getExtendedKeyboardHeight()) < 0) {
							toolY = -(desktopView.getKeyboardHeight() + toolbar.getExtendedKeyboardHeight()) + desktopView.getHeight() - cursorInactiveBitmap.getHeight();
						}
						if (desktopView.getWidth() - toolX < 0) {
							toolX = desktopView.getWidth() - cursorInactiveBitmap.getWidth();
						}
						updateToolsPosition();
						invalidate();
					}
				},
				700
		);
	}
	
	/**
	 * Replaces the pending offset rather than adding to it; every call is measured from the last
	 * applied cursor position.
	 */
	public void setDelta(float deltaX, float deltaY) {
		this.deltaX = deltaX;
		this.deltaY = deltaY;
		invalidate();
	}
	
	/**
	 * Only sets the flag; the change shows at the next redraw.
	 */
	public void hideIdleCursor() {
		idleCursorVisible = false;
	}
	
	/**
	 * Moves only the tool, not the cursor, so that the tool's bottom edge sits at the converted
	 * remote point.
	 */
	public void placeCursorAt(float remoteX, float remoteY) {
		toolX = RatingHelper.remoteToScreenX(matrixValues, remoteX);
		
		// tool sits above the point, so shift up by the cursor height
		toolY = RatingHelper.remoteToScreenY(matrixValues, remoteY) - cursorInactiveBitmap.getHeight();
		
		updateToolsPosition();
		invalidate();
	}
	
	public void showIdleCursor() {
		idleCursorVisible = true;
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Rebuilds the cursor bitmap only when a different, non-empty array has arrived since the
		// last rebuild.
		if (pixels != null && pixels.length > 0 && lastPixels != pixels) {
			if (pixels.length == 1024 && (pixelWidth != 32 || pixelHeight != 32)) { // 1024 pixels: treat as 32x32
				cursorBitmap = Bitmap.createBitmap(pixels, 32, 32, Bitmap.Config.ARGB_8888);
				// Scale is screenDensityDpi/200. For example, 400 doubles a 32x32 cursor to 64x64 and 100
				// halves it to 16x16. Each scaled side must stay at least 1, or creating the
				// bitmap fails.
				float screenUpscaleFactor = (float) AppSettings.screenDensityDpi / 200;
				cursorBitmap = Bitmap.createScaledBitmap(cursorBitmap, (int) (32 * screenUpscaleFactor), (int) (32 * screenUpscaleFactor), true);
			} else {
				// Any other size uses the given width and height with the same density scale; for
				// example, a 48×24 image at 300 dpi becomes 72×36.
				cursorBitmap = Bitmap.createBitmap(pixels, pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
				float screenUpscaleFactor = (float) AppSettings.screenDensityDpi / 200;
				cursorBitmap = Bitmap.createScaledBitmap(cursorBitmap, (int) (pixelWidth * screenUpscaleFactor), (int) (pixelHeight * screenUpscaleFactor), true);
			}
			lastPixels = pixels;
		}
		if (cursorBitmap != null) {
			canvas.drawBitmap(cursorBitmap, cursorX + deltaX - imageOffsetX, cursorY + deltaY - imageOffsetY, null);
		}
		
		// Drawing order is mouse buttons, then the tool, then the bottom row. In view-only mode,
		// one bitmap replaces the buttons and the tool, but the bottom row is still drawn so the
		// view-only toggle stays reachable.
		if (cursorEnabled && toolsVisible) {
			if (toolMode) { // tool on
				if (AppSettings.viewMode == 2) {
					canvas.drawBitmap(viewOnlyCursorBitmap, toolX, toolY, null);
				} else {
					canvas.drawBitmap(leftButtonImage, toolX + leftButtonRect.left, toolY + leftButtonRect.top, null);
					canvas.drawBitmap(middleButtonImage, toolX + middleButtonRect.left, toolY + middleButtonRect.top, null);
					canvas.drawBitmap(rightButtonImage, toolX + rightButtonRect.left, toolY + rightButtonRect.top, null);
					canvas.drawBitmap(currentToolBitmap, toolX + toolOffsetX, toolY + toolOffsetY, null);
				}
				canvas.drawBitmap(viewOnlyButtonImage, toolX + viewOnlyButtonRect.left, toolY + viewOnlyButtonRect.top, null);
				canvas.drawBitmap(keyboardButtonImage, toolX + keyboardButtonRect.left, toolY + keyboardButtonRect.top, null);
				canvas.drawBitmap(mainMenuButtonImage, toolX + mainMenuButtonRect.left, toolY + mainMenuButtonRect.top, null);
			} else {
				// Outside tool mode, only the idle bitmap is drawn, and only if showIdleCursor has
				// not been overridden by hideIdleCursor.
				if (idleCursorVisible) {
					canvas.drawBitmap(cursorInactiveBitmap, toolX, toolY, null);
				}
			}
		}
	}
	
	/**
	 * These animations are shared by every fade method, so starting one fade restarts the same
	 * animation object on each view that uses it.
	 */
	private AlphaAnimation fadeOutAnimation;
	private AlphaAnimation fadeInAnimation;
	
	/**
	 * Fades this view and the tools layout out and the menu button in. toolsVisible is cleared
	 * only after the 300 ms fade, so touches are still handled until then.
	 */
	public void fadeOutTools() {
		startAnimation(fadeOutAnimation);
		toolsLayout.startAnimation(fadeOutAnimation);
		menuButtonView.setActive(true);
		menuButtonView.invalidate();
		menuButtonView.startAnimation(fadeInAnimation);
		
		postDelayed(new Runnable() {
			public void run() {
				toolsVisible = false;
				toolsLayout.setVisibility(GONE);
			}
		}, 300);
	}
	
	/**
	 * Plays the same fade as fadeOutTools, but after 300 ms it clears cursorEnabled instead;
	 * onTouchEvent then rejects touches until enableCursor runs.
	 */
	public void disableCursor() {
		toolsVisible = true;
		startAnimation(fadeOutAnimation);
		toolsLayout.startAnimation(fadeOutAnimation);
		menuButtonView.setActive(true);
		menuButtonView.invalidate();
		menuButtonView.startAnimation(fadeInAnimation);
		
		postDelayed(new Runnable() {
			public void run() {
				cursorEnabled = false;
				toolsLayout.setVisibility(GONE);
			}
		}, 300);
	}
	
	/**
	 * Shows the tools at once and fades them in, deactivating the menu button only when its 300 ms
	 * fade-out ends.
	 */
	public void fadeInTools() {
		toolsVisible = true;
		toolsLayout.setVisibility(VISIBLE);
		startAnimation(fadeInAnimation);
		toolsLayout.startAnimation(fadeInAnimation);
		menuButtonView.startAnimation(fadeOutAnimation);
		
		postDelayed(new Runnable() {
			public void run() {
				menuButtonView.setActive(false);
				menuButtonView.invalidate();
			}
		}, 300);
	}
	
	public float getCursorX() {
		return cursorX;
	}
	
	public float getCursorY() {
		return cursorY;
	}
	
	/**
	 * Returns the tool position rather than the view's left plus translation, so any caller
	 * reading this view's x or y gets the tool's coordinates.
	 */
	@Override
	public float getX() {
		return toolX;
	}
	
	@Override
	public float getY() {
		return toolY;
	}
	
	/**
	 * Unlike fadeInTools, this also sets cursorEnabled, undoing disableCursor.
	 */
	public void enableCursor() {
		toolsVisible = true;
		cursorEnabled = true;
		toolsLayout.setVisibility(VISIBLE);
		startAnimation(fadeInAnimation);
		toolsLayout.startAnimation(fadeInAnimation);
		menuButtonView.startAnimation(fadeOutAnimation);
		
		postDelayed(new Runnable() {
			public void run() {
				menuButtonView.setActive(false);
				menuButtonView.invalidate();
			}
		}, 300);
	}
	
	public boolean isCursorEnabled() {
		return cursorEnabled;
	}
	
	public boolean isToolsVisible() {
		return toolsVisible;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// Returning false leaves the touch unconsumed, so it reaches whatever lies beneath.
		if (!cursorEnabled || !toolsVisible) {
			return false;
		}
		
		switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			toolbar.resetKeyboard();
			// touchingTool is computed before tool mode changes, and tool mode is then set to it,
			// so a touch outside the tool switches tool mode off.
			touchingTool = isFingerInTool(motionEvent);
			if (toolMode) {
				// Button presses are checked only when tool mode was already on at touch-down.
				touchDownPoint.set((int) toolX, (int) toolY);
				buttonPressed = pressButtonAt(motionEvent);
				toolTouchStarted = true;
			} else {
				toolTouchStarted = false;
			}
			setToolMode(touchingTool);
			if (touchingTool) {
				// The offset is measured from the centre of the bitmap chosen by setToolMode just
				// above.
				touchOffsetX = motionEvent.getX() - (toolOffsetX + currentToolBitmap.getWidth() / 2.0f) - toolX;
				touchOffsetY = motionEvent.getY() - (toolOffsetY + currentToolBitmap.getHeight() / 2.0f) - toolY;
			}
			
			// Any touch-down outside the menu button closes the extended panel.
			if (!(motionEvent.getX() > toolX + mainMenuButtonRect.left && motionEvent.getX() < toolX + mainMenuButtonRect.right && motionEvent.getY() > toolY + mainMenuButtonRect.top && motionEvent.getY() < toolY + mainMenuButtonRect.bottom)) {
				toolbar.hideExtendedPanel();
			}
			break;
			
		case MotionEvent.ACTION_UP:
			mainMenuButtonImage = mainMenuButtonBitmap;
			// Releasing sends the idle pointer state and restores the normal button images before
			// checking for a bottom-row tap.
			if (toolMode) {
				desktopView.sendPointerIdle();
				resetButtonImages();
				if (!buttonPressed) {
					
					boolean buttonTapped = handleToolbarTap(motionEvent);

					// a tap on the tool that hit no button and did not move it turns tool mode off
					if (!buttonTapped && toolTouchStarted) {
						if (touchDownPoint.x + 5 > toolX &&  touchDownPoint.x - 5 < toolX	&&	touchDownPoint.y + 5 > toolY &&  touchDownPoint.y - 5 < toolY) {
							setToolMode(false);
						}
					}
				}
			}

			// Keeps the idle-bitmap-sized tool inside the view and above the keyboard. For
			// example, width 1080 and bitmap width 80 cap toolX at 1000; height 1900, bitmap
			// height 80 and keyboard height 600 cap toolY at 1220.
			if (toolX < 0) {
				toolX = 0;
			} else if (toolX > getWidth() - cursorInactiveBitmap.getWidth()) {
				toolX = getWidth() - cursorInactiveBitmap.getWidth();
			}

			if (toolY < 0) {
				toolY = 0;
			} else if (toolY > getHeight() - cursorInactiveBitmap.getHeight() - desktopView.getKeyboardHeight()) {
				toolY = getHeight() - cursorInactiveBitmap.getHeight() - desktopView.getKeyboardHeight();
			}
			
			updateToolsPosition();
			invalidate();
			break;
			
		// Fires when a second finger goes down while the first holds the tool, so that finger can
		// press another mouse button.
		case MotionEvent.ACTION_POINTER_DOWN:
			Log.d("Two Mouse Buttons", "ACTION_POINTER_DOWN");
			pressSecondaryButton(motionEvent);
			break;
			
		case MotionEvent.ACTION_MOVE:
			// Keeps the grip taken at touch-down. For example, with bitmap width 60, the centre is
			// at 30; touching at x 150 with toolX 100 gives touchOffsetX 20, and moving the finger
			// to 170 gives toolX = 170 − 30 − 20 = 120.
			if (touchingTool) {
				toolX = motionEvent.getX() - (toolOffsetX + currentToolBitmap.getWidth() / 2.0f) - touchOffsetX;
				toolY = motionEvent.getY() - (toolOffsetY + currentToolBitmap.getHeight() / 2.0f) - touchOffsetY;
				
				// In view-only mode the tool moves but the cursor and the remote side do not.
				if(AppSettings.viewMode != 2) {
					desktopView.sendCursorPosition(toolX, toolY);
					clampCursorPosition(toolX, toolY);
				}
				
				// The pressed menu image stays only while the tool is still within 5 px of its
				// touch-down spot; once the tool is dragged away, the normal image returns.
				if (motionEvent.getX() > toolX + mainMenuButtonRect.left && motionEvent.getX() < toolX + mainMenuButtonRect.right && motionEvent.getY() > toolY + mainMenuButtonRect.top && motionEvent.getY() < toolY + mainMenuButtonRect.bottom) {
					mainMenuButtonImage = mainMenuButtonPressedBitmap;
					if (touchDownPoint.x + 5 > toolX && touchDownPoint.x - 5 < toolX && touchDownPoint.y + 5 > toolY && touchDownPoint.y - 5 < toolY) {
						mainMenuButtonImage = mainMenuButtonPressedBitmap;
					} else {
						mainMenuButtonImage = mainMenuButtonBitmap;
					}
				}

				// Passes both the tool's top-left corner and the far corner of an
				// idle-bitmap-sized box around it to the desktop view.
				if (!desktopView.getScreenFixMode()) {
					desktopView.panViewBy(toolX, toolY);
					desktopView.panViewBy(toolX + cursorInactiveBitmap.getWidth(), toolY + cursorInactiveBitmap.getHeight());
				}
				
				updateToolsPosition();
				invalidate();
			}
			break;
			
		}
		// Consumes the gesture only when it began on the tool; other touches fall through.
		return touchingTool;
	}
	
	public void setDesktopView(DesktopImageView desktopView) {
		this.desktopView = desktopView;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * false selects the passive image, not the normal keyboard image, and no redraw is requested.
	 */
	public void setKeyboardButtonCurrentImage(boolean pressed) {
		if (pressed) {
			keyboardButtonImage = keyboardButtonPressedBitmap;
		} else {
			keyboardButtonImage = keyboardButtonPassiveBitmap;
		}
	}

	/**
	 * Keeps the caller's array itself, so later changes to it affect every conversion here.
	 */
	public void setMatrixValues(float[] matrixValues) {
		this.matrixValues = matrixValues;
	}
	
	public void setMenuButtonView(MenuButtonView menuButtonView) {
		this.menuButtonView = menuButtonView;
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}
}
