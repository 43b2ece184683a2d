/*
 * Integer constants that the fingerprint code passes to Context.getString to look up the
 * permission name, the two system service names, the key alias and the cipher settings it needs at
 * runtime. Every value must match a string resource in the running app, because getString throws
 * Resources.NotFoundException for an id it cannot resolve. CryptoResourceIds reads four of these
 * constants under shorter names.
 */
package app.fingerprint;

/**
 * Resource ids used by the fingerprint module.
 */
public final class ResourceIds {

  /**
   * FingerprintAuthenticator resolves this to the permission name it checks with
   * ContextCompat.checkSelfPermission, both before deciding the platform path is usable and again
   * right before starting it.
   */
  public static final int permission_use_fingerprint = 2131755386;
  /**
   * Resolved to the service name handed to getSystemService for FingerprintManager; if the name
   * does not resolve to a service, the lookup yields null and canUseFingerprint reports false.
   */
  public static final int fingerprint_service = 2131755365;
  /**
   * Resolved to the service name for KeyguardManager, whose isKeyguardSecure result is one of the
   * four conditions canUseFingerprint requires.
   */
  public static final int keyguard_service = 2131755375;
  /**
   * Resolved once in the FingerprintAuthenticator constructor to the alias under which the
   * keystore key is generated and later looked up.
   */
  public static final int watchguard_fingerprint_key = 2131755420;
  /**
   * This id and the next three feed CryptoResourceIds, and the four resolved strings together pick
   * the key algorithm, cipher transformation and keystore provider.
   */
  public static final int algorithmStringId = 2131755421;
  public static final int paddingStringId = 2131755422;
  public static final int blockModeStringId = 2131755423;
  public static final int providerStringId = 2131755424;
  /**
   * The constants from here to the end are plain resource ids with no logic attached; keep each
   * value equal to the id of the resource its name refers to.
   */
  public static final int abc_action_bar_home_description = 2131755121;
  public static final int abc_action_bar_up_description = 2131755122;
  public static final int abc_action_menu_overflow_description = 2131755123;
  public static final int abc_action_mode_done = 2131755124;
  public static final int abc_activity_chooser_view_see_all = 2131755125;
  public static final int abc_activitychooserview_choose_application = 2131755126;
  public static final int abc_capital_off = 2131755127;
  public static final int abc_capital_on = 2131755128;
  public static final int abc_font_family_body_1_material = 2131755129;
  public static final int abc_font_family_body_2_material = 2131755130;
  public static final int abc_font_family_button_material = 2131755131;
  public static final int abc_font_family_caption_material = 2131755132;
  public static final int abc_font_family_display_1_material = 2131755133;
  public static final int abc_font_family_display_2_material = 2131755134;
  public static final int abc_font_family_display_3_material = 2131755135;
  public static final int abc_font_family_display_4_material = 2131755136;
  public static final int abc_font_family_headline_material = 2131755137;
  public static final int abc_font_family_menu_material = 2131755138;
  public static final int abc_font_family_subhead_material = 2131755139;
  public static final int abc_font_family_title_material = 2131755140;
  public static final int abc_menu_alt_shortcut_label = 2131755141;
  public static final int abc_menu_ctrl_shortcut_label = 2131755142;
  public static final int abc_menu_delete_shortcut_label = 2131755143;
  public static final int abc_menu_enter_shortcut_label = 2131755144;
  public static final int abc_menu_function_shortcut_label = 2131755145;
  public static final int abc_menu_meta_shortcut_label = 2131755146;
  public static final int abc_menu_shift_shortcut_label = 2131755147;
  public static final int abc_menu_space_shortcut_label = 2131755148;
  public static final int abc_menu_sym_shortcut_label = 2131755149;
  public static final int abc_prepend_shortcut_label = 2131755150;
  public static final int abc_search_hint = 2131755151;
  public static final int abc_searchview_description_clear = 2131755152;
  public static final int abc_searchview_description_query = 2131755153;
  public static final int abc_searchview_description_search = 2131755154;
  public static final int abc_searchview_description_submit = 2131755155;
  public static final int abc_searchview_description_voice = 2131755156;
  public static final int abc_shareactionprovider_share_with = 2131755157;
  public static final int abc_shareactionprovider_share_with_application = 2131755158;
  public static final int abc_toolbar_collapse_description = 2131755159;
  public static final int app_name = 2131755171;
  public static final int appbar_scrolling_view_behavior = 2131755172;
  public static final int bottom_sheet_behavior = 2131755174;
  public static final int character_counter_content_description = 2131755175;
  public static final int character_counter_pattern = 2131755176;
  public static final int fab_transformation_scrim_behavior = 2131755362;
  public static final int fab_transformation_sheet_behavior = 2131755363;
  public static final int hide_bottom_view_on_scroll_behavior = 2131755374;
  public static final int mtrl_chip_close_icon_content_description = 2131755379;
  public static final int password_toggle_content_description = 2131755381;
  public static final int path_password_eye = 2131755382;
  public static final int path_password_eye_mask_strike_through = 2131755383;
  public static final int path_password_eye_mask_visible = 2131755384;
  public static final int path_password_strike_through = 2131755385;
  public static final int search_menu_title = 2131755388;
  public static final int status_bar_notification_info_overflow = 2131755389;
}
