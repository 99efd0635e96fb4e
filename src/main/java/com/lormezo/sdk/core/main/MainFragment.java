/*
 * Shows stored list items in two switchable RecyclerViews: a group list (item type 0) and the
 * device list of one opened group, with item type 1 treated as a device. Each add, edit, update or
 * delete opens a ListItemDao, writes, re-reads rows with findAll or findBy("group_fk", ...),
 * closes it, then clears and refills the matching adapter and header text. viewMode picks the
 * visible list and which adapter the add and edit buttons act on, and editMode switches the
 * adapters into selection mode. Add and edit dialogs report back through the DeviceListener and
 * GroupListener callbacks, and keyboard and exit events go to the host activity's Listener.
 */
package com.lormezo.sdk.core.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lormezo.res.Resources2;
import com.lormezo.manager.debug.VersionChecker;
import com.lormezo.manager.model.ListItem;
import com.lormezo.manager.storage.ListItemDao;
import com.lormezo.manager.ui.DoubleButtonDialog;
import com.lormezo.manager.ui.ProgressDialog2;
import com.lormezo.manager.ui.SingleButtonDialog;
import com.lormezo.manager.ui.dialog.DeviceDialog;
import com.lormezo.manager.ui.dialog.GroupDialog;
import com.lormezo.manager.ui.list.DeviceAdapter;
import com.lormezo.manager.ui.list.SpacingDecoration;

import java.util.ArrayList;

/**
 * Serves as click listener for its own buttons and for the dialogs it opens, and as result
 * listener for DeviceDialog and GroupDialog.
 */
public class MainFragment extends Fragment implements OnClickListener, DeviceDialog.DeviceListener, GroupDialog.GroupListener {

	/**
	 * Host callbacks. onAttach casts the activity to this type, so attaching to an activity that
	 * does not implement it throws ClassCastException.
	 */
	public interface Listener {
		void onDeviceSelected(ListItem device);

		void onExitConfirmed();

		void onKeyboardShown();

		void onKeyboardHidden();
	}

	private Listener listener;
	private Context context;

	private ImageView optionButton;
	private LinearLayout optionArea;

	private ImageView addButton;
	private ImageView editButton;
	private TextView editGuideText;

	private RecyclerView groupRecycler;
	private RecyclerView deviceRecycler;

	private DeviceAdapter groupAdapter;
	private DeviceAdapter deviceAdapter;

	/**
	 * Filled by findAll, so it holds every stored row, groups and devices alike; updateGroupHeader
	 * relies on that to count devices.
	 */
	private ArrayList<ListItem> groups;
	/**
	 * Rows whose group_fk matches the group currently opened in the device list.
	 */
	private ArrayList<ListItem> devices;

	private RelativeLayout rootLayout;

	private VersionChecker versionChecker;
	private SharedPreferences preferences;

	private TextView titleText;
	private TextView deviceCountText;

	/**
	 * Values for viewMode; modeDeviceList is set only by onItemClicked and left again by
	 * handleBack.
	 */
	private final int modeGroupList = 0;
	private final int modeDeviceList = 1;

	private int viewMode = modeGroupList;

	/**
	 * Group whose devices are on screen. Adding a device stores its id as the new row's group id
	 * and is refused while it is null.
	 */
	private ListItem selectedGroup = null;
	/**
	 * Set by confirmDelete and read by the delete dialog's confirm listener, then cleared by
	 * deleteItem.
	 */
	private ListItem itemToDelete = null;
	private ListItem itemToEdit = null;

	/**
	 * Writes the static field, so whichever instance resumes next shows the message. Must not be
	 * null, because onResume calls equals on it.
	 */
	public void setPendingMessage(String message) {
		pendingMessage = message;
	}

