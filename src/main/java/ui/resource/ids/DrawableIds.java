/*
 * Holds named int handles for drawable resources as public static final constant variables, so
 * javac copies each literal into every class that reads it, and any change here takes effect in
 * those callers only after they are recompiled. The values climb strictly from 2131231149 to
 * 2131231923 in field order, which keeps every id distinct and positive, though the run has many
 * holes. Being constant expressions, the fields can also serve as case labels in a switch over an
 * int.
 */
package ui.resource.ids;

/**
 * Static resource ids for drawable files.
 */
public final class DrawableIds {

	/**
	 * First and smallest entry; it and the following fields step by exactly one, so 2131231149
	 * plus 5 gives abc_btn_check_to_on_mtrl_000 at 2131231154, but that arithmetic holds only
	 * inside an unbroken run and fails across the gaps noted below.
	 */
	public static final int abc_ab_share_pack_mtrl_alpha = 2131231149;
	public static final int abc_action_bar_item_background_material = 2131231150;
	public static final int abc_btn_borderless_material = 2131231151;
	public static final int abc_btn_check_material = 2131231152;
	public static final int abc_btn_check_material_anim = 2131231153;
	public static final int abc_btn_check_to_on_mtrl_000 = 2131231154;
	public static final int abc_btn_check_to_on_mtrl_015 = 2131231155;
	public static final int abc_btn_colored_material = 2131231156;
	public static final int abc_btn_default_mtrl_shape = 2131231157;
	public static final int abc_btn_radio_material = 2131231158;
	public static final int abc_btn_radio_material_anim = 2131231159;
	public static final int abc_btn_radio_to_on_mtrl_000 = 2131231160;
	public static final int abc_btn_radio_to_on_mtrl_015 = 2131231161;
	public static final int abc_btn_switch_to_on_mtrl_00001 = 2131231162;
	public static final int abc_btn_switch_to_on_mtrl_00012 = 2131231163;
	public static final int abc_cab_background_internal_bg = 2131231164;
	public static final int abc_cab_background_top_material = 2131231165;
	public static final int abc_cab_background_top_mtrl_alpha = 2131231166;
	public static final int abc_control_background_material = 2131231167;
	public static final int abc_dialog_material_background = 2131231168;
	public static final int abc_edit_text_material = 2131231169;
	public static final int abc_ic_ab_back_material = 2131231170;
	public static final int abc_ic_arrow_drop_right_black_24dp = 2131231171;
	public static final int abc_ic_clear_material = 2131231172;
	public static final int abc_ic_commit_search_api_mtrl_alpha = 2131231173;
	public static final int abc_ic_go_search_api_material = 2131231174;
	public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131231175;
	public static final int abc_ic_menu_cut_mtrl_alpha = 2131231176;
	public static final int abc_ic_menu_overflow_material = 2131231177;
	public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131231178;
	public static final int abc_ic_menu_selectall_mtrl_alpha = 2131231179;
	public static final int abc_ic_menu_share_mtrl_alpha = 2131231180;
	public static final int abc_ic_search_api_material = 2131231181;
	public static final int abc_ic_voice_search_api_material = 2131231182;
	public static final int abc_item_background_holo_dark = 2131231183;
	public static final int abc_item_background_holo_light = 2131231184;
	public static final int abc_list_divider_material = 2131231185;
	public static final int abc_list_divider_mtrl_alpha = 2131231186;
	public static final int abc_list_focused_holo = 2131231187;
	public static final int abc_list_longpressed_holo = 2131231188;
	public static final int abc_list_pressed_holo_dark = 2131231189;
	public static final int abc_list_pressed_holo_light = 2131231190;
	public static final int abc_list_selector_background_transition_holo_dark = 2131231191;
	public static final int abc_list_selector_background_transition_holo_light = 2131231192;
	public static final int abc_list_selector_disabled_holo_dark = 2131231193;
	public static final int abc_list_selector_disabled_holo_light = 2131231194;
	public static final int abc_list_selector_holo_dark = 2131231195;
	public static final int abc_list_selector_holo_light = 2131231196;
	public static final int abc_menu_hardkey_panel_mtrl_mult = 2131231197;
	public static final int abc_popup_background_mtrl_mult = 2131231198;
	public static final int abc_ratingbar_indicator_material = 2131231199;
	public static final int abc_ratingbar_material = 2131231200;
	public static final int abc_ratingbar_small_material = 2131231201;
	public static final int abc_scrubber_control_off_mtrl_alpha = 2131231202;
	public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131231203;
	public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131231204;
	public static final int abc_scrubber_primary_mtrl_alpha = 2131231205;
	public static final int abc_scrubber_track_mtrl_alpha = 2131231206;
	public static final int abc_seekbar_thumb_material = 2131231207;
	public static final int abc_seekbar_tick_mark_material = 2131231208;
	public static final int abc_seekbar_track_material = 2131231209;
	public static final int abc_spinner_mtrl_am_alpha = 2131231210;
	public static final int abc_spinner_textfield_background_material = 2131231211;
	/**
	 * The sequence jumps here from 2131231211 to 2131231214, so two values between
	 * abc_spinner_textfield_background_material and this field are not assigned to any name in
	 * this class.
	 */
	public static final int abc_switch_thumb_material = 2131231214;
	public static final int abc_switch_track_mtrl_alpha = 2131231215;
	public static final int abc_tab_indicator_material = 2131231216;
	public static final int abc_tab_indicator_mtrl_alpha = 2131231217;
	public static final int abc_text_cursor_material = 2131231218;
	/**
	 * Another skip, from 2131231218 to 2131231222; a new field inserted between these neighbours
	 * while keeping ascending order would need one of 2131231219 to 2131231221 to remain unique.
	 */
	public static final int abc_textfield_activated_mtrl_alpha = 2131231222;
	public static final int abc_textfield_default_mtrl_alpha = 2131231223;
	public static final int abc_textfield_search_activated_mtrl_alpha = 2131231224;
	public static final int abc_textfield_search_default_mtrl_alpha = 2131231225;
	public static final int abc_textfield_search_material = 2131231226;
	public static final int abc_vector_test = 2131231227;
	/**
	 * Jump from 2131231227 to 2131231240; the two password entries that follow are adjacent, at
	 * 2131231240 and 2131231241.
	 */
	public static final int avd_hide_password = 2131231240;
	public static final int avd_show_password = 2131231241;
	/**
	 * A larger gap begins here, 2131231241 to 2131231315, after which the eight btn_ fields again
	 * rise by one through 2131231322.
	 */
	public static final int btn_checkbox_checked_mtrl = 2131231315;
	public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131231316;
	public static final int btn_checkbox_unchecked_mtrl = 2131231317;
	public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131231318;
	public static final int btn_radio_off_mtrl = 2131231319;
	public static final int btn_radio_off_to_on_mtrl_animation = 2131231320;
	public static final int btn_radio_on_mtrl = 2131231321;
	public static final int btn_radio_on_to_off_mtrl_animation = 2131231322;
	/**
	 * Gap of 115 from 2131231322 to 2131231437; the five design_ entries then run unbroken through
	 * 2131231441.
	 */
	public static final int design_fab_background = 2131231437;
	public static final int design_ic_visibility = 2131231438;
	public static final int design_ic_visibility_off = 2131231439;
	public static final int design_password_eye = 2131231440;
	public static final int design_snackbar_background = 2131231441;
	/**
	 * Gap from 2131231441 to 2131231594, and the next field jumps again to 2131231637, then to
	 * 2131231640 and 2131231651, so the icons below sit alone or in short runs of three or four.
	 */
	public static final int ic_clock_black_24dp = 2131231594;
	public static final int ic_keyboard_black_24dp = 2131231637;
	public static final int ic_m3_chip_check = 2131231640;
	public static final int ic_m3_chip_checked_circle = 2131231641;
	public static final int ic_m3_chip_close = 2131231642;
	public static final int ic_mtrl_checked_circle = 2131231651;
	public static final int ic_mtrl_chip_checked_black = 2131231652;
	public static final int ic_mtrl_chip_checked_circle = 2131231653;
	public static final int ic_mtrl_chip_close_circle = 2131231654;
	/**
	 * Gap from 2131231654 to 2131231716; the eight m3_ entries then run without a break through
	 * 2131231723.
	 */
	public static final int m3_appbar_background = 2131231716;
	public static final int m3_popupmenu_background_overlay = 2131231717;
	public static final int m3_radiobutton_ripple = 2131231718;
	public static final int m3_selection_control_ripple = 2131231719;
	public static final int m3_tabs_background = 2131231720;
	public static final int m3_tabs_line_indicator = 2131231721;
	public static final int m3_tabs_rounded_line_indicator = 2131231722;
	public static final int m3_tabs_transparent_background = 2131231723;
	/**
	 * Skips 2131231724 and 2131231725; the ten material_ entries then run from 2131231726 to
	 * 2131231735.
	 */
	public static final int material_cursor_drawable = 2131231726;
	public static final int material_ic_calendar_black_24dp = 2131231727;
	public static final int material_ic_clear_black_24dp = 2131231728;
	public static final int material_ic_edit_black_24dp = 2131231729;
	public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231730;
	public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231731;
	public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231732;
	public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231733;
	public static final int material_ic_menu_arrow_down_black_24dp = 2131231734;
	public static final int material_ic_menu_arrow_up_black_24dp = 2131231735;
	/**
	 * Gap from 2131231735 to 2131231757, after which the mtrl_ fields and navigation_empty_icon
	 * run unbroken to 2131231767.
	 */
	public static final int mtrl_dialog_background = 2131231757;
	public static final int mtrl_dropdown_arrow = 2131231758;
	public static final int mtrl_ic_arrow_drop_down = 2131231759;
	public static final int mtrl_ic_arrow_drop_up = 2131231760;
	public static final int mtrl_ic_cancel = 2131231761;
	public static final int mtrl_ic_error = 2131231762;
	public static final int mtrl_navigation_bar_item_background = 2131231763;
	public static final int mtrl_popupmenu_background = 2131231764;
	public static final int mtrl_popupmenu_background_overlay = 2131231765;
	public static final int mtrl_tabs_default_indicator = 2131231766;
	public static final int navigation_empty_icon = 2131231767;
	/**
	 * The notification_ values skip 2131231768 to 2131231772 before this field and skip 2131231780
	 * between notification_bg_normal_pressed and notification_icon_background.
	 */
	public static final int notification_action_background = 2131231773;
	public static final int notification_bg = 2131231774;
	public static final int notification_bg_low = 2131231775;
	public static final int notification_bg_low_normal = 2131231776;
	public static final int notification_bg_low_pressed = 2131231777;
	public static final int notification_bg_normal = 2131231778;
	public static final int notification_bg_normal_pressed = 2131231779;
	public static final int notification_icon_background = 2131231781;
	public static final int notification_template_icon_bg = 2131231782;
	public static final int notification_template_icon_low_bg = 2131231783;
	public static final int notification_tile_bg = 2131231784;
	public static final int notify_panel_notification_icon_bg = 2131231785;
	/**
	 * Largest jump near the end, 2131231785 to 2131231913, followed by a further jump to
	 * 2131231922 for the two tooltip frames, which close the list at 2131231923, below
	 * Integer.MAX_VALUE of 2147483647.
	 */
	public static final int test_custom_background = 2131231913;
	public static final int tooltip_frame_dark = 2131231922;
	public static final int tooltip_frame_light = 2131231923;
}
