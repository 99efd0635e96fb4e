/*
 * Turns input on an editable text field into keysym taps and presses on a SessionThread. Hardware
 * keys arrive through onKeyDown and onKeyUp: arrows, Tab, Escape and F-keys are tapped on key
 * down, modifiers are pressed on down and released on up, and other characters are sent on key up.
 * Text from the on-screen keyboard arrives through onTextChanged and is compared with the text
 * sent before it. The keyReleased flag links the two paths. setConnection must be called before
 * any key event, because the key handlers use the connection without a null check.
 */
package com.lormezo.sdk.core.backend.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.lormezo.sdk.core.backend.session.SessionThread;
import com.lormezo.sdk.core.util.AppSettings;
import com.lormezo.sdk.keysym.KeysymConverter;

public class KeyboardEmulator extends EditText implements KeyEvent.Callback {
    private boolean ctrlHeld = false;
    private boolean altHeld = false;
    private boolean shiftHeld = false;
    /**
     * Text already sent from the field since it was last cleared. onTextChanged sends one
     * BackSpace per character of it before resending the field, so it must match what the remote
     * side received.
     */
    private String previousText = "";
    private boolean clearPending = false;
    /**
     * Set by holdModifier and cleared by releaseModifiers. While it is set, onTextChanged sends
     * each character of the field at once and empties the field.
     */
    private boolean modifierHeld = false;

    private SessionThread connection;
    /**
     * False between a hardware key down and the next key up or text change. onTextChanged ignores
     * edits while it is false and sets it true again on every call.
     */
    private boolean keyReleased;

    public KeyboardEmulator(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        // IME_FLAG_NO_EXTRACT_UI keeps the soft keyboard from opening its full-screen edit view,
        // so typing stays in this field, whose changes are watched.
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        setSingleLine(false);
    }

    /**
     * previousText is reset before setText because setText("") fires onTextChanged again. With
     * previousText already empty, that nested call sends no BackSpace.
     */
    public void clearText(){
        previousText = "";
        setText("");
    }

    public void holdModifier(int keySym, boolean enabledDown) {

        // Only the keysyms for left Shift, Control and Alt reach the flag; any other value returns
        // at once and changes nothing.
        switch (keySym) {
            case 65505: // Shift_L
            case 65507: // Control_L
            case 65513: // Alt_L
                break;
            default:
                return;
        }

        Log.d("Remote Ripple", "Hold: " + keySym + " = " + enabledDown);
        modifierHeld = true;
    }