	/**
	 * Builds a new dialog on every call and keeps it in deviceDialog, so onAdd and onUpdate
	 * dismiss the latest one. In add mode item is not read and may be null.
	 */
	public void showDeviceDialog(boolean isEditMode, ListItem item) {
		deviceDialog = new DeviceDialog();
		deviceDialog.setEditMode(isEditMode);
		deviceDialog.setListener(this);
		deviceDialog.setClickListener(this);

		if (isEditMode) {
			deviceDialog.setDevice(item);
		}

		deviceDialog.show(getFragmentManager(), "DeviceDialog");
	}

	// The soft keyboard counts as shown when more than 200px of the screen lie outside the fragment's view.
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private boolean isKeyboardShown() {

		boolean isKeyboardShown = false;

		if (getView() != null) {

			// The fragment root's height, which shrinks when the window is resized for the soft
			// keyboard.
			int previewHeight = getView().getMeasuredHeight();

			Activity activity = getActivity();
			Rect r = new Rect();
			View decorView = activity.getWindow().getDecorView();
			decorView.getWindowVisibleDisplayFrame(r);

			// The top of the visible frame is taken as the status bar height.
			int statusBarHeight = r.top;
			int screenHeight = 0;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point point = new Point();
				activity.getWindowManager().getDefaultDisplay().getSize(point);
				screenHeight = point.y;
			} else {
				screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
			}

			// Example: screen 1920, status bar 72, view 1000 gives 848, above 200, so shown; a
			// view of 1700 gives 148, so not shown. Without a view the method returns false.
			int keyboardHeight = screenHeight - statusBarHeight - previewHeight;
			boolean flag = true;

			if (keyboardHeight <= 200) {
				flag = false;
			}

			isKeyboardShown = flag;
		}

