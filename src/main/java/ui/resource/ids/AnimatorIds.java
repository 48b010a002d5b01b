/*
 * Gathers named int handles for animator resources as public static final constant variables,
 * which javac copies into each class that reads them, so a changed value reaches callers only
 * after they are recompiled; the values climb strictly in field order, keeping each one unique.
 */
package ui.resource.ids;

/**
 * Static resource ids for animator files.
 */
public final class AnimatorIds {

	/**
	 * The first three values step by one, 2130837506 to 2130837508, and the next field jumps to
	 * 2130837515, so an id here cannot be derived from its neighbour by a fixed offset.
	 */
	public static final int design_appbar_state_list_animator = 2130837506;
	public static final int design_fab_hide_motion_spec = 2130837507;
	public static final int design_fab_show_motion_spec = 2130837508;
	public static final int linear_indeterminate_line1_head_interpolator = 2130837515;
	public static final int linear_indeterminate_line1_tail_interpolator = 2130837516;
	public static final int linear_indeterminate_line2_head_interpolator = 2130837517;
	public static final int linear_indeterminate_line2_tail_interpolator = 2130837518;
	public static final int m3_btn_elevated_btn_state_list_anim = 2130837519;
	public static final int m3_btn_state_list_anim = 2130837520;
	public static final int m3_card_elevated_state_list_anim = 2130837521;
	public static final int m3_card_state_list_anim = 2130837522;
	public static final int m3_chip_state_list_anim = 2130837523;
	public static final int m3_elevated_chip_state_list_anim = 2130837524;
	public static final int mtrl_btn_state_list_anim = 2130837525;
	public static final int mtrl_btn_unelevated_state_list_anim = 2130837526;
	public static final int mtrl_card_state_list_anim = 2130837527;
	public static final int mtrl_chip_state_list_anim = 2130837528;
	public static final int mtrl_extended_fab_change_size_collapse_motion_spec = 2130837529;
	public static final int mtrl_extended_fab_change_size_expand_motion_spec = 2130837530;
	public static final int mtrl_extended_fab_hide_motion_spec = 2130837531;
	public static final int mtrl_extended_fab_show_motion_spec = 2130837532;
	public static final int mtrl_extended_fab_state_list_animator = 2130837533;
	public static final int mtrl_fab_hide_motion_spec = 2130837534;
	public static final int mtrl_fab_show_motion_spec = 2130837535;
	public static final int mtrl_fab_transformation_sheet_collapse_spec = 2130837536;
	/**
	 * Last and largest value, 2130837537, which stays below the smallest id in DrawableIds,
	 * 2131231149, so the animator and drawable sets do not overlap.
	 */
	public static final int mtrl_fab_transformation_sheet_expand_spec = 2130837537;
}
