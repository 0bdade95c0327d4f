/*
 * Checks that each layout the app source inflates contains every view the code looks up in it, and
 * that each view is of the class the code casts it to. The test first parses TABLE into the table
 * map, from a layout or @group name to its tokens. It then collects every R.layout.X name in
 * src/main/java, inflates each layout under a themed activity, and walks its tokens with check.
 * check recurses into @groups and into "x/@G" scopes, resolves ids through find and expected
 * classes through viewClass. Problems are added to failures instead of failing at once, so one run
 * reports every mismatch in a single assertion at the end.
 */
package bg.epay.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every layout the code inflates holds the views the code looks up in it, of the class the code casts them to. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * Layout (or @group) and the ids the code looks up in it; an indented line goes on with the entry above.
     * "id:Type" where the code casts to a class other than the one the prefix gives (lbl_ TextView, txf_ EditText,
     * img_ ImageView, pgb_ ProgressBar, switch_ Switch, sel_ Spinner, else View); "@G" the ids of group G,
     * "x/@G" those of G looked up inside the view x; "." the layout's root; "android:x" android.R.id.x.
     */
    private static final String TABLE = """
            @TOOLBAR img_toolbar_menu_icon img_toolbar_logo layout_toolbar_home:ViewGroup lbl_toolbar_title
                layout_toolbar_notifications:ViewGroup layout_toolbar_actions:ViewGroup
                layout_toolbar_actions_menu_container:ViewGroup layout_toolbar_actions_menu:ViewGroup
            @DRAWER layout_toolbar_drawer:ViewGroup layout_drawer layout_drawer_shroud layout_drawer_header:ViewGroup
                layout_drawer_menu:ViewGroup layout_drawer_menu__home:ViewGroup layout_drawer_menu__sales:ViewGroup
                layout_drawer_menu__payment:ViewGroup layout_drawer_menu__profile:ViewGroup img_toolbar_menu_item_icon
                lbl_toolbar_menu_item_label
            @STATUS layout_payment_status_status layout_payment_status_processing lbl_payment_status_processing
                layout_payment_status_icon img_payment_status_icon lbl_payment_status_code lbl_payment_status_text
            @SIMPLE_PREVIEW layout_payment_preview_simple_pin:ViewGroup lbl_payment_preview_simple_amount
                lbl_payment_preview_simple_tax lbl_payment_preview_simple_total
            @PAYINS layout_payins_select:RelativeLayout img_payins_pic img_payins_selected layout_payins_view:LinearLayout
                lbl_payins_name lbl_payins_type lbl_payins_expd layout_payins_status:LinearLayout lbl_payins_status
                lbl_payins_amount lbl_payins_amount_alt pgb_payins_progress img_payins_status:EpayImageView
            @HISTORY img_history_pic lbl_history_correspondent lbl_history_description lbl_history_extra lbl_history_date
                lbl_history_credit lbl_history_debit
            @BILL layout_payment_select:RelativeLayout img_payment_pic img_payment_selected layout_payment_view:LinearLayout
                lbl_payment_reciever lbl_payment_sender lbl_payment_description lbl_payment_amount lbl_payment_status
                lbl_payment_amount_total pgb_payment_progress img_payment_status:EpayImageView
            @INCASO img_incaso_pic lbl_incaso_target lbl_incaso_reason lbl_incaso_date lbl_incaso_amount lbl_incaso_status
                pgb_incaso_progress img_incaso_status:EpayImageView
            @SALE_EVENT layout_sale_event_select:RelativeLayout img_sale_event_pic img_sale_event_selected
                layout_sale_event_view:LinearLayout lbl_sale_event_name lbl_sale_event_date lbl_sale_event_addr
            @FAVOURITE img_favourites_pic lbl_favourites_name lbl_favourites_rcpt lbl_favourites_data lbl_favourites_amount
                layout_favourites_amount
            @DPASS_DIALOG lbl_dpass_dialog_name lbl_dpass_dialog_issuer lbl_dpass_dialog_code lbl_dpass_dialog_expires
                pgb_dpass_dialog_remaining
            @ALERT img_alert_icon:EpayImageView lbl_alert_message
            @USERINFO lbl_user_kin lbl_user_name lbl_user_email lbl_user_gsm img_user_pic
            @QUICK_PAYINS img_quick_payment_payins_pic img_quick_payment_payins_selected lbl_quick_payment_payins_name
                lbl_quick_payment_payins_amount
            @LIMITS txf_payins_limits_amount txf_payins_limits_amount_24h txf_payins_limits_amount_7d
                lbl_payins_limits_amount_curr lbl_payins_limits_amount_24h_curr lbl_payins_limits_amount_7d_curr
            @HOMECARD lbl_home_card_label lbl_home_card_value img_home_card_icon btn_home_card
            @PIN txf_pin_dummy lbl_pin_1 lbl_pin_2 lbl_pin_3 lbl_pin_4 lbl_pin_5 lbl_pin_6
            @DPASS_ITEM layout_dpass_data_select:RelativeLayout img_dpass_data_pic img_dpass_data_selected
                layout_dpass_data_view:LinearLayout lbl_dpass_data_issuer lbl_dpass_data_name
            @BLOCKED_ITEM layout_blocked_corr_select:RelativeLayout img_blocked_corr_pic img_blocked_corr_selected
                layout_blocked_corr_view:LinearLayout lbl_blocked_corr_name lbl_blocked_corr_kin lbl_blocked_corr_desc
            @REGBILL_ITEM layout_reg_bill_select:RelativeLayout img_reg_bill_pic img_reg_bill_selected
                layout_reg_bill_view:LinearLayout lbl_reg_bill_merc lbl_reg_bill_idn lbl_reg_bill_desc img_reg_bill_ntf
            @ICONTEXT android:icon1:EpayImageView android:text1:TextView
            dialog_approver_confirm layout_approver_confirm_form lbl_approver_confirm_message
                layout_approver_confirm_challenge:LinearLayout layout_approver_confirm_actions btn_approver_confirm_deny
                btn_approver_confirm_approve layout_approver_confirm_loading
            dialog_bill_reject btn_dialog_bill_reject_pay btn_dialog_bill_reject_corr
            dialog_cvc_input_01 txf_cvc_input_field:TextView
            dialog_decl_input_01 txf_decl_input_field:TextView
            dialog_dpass_show @DPASS_DIALOG
            dialog_home_customize sel_home_custom_card_1 sel_home_custom_card_2 sel_home_custom_card_3
                sel_home_custom_card_4
            dialog_invoice_settings lbl_invoice_settings_name lbl_invoice_settings_descr
            dialog_partial_settings txf_partial_settings_input lbl_partial_settings_input_curr
                lbl_partial_settings_min_amount lbl_partial_settings_max_amount
            dialog_promo_settings layout_promo_settings_preview layout_promo_settings_preview/@PAYINS
                txf_promo_settings_input lbl_promo_settings_input_curr switch_promo_settings layout_promo_settings_input
            dialog_single_input_01 lbl_dialog_input_title txf_dialog_input_field
            dialog_system_message layout_sysmsg_html:WebView
            dialog_view_01 layout_dialog_view_container:LinearLayout
            fragment_10digit_form layout_10digit_form_form:ViewGroup btn_10digit_form_scan txf_10digit_form_code
                btn_10digit_form_action layout_10digit_form_loading
            fragment_app_settings layout_settings_lock_delay spinner_settings_lock_delay:Spinner layout_settings_animations
                switch_settings_animations layout_settings_screenshots switch_settings_screenshots layout_settings_debug
                btn_settings_notification_display_test btn_settings_nfc_test:EpayImageView btn_settings_fiscal_messages_test
                switch_settings_debug switch_settings_test_01 switch_settings_test_02 switch_settings_test_03
                txf_settings_test_01 txf_settings_nfc_test_01
            fragment_approver_confirm layout_approver_confirm_form lbl_approver_confirm_message
                layout_approver_confirm_challenge:LinearLayout layout_approver_confirm_actions btn_approver_confirm_deny
                btn_approver_confirm_approve layout_approver_confirm_loading
            fragment_auth_dialog layout_auth_profiles_list:ViewGroup layout_auth_pin layout_auth_mode btn_auth_mode_pin
                btn_auth_mode_fp btn_auth_mode_epcard lbl_auth_action lbl_auth_message pgb_auth_loading
                layout_auth_pin_widget layout_auth_pin_widget/@PIN
            fragment_blocked_corrs_list layout_blocked_corrs_list_loading layout_blocked_corrs_list_no_data:ViewGroup
                layout_blocked_corrs_list_preview btn_blocked_corrs_delete:Button lbl_blocked_corrs_preview
                list_blocked_corrs_list:EpayListView
            fragment_document_scan layout_document_scan_step1 layout_document_scan_step2 layout_document_scan_step3
                layout_document_scan_actions video_document_scan_step3_preview:VideoView btn_document_scan_take_pic
                btn_document_scan_next img_document_scan_step1_preview img_document_scan_step2_preview
            fragment_dpass_data_form layout_dpass_data_form_form:ViewGroup txf_dpass_data_form_name txf_dpass_data_form_key
                lbl_dpass_data_form_algorithm lbl_dpass_data_form_interval lbl_dpass_data_form_digits
                layout_dpass_data_form_actions btn_dpass_data_form_add
            fragment_dpass_data_list layout_dpass_data_list_no_data:ViewGroup layout_dpass_data_list_preview
                btn_dpass_data_delete:Button lbl_dpass_data_preview list_dpass_data_list:ListView
            fragment_favourite_pay layout_favourite_form:ViewGroup txf_favourite_amount txf_favourite_reason
                img_favourite_reason_select:View lbl_favourite_amount_curr layout_favourite_preview:ViewGroup
                lbl_favourite_reason layout_favourite_preview_status layout_favourite_preview_status/@STATUS
                layout_favourite_header layout_favourite_header/@FAVOURITE layout_favourite_actions
                layout_favourite_actions_preview:ViewGroup layout_favourite_actions_preview/@SIMPLE_PREVIEW
                btn_favourite_actions_pay layout_favourite_loading
            fragment_favourites_list layout_favourites_list_loading layout_favourites_list_no_data:ViewGroup
                list_favourites_list:EpayListView
            fragment_fingerprint_settings switch_settings_fingerprints switch_settings_fingerprints_confirm
                switch_settings_fingerprints_login switch_settings_fingerprints_biometric layout_settings_fingerprints_test
                lbl_settings_fingerprints_status lbl_settings_fingerprints_descr lbl_settings_fingerprints_login_desc
                btn_settings_fingerprints_test:ImageView
            fragment_history_list layout_history_list_loading layout_history_list_no_data:ViewGroup btn_history_list_more
                list_history_list:EpayListView
            fragment_history_search layout_history_search_form_container btn_history_search_action
                layout_history_search_form:ViewGroup txf_history_search_date_from txf_history_search_date_to
                txf_history_search_amount_from txf_history_search_amount_to lbl_history_search_amount_from_curr
                lbl_history_search_amount_to_curr txf_history_search_corr txf_history_search_descr sel_history_search_pin
                sel_history_search_amount_type layout_history_search_list layout_history_search_loading
                layout_history_search_no_data:ViewGroup list_history_search:EpayListView
            fragment_history_view layout_history_view_container:LinearLayout list_history_contacts:LinearLayout
                layout_history_view_header layout_history_view_header/@HISTORY lbl_history_view_long_description
            fragment_home_screen_4 layout_home_card_1 layout_home_card_2 layout_home_card_3 layout_home_card_4
                layout_home_card_1/@HOMECARD layout_home_card_2/@HOMECARD layout_home_card_3/@HOMECARD
                layout_home_card_4/@HOMECARD layout_home_loading
            fragment_incaso_int layout_incaso_form:ViewGroup img_incaso_form_rcpt_type:EpayImageView
                img_incaso_form_rcpt_select:View img_incaso_form_reason_select:View txf_incaso_form_rcpt
                txf_incaso_form_amount txf_incaso_form_reason txf_incaso_form_invoice txf_incaso_form_desc
                lbl_incaso_form_amount_curr layout_incaso_actions btn_incaso_act_add layout_incaso_loading
            fragment_incaso_list layout_incaso_list_loading layout_incaso_list_no_data:ViewGroup
                list_incaso_list:EpayListView
            fragment_incaso_view layout_incaso_view_loading layout_incaso_view_container:ViewGroup layout_incaso_view_code
                layout_incaso_view_header layout_incaso_view_header/@INCASO layout_incaso_view_status
                layout_incaso_view_status/@STATUS img_incaso_view_qr lbl_incaso_view_10d lbl_incaso_view_ref_no
                lbl_incaso_view_long_desc layout_incaso_view_actions btn_incaso_view_act_state:Button
                btn_incaso_view_act_cancel
            fragment_login_screen layout_login_top btn_action_qr_scan btn_action_dpass layout_login_bottom
                layout_login_bottom_has_token btn_action_login layout_login_bottom_no_token btn_action_register
                lbl_app_version btn_action_lang_change:TextView btn_action_env_change:TextView layout_login_loading
            fragment_merc_term layout_merc_term_input_container layout_merc_term_amount layout_merc_term_invoice
                layout_merc_term_voucher layout_merc_term_total layout_merc_term_reward txf_merc_term_amount
                txf_merc_term_voucher txf_merc_term_invoice lbl_merc_term_total lbl_merc_term_reward
                layout_merc_term_form_payment layout_merc_term_status layout_merc_term_status/@STATUS img_merc_term_qr
                layout_merc_term_form_confirm btn_merc_term_confirm_pay:Button btn_merc_term_confirm_cancel:Button
                layout_merc_term_loading
            fragment_nfc_settings switch_settings_nfc switch_settings_nfc_login layout_settings_nfc_test
                lbl_settings_nfc_status lbl_settings_nfc_descr lbl_settings_nfc_login_desc btn_settings_nfc_test:ImageView
            fragment_pay5_loyal layout_pay5_loyal_identify_button:ViewGroup btn_pay5_loyal_identify_qr
                btn_pay5_loyal_identify_scan layout_pay5_loyal_identify_qr:ViewGroup img_pay5_loyal_identify_qr
                lbl_pay5_loyal_identify_expire layout_pay5_loyal_loading
            fragment_payins_dialog layout_payins_dialog_error layout_payins_dialog_error/@ALERT list_payins_dialog:ListView
            fragment_payins_list layout_payins_list_no_data:ViewGroup layout_payins_list_preview btn_payins_preview:Button
                lbl_payins_preview layout_payins_list_loading list_payins_list:EpayListView
            fragment_payins_view layout_payins_view_loading layout_payins_view_container:ViewGroup layout_payins_view_name
                btn_payins_view_name_edit lbl_payins_view_name lbl_payins_view_name_product lbl_payins_view_name_ref
                lbl_payins_view_name_expd layout_payins_view_account lbl_payins_view_account lbl_payins_view_account_sub
                layout_payins_view_account_currency lbl_payins_view_currency layout_payins_view_status
                switch_payins_view_blocked layout_payins_view_actions:LinearLayout
            fragment_payins_view_limits layout_payins_view_limits_loading layout_payins_view_limits_container:ViewGroup
                layout_payins_view_limits_pins layout_payins_view_limits_pins/@PAYINS layout_payins_view_limits
                btn_payins_view_limits_pos:Button btn_payins_view_limits_atm:Button layout_payins_view_limits_pos
                layout_payins_view_limits_atm layout_payins_view_limits_pos/@LIMITS layout_payins_view_limits_atm/@LIMITS
                layout_payins_view_limits_actions btn_payins_view_limits_action_cancel:Button
                btn_payins_view_limits_action_save:Button
            fragment_paylogin_form layout_paylogin_pay5:ViewGroup layout_paylogin_pay5_status
                layout_paylogin_pay5_status/@STATUS layout_paylogin_pay5_header layout_paylogin_pay5_header/@HISTORY
                layout_paylogin_pay5_payins layout_paylogin_pay5_payins/@PAYINS layout_paylogin_actions
                layout_paylogin_act_preview:ViewGroup btn_paylogin_act_pay layout_paylogin_loading
                layout_paylogin_nodata:ViewGroup
            fragment_pending_payment_list layout_pending_payments_loading layout_pending_payments_no_data:ViewGroup
                layout_pending_payments_actions layout_pending_payments_preview:ViewGroup
                layout_pending_payments_preview/@SIMPLE_PREVIEW btn_pending_payments_pay list_pending_payments:EpayListView
            fragment_pending_payment_view layout_payment_view_container:ViewGroup layout_payment_view_header
                layout_payment_view_header/@BILL layout_payment_view_status layout_payment_view_status/@STATUS
                lbl_payment_view_long_description list_payment_contacts:LinearLayout
                layout_payment_view_invoices:LinearLayout list_payment_view_invoices:RecyclerView
                layout_payment_view_actions btn_payment_view_act_pay:Button btn_payment_view_act_delete:Button
                layout_payment_view_act_preview:ViewGroup layout_payment_view_act_preview/@SIMPLE_PREVIEW
                layout_payment_view_set_container btn_payment_view_set_settings layout_payment_view_loading
            fragment_profile_pic_view layout_profile_pic_loading layout_profile_pic_scroll:ScrollView
                layout_profile_pic_edit_bounds:EpayScaleBoundsView layout_profile_pic_edit_actions:ViewGroup
                btn_profile_pic_edit_rotate btn_profile_pic_edit_scale btn_profile_pic_edit_done btn_profile_pic_edit_cancel
                layout_profile_pic_actions btn_profile_pic_action img_profile_pic_preview
            fragment_profile_view layout_user_profile_loading list_user_profile_menu:ListView
            fragment_qr_scanner surf_qr_scanner_preview:SurfaceView layout_qr_scanner_bounds:EpayScaleBoundsView
            fragment_quick_payment layout_quick_payment_container:ViewGroup layout_quick_payment_view
                img_quick_payment_header_pic lbl_quick_payment_header_merchant lbl_quick_payment_header_description
                lbl_quick_payment_header_amount layout_quick_payment_payins list_quick_payment_payins:ListView
                layout_quick_payment_payins_alert lbl_alert_message layout_quick_payment_status
                layout_quick_payment_status/@STATUS layout_quick_payment_status_amount_get
                lbl_quick_payment_status_amount_get layout_quick_payment_promo switch_quick_payment_payins_use
                layout_quick_payment_promo/@QUICK_PAYINS layout_quick_payment_actions btn_quick_payment_cancel
                btn_quick_payment_pay layout_quick_payment_loading
            fragment_reg_bills_list layout_reg_bills_list_loading layout_reg_bills_list_no_data:ViewGroup
                layout_reg_bills_list_preview btn_reg_bills_delete:Button lbl_reg_bills_preview
                list_reg_bills_list:EpayListView
            fragment_reg_bills_mercs layout_reg_bills_mercs_loading layout_reg_bills_mercs_actions
                layout_reg_bills_mercs_no_data:ViewGroup list_reg_bills_mercs_merchants:ListView
                list_reg_bills_mercs_categories:ListView txf_reg_bills_mercs_search_box
            fragment_reg_bills_view layout_reg_bill_view_container:LinearLayout img_reg_bill_view_merchant_pic
                lbl_reg_bill_view_merchant_name lbl_reg_bill_view_merchant_desc txf_reg_bill_view_idn
                txf_reg_bill_view_alias switch_reg_bill_view_ntf list_reg_bill_view_contacts:LinearLayout
                layout_reg_bill_view_loading layout_reg_bill_view_actions btn_reg_bill_view_action_01:Button
            fragment_sale_events_list layout_sale_events_list_loading layout_sale_events_list_no_data:ViewGroup
                list_sale_events_list:EpayListView
            fragment_sale_events_view layout_sale_events_view_container:LinearLayout
                list_sale_events_view_last_checks:ListView layout_sale_events_view_header
                layout_sale_events_view_header/@SALE_EVENT layout_sale_events_view_last_checks
                layout_sale_events_view_no_data:ViewGroup layout_sale_events_view_actions:LinearLayout
                btn_sale_events_view_ticket_checkin btn_sale_events_view_ticket_checkout txf_sale_events_view_ticket_input
                btn_sale_events_view_ticket_scan layout_sale_events_view_loading
            fragment_splash_screen layout_splash_loading
            fragment_supply_micro layout_supply_form:ViewGroup txf_supply_form_amount lbl_supply_form_amount_curr
                sel_supply_form_pin layout_supply_preview:ViewGroup layout_supply_preview_status
                layout_supply_preview_status/@STATUS layout_supply_preview_rcv layout_supply_preview_rcv/@PAYINS
                layout_supply_actions layout_supply_act_preview:ViewGroup layout_supply_act_preview/@SIMPLE_PREVIEW
                btn_supply_act_pay layout_supply_loading
            fragment_terms_agreement layout_terms_loading btn_terms_accept btn_terms_deny layout_terms_body:WebView
            fragment_vignette_form layout_vinetki_category layout_vinetki_category_list:ListView layout_vinetki_form
                txf_vinetki_form_date txf_vinetki_form_idn txf_vinetki_form_amount lbl_vinetki_form_amount_curr
                layout_vinetki_form_category layout_vinetki_form_category/@ICONTEXT layout_vinetki_form_container:ViewGroup
                sel_vinetki_form_country sel_vinetki_form_type layout_vinetki_preview layout_vinetki_preview_status
                layout_vinetki_preview_status/@STATUS layout_vinetki_preview_head layout_vinetki_preview_head/@HISTORY
                lbl_vinetki_preview_category lbl_vinetki_preview_type lbl_vinetki_preview_country lbl_vinetki_preview_idn
                lbl_vinetki_preview_valid layout_vinetki_preview_container:ViewGroup layout_vinetki_preview_form
                layout_vinetki_preview_desc lbl_vinetki_preview_desc layout_vinetki_actions
                layout_vinetki_act_preview:ViewGroup layout_vinetki_act_preview/@SIMPLE_PREVIEW btn_vinetki_act_pay
                layout_vinetki_loading
            fragment_virtual_card layout_virtual_card_form:ViewGroup txf_virtual_card_name layout_virtual_card_limits
                layout_payins_limits_amount layout_payins_limits_amount_24h layout_payins_limits_amount_7d
                layout_virtual_card_form/@LIMITS layout_virtual_card_type:RadioGroup radio_virtual_card_onetime:RadioButton
                radio_virtual_card_longterm:RadioButton sel_virtual_card_account layout_virtual_card_actions
                btn_virtual_card_issue txf_virtual_card_terms_link:View chk_virtual_card_terms:CheckBox
                layout_virtual_card_loading
            fragment_web_page web_page:WebView web_dpass web_dpass/@DPASS_DIALOG layout_web_page_loading
            fragment_wire_transfer layout_wire_form:ViewGroup txf_wire_form_rcpt:TextView txf_wire_form_amount
                txf_wire_form_reason:TextView txf_wire_form_desc:TextView lbl_wire_form_amount_curr
                img_wire_form_rcpt_type:EpayImageView img_wire_form_rcpt_select:View img_wire_form_reason_select:View
                layout_wire_preview:ViewGroup layout_wire_preview_status layout_wire_preview_status/@STATUS
                lbl_wire_preview_rcpt_01 lbl_wire_preview_rcpt_02 lbl_wire_preview_rcpt_amount lbl_wire_preview_sender
                layout_wire_preview_sender_toggle lbl_wire_preview_reason lbl_wire_preview_desc
                tgl_wire_preview_sender_pic:ToggleButton tgl_wire_preview_sender_name:ToggleButton
                tgl_wire_preview_sender_email:ToggleButton tgl_wire_preview_sender_phone:ToggleButton
                img_wire_preview_sender_pic lbl_wire_preview_sender_name lbl_wire_preview_sender_email
                lbl_wire_preview_sender_phone layout_wire_actions layout_wire_act_preview:ViewGroup
                layout_wire_act_preview/@SIMPLE_PREVIEW btn_wire_act_pay layout_wire_loading
            include_alert_message @ALERT
            include_epaylist_header_01 layout_epaylist_header lbl_epaylist_header img_epaylist_header
            include_payment_preview_head lbl_payment_preview_head_payins:View
            include_payment_preview_pin img_payment_preview_pin_icon:EpayImageView lbl_payment_preview_pin_label
                lbl_payment_preview_pin_tax lbl_payment_preview_pin_amount lbl_payment_preview_pin_tax_alt
                lbl_payment_preview_pin_amount_alt
            include_payment_preview_simple_pin img_payment_preview_simple_pin_icon:EpayImageView
                lbl_payment_preview_simple_pin_label
            include_payment_preview_total lbl_payment_preview_total_tax lbl_payment_preview_total_amount
                lbl_payment_preview_total_tax_alt lbl_payment_preview_total_amount_alt
            item_blocked_corr_preview @BLOCKED_ITEM
            item_button_list_02 .:TextView
            item_container_01 layout_item_container:FrameLayout
            item_dpass_data_preview @DPASS_ITEM
            item_favourites_preview @FAVOURITE
            item_floating_action_01 img_floating_action_icon
            item_gridded_action_01 btn_gridded_action:ImageView lbl_gridded_action
            item_gridded_action_02 btn_gridded_action:ImageView lbl_gridded_action
            item_history_preview @HISTORY
            item_incaso_preview @INCASO
            item_language_pick lbl_language_pick_name img_language_pick_flag
            item_payins_preview @PAYINS
            item_payment_invoice lbl_payment_invoice_reciever lbl_payment_invoice_amount img_payment_invoice_pic
                img_payment_invoice_selected layout_payment_invoice_select layout_payment_invoice_view
            item_payment_preview @BILL
            item_profile_menu img_profile_menu_icon:EpayImageView lbl_profile_menu_name
            item_quick_payment_payins @QUICK_PAYINS lbl_quick_payment_payins_tax
            item_reg_bill_preview @REGBILL_ITEM
            item_reg_bills_category lbl_reg_bills_merc_category
            item_reg_bills_merc img_reg_bills_merc_img lbl_reg_bills_merc_name lbl_reg_bills_merc_info
            item_sale_event_preview @SALE_EVENT
            item_sale_event_ticket_check layout_item_sale_event_ticket_check_container img_item_sale_event_ticket_check_icon
                lbl_item_sale_event_ticket_check_code lbl_item_sale_event_ticket_check_type
                layout_item_sale_event_ticket_check_date lbl_item_sale_event_ticket_check_date
                lbl_item_sale_event_ticket_check_info layout_item_sale_event_ticket_check_seat
                lbl_item_sale_event_ticket_check_row lbl_item_sale_event_ticket_check_seat
                lbl_item_sale_event_ticket_check_entry
            item_simple_list_01 android:text1:TextView
            item_simple_list_02 @ICONTEXT
            item_simple_list_04 @ICONTEXT
            item_user_contact img_contact_pic:EpayImageView lbl_contact_name img_contact_selected
            item_user_profile lbl_user_name img_user_pic img_user_selected
            item_user_profile_add
            item_view_row_01 lbl_view_row_label lbl_view_row_value
            layout_dialog_activity root_fragment_container:ViewGroup root_insets_consumer
            layout_plain_activity root_fragment_container:ViewGroup root_insets_consumer
            layout_toolbar_activity root_fragment_container:ViewGroup root_insets_consumer layout_activity_toolbar
                layout_activity_toolbar/@TOOLBAR
            layout_toolbar_activity_drawer root_fragment_container:ViewGroup root_insets_consumer layout_activity_toolbar
                layout_activity_drawer_interceptor layout_activity_toolbar/@TOOLBAR layout_activity_toolbar/@DRAWER
            toolbar_action_menu_item img_toolbar_action_item_icon
            toolbar_drawer_header @USERINFO
            toolbar_drawer_menu_item img_toolbar_menu_item_icon lbl_toolbar_menu_item_label
            toolbar_drawer_menu_separator
            """;

    /**
     * Maps the first underscore-separated part of an id to the simple class name expected when the
     * token names no class. For example, "lbl_payins_name" gives "lbl", so TextView is expected.
     * Prefixes missing from the map, such as layout_, btn_ or spinner_, fall back to View, which
     * every view satisfies; that is why spinner_settings_lock_delay states its class explicitly.
     */
    private static final Map<String, String> PREFIX_TYPES = Map.of("lbl", "TextView", "txf", "EditText",
            "img", "ImageView", "pgb", "ProgressBar", "switch", "Switch", "sel", "Spinner");
    /**
     * viewClass tries these packages in this order and takes the first where the simple name
     * loads. For example, "WebView" is missed in android.widget and android.view and found in
     * android.webkit. Custom names such as EpayListView are looked for in bg.epay.app.widgets, and
     * RecyclerView in the androidx package. A simple name that exists in two of these packages
     * resolves to the earlier one.
     */
    private static final String[] PACKAGES = { "android.widget.", "android.view.", "android.webkit.",
            "bg.epay.app.widgets.", "androidx.recyclerview.widget." };

    /**
     * Keys are layout names and "@"-prefixed group names, exactly as the first token of a
     * top-level TABLE line; each value holds the rest of that line plus all its continuation
     * lines. It must be filled before check runs, since check looks groups and scopes up here.
     */
    private final Map<String, List<String>> table = new HashMap<>();
    /**
     * One message per problem, each starting with the layout name or the "layout/scope" path where
     * it was found.
     */
    private final List<String> failures = new ArrayList<>();

    /**
     * Declares Exception because referencedLayouts reads files and R lookups go through
     * reflection; errors from either end the test rather than being recorded.
     */
    @Test
    public void layoutsHoldTheViewsTheCodeLooksUp() throws Exception {
        // The list of the entry being built, which indented lines extend. It is null until the
        // first top-level line, so TABLE must not begin with an indented line.
        List<String> entry = null;
        // The text block's common indentation is stripped, so top-level lines start at column 0
        // while continuation lines keep their four extra spaces. The trailing newline before the
        // closing quotes yields no empty last element, because split drops trailing empty strings.
        for (String line : TABLE.split("\n")) {
            // trim comes first because a leading space would otherwise make split("\\s+") return
            // an empty first token.
            List<String> tokens = new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
            // A continuation line is recognised only by its leading space; its tokens all belong
            // to the entry above, with no key of their own.
            if (line.startsWith(" ")) {
                // Adding to entry also changes the list already stored in table, because both
                // refer to the same object.
                entry.addAll(tokens);
            } else {
                // The first token becomes the key and the rest a fresh mutable list that later
                // continuation lines extend. A line with only a name, such as
                // item_user_profile_add, maps to an empty list, so that layout only has to
                // inflate. A repeated key would replace the earlier entry.
                table.put(tokens.get(0), entry = new ArrayList<>(tokens.subList(1, tokens.size())));
            }
        }

        // The activity is built but not driven through its lifecycle. It only serves as the
        // Context for inflating.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The app theme is applied so that theme attributes used by the layouts resolve while
        // inflating.
        activity.setTheme(R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The names come sorted, so failures are reported in alphabetical order of layout. Table
        // entries never referenced from the source are not checked, and groups are checked only
        // through the layouts and scopes that use them.
        for (String layout : referencedLayouts()) {
            // A layout the code inflates but the table lacks is itself a failure. This keeps the
            // table in step with the source.
            if (!table.containsKey(layout)) {
                failures.add(layout + ": not in the table");
                // Without an entry there are no tokens to check, so the layout is not inflated.
                continue;
            }
            // Holds the inflated root, which check searches.
            View root;
            // Inflation is attempted per layout so one broken layout is recorded and the loop
            // moves on.
            try {
                // The R.layout field of that name gives the resource id. The FrameLayout parent
                // lets the root's layout_ attributes be read into layout params, while
                // attachToRoot false returns the root itself, unattached.
                root = inflater.inflate(R.layout.class.getField(layout).getInt(null), new FrameLayout(activity), false);
            } catch (Exception | Error e) {
                // Error is caught along with Exception so that a failure raised as an Error while
                // inflating one layout is recorded like any other, instead of ending the whole
                // run.
                failures.add(layout + ": does not inflate: " + e);
                // A layout that does not inflate has no views to look for, so its tokens are
                // skipped.
                continue;
            }
            // The layout name starts the "where" path that nested scopes extend.
            check(layout, root, table.get(layout));
        }
        // The message gives the count, then one failure per line; an empty list passes.
        assertTrue(failures.size() + " failures:\n" + String.join("\n", failures), failures.isEmpty());
    }

    /** The app layouts named as R.layout.X in src/main/java, outside the R classes. */
    private static TreeSet<String> referencedLayouts() throws Exception {
        // A TreeSet drops layouts referenced more than once and keeps the names sorted.
        TreeSet<String> names = new TreeSet<>();
        // The lookbehind rejects a word character or dot just before R. So "android.R.layout.x" or
        // a fully qualified "app.R.layout.x" does not match, and only bare R.layout references do.
        // For "inflate(R.layout.item_payins_preview, parent)" group 1 is "item_payins_preview".
        Pattern ref = Pattern.compile("(?<![\\w.])R\\.layout\\.(\\w+)");
        // The path is relative, so it resolves against the working directory and the test expects
        // to run from the module directory. The stream holds directory handles and is closed by
        // try-with-resources.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            // Casting the stream's iterator method to Iterable allows a plain for-each, so
            // IOException from readString propagates directly rather than inside a lambda.
            for (Path file : (Iterable<Path>) files::iterator) {
                // Path.endsWith compares whole name elements, so this skips only files named
                // exactly R.java, not ones whose names merely end in those letters.
                if (!file.toString().endsWith(".java") || file.endsWith("R.java")) continue;
                // Whole files are matched as text, so a reference inside a comment or string
                // literal counts the same as one in code.
                Matcher m = ref.matcher(Files.readString(file));
                while (m.find()) names.add(m.group(1));
            }
        }
        // May be empty if no file matches, in which case the loop checks nothing and the test
        // passes.
        return names;
    }

    private void check(String where, View in, List<String> tokens) {
        for (String token : tokens) {
            // A slash past the first character marks a scoped token such as
            // "layout_supply_preview_rcv/@PAYINS". A token starting with "@" is handled first, so
            // any slash inside it does not matter.
            int slash = token.indexOf('/');
            // The group's ids are looked up in the same view as the token. The group must exist in
            // table, since its list is iterated directly.
            if (token.startsWith("@")) {
                check(where, in, table.get(token));
            } else if (slash > 0) {
                // For a scoped token, the scope view is found first, and the group is then
                // searched only within it.
                View scope = find(where, in, token.substring(0, slash));
                // If the scope is missing, find has already recorded it and the group inside is
                // skipped. The path grows, for example to
                // "fragment_merc_term/layout_merc_term_status", and the part after the slash,
                // "@STATUS", is used as the table key as it stands.
                if (scope != null) check(where + "/" + token.substring(0, slash), scope, table.get(token.substring(slash + 1)));
            } else {
                // For example, "android:text1:TextView" splits into three parts,
                // "layout_toolbar_home:ViewGroup" into two, and "lbl_payins_name" into one.
                String[] parts = token.split(":");
                // "android" as the first part means the id is looked up in android.R.id instead of
                // the app's R.id.
                boolean framework = parts[0].equals("android");
                // For framework ids the name is the second part; otherwise it is the first.
                String name = parts[framework ? 1 : 0];
                // An extra part past the name is the explicit class. Otherwise the prefix decides:
                // "txf_pin_dummy" gives "txf", so EditText. "android:icon1" with no class gives
                // the prefix "icon1", which is not mapped, so View.
                String type = parts.length > (framework ? 2 : 1) ? parts[parts.length - 1]
                        : PREFIX_TYPES.getOrDefault(name.split("_")[0], "View");
                // "." stands for the root itself, which ".:TextView" requires to be a TextView.
                // Framework names get their "android:" prefix back so find searches android.R.id.
                View view = name.equals(".") ? in : find(where, in, framework ? "android:" + name : name);
                // A null view was already recorded by find. isInstance accepts subclasses, so an
                // EditText passes where TextView is expected. An unknown class name makes
                // viewClass throw, which ends the test at once instead of adding a failure.
                if (view != null && !viewClass(type).isInstance(view)) {
                    // The message names the actual class found next to the one expected.
                    failures.add(where + ": " + name + " is " + view.getClass().getSimpleName() + ", the code casts it to " + type);
                }
            }
        }
    }

    /**
     * Resolves a name to a view under "in", recording a failure and returning null if it cannot.
     * Callers skip a null result without adding another message.
     */
    private View find(String where, View in, String name) {
        // Reflection on the generated id classes turns the name into the int id that findViewById
        // needs.
        try {
            // An "android:" prefix selects the framework id class; any other name is looked up in
            // the app's R.id.
            Class<?> ids = name.startsWith("android:") ? android.R.id.class : R.id.class;
            // With no colon, indexOf returns -1 and the whole name is used; "android:text1"
            // becomes "text1". findViewById also matches "in" itself and otherwise returns the
            // first match among its descendants.
            View view = in.findViewById(ids.getField(name.substring(name.indexOf(':') + 1)).getInt(null));
            // The id exists in R but this layout or scope has no view with it.
            if (view == null) failures.add(where + ": no " + name);
            // May be null; callers skip a null view because the failure has already been recorded.
            return view;
        } catch (ReflectiveOperationException e) {
            // A missing field means no layout declares this id at all, which is reported apart
            // from a view merely absent from this layout.
            failures.add(where + ": no id " + name + " in R");
            // Returning null keeps a scoped token from being searched inside a view that does not
            // exist.
            return null;
        }
    }

    /**
     * Loads the class for a simple name by trying each package in PACKAGES in order.
     */
    private static Class<?> viewClass(String simpleName) {
        // The order of PACKAGES decides which class wins when a simple name exists in more than
        // one package.
        for (String pkg : PACKAGES) {
            // Class.forName loads and initialises the class on the first hit.
            try {
                // The first package that holds the name returns at once, so later packages are not
                // tried.
                return Class.forName(pkg + simpleName);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        // Thrown rather than added to failures: a class name that no package holds stops the test
        // at once, pointing at the token that names it.
        throw new AssertionError("unknown view class " + simpleName);
    }
}