		return isKeyboardShown;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// context is kept for initDialogs, which runs later from onCreateView.
		listener = (Listener) activity;
		context = activity;
	}

	/**
	 * Dialog cancel callback; the host hears of it only if the keyboard still measures as shown.
	 */
	@Override
	public void onCancel() {
		notifyKeyboardShown();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View layoutView = inflater.inflate(Resources2.LayoutIds.screen_main, container, false);

		rootLayout = (RelativeLayout) layoutView.findViewById(Resources2.ViewIds.main_root);

		optionButton = (ImageView) layoutView.findViewById(Resources2.ViewIds.main_option);
		optionArea = (LinearLayout) layoutView.findViewById(Resources2.ViewIds.main_option_area);

		addButton = (ImageView) layoutView.findViewById(Resources2.ViewIds.main_mid_add);
		editButton = (ImageView) layoutView.findViewById(Resources2.ViewIds.main_mid_edit);
		editGuideText = (TextView) layoutView.findViewById(Resources2.ViewIds.main_mid_edit_guide_text);

		titleText = (TextView) layoutView.findViewById(Resources2.ViewIds.main_top_title_text);
		deviceCountText = (TextView) layoutView.findViewById(Resources2.ViewIds.remote_device_count);

		optionButton.setOnClickListener(this);
		optionArea.setOnClickListener(this);
		addButton.setOnClickListener(this);
		editButton.setOnClickListener(this);

		groupRecycler = (RecyclerView) layoutView.findViewById(Resources2.ViewIds.mainRecyclerView);
		deviceRecycler = (RecyclerView) layoutView.findViewById(Resources2.ViewIds.mainRecyclerViewList);

		// Any touch on the list leaves edit mode on both adapters and restores the edit button
		// look. Returning false lets the RecyclerView still handle the touch for scrolling and
		// item clicks.
		groupRecycler.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (editMode) {
					editMode = false;
					groupAdapter.setSelectionMode(false);
					groupAdapter.notifyDataSetChanged();
					deviceAdapter.setSelectionMode(false);
					deviceAdapter.notifyDataSetChanged();
					editButton.setBackgroundResource(Resources2.DrawableIds.btn_edit_selector);
					editGuideText.setTextColor(getResources().getColor(Resources2.ColorIds.link_vnc_point));
				}

				return false;
			}
		});

		// Same edit-mode exit as the group list, so touching either list ends selection.
		deviceRecycler.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (editMode) {
					editMode = false;
					groupAdapter.setSelectionMode(false);
					groupAdapter.notifyDataSetChanged();
					deviceAdapter.setSelectionMode(false);
					deviceAdapter.notifyDataSetChanged();
					editButton.setBackgroundResource(Resources2.DrawableIds.btn_edit_selector);
					editGuideText.setTextColor(getResources().getColor(Resources2.ColorIds.link_vnc_point));
				}

				return false;
			}
		});

		groupRecycler.addItemDecoration(new SpacingDecoration(getActivity()));
		groupRecycler.setHasFixedSize(true);
		// A one-column grid, which lays items out as a plain vertical list.
		groupRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 1));

		groupAdapter = new DeviceAdapter(getActivity(), 0);
		groupRecycler.setAdapter(groupAdapter);

		deviceRecycler.addItemDecoration(new SpacingDecoration(getActivity()));
		deviceRecycler.setHasFixedSize(true);
		deviceRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 1));

		deviceAdapter = new DeviceAdapter(getActivity(), 1);
		deviceRecycler.setAdapter(deviceAdapter);

		// Must run after both adapters and the header views are set, since reloadGroupList fills
		// groupAdapter and deviceCountText. initDialogs uses context, which is set in onAttach(Activity).
		initDialogs();
		reloadGroupList();

		return layoutView;
	}

	private ProgressDialog2 defaultNotice;
	private DoubleButtonDialog exitDialog;
	private DoubleButtonDialog deleteDialog;

	private SingleButtonDialog oneButtonDialog;
	private DeviceDialog deviceDialog;
	private GroupDialog groupDialog;

	/**
	 * True while the edit button is active and the adapters show selection mode. Touching either
	 * list, pressing add or pressing back clears it.
	 */
	private boolean editMode = false;
	/**
	 * Static, so the message is shared by every instance of this fragment. The next call to onResume()
	 * shows it once and then resets it to "" so it is not shown again.
	 */
	public static String pendingMessage = "";

	@Override
	public void onResume() {

		// Runs before super.onResume. If a one-button dialog is already open the call is ignored,
		// but the message is still cleared and so lost.
		if (pendingMessage.equals("") == false) {
			showOneButtonDialog(null, pendingMessage);
			pendingMessage = "";
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Returns the live list. Add, edit and delete call clear() on it before swapping in a fresh
	 * list, so a caller holding an earlier result sees it emptied.
	 */
	public ArrayList<ListItem> getGroups() {
		return groups;
	}

	/**
	 * Counts type 1 rows across all stored items, so the group screen shows the total device
	 * count. Example: groups with 3 and 4 devices give 7.
	 */
	public void updateGroupHeader() {

		int count = 0;

		for (ListItem item : groups) {
			if (item.getItemType() == 1)
				++count;
		}

		deviceCountText.setText("" + count);
		titleText.setText(getResources().getString(Resources2.StringIds.main_group_title));
	}

	/**
	 * Shows the size of the opened group's device list.
	 */
	public void updateDeviceHeader() {
		deviceCountText.setText("" + devices.size());
		titleText.setText(getResources().getString(Resources2.StringIds.main_device_title));
	}

	/**
	 * Each press does one step: leave edit mode first, else go from the device list back to
	 * groups, else on the group list ask to exit.
	 */
	public void handleBack() {

		if (editMode) {
			editMode = false;
			groupAdapter.setSelectionMode(false);
			groupAdapter.notifyDataSetChanged();
			deviceAdapter.setSelectionMode(false);
			deviceAdapter.notifyDataSetChanged();
			editButton.setBackgroundResource(Resources2.DrawableIds.btn_edit_selector);
			editGuideText.setTextColor(getResources().getColor(Resources2.ColorIds.link_vnc_point));
		} else {
			if (viewMode == modeDeviceList) {

				groupRecycler.setVisibility(View.VISIBLE);
				deviceRecycler.setVisibility(View.GONE);

				viewMode = modeGroupList;
				// Clearing the group makes a device add from a stale dialog fail with the no_group
				// toast rather than insert into the old group.
				selectedGroup = null;

				updateGroupHeader();

				if (editMode) {
					editMode = false;
					deviceAdapter.setSelectionMode(false);
					deviceAdapter.notifyDataSetChanged();
					editButton.setBackgroundResource(Resources2.DrawableIds.btn_edit_selector);
					editGuideText.setTextColor(getResources().getColor(Resources2.ColorIds.link_vnc_point));
				}
			} else {
				showExitDialog();
			}
		}
	}

	/**
	 * A null item does nothing. After deleting by id it re-reads all rows, refills the group
	 * adapter with type 0 rows and, on the device screen, reloads the deleted item's group by its
	 * group id.
	 */
	public void deleteItem(ListItem item) {
		if (item != null) {

			ListItemDao dao = new ListItemDao(getActivity());

			dao.open();
			dao.delete("" + item.getId());

			groupAdapter.clearDevices();
			deviceAdapter.clearDevices();

			groups.clear();
			groups = dao.findAll();

			for (ListItem obj : groups) {
				if (obj.getItemType() == 0) {
					groupAdapter.addDevice(obj);
				}
			}

			if (viewMode == modeDeviceList) {
				devices = dao.findBy("group_fk", "" + item.getGroupId());
				updateDeviceHeader();
				deviceAdapter.clearDevices();

				for (ListItem obj : devices) {
					deviceAdapter.addDevice(obj);
				}
			} else {
				// On the group list the header is refreshed only when a group was removed.
				if (item.getItemType() == 0) {
					updateGroupHeader();
				}
			}

			dao.close();
			groupAdapter.notifyDataSetChanged();
			deviceAdapter.notifyDataSetChanged();

			itemToDelete = null;
		}
	}

	/**
	 * Puts the item's name into the delete_item_text format string and keeps the item for the
	 * confirm listener. Does nothing if initDialogs has not built the dialog yet.
	 */
	public void confirmDelete(ListItem item) {
		if (deleteDialog != null) {
			String message = String.format(getResources().getString(Resources2.StringIds.delete_item_text), item.getName());
			deleteDialog.setMessage(message);
			itemToDelete = item;
			deleteDialog.show(getFragmentManager(), "ItemDeleteDialog");
		}
	}

	/**
	 * Type 1 opens the device editor and type 0 the group editor; other types are ignored.
	 */
	public void openItemEditor(ListItem item) {

		if (item.getItemType() == 1) {
			itemToEdit = item;
			showDeviceDialog(true, item);
			// The host hears only if the keyboard measures as hidden after the dialog is shown.
			notifyKeyboardHidden();
		}

		else if (item.getItemType() == 0) {
			itemToEdit = item;
			showGroupDialog(true, item);
			notifyKeyboardHidden();
		}
	}

	/**
	 * A device goes to the host. A group loads rows with its id as group_fk, swaps the visible
	 * list and records the group for later device adds.
	 */
	public void onItemClicked(ListItem item) {

		if (item.getItemType() == 1) {
			listener.onDeviceSelected(item);
		}

		else if (item.getItemType() == 0) {
			ListItemDao dao = new ListItemDao(getActivity());

			dao.open();
			ArrayList<ListItem> subDevices = dao.findBy("group_fk", "" + item.getId());
			dao.close();

			devices = subDevices;
			updateDeviceHeader();
			deviceAdapter.clearDevices();

			for (ListItem subItem : subDevices) {
				deviceAdapter.addDevice(subItem);
			}

			deviceAdapter.notifyDataSetChanged();

			groupRecycler.setVisibility(View.GONE);
			deviceRecycler.setVisibility(View.VISIBLE);

			viewMode = modeDeviceList;
			selectedGroup = item;
		}
	}

	@Override
	public void onClick(View view) {

		// Any exception inside is caught and dropped, so a failing step leaves the screen as it
		// was at that point.
		try {
			if (view != null) {
				if (view.getId() == Resources2.ViewIds.main_option || view.getId() == Resources2.ViewIds.main_option_area) {
					// Fallback shown when the package lookup throws NameNotFoundException.
					String version = "0.9.9";
					String message = "";

					try {
						PackageManager manager = getActivity().getPackageManager();
						PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
						version = info.versionName;
					} catch (NameNotFoundException e) {

					}

					message = getResources().getString(Resources2.StringIds.about_app_version) + " : " + version + "\n\n";
					message = message + getResources().getString(Resources2.StringIds.about_support_mail_address) + "\n\n";
					message = message + getResources().getString(Resources2.StringIds.copy_right_string);
					showOneButtonDialog(getResources().getString(Resources2.StringIds.about), message);
				} else if (view.getId() == Resources2.ViewIds.main_mid_add) {
					// Leaves edit mode before opening an add dialog, so the adapters are not in
					// selection mode behind it.
					if (editMode) {
						editMode = false;
						groupAdapter.setSelectionMode(false);
						groupAdapter.notifyDataSetChanged();
						deviceAdapter.setSelectionMode(false);
						deviceAdapter.notifyDataSetChanged();
						editButton.setBackgroundResource(Resources2.DrawableIds.btn_edit_selector);
						editGuideText.setTextColor(getResources().getColor(Resources2.ColorIds.link_vnc_point));
					}
					if (viewMode == modeGroupList) {
						showGroupDialog(false, null);
						notifyKeyboardHidden();
					} else if (viewMode == modeDeviceList) {
						showDeviceDialog(false, null);
						notifyKeyboardHidden();
					}
				} else if (view.getId() == Resources2.ViewIds.main_mid_edit) {
					// Only the adapter of the current view gets the new selection mode; the other
					// keeps its state until edit mode is cleared.
					editMode = !editMode;
					if (editMode) {
						editButton.setBackgroundResource(Resources2.DrawableIds.btn_edit_active);
						editGuideText.setTextColor(getResources().getColor(Resources2.ColorIds.white));
					} else {
						editButton.setBackgroundResource(Resources2.DrawableIds.btn_edit_selector);
						editGuideText.setTextColor(getResources().getColor(Resources2.ColorIds.link_vnc_point));
					}
					if (viewMode == modeGroupList) {
						groupAdapter.setSelectionMode(editMode);
						groupAdapter.notifyDataSetChanged();
					} else if (viewMode == modeDeviceList) {
						deviceAdapter.setSelectionMode(editMode);
						deviceAdapter.notifyDataSetChanged();
					}
				}
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Group edit result: saves the row by id, re-reads everything and refills the group adapter,
	 * then closes the group dialog.
	 */
	@Override
	public void onEdit(ListItem item) {

		ListItemDao dao = new ListItemDao(getActivity());

		dao.open();
		dao.save("" + item.getId(), item);

		groupAdapter.clearDevices();
		groups.clear();
		groups = dao.findAll();

		dao.close();

		for (ListItem obj : groups) {
			if (obj.getItemType() == 0) {
				groupAdapter.addDevice(obj);
			}
		}

		groupAdapter.notifyDataSetChanged();

		if (groupDialog != null) {
			groupDialog.dismiss();
		}

		notifyKeyboardShown();
	}

	/**
	 * A null or empty name only shows a toast and leaves the dialog open for correction.
	 */
	@Override
	public void onAdd(String groupName) {

		if (groupName == null || groupName.isEmpty()) {
			Toast.makeText(getActivity(), getResources().getString(Resources2.StringIds.empty_group_name), Toast.LENGTH_SHORT).show();
		} else {

			ListItemDao dao = new ListItemDao(getActivity());

			dao.open();

			ArrayList<ListItem> list = dao.findBy("name", groupName);

			// Any row found by this name counts as a duplicate, so the DAO is closed and nothing
			// is inserted.
			if (list != null && !list.isEmpty()) {
				dao.close();
				Toast.makeText(getActivity(), getResources().getString(Resources2.StringIds.duplicate_name), Toast.LENGTH_SHORT).show();
			} else {

				ListItem item = new ListItem(0, groupName);

				dao.insert(dao.toValues(item));

				groupAdapter.clearDevices();
				groups.clear();
				groups = dao.findAll();

				dao.close();

				// The header count is taken from the re-read rows, before the adapter is refilled.
				updateGroupHeader();

				for (ListItem obj : groups) {
					if (obj.getItemType() == 0) {
						groupAdapter.addDevice(obj);
					}
				}

				groupAdapter.notifyDataSetChanged();

				if (groupDialog != null) {
					groupDialog.dismiss();
				}

				notifyKeyboardShown();
			}
		}
	}

	/**
	 * In edit mode device must be non-null, since its name is read to prefill the dialog.
	 */
	public void showGroupDialog(boolean isEditMode, ListItem device) {
		groupDialog = new GroupDialog();
		groupDialog.setEditMode(isEditMode);
		groupDialog.setListener(this);
		groupDialog.setClickListener(this);

		if (isEditMode) {
			groupDialog.setDevice(device);
			groupDialog.setName(device.getName());
		}

		groupDialog.show(getFragmentManager(), "GroupDialog");
	}

	/**
	 * Device add result: refuses a name that findBy already returns and refuses when no group is
	 * open. Otherwise it inserts, re-reads all rows and the open group's devices, then closes the
	 * device dialog.
	 */
	@Override
	public void onAdd(String name, String server, String port, int protocol, int scale) {
		ListItemDao dao = new ListItemDao(getActivity());

		dao.open();
		ArrayList<ListItem> list = dao.findBy("name", name);
		if (list != null && !list.isEmpty()) {
			dao.close();
			Toast.makeText(getActivity(), getResources().getString(Resources2.StringIds.duplicate_name), Toast.LENGTH_SHORT).show();
		} else {
			if (selectedGroup == null) {
				dao.close();
				Toast.makeText(getActivity(), getResources().getString(Resources2.StringIds.no_group), Toast.LENGTH_SHORT).show();
			} else {
				// port must be decimal integer text, otherwise Integer.parseInt throws
				// NumberFormatException.
				ListItem item = new ListItem(0, name, scale, protocol, server, Integer.parseInt(port), "",
						selectedGroup.getId());

				dao.insert(dao.toValues(item));

				deviceAdapter.clearDevices();
				devices.clear();
				groups.clear();
				groups = dao.findAll();
				// Read before dao.close(), because the DAO is used only between open and close.
				ArrayList<ListItem> groupDevices = dao.findBy("group_fk", "" + selectedGroup.getId());
				dao.close();

				devices = groupDevices;
				updateDeviceHeader();

				for (ListItem obj : groupDevices) {
					deviceAdapter.addDevice(obj);
				}

				deviceAdapter.notifyDataSetChanged();

				if (deviceDialog != null) {
					deviceDialog.dismiss();
				}

				notifyKeyboardShown();
			}
		}
	}

	/**
	 * Forwards to the host only when the measurement agrees the keyboard is hidden; otherwise no
	 * callback is made.
	 */
	public void notifyKeyboardHidden() {

		if (isKeyboardShown() == false) {
			listener.onKeyboardHidden();
		}
	}

	/**
	 * Forwards only when the keyboard measures as shown, after a dialog has closed or been
	 * cancelled.
	 */
	public void notifyKeyboardShown() {

		if (isKeyboardShown() == true) {
			listener.onKeyboardShown();
		}
	}

	/**
	 * Device edit result: saves by id, then reloads the device list of the device's group, so the
	 * shown list follows the saved group id.
	 */
	@Override
	public void onUpdate(ListItem device) {

		ListItemDao dao = new ListItemDao(getActivity());

		dao.open();
		dao.save("" + device.getId(), device);
		ArrayList<ListItem> list = dao.findBy("group_fk", "" + device.getGroupId());
		dao.close();

		devices = list;
		updateDeviceHeader();
		deviceAdapter.clearDevices();

		for (ListItem item : list) {
			deviceAdapter.addDevice(item);
		}

		deviceAdapter.notifyDataSetChanged();

		if (deviceDialog != null) {
			deviceDialog.dismiss();
		}

		notifyKeyboardShown();
	}

	/**
	 * At most one dialog at a time: while one is open, later calls are dropped. The confirm button
	 * clears the field so the next call builds a new dialog. A null or empty title uses the
	 * default title.
	 */
	public void showOneButtonDialog(final String dialogTitleString, String messageString) {
		try {
			if (oneButtonDialog == null) {
				oneButtonDialog = new SingleButtonDialog();
				oneButtonDialog.setCancelable(false);

				if (dialogTitleString != null && !dialogTitleString.isEmpty()) {
					oneButtonDialog.setTitle(dialogTitleString);
				} else {
					oneButtonDialog.setTitle(getResources().getString(Resources2.StringIds.dialog_title_default));
				}

				oneButtonDialog.setMessage(messageString);
				oneButtonDialog.setConfirmListener(new OnClickListener() {
					@Override
					public void onClick(View view) {

						if (oneButtonDialog != null) {
							oneButtonDialog.dismiss();
						}

						oneButtonDialog = null;
					}
				});
				oneButtonDialog.show(getFragmentManager(), "ConsoleOneBtnNotifyDialog");
			}
		} catch (Exception e) {
			// Failures while building or showing the dialog are only logged.
			Log.e("Ridley", "onOneBtnNotify exception : " + e.getMessage());
		}
	}

	/**
	 * Does not clear groupAdapter first, so it relies on onCreateView having just created an empty
	 * adapter.
	 */
	private void reloadGroupList() {

		ListItemDao dao = new ListItemDao(getActivity());

		dao.open();
		groups = dao.findAll();
		dao.close();

		updateGroupHeader();

		for (ListItem item : groups) {

			if (item.getItemType() == 0) {
				groupAdapter.addDevice(item);
			}
		}

		groupAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds the exit and delete dialogs once per view creation. The delete dialog's message here
	 * is the raw template, which confirmDelete replaces before each show.
	 */
	public void initDialogs() {

		versionChecker = VersionChecker.getInstance();
		preferences = context.getSharedPreferences("PREFERENCES_LINK_VNC_STORAGE", Context.MODE_PRIVATE);

		defaultNotice = new ProgressDialog2(context, getResources().getString(Resources2.StringIds.default_text), View.GONE);

		exitDialog = new DoubleButtonDialog();
		exitDialog.setCancelable(false);
		exitDialog.setTitle(getResources().getString(Resources2.StringIds.dialog_title_default));
		exitDialog.setMessage(getResources().getString(Resources2.StringIds.app_back_btn_title));
		exitDialog.setConfirmListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The host is told before the dialog is dismissed.
				listener.onExitConfirmed();

				if (exitDialog != null) {
					exitDialog.dismiss();
				}
			}
		});
		exitDialog.setCancelListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (exitDialog != null) {
					exitDialog.dismiss();
				}
			}
		});

		deleteDialog = new DoubleButtonDialog();
		deleteDialog.setCancelable(false);
		deleteDialog.setTitle(getResources().getString(Resources2.StringIds.dialog_title_default));
		deleteDialog.setMessage(getResources().getString(Resources2.StringIds.delete_item_text));
		deleteDialog.setConfirmListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Deletes whatever confirmDelete stored last.
				deleteItem(itemToDelete);

				if (deleteDialog != null) {
					deleteDialog.dismiss();
				}
			}
		});
		deleteDialog.setCancelListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (deleteDialog != null) {
					deleteDialog.dismiss();
				}
			}
		});
	}

	/**
	 * The isAdded check keeps repeated back presses from showing a second copy. It needs
	 * initDialogs to have run, or exitDialog is null.
	 */
	public void showExitDialog() {
		if (exitDialog.isAdded() == false) {
			exitDialog.show(getFragmentManager(), "AppExitCheckDialog");
		}
	}
}