    public void releaseModifiers() {
        modifierHeld = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("Remote Ripple","KeyboardEmulator: onKeyDown");
        keyReleased = false;
        boolean result = true;

        switch (keyCode) {
        // Arrowkeys
        case KeyEvent.KEYCODE_DPAD_UP:
            connection.sendKeyTap(65362); // Up
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            connection.sendKeyTap(65363); // Right
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            connection.sendKeyTap(65364); // Down
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            connection.sendKeyTap(65361); // Left
            break;
        // Modifiers
        case KeyEvent.KEYCODE_CTRL_LEFT:
        case KeyEvent.KEYCODE_CTRL_RIGHT:
            // The held flag makes auto-repeated key downs send a single press. For example,
            // holding Ctrl sends Control_L down once, and it stays down until onKeyUp releases it.
            if (!ctrlHeld) {
                connection.sendKey(65507, true); // Control_L
                ctrlHeld = true;
            }
            break;
        case KeyEvent.KEYCODE_ALT_LEFT:
        case KeyEvent.KEYCODE_ALT_RIGHT:
            if (!altHeld) {
                connection.sendKey(65513, true); // Alt_L
                altHeld = true;
            }
            break;
        case KeyEvent.KEYCODE_SHIFT_LEFT:
        case KeyEvent.KEYCODE_SHIFT_RIGHT:
            if (!shiftHeld) {
                connection.sendKey(65505, true); // Shift_L
                shiftHeld = true;
            } break;
        // Other keys
        case KeyEvent.KEYCODE_TAB:
            connection.sendKeyTap(65289); // Tab
            clearText();
            break;
        case KeyEvent.KEYCODE_ESCAPE:
            connection.sendKeyTap(65307); // Escape
            break;
        // F Keys
        case KeyEvent.KEYCODE_F1:
        case KeyEvent.KEYCODE_F2:
        case KeyEvent.KEYCODE_F3:
        case KeyEvent.KEYCODE_F4:
        case KeyEvent.KEYCODE_F5:
        case KeyEvent.KEYCODE_F6:
        case KeyEvent.KEYCODE_F7:
        case KeyEvent.KEYCODE_F8:
        case KeyEvent.KEYCODE_F9:
        case KeyEvent.KEYCODE_F10:
        case KeyEvent.KEYCODE_F11:
        case KeyEvent.KEYCODE_F12:
            // keysyms F1 (65470) to F12 (65481)
            connection.sendKeyTap(keyCode - KeyEvent.KEYCODE_F1 + 65470);
            break;

        default: result = false;
        }
        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        keyReleased = true;
        Log.d("Remote Ripple","KeyboardEmulator: onKeyUp");
        // When AppSettings.viewMode is 2, nothing is sent. Back and Menu return false so the
        // system still handles them, and every other key is reported as handled.
        if(AppSettings.viewMode != 2){
            boolean result = true;

            switch (keyCode) {
                // Arrowkeys(already handled)
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    break;
                // Modifiers
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                    connection.sendKey(65505, false); // Shift_L
                    shiftHeld = false;
                    break;
                case KeyEvent.KEYCODE_ALT_LEFT:
                case KeyEvent.KEYCODE_ALT_RIGHT:
                    connection.sendKey(65513, false); // Alt_L
                    altHeld = false;
                    break;
                case KeyEvent.KEYCODE_CTRL_LEFT:
                case KeyEvent.KEYCODE_CTRL_RIGHT:
                    connection.sendKey(65507, false); // Control_L
                    ctrlHeld = false;
                    break;
                case KeyEvent.KEYCODE_ENTER:
                    connection.sendKeyTap(65293); // Return
                    clearText();
                    break;
                case KeyEvent.KEYCODE_DEL:
                    // reset the stored text once the field is empty
                    if ("".equals(getText().toString())) {

                        clearText();
                    }
                    connection.sendKeyTap(65288); // BackSpace
                    break;
                default:
                    if (ctrlHeld || altHeld) { // pass through key symbols when modifiers held
                        // getUnicodeChar(0) reads the character with no meta state, so with Ctrl
                        // held the plain letter's keysym is tapped. The else branch uses the
                        // event's own meta state, so Shift yields an uppercase letter.
                        connection.sendKeyTap(KeysymConverter.fromUnicode(event.getUnicodeChar(0)));
                        Log.d("Remote Ripple","unicode:" + event.getUnicodeChar(0));
                    }
                    else{
                        connection.sendKeyTap(KeysymConverter.fromUnicode(event.getUnicodeChar()));
                        Log.d("Remote Ripple","unicode:" + event.getUnicodeChar(0));
                    }
                    result = false;
            }
            return result;
        }
        else{
            return (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU  ? false : true);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after)
    {
        Log.d("Remote Ripple","needTFOTC:" + keyReleased + " KeyboardEmulator:onTextChanged: text=" + text.toString() +";before="+before+";after="+after );
        // An edit is sent only after a key up or an earlier text change, with a connection set and
        // viewMode not 2. Otherwise it stays in the field unsent.
        if (keyReleased && text != null && connection != null
                && AppSettings.viewMode != 2) {
            Log.d("Remote Ripple","KeyboardEmulator:onTextChanged: text=" + text.toString() +";before="+before+";after="+after );
            int keysym;
            if (clearPending) {
                clearPending = false;
                clearText();
            }

            if (modifierHeld) { // we should be firing modifiers directly
                // The char array is taken before the loop, so clearing the field inside the loop
                // does not cut it short.
                for (char c: getText().toString().toCharArray()) {
                    keysym = KeysymConverter.fromUnicode(c);
                    connection.sendKeyTap(keysym);
                    clearText();
                }

            } else if (text.toString().contains(" ")) { // space bar!
                clearText();
                connection.sendKeyTap(KeysymConverter.fromUnicode(' '));
            }

            else if(before == 0 && after == 1 && getText().length() > 1) { // handle individual unicode chars
                // An edit that adds one character to a field already holding text taps just that
                // last character and clears the field. For example, "a" becoming "ab" sends only
                // b, and previousText goes back to empty.
                keysym = KeysymConverter.fromUnicode(getText().charAt(getText().length() -1));
                connection.sendKeyTap(keysym);
                clearText();
            }

            else {
                // Remove previous char(s)
                for (int i = 0; i < previousText.length() ; i++) {
                    connection.sendKeyTap(65288); // BackSpace
                }

                for (char unicode: getText().toString().toCharArray()) {
                    keysym = KeysymConverter.fromUnicode(unicode);
                    Log.d("Remote Ripple","keySym:" + keysym + "; unicode:" + (int)unicode );
                    connection.sendKeyTap(keysym);
                }
                previousText = getText().toString();
            }
        }
        keyReleased = true;
    }

    public void setConnection(SessionThread connection) {
        this.connection = connection;
    }
}
