/*
 * Exercises the main screen's group and device lists through the add, edit and delete dialogs, and
 * checks both what the screen shows and what ListItemDao has stored. Each test starts at the main
 * screen with an update server running. Dialogs are reached through ShadowDialog.getLatestDialog
 * right after the click that opens them. Refused input is detected by the latest toast, and a
 * dialog whose input was refused stays the latest one, ready for another try or for its cancel
 * button.
 */
package com.lormezo.manager;

import static com.lormezo.manager.AppStart.click;
import static com.lormezo.manager.AppStart.texts;
import static com.lormezo.sdk.core.DesktopStart.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormezo.app.R;
import com.lormezo.manager.model.ListItem;
import com.lormezo.manager.storage.ListItemDao;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private HttpServer updateServer;
    private LoginActivity activity;

    @Before
    public void startToMainScreen() throws Exception {
        updateServer = AppStart.serveVersion(null);
        activity = AppStart.start(true);
        AppStart.waitUntil(() -> activity.findViewById(R.id.main_root) != null);
    }

    @After
    public void stopUpdateServer() {
        updateServer.stop(0);
    }

    /**
     * Opens a fresh DAO for each read and closes it, so every call sees the current table. Groups
     * and devices come back together, a group before its device, as the assertions rely on.
     */
    private List<ListItem> stored() {
        ListItemDao dao = new ListItemDao(activity).open();
        List<ListItem> all = dao.findAll();
        dao.close();
        return all;
    }

    private List<String> storedNames() {
        List<String> names = new ArrayList<>();
        for (ListItem item : stored()) {
            names.add(item.getName());
        }
        return names;
    }

    private View list(int id) {
        return activity.findViewById(id);
    }

    /**
     * Sets the text directly on the field, without key events.
     */
    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * addGroup never closes the dialog itself; after a refused name it is still the latest dialog,
     * which is why the test taps cancel after the duplicate.
     */
    private void addGroup(String name) {
        click(activity, R.id.main_mid_add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.group_name_edit, name);
        tap(dialog.findViewById(R.id.ok_group_btn));
    }

    @Test
    public void groupsAreAddedRenamedAndDeletedWithTheirDevices() {
        // An empty name is refused with a toast, and nothing is stored.
        addGroup("");
        assertEquals(activity.getString(R.string.empty_group_name), ShadowToast.getTextOfLatestToast());
        assertTrue(stored().isEmpty());

        addGroup("Office");
        assertEquals(List.of("Office"), storedNames());
        assertTrue(texts(list(R.id.mainRecyclerView)).contains("Office"));
        // A second group with the same name is refused, and the stored count stays at 1.
        addGroup("Office");
        assertEquals(activity.getString(R.string.duplicate_name), ShadowToast.getTextOfLatestToast());
        assertEquals(1, stored().size());
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.cancel_group_btn));

        ListItemDao dao = new ListItemDao(activity).open();
        // The device is written straight through the DAO with the group's id as its last argument,
        // which gives the group a child without going through the device dialog.
        dao.insert(dao.toValues(new ListItem(0, "pc", 1, 1, "localhost", 5901, "", stored().get(0).getId())));
        dao.close();

        // Edit mode shows the write and delete area on each row; view_write opens the group dialog
        // already filled with the group's name.
        click(activity, R.id.main_mid_edit);
        assertEquals(View.VISIBLE, list(R.id.mainRecyclerView).findViewById(R.id.write_delete_area).getVisibility());
        click(list(R.id.mainRecyclerView).findViewById(R.id.view_write));
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("Office", ((TextView) edit.findViewById(R.id.group_name_edit)).getText().toString());
        type(edit, R.id.group_name_edit, "Home");
        tap(edit.findViewById(R.id.ok_group_btn));
        // Renaming the group keeps its device, which is listed after it.
        assertEquals(List.of("Home", "pc"), storedNames());

        click(list(R.id.mainRecyclerView).findViewById(R.id.view_delete));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.ok_twobutton));
        // Deleting the group removes its device too, from storage and from the list.
        assertTrue(stored().isEmpty());
        assertTrue(texts(list(R.id.mainRecyclerView)).isEmpty());
    }

    @Test
    public void devicesOfAGroupAreAddedEditedAndDeletedAndBackStepsOutToExit() {
        addGroup("Office");
        // Tapping a group row switches to that group's device list and the device title.
        click(list(R.id.mainRecyclerView).findViewById(R.id.background_layout));
        assertEquals(View.VISIBLE, list(R.id.mainRecyclerViewList).getVisibility());
        assertEquals(activity.getString(R.string.main_device_title),
                ((TextView) activity.findViewById(R.id.main_top_title_text)).getText().toString());

        click(activity, R.id.main_mid_add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.name_edit, "pc");
        type(dialog, R.id.ip_edit, "localhost");
        // With no port entered, the device is refused with the empty value toast.
        tap(dialog.findViewById(R.id.ok_device_btn));
        assertEquals(activity.getString(R.string.empty_device_value), ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.port_edit, "5901");
        // Linux and "other" are stored below as os type 2 and vnc type 1.
        tap(dialog.findViewById(R.id.check_os_linux));
        tap(dialog.findViewById(R.id.check_type_other));
        tap(dialog.findViewById(R.id.ok_device_btn));
        // Index 1 is the device because the group was stored first.
        ListItem pc = stored().get(1);
        assertEquals(List.of("pc", "localhost", 5901, 2, 1, stored().get(0).getId()),
                List.of(pc.getName(), pc.getHost(), pc.getPort(), pc.getOsType(), pc.getVncType(), pc.getGroupId()));
        assertEquals("1", ((TextView) activity.findViewById(R.id.remote_device_count)).getText().toString());
        assertTrue(texts(list(R.id.mainRecyclerViewList)).contains("pc"));

        // The same name with a different port still counts as a duplicate.
        click(activity, R.id.main_mid_add);
        dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.name_edit, "pc");
        type(dialog, R.id.ip_edit, "localhost");
        type(dialog, R.id.port_edit, "5902");
        tap(dialog.findViewById(R.id.ok_device_btn));
        assertEquals(activity.getString(R.string.duplicate_name), ShadowToast.getTextOfLatestToast());
        assertEquals(2, stored().size());
        tap(dialog.findViewById(R.id.cancel_device_btn));

        click(activity, R.id.main_mid_edit);
        click(list(R.id.mainRecyclerViewList).findViewById(R.id.view_write));
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("5901", ((TextView) edit.findViewById(R.id.port_edit)).getText().toString());
        // 99999999999 is past both the int range (2147483647) and the TCP port range. It is
        // refused with the same toast as an empty field, and the text is left in place for
        // correction.
        type(edit, R.id.port_edit, "99999999999");
        tap(edit.findViewById(R.id.ok_device_btn));
        assertEquals(activity.getString(R.string.empty_device_value), ShadowToast.getTextOfLatestToast());
        assertEquals("99999999999", ((TextView) edit.findViewById(R.id.port_edit)).getText().toString());
        type(edit, R.id.port_edit, "5902");
        tap(edit.findViewById(R.id.ok_device_btn));
        assertEquals(5902, stored().get(1).getPort());

        // Deleting the device leaves only its group.
        click(list(R.id.mainRecyclerViewList).findViewById(R.id.view_delete));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.ok_twobutton));
        assertEquals(List.of("Office"), storedNames());

        activity.onBackPressed(); // leaves edit mode
        activity.onBackPressed(); // back to the groups
        assertEquals(View.VISIBLE, list(R.id.mainRecyclerView).getVisibility());
        // A third back press on the groups list asks to exit; idling lets that dialog appear
        // before its ok button finishes the activity.
        activity.onBackPressed();
        AppStart.idle();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.ok_twobutton));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionButtonShowsAboutWithVersionSupportAddressAndCopyright() throws Exception {
        // The version is read from the package manager, so the assertion follows whatever
        // versionName the build has.
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        click(activity, R.id.main_option);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.about), ((TextView) about.findViewById(R.id.title)).getText().toString());
        String message = ((TextView) about.findViewById(R.id.comment)).getText().toString();
        // The version line must read as the label, then " : ", then versionName.
        assertTrue(message, message.contains(activity.getString(R.string.about_app_version) + " : " + version));
        assertTrue(message, message.contains(activity.getString(R.string.about_support_mail_address)));
        assertTrue(message, message.contains(activity.getString(R.string.copy_right_string)));
    }
}
