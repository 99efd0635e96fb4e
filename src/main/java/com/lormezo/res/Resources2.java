/*
 * Holds int copies of R ids, sorted into nested classes by resource type and use, so callers write
 * Resources2.ViewIds.x instead of R.id.x. No group holds state or logic, and every value is read
 * straight from the generated R class, so a resource renamed or removed in the res folder stops
 * this class from compiling. Several groups read one R class: Ids, ViewIds and id read R.id;
 * DrawableIds and drawable read R.drawable; LayoutIds, Layouts and layout read R.layout. Names
 * repeat across groups, so the group chosen decides which resource type a name means.
 */
package com.lormezo.res;

import com.lormezo.app.R;

/** The app's resource ids, grouped as the views, dialogs and activities name them; each is the id from R. */
public final class Resources2 {
    /**
     * An anim resource id, loaded for example with AnimationUtils.loadAnimation(context, id); the
     * constant is a number, not an Animation object.
     */
    public static final class AnimationResources {
        public static final int popup_button_animation = R.anim.popup_button_animation;
    }
    /**
     * Color resource ids, not ARGB values: a setter that expects a color int must get
     * resources.getColor(id) or ContextCompat.getColor(context, id), or it would paint the id
     * number itself as a color.
     */
    public static final class ColorIds {
        public static final int link_vnc_main = R.color.link_vnc_main;
        public static final int link_vnc_point = R.color.link_vnc_point;
        /**
         * This is the app's own R.color.white, a separate resource from android.R.color.white.
         */
        public static final int white = R.color.white;
    }
    /**
     * Drawable ids in mixed case; the lower-case drawable group further down also reads
     * R.drawable, so both give the same kind of value and either can go to setImageResource or
     * setBackgroundResource.
     */
    public static final class DrawableIds {
        public static final int btn_edit_active = R.drawable.btn_edit_active;
        public static final int btn_edit_selector = R.drawable.btn_edit_selector;
        public static final int btn_screen_bg_select = R.drawable.btn_screen_bg_select;
        /**
         * Each on and off icon is its own drawable with its own id, so a state change means
         * setting the other id on the view.
         */
        public static final int icon_keyboard_off = R.drawable.icon_keyboard_off;
        public static final int icon_keyboard_on = R.drawable.icon_keyboard_on;
        public static final int icon_mouse = R.drawable.icon_mouse;
        public static final int icon_mouse_hide_off = R.drawable.icon_mouse_hide_off;
        public static final int icon_mouse_hide_on = R.drawable.icon_mouse_hide_on;
        public static final int icon_pad = R.drawable.icon_pad;
        public static final int main_menu_item_exit = R.drawable.main_menu_item_exit;
        /**
         * menu_button_only_passive and menu_button_only_pressed are two separate drawables, not
         * two states of one.
         */
        public static final int menu_button_only_passive = R.drawable.menu_button_only_passive;
        public static final int menu_button_only_pressed = R.drawable.menu_button_only_pressed;
    }
    /**
     * View ids from R.id, like ViewIds and id; the group a view id is placed in does not change
     * its value.
     */
    public static final class Ids {
        public static final int bit_per_pixel_spinner = R.id.bit_per_pixel_spinner;
        public static final int buy_pro_button = R.id.buy_pro_button;
        public static final int cancel_button = R.id.cancel_button;
        public static final int choose_encoding_spinner = R.id.choose_encoding_spinner;
        public static final int continue_demo_button = R.id.continue_demo_button;
        public static final int dialog_textview = R.id.dialog_textview;
        public static final int dialog_title = R.id.dialog_title;
        public static final int info_text = R.id.info_text;
        /**
         * findViewById returns null for an id its root view does not contain, so each of these
         * password ids works only on a view tree that declares it.
         */
        public static final int password_cancel = R.id.password_cancel;
        public static final int password_save_checkbox = R.id.password_save_checkbox;
        public static final int password_submit = R.id.password_submit;
        public static final int password_text = R.id.password_text;
        public static final int remove_button = R.id.remove_button;
        public static final int remove_connection_details_text = R.id.remove_connection_details_text;
        /**
         * settings_save and settings_cancel sit in this group, while ViewIds holds settings and
         * settings_button; all four are distinct R.id values.
         */
        public static final int settings_cancel = R.id.settings_cancel;
        public static final int settings_save = R.id.settings_save;
        public static final int try_it_button = R.id.try_it_button;
    }
    /**
     * Layout ids for setContentView or LayoutInflater.inflate. LayoutIds.about is a layout, while
     * StringIds.about is a string and ViewIds.about a view id: three different numbers under one
     * name.
     */
    public static final class LayoutIds {
        public static final int about = R.layout.about;
        public static final int buy_premium_dialog = R.layout.buy_premium_dialog;
        public static final int connection_dialog = R.layout.connection_dialog;
        public static final int desktop = R.layout.desktop;
        public static final int finger_print_dialog = R.layout.finger_print_dialog;
        public static final int login = R.layout.login;
        public static final int no_connection_dialog = R.layout.no_connection_dialog;
        /**
         * Screen layouts here and dialog layouts in Layouts come from the same R.layout class; the
         * split does not limit where an id may be inflated.
         */
        public static final int screen_main = R.layout.screen_main;
        public static final int screen_splash = R.layout.screen_splash;
    }
    /**
     * Reads R.layout just as LayoutIds does; moving a layout between the two groups changes
     * nothing about its value.
     */
    public static final class Layouts {
        public static final int password_dialog = R.layout.password_dialog;
        public static final int remove_connection_dialog = R.layout.remove_connection_dialog;
        public static final int settings_dialog = R.layout.settings_dialog;
        public static final int ssh_password_dialog = R.layout.ssh_password_dialog;
        public static final int try_low_dialog = R.layout.try_low_dialog;
    }
    /**
     * A menu resource id, given to MenuInflater.inflate together with the Menu to fill.
     */
    public static final class MenuIds {
        public static final int login_context_menu = R.menu.login_context_menu;
    }
    /**
     * String resource ids, resolved with Context.getString(id) or TextView.setText(id); joining
     * one into text with + yields the number, not the string.
     */
    public static final class StringIds {
        public static final int about = R.string.about;
        public static final int about_app_version = R.string.about_app_version;
        public static final int about_support_mail_address = R.string.about_support_mail_address;
        public static final int app_back_btn_title = R.string.app_back_btn_title;
        public static final int connecting_text_msg = R.string.connecting_text_msg;
        public static final int connecting_text_title = R.string.connecting_text_title;
        public static final int copy_right_string = R.string.copy_right_string;
        public static final int default_text = R.string.default_text;
        public static final int delete_item_text = R.string.delete_item_text;
        public static final int demo_in_progress_text = R.string.demo_in_progress_text;
        public static final int demo_in_progress_title = R.string.demo_in_progress_title;
        public static final int demo_is_finished_text = R.string.demo_is_finished_text;
        public static final int demo_is_finished_title = R.string.demo_is_finished_title;
        public static final int dialog_message_exit = R.string.dialog_message_exit;
        public static final int dialog_network_unavailable = R.string.dialog_network_unavailable;
        public static final int dialog_title_default = R.string.dialog_title_default;
        public static final int disconnecting_text = R.string.disconnecting_text;
        public static final int duplicate_name = R.string.duplicate_name;
        public static final int edit_connection_title = R.string.edit_connection_title;
        public static final int empty_group_name = R.string.empty_group_name;
        public static final int error_message_invalid_host = R.string.error_message_invalid_host;
        public static final int error_message_null = R.string.error_message_null;
        /**
         * Their camelCase comes from the R field names they read; only the R.string reference has
         * to match the resource.
         */
        public static final int fingerprintChangedText = R.string.fingerprintChangedText;
        public static final int fingerprintNewText = R.string.fingerprintNewText;
        public static final int hide_mouse_tool_text = R.string.hide_mouse_tool_text;
        public static final int hide_options = R.string.hide_options;
        public static final int human_app_name = R.string.human_app_name;
        public static final int main_device_title = R.string.main_device_title;
        public static final int main_group_title = R.string.main_group_title;
        public static final int more_options = R.string.more_options;
        public static final int new_connection_title = R.string.new_connection_title;
        public static final int no_group = R.string.no_group;
        public static final int out_of_memory = R.string.out_of_memory;
        public static final int password_login_fail = R.string.password_login_fail;
        /**
         * The two remote_connection_lost_ strings are distinct ids; choosing between them is left
         * to the caller.
         */
        public static final int remote_connection_lost_bad_network = R.string.remote_connection_lost_bad_network;
        public static final int remote_connection_lost_host_disconn = R.string.remote_connection_lost_host_disconn;
        public static final int request_permissions_fail = R.string.request_permissions_fail;
        public static final int screenshot_failed = R.string.screenshot_failed;
        public static final int settings = R.string.settings;
        public static final int shooting = R.string.shooting;
        public static final int show_mouse_tool_text = R.string.show_mouse_tool_text;
        /**
         * static_button_id is a string resource despite its name, so it is resolved with
         * getString, not findViewById.
         */
        public static final int static_button_id = R.string.static_button_id;
        public static final int suggest_speedup_demo_progress_popup = R.string.suggest_speedup_demo_progress_popup;
        public static final int suggest_speedup_popup = R.string.suggest_speedup_popup;
        /**
         * thumbnails_path holds the id of a string resource; the path text itself comes from
         * getString(thumbnails_path).
         */
        public static final int thumbnails_path = R.string.thumbnails_path;
        public static final int try_demo_text = R.string.try_demo_text;
        public static final int try_demo_title = R.string.try_demo_title;
        public static final int type_your_password_below = R.string.type_your_password_below;
        public static final int unexpectedly_exception = R.string.unexpectedly_exception;
        public static final int version_text = R.string.version_text;
        /**
         * The longest name here still reads only R.string; its text lives in the string resources,
         * not in this class.
         */
        public static final int vnc_type_not_matching_lormezo_to_othervnc = R.string.vnc_type_not_matching_lormezo_to_othervnc;
    }
    /**
     * Ids of views inside the app's layouts, for findViewById; the same R.id can be declared in
     * several layouts, so what a lookup finds depends on the root it is called on.
     */
    public static final class ViewIds {
        public static final int about = R.id.about;
        public static final int about_button = R.id.about_button;
        public static final int accept = R.id.accept;
        public static final int alt_button = R.id.alt_button;
        public static final int buy_button = R.id.buy_button;
        public static final int buy_button_row = R.id.buy_button_row;
        public static final int buy_premium_text = R.id.buy_premium_text;
        public static final int cancel = R.id.cancel;
        public static final int cmd_button = R.id.cmd_button;
        public static final int ctrl_alt_del = R.id.ctrl_alt_del;
        public static final int ctrl_button = R.id.ctrl_button;
        public static final int cursor_view = R.id.cursor_view;
        public static final int delete_button = R.id.delete_button;
        public static final int deny = R.id.deny;
        public static final int desktop_canvas = R.id.desktop_canvas;
        public static final int desktop_layout = R.id.desktop_layout;
        /**
         * Same value as Ids.dialog_title, since both read R.id.dialog_title, so a view found with
         * one is found with the other.
         */
        public static final int dialog_title = R.id.dialog_title;
        public static final int down_arrow_button = R.id.down_arrow_button;
        public static final int drawer_layout = R.id.drawer_layout;
        public static final int edit = R.id.edit;
        public static final int end_button = R.id.end_button;
        public static final int esc_button = R.id.esc_button;
        public static final int exit_connection_layout = R.id.exit_connection_layout;
        public static final int extended_functional_panel = R.id.extended_functional_panel;
        public static final int extended_keyboard = R.id.extended_keyboard;
        public static final int extended_keyboard_older_froyo = R.id.extended_keyboard_older_froyo;
        /**
         * Each function key has its own R.id assigned by the build, so code must not derive one
         * key's id from another's by arithmetic such as f1_button + 1.
         */
        public static final int f10_button = R.id.f10_button;
        public static final int f11_button = R.id.f11_button;
        public static final int f12_button = R.id.f12_button;
        public static final int f1_button = R.id.f1_button;
        public static final int f2_button = R.id.f2_button;
        public static final int f3_button = R.id.f3_button;
        public static final int f4_button = R.id.f4_button;
        public static final int f5_button = R.id.f5_button;
        public static final int f6_button = R.id.f6_button;
        public static final int f7_button = R.id.f7_button;
        public static final int f8_button = R.id.f8_button;
        public static final int f9_button = R.id.f9_button;
        public static final int fake_edit_text = R.id.fake_edit_text;
        public static final int fingerprint_changed_or_new_text = R.id.fingerprint_changed_or_new_text;
        public static final int fingerprint_text = R.id.fingerprint_text;
        /**
         * fit_to_screen_ and fix_to_screen_ are two distinct id pairs that differ by one letter;
         * mixing them up finds the wrong view or null.
         */
        public static final int fit_to_screen_background = R.id.fit_to_screen_background;
        public static final int fit_to_screen_layout = R.id.fit_to_screen_layout;
        public static final int fix_to_screen_background = R.id.fix_to_screen_background;
        public static final int fix_to_screen_layout = R.id.fix_to_screen_layout;
        public static final int functional_panel = R.id.functional_panel;
        public static final int hide_mouse_image_button = R.id.hide_mouse_image_button;
        public static final int hide_mouse_image_layout = R.id.hide_mouse_image_layout;
        public static final int hide_mouse_tool_button = R.id.hide_mouse_tool_button;
        public static final int hide_mouse_tool_layout = R.id.hide_mouse_tool_layout;
        public static final int hide_mouse_tool_text = R.id.hide_mouse_tool_text;
        public static final int home_button = R.id.home_button;
        public static final int insert_button = R.id.insert_button;
        /**
         * ip_edit and port_edit are view ids; the text the user typed is read from the views they
         * find, not from these numbers.
         */
        public static final int ip_edit = R.id.ip_edit;
        public static final int keyboard_image = R.id.keyboard_image;
        public static final int keyboard_layout = R.id.keyboard_layout;
        public static final int layout_parent = R.id.layout_parent;
        public static final int left_arrow_button = R.id.left_arrow_button;
        public static final int mainRecyclerView = R.id.mainRecyclerView;
        public static final int mainRecyclerViewList = R.id.mainRecyclerViewList;
        public static final int main_menu = R.id.main_menu;
        public static final int main_mid_add = R.id.main_mid_add;
        public static final int main_mid_edit = R.id.main_mid_edit;
        public static final int main_mid_edit_guide_text = R.id.main_mid_edit_guide_text;
        public static final int main_option = R.id.main_option;
        public static final int main_option_area = R.id.main_option_area;
        public static final int main_root = R.id.main_root;
        public static final int main_top_title_text = R.id.main_top_title_text;
        public static final int menu_button_view = R.id.menu_button_view;
        public static final int more_options_button = R.id.more_options_button;
        public static final int more_options_table = R.id.more_options_table;
        public static final int name_edit = R.id.name_edit;
        public static final int no_buy_button = R.id.no_buy_button;
        public static final int open_extended_functional_panel = R.id.open_extended_functional_panel;
        public static final int open_settings = R.id.open_settings;
        public static final int page_down_button = R.id.page_down_button;
        public static final int page_up_button = R.id.page_up_button;
        public static final int plain_connection_radio = R.id.plain_connection_radio;
        public static final int popup = R.id.popup;
        public static final int port_edit = R.id.port_edit;
        public static final int pro_sticker = R.id.pro_sticker;
        public static final int refresh = R.id.refresh;
        public static final int reload_button = R.id.reload_button;
        public static final int reload_layout = R.id.reload_layout;
        public static final int remote_device_count = R.id.remote_device_count;
        public static final int remove = R.id.remove;
        public static final int remove_all = R.id.remove_all;
        public static final int retry = R.id.retry;
        public static final int right_arrow_button = R.id.right_arrow_button;
        public static final int screen_control_layout = R.id.screen_control_layout;
        public static final int screenshot_button = R.id.screenshot_button;
        public static final int scroll_view_with_options = R.id.scroll_view_with_options;
        public static final int scroller_layout = R.id.scroller_layout;
        /**
         * The select_monitor_ ids come in pairs, a view and its _layout container, each with its
         * own id, so the two are found and changed separately.
         */
        public static final int select_monitor_all = R.id.select_monitor_all;
        public static final int select_monitor_all_layout = R.id.select_monitor_all_layout;
        public static final int select_monitor_layout = R.id.select_monitor_layout;
        public static final int select_monitor_one = R.id.select_monitor_one;
        public static final int select_monitor_one_layout = R.id.select_monitor_one_layout;
        public static final int select_monitor_two = R.id.select_monitor_two;
        public static final int select_monitor_two_layout = R.id.select_monitor_two_layout;
        /**
         * ViewIds.settings is a view id and StringIds.settings a string id; they are different
         * numbers and cannot stand in for each other.
         */
        public static final int settings = R.id.settings;
        public static final int settings_button = R.id.settings_button;
        public static final int shift_button = R.id.shift_button;
        public static final int splash_version_text = R.id.splash_version_text;
        public static final int ssh_connection_radio = R.id.ssh_connection_radio;
        /**
         * The ssh_ ids are views, separate from the ssh_password_dialog layout id in Layouts and
         * from ssh_connection_radio above.
         */
        public static final int ssh_host = R.id.ssh_host;
        public static final int ssh_options = R.id.ssh_options;
        public static final int ssh_password = R.id.ssh_password;
        public static final int ssh_port = R.id.ssh_port;
        public static final int ssh_username = R.id.ssh_username;
        public static final int tab_button = R.id.tab_button;
        public static final int up_arrow_button = R.id.up_arrow_button;
        public static final int version = R.id.version;
        /**
         * view_only_checkbox is a view id, while drawable.view_only_button names an image; the two
         * are different resource types.
         */
        public static final int view_only_checkbox = R.id.view_only_checkbox;
        public static final int win_button = R.id.win_button;
        public static final int yes_buy_button = R.id.yes_buy_button;
    }
    /**
     * The lower-case groups mirror R's own nested names, so Resources2.drawable.x reads like
     * R.drawable.x and holds that same id.
     */
    public static final class drawable {
        public static final int cursor_tool = R.drawable.cursor_tool;
        public static final int cursor_tool_inactive = R.drawable.cursor_tool_inactive;
        public static final int cursor_tool_view_only = R.drawable.cursor_tool_view_only;
        public static final int keyboard_button = R.drawable.keyboard_button;
        public static final int keyboard_button_passive = R.drawable.keyboard_button_passive;
        public static final int keyboard_button_pressed = R.drawable.keyboard_button_pressed;
        public static final int main_menu_button = R.drawable.main_menu_button;
        public static final int main_menu_button_pressed = R.drawable.main_menu_button_pressed;
        /**
         * Each mouse button has a normal and a _pressed drawable, two distinct ids to swap
         * between.
         */
        public static final int mouse_left = R.drawable.mouse_left;
        public static final int mouse_left_pressed = R.drawable.mouse_left_pressed;
        public static final int mouse_middle = R.drawable.mouse_middle;
        public static final int mouse_middle_pressed = R.drawable.mouse_middle_pressed;
        public static final int mouse_right = R.drawable.mouse_right;
        public static final int mouse_right_pressed = R.drawable.mouse_right_pressed;
        public static final int view_only_button = R.drawable.view_only_button;
        public static final int view_only_button_pressed = R.drawable.view_only_button_pressed;
    }
    /**
     * More R.id view ids in R's lower-case naming; id.title and ViewIds.dialog_title are different
     * ids.
     */
    public static final class id {
        /**
         * Each scroll button and big_scroll has a _wrapper id of its own, so the wrapper and the
         * inner view are found separately.
         */
        public static final int big_scroll = R.id.big_scroll;
        public static final int big_scroll_wrapper = R.id.big_scroll_wrapper;
        public static final int bottom_scroll_btn = R.id.bottom_scroll_btn;
        public static final int bottom_scroll_btn_wrapper = R.id.bottom_scroll_btn_wrapper;
        /**
         * ok_onebutton, ok_twobutton and cancel_twobutton are three distinct ids, so each button
         * has to be looked up by its own id.
         */
        public static final int cancel_twobutton = R.id.cancel_twobutton;
        public static final int comment = R.id.comment;
        public static final int default_cancelButton = R.id.default_cancelButton;
        public static final int default_progress_title = R.id.default_progress_title;
        public static final int ok_onebutton = R.id.ok_onebutton;
        public static final int ok_twobutton = R.id.ok_twobutton;
        public static final int title = R.id.title;
        public static final int top_scroll_btn = R.id.top_scroll_btn;
        public static final int top_scroll_btn_wrapper = R.id.top_scroll_btn_wrapper;
    }
    /**
     * Layout ids from R.layout, the third group reading that class; each can be inflated with
     * LayoutInflater.inflate(id, parent, attach).
     */
    public static final class layout {
        /**
         * default_progress shares a prefix with id.default_progress_title, yet each is its own
         * resource: one a layout, the other a view id.
         */
        public static final int default_progress = R.layout.default_progress;
        public static final int koino_dialog_double_button = R.layout.koino_dialog_double_button;
        public static final int koino_dialog_single_button = R.layout.koino_dialog_single_button;
    }
}
