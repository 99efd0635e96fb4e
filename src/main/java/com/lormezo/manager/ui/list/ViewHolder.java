/*
 * Caches the child views of one device row, looking them up by id when the holder is created so
 * that binding does not search the view tree again.
 */
package com.lormezo.manager.ui.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormezo.resources.R;

public class ViewHolder extends RecyclerView.ViewHolder {

    public FrameLayout groupLayout1, groupLayout2;
    public ImageView groupImage;

    public LinearLayout backgroundLayout, arrowArea, writeDeleteArea;
    public ImageView writeButton, deleteButton;
    public TextView aliasView;
    public ImageView osIcon;
    public TextView vncTypeView, addressView, portView;

    public ViewHolder(View view) {
        super(view);

        // findViewById returns null for an id the inflated layout lacks, so any of these fields
        // can be null. DeviceAdapter reads the detail views only for layout type 1.
        this.backgroundLayout = (LinearLayout) view.findViewById(R.id.background_layout);
        this.arrowArea = (LinearLayout) view.findViewById(R.id.arrow_area);
        this.writeDeleteArea = (LinearLayout) view.findViewById(R.id.write_delete_area);
        this.writeButton = (ImageView) view.findViewById(R.id.view_write);
        this.deleteButton = (ImageView) view.findViewById(R.id.view_delete);
        this.aliasView = (TextView) view.findViewById(R.id.main_item_alias);
        this.osIcon = (ImageView) view.findViewById(R.id.main_item_os_img);
        this.vncTypeView = (TextView) view.findViewById(R.id.main_item_vnc_type);
        this.addressView = (TextView) view.findViewById(R.id.main_item_address);
        this.portView = (TextView) view.findViewById(R.id.main_item_port);

        // The group fields are looked up here, but DeviceAdapter never reads them.
        this.groupLayout1 = (FrameLayout) view.findViewById(R.id.group_background_layout1);
        this.groupLayout2 = (FrameLayout) view.findViewById(R.id.group_background_layout2);
        this.groupImage = (ImageView) view.findViewById(R.id.group_image_view);
    }
}
