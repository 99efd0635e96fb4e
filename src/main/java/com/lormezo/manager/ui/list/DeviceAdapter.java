/*
 * Holds an in-memory list of ListItem devices and binds each one to a RecyclerView row, reporting
 * row, edit and delete taps to an ItemListener. Every row's view type is the layoutType given to
 * the constructor, so all rows share one layout: type 1 inflates a list layout that also shows the
 * VNC kind, host, port and an OS icon, and any other value inflates main_item. In selection mode,
 * rows show edit and delete controls and ignore taps on the row body. Each clickable view stores
 * its row position as a tag, which onClick uses to look up the device.
 */
package com.lormezo.manager.ui.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import com.lormezo.resources.R;
import com.lormezo.manager.model.ListItem;

public class DeviceAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    public interface ItemListener {
        void onItemClick(ListItem item);

        void onEdit(ListItem item);

        void onDelete(ListItem item);
    }

    private ItemListener itemListener;

    private List<ListItem> devices;
    private int layoutType;
    private boolean selectionMode;

    private Context context;

    /**
     * The context must implement ItemListener, or the cast in this constructor throws
     * ClassCastException.
     */
    public DeviceAdapter(Context context, int layoutType) {
        this.layoutType = layoutType;
        devices = new ArrayList<>(8096);
        selectionMode = false;

        this.context = context;

        itemListener = (ItemListener) context;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public ViewHolder inflateItem(ViewGroup parent, int viewType) {
        View layout;

        // viewType comes from getItemViewType, so it always equals layoutType.
        if (viewType == 1) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_item_list, parent, false);
        } else {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_item, parent, false);
        }

        return new ViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ViewHolder) holder, position);
    }

    public void addDevice(ListItem device) {
        devices.add(device);
        // Appending at the end leaves earlier positions, and the tags bound to them, unchanged.
        notifyItemInserted(devices.size() - 1);
    }

    public void bindItem(ViewHolder viewHolder, int position) {

        // Positions are stored as boxed Integer tags and unboxed with a cast in onClick; this one
        // adapter handles every row's clicks.
        viewHolder.backgroundLayout.setOnClickListener(this);
        viewHolder.backgroundLayout.setTag(position);

        viewHolder.writeButton.setOnClickListener(this);
        viewHolder.writeButton.setTag(position);

        viewHolder.deleteButton.setOnClickListener(this);
        viewHolder.deleteButton.setTag(position);

        // For a position past the end of the list, only the listeners and tags are set, and the
        // row keeps the text it had before.
        if (position < devices.size()) {
            ListItem device = devices.get(position);

            viewHolder.aliasView.setText(device.getName());
            viewHolder.aliasView.setTag(position);

            if (selectionMode) {
                viewHolder.arrowArea.setVisibility(View.GONE);
                viewHolder.writeDeleteArea.setVisibility(View.VISIBLE);
            } else {
                viewHolder.arrowArea.setVisibility(View.VISIBLE);
                viewHolder.writeDeleteArea.setVisibility(View.GONE);
            }

            // Only the list layout (type 1) shows the device details
            if (layoutType == 1) {
                String vncType = null;

                // Code 0 gets the LormeZo label, and every other code, not only 1, gets the
                // other-VNC label. If the resource lookup throws, vncType stays null and the
                // literal fallback is used.
                if (device.getVncType() == 0) {
                    try {
                        vncType = context.getResources().getString(R.string.dialog_device_contents_vnc_type_link);
                    } catch (Exception e) {
                    }

                    if (vncType == null) {
                        vncType = "LormeZo";
                    }
                } else {
                    try {
                        vncType = context.getResources().getString(R.string.dialog_device_contents_vnc_type_other);
                    } catch (Exception e) {
                    }

                    if (vncType == null) {
                        vncType = "Other VNC";
                    }
                }

                viewHolder.vncTypeView.setText(vncType);
                viewHolder.vncTypeView.setTag(position);

                viewHolder.addressView.setText(device.getHost());
                viewHolder.addressView.setTag(position);

                viewHolder.portView.setText("" + device.getPort());
                viewHolder.portView.setTag(position);

                viewHolder.osIcon.setTag(position);

                // Unknown codes get the Windows icon, the same as code 1.
                switch (device.getOsType()) {
                    case 1:
                        viewHolder.osIcon.setImageResource(R.drawable.icon_devicelist_windows);
                        break;
                    case 2:
                        viewHolder.osIcon.setImageResource(R.drawable.icon_devicelist_linux);
                        break;
                    case 3:
                        viewHolder.osIcon.setImageResource(R.drawable.icon_devicelist_mac);
                        break;
                    default:
                        viewHolder.osIcon.setImageResource(R.drawable.icon_devicelist_windows);
                        break;
                }
            }
        }
    }

    public void setSelectionMode(boolean selectionMode) {
        // Only rows bound after this call show the new mode, because no notify method is called
        // here.
        this.selectionMode = selectionMode;
    }

    @Override
    public int getItemViewType(int position) {
        return layoutType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.inflateItem(parent, viewType);
    }

    public void clearDevices() {
        // Like setSelectionMode, this calls no notify method.
        devices.clear();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // A missing or stale tag, or a failure in the listener, throws into this catch and the
        // click is ignored.
        try {
            if (v.getId() == R.id.background_layout) {
                // Taps on the row body do nothing in selection mode. The edit and delete buttons
                // are handled in any mode but are visible only in selection mode.
                if (!selectionMode) {
                    itemListener.onItemClick(devices.get((int) v.getTag()));
                }
            } else if (v.getId() == R.id.view_write) {
                itemListener.onEdit(devices.get((int) v.getTag()));
            } else if (v.getId() == R.id.view_delete) {
                itemListener.onDelete(devices.get((int) v.getTag()));
            } else {
                Log.e("Morgan", "OnClick main_item Default.");
            }
        } catch (Exception e) {
        }
    }
}
