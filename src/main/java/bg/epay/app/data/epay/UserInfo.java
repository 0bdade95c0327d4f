/*
 * Parses a user-session payload, given as a Safe.Hash, into profile data, login extras, payment
 * instruments, reasons, user groups, terms to show and a permission map, then builds the
 * navigation drawer from that state. The constructor reads each section on its own, so any section
 * may be missing and its field then stays null. Permission lookups check the server map first and
 * then a static table of defaults that are all allowed. getMenu builds the drawer once from groups
 * and permissions and caches both the menu and the set of reachable Navigation values, which
 * checkNavigation reuses. The static recreate methods let callers replace instruments or reasons
 * later.
 */
package bg.epay.app.data.epay;

import android.util.SparseBooleanArray;

import bg.epay.app.R;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.Constants.Navigation;
import bg.epay.app.utils.IndexedList;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayToolbar.DrawerItem;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Every nested type has a private constructor, so Permission, Menu, Terms, Extra and Data objects
 * are only created by this class.
 */
public final class UserInfo
{
	/**
	 * Top-level keys of the payload read by the constructor; each names an optional section.
	 */
	public static final String
		KEY_STATUS              = "status",
		KEY_REASONS             = "reasons",
		KEY_EXTRA               = "extra",
		KEY_USER_INFO           = "userinfo",
		KEY_PAYMENT_INSTRUMENTS = "payment_instruments",
		KEY_PERMISSIONS         = "permissions",
		KEY_USER_GROUPS         = "usergroups",
		KEY_SHOW_TERMS          = "show_terms";
	
	/**
	 * Permission names as the server sends them. Every value here is lower-case, which matters
	 * because the constructor lower-cases incoming keys before storing them, so lookups with these
	 * constants match whatever casing the server used.
	 */
	public static final String
		PERMISSION_deauthorize              = "deauthorize",
		PERMISSION_balance                  = "balance",
		PERMISSION_pins                     = "pins",
		PERMISSION_pending                  = "pending",
		PERMISSION_sent                     = "sent",
		PERMISSION_favs                     = "favs",
		PERMISSION_bills_add                = "bills_add",
		PERMISSION_bills_delete             = "bills_delete",
		PERMISSION_bills_edit               = "bills_edit",
		PERMISSION_bills_merchants          = "bills_merchants",
		PERMISSION_bills_view               = "bills_view",
		PERMISSION_history                  = "history",
		PERMISSION_history_search           = "history_search",
		PERMISSION_epcard_permissions       = "epcard_permissions",
		PERMISSION_epcard_block             = "epcard_block",
		PERMISSION_epcard_unblock           = "epcard_unblock",
		PERMISSION_epcard_limits            = "epcard_limits",
		PERMISSION_epcard_limits_save       = "epcard_limits_save",
		PERMISSION_epcard_name_save         = "epcard_name_save",
		PERMISSION_bills_pay                = "bills_pay",
		PERMISSION_payment_init             = "payment_init",
		PERMISSION_payments_state           = "payments_state",
		PERMISSION_payment_check            = "payment_check",
		PERMISSION_fav_pay                  = "fav_pay",
		PERMISSION_fav_state                = "fav_state",
		PERMISSION_send_money_10d           = "send_money_10d",
		PERMISSION_send_money               = "send_money",
		PERMISSION_send_self                = "send_self",
		PERMISSION_send_status              = "send_status",
		PERMISSION_request_money            = "request_money",
		PERMISSION_request_status           = "request_status",
		PERMISSION_get_code_10d             = "get_code_10d",
		PERMISSION_status_10d               = "status_10d",
		PERMISSION_bills_check              = "bills_check",
		PERMISSION_bills_reject             = "bills_reject",
		PERMISSION_request_cancel           = "request_cancel",
		PERMISSION_card_verify_wv           = "card_verify_wv",
		PERMISSION_card_add_wv              = "card_add_wv",
		PERMISSION_event_ticket_checkout    = "checkout_event_ticket",
		PERMISSION_event_ticket_check       = "check_event_ticket",
		PERMISSION_events_get               = "get_events",
		PERMISSION_pay5_user_identify       = "pay5_user_identify",
		PERMISSION_pay5_user_init           = "pay5_user_init",
		PERMISSION_pay5_user_state          = "pay5_user_state",
		PERMISSION_pay5_user_validate       = "pay5_user_validate",
		PERMISSION_pay5_user_claim          = "pay5_user_claim",
		PERMISSION_pay5_user_pay            = "pay5_user_pay",
		PERMISSION_pay5_term_identify       = "pay5_term_identify",
		PERMISSION_pay5_term_open           = "pay5_term_open",
		PERMISSION_pay5_term_close          = "pay5_term_close",
		PERMISSION_pay5_term_pay            = "pay5_term_pay",
		PERMISSION_pay5_term_state          = "pay5_term_state",
		PERMISSION_pay5_term_init           = "pay5_term_init",
		PERMISSION_virtual_card_view        = "virtual_card_info",
		PERMISSION_virtual_card_add         = "virtual_card_new",
		PERMISSION_virtual_card_edit        = "virtual_card_update",
		PERMISSION_virtual_card_singleuse   = "virtual_card_singleuse",
		PERMISSION_virtual_card             = "virtual_card",
		PERMISSION_sys_msgs                 = "sys_msgs",
		PERMISSION_sys_msgs_mark            = "sys_msgs_mark",
		PERMISSION_sys_terms_mark           = "sys_terms_mark",
		PERMISSION_vignette_check           = "vignette_check",
		PERMISSION_vignette_state           = "vignette_state",
		PERMISSION_vignette_categories      = "vignette_categories",
		PERMISSION_vignette_countries       = "vignette_countries",
		PERMISSION_vignette_pay             = "vignette_pay",
		PERMISSION_blocked_add              = "blocked_add",
		PERMISSION_blocked_list             = "blocked_list",
		PERMISSION_blocked_remove           = "blocked_remove",
		PERMISSION_pic_upload               = "pic_upload",
		PERMISSION_pic_remove               = "pic_remove",
		PERMISSION_online_ident_wv          = "online_ident_wv",
		PERMISSION_upgrade_profile_wv       = "upgrade_profile_wv",
		PERMISSION_bank_trans_wv            = "bank_trans_wv",
		PERMISSION_approver_approve         = "confirmation_approve",
		PERMISSION_approver_deny            = "confirmation_deny",
		PERMISSION_approver_pending         = "confirmation_pending",
		PERMISSION_home_preview             = "home_preview",
		
		PERMISSION_gsm_topup_wv             = "gsm_topup_wv",
		PERMISSION_ezp_send_wv              = "ezp_send_wv",
		PERMISSION_bank_trans_eur_wv        = "bank_trans_eur_wv",
		PERMISSION_supply_micro_wv          = "supply_micro_wv",
		PERMISSION_prepaid_wv               = "prepaid_wv",
		
		PERMISSION_plg_pay5_init            = "plg_pay5_init",
		PERMISSION_plg_pay5_pay             = "plg_pay5_pay",
		PERMISSION_plg_pay5_state           = "plg_pay5_state"
		;
	
	/**
	 * Older names still usable in lookups; payments_pay and reasons still have entries in the
	 * default table, and vignette_init is the same string as vignette_check.
	 */
	@Deprecated
	public static final String PERMISSION_payments_pay = "payments_pay";
	@Deprecated
	public static final String PERMISSION_user_pay = "user_pay";
	@Deprecated
	public static final String PERMISSION_reasons = "reasons";
	@Deprecated
	public static final String PERMISSION_vignette_init = PERMISSION_vignette_check;
	
	/**
	 * Fallback used by getPermission when the server map lacks a name; every entry is allowed and
	 * carries its endpoint path.
	 */
	private static final Map<String, Permission> DEFAULT_PERMISSIONS;
	static
	{
		// Pairs of permission name and endpoint path. Entries are keyed by name, so a later pair
		// with the same name would replace an earlier one. Several names may share a path, as the
		// three pay entries do.
		String[][] defaults = new String[][]{
			new String[]{ PERMISSION_request_money, "/payment/request" },
			new String[]{ PERMISSION_send_money, "/payment/send/user" },
			new String[]{ PERMISSION_send_money_10d, "/payment/code/pay"},
			new String[]{ PERMISSION_send_self, "/payment/send/self" },
			new String[]{ PERMISSION_bills_pay, "/payments/pay" },
			new String[]{ "user_pay", "/payments/pay" }, new String[]{ PERMISSION_payments_pay, "/payments/pay" }, new String[]{ PERMISSION_payments_state, "/payments/state" },
			new String[]{ PERMISSION_bills_add, "/bills/add" }, new String[]{ PERMISSION_bills_delete, "/bills/delete" }, new String[]{ PERMISSION_bills_edit, "/bills/save" }, new String[]{ PERMISSION_bills_view, "/bills/view" },
			new String[]{ PERMISSION_history, "/user/info/history" }, new String[]{ PERMISSION_pending, "/user/info/pending" }, new String[]{ PERMISSION_sent, "/user/info/sent" }, new String[]{ PERMISSION_favs, "/user/favs" }, new String[]{ PERMISSION_balance, "/user/info/pins/balance" }, new String[]{ PERMISSION_pins, "/user/info/pins" }, new String[]{ PERMISSION_reasons, "/user/info" },
			new String[]{ PERMISSION_approver_pending, "/confirmation/pending" }, new String[]{ PERMISSION_approver_approve, "/confirmation/approve" }, new String[]{ PERMISSION_approver_deny, "/confirmation/deny" },
			new String[]{ PERMISSION_bills_merchants, "/bills/merchants" },
			new String[]{ PERMISSION_home_preview, "/user/info/main" },
			new String[]{ PERMISSION_deauthorize, "/api/token/invalidate" },
			new String[]{ PERMISSION_blocked_list, "/user/info/blocked" }, new String[]{ PERMISSION_blocked_add, "/user/info/blocked/add" }, new String[]{ PERMISSION_blocked_remove, "/user/info/blocked/remove" },
			new String[]{ PERMISSION_pic_upload, "/user/info/pic/upload" }, new String[]{ PERMISSION_pic_remove, "/user/info/pic/remove" },
			new String[]{ PERMISSION_payment_init, "/payment/init" }, new String[]{ PERMISSION_payment_check, "/payment/check" }, new String[]{ PERMISSION_send_status, "/payment/send/status" }, new String[]{ PERMISSION_request_status, "/payment/request/state" },
			new String[]{ PERMISSION_fav_pay, "/payments/fav/pay"}, new String[]{ PERMISSION_fav_state, "/payments/fav/state"},
			new String[]{ PERMISSION_get_code_10d, "/payment/code/get"}, new String[]{ PERMISSION_status_10d, "/payment/code/status"},
			new String[]{ PERMISSION_bills_check, "/payments/check" },
			new String[]{ PERMISSION_bills_reject, "/payments/reject" },
			new String[]{ PERMISSION_request_cancel, "/payment/request/cancel" },
			
			new String[]{ PERMISSION_history_search, "/user/info/history/search" },
			
			new String[]{ PERMISSION_sys_msgs, "/user/info/sysmsgs" },
			new String[]{ PERMISSION_sys_msgs_mark, "/user/info/sysmsg/mark" },
			new String[]{ PERMISSION_sys_terms_mark, "/user/info/terms/mark" },
			
			new String[]{ PERMISSION_plg_pay5_init, "/payment/pay5/init" },
			new String[]{ PERMISSION_plg_pay5_pay, "/payment/pay5/pay" },
			new String[]{ PERMISSION_plg_pay5_state, "/payment/pay5/state" },
			
			new String[]{ PERMISSION_epcard_block, "/epcards/block" },
			new String[]{ PERMISSION_epcard_unblock, "/epcards/unblock" },
			new String[]{ PERMISSION_epcard_permissions, "/epcard/blocks" },
			new String[]{ PERMISSION_epcard_limits, "/epcard/limits" },
			new String[]{ PERMISSION_epcard_limits_save, "/epcards/limits/save" },
			new String[]{ PERMISSION_epcard_name_save, "/pins/save/name" },
		};
		
		DEFAULT_PERMISSIONS = new HashMap<>();
		
		for(String[] pair : defaults)
		{
			// The two-argument constructor marks the entry allowed, so a bills_pay missing from
			// the server resolves to an OK permission with path /payments/pay.
			Permission p  = new Permission(pair[0], pair[1]);
			DEFAULT_PERMISSIONS.put(p.getAction(), p);
		}
	}
	
	/**
	 * Terms the server asks to show, keyed by their id; null when the payload had no show_terms
	 * array.
	 */
	private IndexedList<Terms>            mTerms;
	private Data                          mInfo;
	private Extra                         mExtra;
	/**
	 * Instruments keyed by id; replaced as a whole by recreatePaymentInstruments and null until a
	 * non-empty list is parsed.
	 */
	private IndexedList<PaymentInstrument> mPaymentInstruments;
	/**
	 * Group numbers found in the payload, each mapped to true; hasGroups reads it, and a number
	 * not in the payload reads as false.
	 */
	@Deprecated
	private SparseBooleanArray            mGroups;
	private List<String>                  mReasons;
	/**
	 * Server-supplied permissions keyed by lower-cased name; getPermission checks these before
	 * DEFAULT_PERMISSIONS.
	 */
	private Map<String, Permission>       mPermissions;
	/**
	 * Set together with the instruments: true when any parsed instrument has type 1.
	 */
	@Deprecated
	private boolean _mHasCards;
	/**
	 * Drawer cache and the navigations it contains; both are filled in the same getMenu call and
	 * are not rebuilt afterwards.
	 */
	private List<Menu> _mGenMenu;
	private Set<Navigation> _mGenNavs;
	
	/**
	 * Tells whether a destination appears in the drawer. The menu field is the cache marker, so
	 * the first call builds the menu and its navigation set as a side effect, and later calls read
	 * the fixed result.
	 */
	public boolean checkNavigation(Navigation nav)
	{
		if(_mGenMenu == null)
		{
			getMenu();
		}
		
		return _mGenNavs != null && _mGenNavs.contains(nav);
	}
	
	/**
	 * Builds the drawer from groups and permissions on the first call and returns the cached list
	 * afterwards. The home group always comes first. For example, a user in group 104 gets home
	 * and sales only; a user in group 105 alone gets home, sales, payment and profile; a user in
	 * neither gets home, payment and profile.
	 */
	public Iterable<Menu> getMenu()
	{
		if(_mGenMenu != null)
		{
			return _mGenMenu;
		}
		
		// групи 104 и 106 не получават стандартното меню
		final boolean noStandardMenu = hasGroups(false, 104, 106);
		
		// Group 105 adds the sales group on top of the standard menu instead of replacing it.
		final boolean salesMenu = hasGroups(false, 105);
		
		
		// Both caches are assigned before any entry is added, because _getMenu_addNav writes into
		// _mGenNavs.
		_mGenMenu = new ArrayList<>();
		_mGenNavs = EnumSet.noneOf(Navigation.class);
		
		Menu m;
		
			// Top-level groups carry -1 for icon and name; only their children use Navigation
			// resources.
			m = new Menu(R.id.nav_group_home, -1, -1);
			
			_getMenu_addNav(m, Navigation.HOME);
			
			_mGenMenu.add(m);
		
		
		if(noStandardMenu || salesMenu)
		{
			m = new Menu(R.id.nav_group_sales, -1, -1);
			
			_getMenu_addNav(m, Navigation.SALE_EVENTS);
			
			_mGenMenu.add(m);
		}
		
		
		if(!noStandardMenu)
		{
			// Gates for the payment entries. None of these names is in the default table, so one
			// the server omits resolves to null and its entry is hidden.
			Permission pTerm = getPermission(PERMISSION_pay5_term_identify);
			Permission pUser = getPermission(PERMISSION_pay5_user_identify);
			Permission pVprin = getPermission(PERMISSION_vignette_categories);
			Permission pBanktrans = getPermissionFirst(PERMISSION_bank_trans_wv);
			Permission pBanktransEur = getPermissionFirst(PERMISSION_bank_trans_eur_wv);
			Permission pEzpsend = getPermissionFirst(PERMISSION_ezp_send_wv);
			Permission pSupmicro = getPermissionFirst(PERMISSION_supply_micro_wv);
			Permission pGsmtopup = getPermissionFirst(PERMISSION_gsm_topup_wv);
			Permission pPrepaid = getPermissionFirst(PERMISSION_prepaid_wv);
			
			m = new Menu(R.id.nav_group_payment, -1, -1);
			
			// Gated entries appear only when the permission exists and is OK; entries without a
			// gate are always listed in this group, whatever the permissions say.
			_getMenu_addNav(m, Navigation.MERCHANT_TERMINAL, pTerm);
			_getMenu_addNav(m, Navigation.PENDING_BILLS);
			_getMenu_addNav(m, Navigation.FAVOURITES);
			_getMenu_addNav(m, Navigation.PAYMENT_INSTRUMENTS);
			_getMenu_addNav(m, Navigation.UTILITY_BILLS);
			_getMenu_addNav(m, Navigation.VIGNETTE_FORM, pVprin);
			_getMenu_addNav(m, Navigation.REQUEST);
			_getMenu_addNav(m, Navigation.SENT_REQUESTS);
			_getMenu_addNav(m, Navigation.PAYMENT);
			_getMenu_addNav(m, Navigation.BANK_TRANS, pBanktrans);
			_getMenu_addNav(m, Navigation.BANK_TRANS_EUR, pBanktransEur);
			_getMenu_addNav(m, Navigation.EZP_SEND, pEzpsend);
			_getMenu_addNav(m, Navigation.MICRO_2_MICRO, pSupmicro);
			_getMenu_addNav(m, Navigation.GSM_TOPUP, pGsmtopup);
			_getMenu_addNav(m, Navigation.PREPAID_SERVICES, pPrepaid);
			_getMenu_addNav(m, Navigation.HISTORY);
			_getMenu_addNav(m, Navigation.CODE_10DIGITS);
			
			// PAY5_PAY checks the user identify permission inline, which has the same effect as
			// passing it as a gate.
			if(pUser != null && pUser.isAllowed())
			{
				_getMenu_addNav(m, Navigation.PAY5_PAY);
			}
			
			_getMenu_addNav(m, Navigation.SCAN_QR);
			
			_mGenMenu.add(m);
		}
		
		if(!noStandardMenu)
		{
			m = new Menu(R.id.nav_group_profile, -1, -1);
			
			_getMenu_addNav(m, Navigation.PROFILE);
			_getMenu_addNav(m, Navigation.DPASS);
			
			// Settings appears only in debug builds.
			if(Constants.isDebug)
			{
				_getMenu_addNav(m, Navigation.SETTINGS);
			}
			
			_mGenMenu.add(m);
		}
		
		return _mGenMenu;
	}
	
	/**
	 * Adds the child to the group and records it in the navigation set, so checkNavigation reports
	 * exactly what the drawer shows.
	 */
	private void _getMenu_addNav(Menu m, Navigation nav)
	{
		m._add(nav);
		_mGenNavs.add(nav);
	}
	
	/**
	 * Gated variant: a null gate, a Permission that is not OK, or a false Boolean drops the entry;
	 * any other non-null object lets it through.
	 */
	private void _getMenu_addNav(Menu m, Navigation nav, Object checkGate)
	{
		if(checkGate == null)
		{
			return;
		}
		else if(checkGate instanceof Permission)
		{
			Permission p = (Permission) checkGate;
			if(!p.isAllowed())
			{
				return;
			}
		}
		else if(checkGate instanceof Boolean)
		{
			boolean b = (Boolean) checkGate;
			if(!b)
			{
				return;
			}
		}
		
		// стигна ли дотук => ок
		_getMenu_addNav(m, nav);
	}
	
	/**
	 * With mustAllIn true it returns false at the first missing group and true if every listed
	 * group is present; with it false it returns true at the first present group and false
	 * otherwise. For groups {105}, (false, 104, 106) gives false and (false, 105) gives true. No
	 * groups in the payload, or no numbers passed, gives false in both modes.
	 */
	@Deprecated
	public boolean hasGroups(boolean mustAllIn, int... grps /*ints*/)
	{
		if(mGroups == null)
		{
			return false;
		}
		
		if(grps == null || grps.length == 0)
		{
			return false;
		}
		
		boolean passed;
		for(int grp : grps)
		{
			passed = mGroups.get(grp);
			
			if(mustAllIn)
			{
				if(!passed)
				{
					// искаше се съвпадение за всеки
					// този не е => провал !
					return false;
				}
			}
			else
			{
				if(passed)
				{
					// не се иска съвпадение за всеки
					// този е => минава
					return true;
				}
			}
		}
		
		return mustAllIn;
	}
	
	/**
	 * Card flag set by recreatePaymentInstruments; false until a non-empty instrument list has
	 * been installed.
	 */
	@Deprecated
	public boolean hasCards()
	{
		return _mHasCards;
	}
	
	/**
	 * Looks up one instrument by its id; null when no instruments were parsed.
	 */
	public PaymentInstrument findPaymentInstrument(String instrument)
	{
		if(mPaymentInstruments == null)
		{
			return null;
		}
		else
		{
			return mPaymentInstruments.get(instrument /*key*/);
		}
	}
	
	/**
	 * Returns the instruments as a list, passing no filters, sorting or custom order, as the
	 * inline notes mark; null when none were parsed.
	 */
	public List<PaymentInstrument> getPaymentInstruments()
	{
		if(mPaymentInstruments == null)
		{
			return null;
		}
		else
		{
			return mPaymentInstruments.get(
				null /*filters*/
				,null /*sorting asc-desc*/
					,null /*custom sorting*/
					,0,0 /*limits*/
				);
		}
	}
	
	/**
	 * Reasons as parsed; null rather than empty when the payload had none or every entry was
	 * skipped.
	 */
	public List<String> getReasons()
	{
		return mReasons;
	}
	
	/**
	 * A server entry wins; when it is absent the default table answers, and a name in neither
	 * gives null. A server entry whose status is not OK therefore hides the allowed default of the
	 * same name.
	 */
	public Permission getPermission(String permissionName)
	{
		if(permissionName == null)
		{
			return null;
		}
		
		Permission p = mPermissions != null ? mPermissions.get(permissionName) : null;
		
		if(p == null)
		{
			return DEFAULT_PERMISSIONS.get(permissionName);
		}
		else
		{
			return p;
		}
	}
	
	/**
	 * взема първата налична от изброените
	 */
	public Permission getPermissionFirst(String... permissions)
	{
		if(permissions == null || permissions.length == 0)
		{
			return null;
		}
		
		Permission p;
		
		// The first name that resolves to any Permission is returned even if that permission is
		// not allowed; later names are tried only when earlier ones resolve to null.
		for(String permissName : permissions)
		{
			p = getPermission(permissName);
			if(p != null)
			{
				return p;
			}
		}
		
		// само ако всички са null спасява до тук
		return null;
	}
	
	public Data getInfo()
	{
		return mInfo;
	}
	
	public Extra getExtra()
	{
		return mExtra;
	}
	
	public IndexedList<Terms> getTerms()
	{
		return mTerms;
	}
	
	/**
	 * Two instances are equal only when both have profile data and Common.Validation.isDifferent
	 * reports their ids as not different; all other sections are ignored.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o == null || !(o instanceof UserInfo))
		{
			return false;
		}
		else if(mInfo == null)
		{
			return false;
		}
		else
		{
			UserInfo ui = (UserInfo)o;
			Data infoL, infoR;
			
			infoL = mInfo;
			infoR = ui.getInfo();
			
			if(infoR == null)
			{
				return false;
			}
			else if(Common.Validation.isDifferent(infoL.getId(), infoR.getId()))
			{
				return false;
			}
			else
			{
				return true;
			}
		}
	}
	
	/**
	 * Parses an instruments array and installs it on ui only when at least one entry survives.
	 * Entries that are not hashes, or whose id Common.asBool rejects, are skipped. On false the
	 * existing instruments and card flag are left as they were. For example, three entries where
	 * one is a string and one has a rejected id install a one-item list.
	 */
	public static boolean recreatePaymentInstruments(UserInfo ui, Safe.Array payInstrs)
	{
		if(ui == null || payInstrs == null)
		{
			return false;
		}
		
		IndexedList<PaymentInstrument> instrs = null;
		PaymentInstrument tmpPI;
		Safe.Hash h;
		String id;
		boolean hasCards = false;
		
		for(Object o : payInstrs)
		{
			h = Safe.cast(o, Safe.Hash.class);
			if(h == null){continue;}
			
			tmpPI = new PaymentInstrument(h);
			
			id = tmpPI.getId();
			if(!Common.asBool(id)){continue;}
			
			// The list is created only when needed, so a payload with no usable entries leaves
			// instrs null and reaches the false branch.
			if(instrs == null)
			{
				instrs = new IndexedList<>();
			}
			
			// A single type-1 instrument is enough to set the card flag.
			if(tmpPI.getType() == 1 /*card*/)
			{
				hasCards = true;
			}
			
			instrs.add(id, tmpPI, false);
		}
		
		if(instrs == null || instrs.isEmpty())
		{
			return false;
		}
		else
		{
			// Instruments and card flag are assigned only here and together, so hasCards describes
			// the installed list.
			ui.mPaymentInstruments = instrs;
			
			ui._mHasCards = hasCards;
			
			return true;
		}
	}
	
	/**
	 * Keeps, in payload order, only entries that cast to String and pass Common.asBool, and
	 * replaces ui's reasons only when at least one remains; otherwise it returns false and leaves
	 * them untouched.
	 */
	public static boolean recreateReasons(UserInfo ui, Safe.Array reasonsArr)
	{
		if(ui == null || reasonsArr == null)
		{
			return false;
		}
		
		List<String> reasons = null;
		String tmpReason;
		
		for(Object o : reasonsArr)
		{
			tmpReason = Safe.cast(o, String.class);
			if(!Common.asBool(tmpReason)){continue;}
			
			if(reasons == null)
			{
				reasons = new ArrayList<>();
			}
			
			reasons.add(tmpReason);
		}
		
		if(reasons == null || reasons.isEmpty())
		{
			return false;
		}
		else
		{
			ui.mReasons = reasons;
			
			return true;
		}
	}
	
	/**
	 * Each section is read with its own key and handled only when present, so a partial payload
	 * gives an object whose missing parts stay null. data must not be null, since it is
	 * dereferenced at once.
	 */
	public UserInfo(Safe.Hash data)
	{
		final Safe.Array  reasons, payInstrs, groups, terms;
		final Safe.Hash   userInfo, extra, permissions;
		
		// u.payment_instruments
		payInstrs = data.R(KEY_PAYMENT_INSTRUMENTS, Safe.Array.class);
		
		// u.reasons
		reasons = data.R(KEY_REASONS, Safe.Array.class);
		
		// u.userinfo
		userInfo = data.R(KEY_USER_INFO, Safe.Hash.class);
		
		// u.extra
		extra = data.R(KEY_EXTRA, Safe.Hash.class);
		
		// u.permissions
		permissions = data.R(KEY_PERMISSIONS, Safe.Hash.class);
		
		// u.usergroups
		groups = data.R(KEY_USER_GROUPS, Safe.Array.class);
		
		//u.show_terms
		terms = data.R(KEY_SHOW_TERMS, Safe.Array.class);
		
		if(userInfo != null)
		{
			mInfo = new Data(userInfo);
		}
		
		if(extra != null)
		{
			mExtra = new Extra(extra);
		}
		
		// Each server permission is keyed by its lower-cased name. Values that are not hashes and
		// null keys are skipped, and when two names match after lower-casing, the one iterated
		// last wins.
		if(permissions != null)
		{
			mPermissions = new HashMap<>();
			
			String uriName;
			Safe.Hash h;
			Permission p;
			for(Entry<String, Object> e : permissions)
			{
				h = Safe.cast(e.getValue(), Safe.Hash.class);
				if(h == null){continue;}
				
				uriName = e.getKey();
				if(uriName == null){continue;}
				
				uriName = uriName.toLowerCase();
				
				p = new Permission(uriName, h);
				
				mPermissions.put(p.getAction(), p);
			}
		}
		
		// Instruments and reasons go through the same static helpers that callers use later, so an
		// empty or unusable array leaves these fields null.
		if(payInstrs != null)
		{
			recreatePaymentInstruments(this, payInstrs);
		}
		
		if(reasons != null)
		{
			recreateReasons(this, reasons);
		}
		
		// Entries that Safe.parse cannot turn into an Integer are skipped; each kept number is
		// stored as true.
		if(groups != null)
		{
			mGroups = new SparseBooleanArray();
			
			Integer ig;
			for(Object o : groups)
			{
				ig = Safe.parse(o, Integer.class);
				if(ig == null){continue;}
				
				mGroups.put(ig, true);
			}
		}
		
		// Terms are keyed by the id read from each hash, and non-hash entries are skipped. Unlike
		// the other sections, an array with no usable entries still leaves an empty, non-null
		// list.
		if(terms != null)
		{
			mTerms = new IndexedList<>();
			Safe.Hash termH;
			Terms t;
			for(Object o : terms)
			{
				termH = Safe.cast(o, Safe.Hash.class);
				if(termH == null){continue;}
				
				t = new Terms(termH);
				mTerms.add(t.getId(), t);
			}
		}
	}
	
	/**
	 * One named permission with its status and endpoint path, built either from the default table
	 * or from a server hash.
	 */
	public static final class Permission
	{
		public static final String 
			KEY_STATUS = "status",
			KEY_URL    = "uri";
		
		private String mAction, mStatus, mUrl;
		
		/**
		 * Only the exact status OK allows; a null status or any other value, including a different
		 * casing, denies.
		 */
		public boolean isAllowed()
		{
			return mStatus != null && mStatus.contentEquals("OK");
		}
		
		public String getAction()
		{
			return mAction;
		}
		
		public String getUrl()
		{
			return mUrl;
		}
		
		@Override
		public String toString()
		{
			return String.format("permission %s -> %s", mAction, mStatus);
		}
		
		private Permission(String permission, String url)
		{
			this(permission, url, true /*allowed*/);
		}
		
		private Permission(String permission, String url, boolean allowed)
		{
			mAction = permission;
			mStatus = allowed ? "OK" : "NOT_OK";
			mUrl    = url;
		}
		
		/**
		 * Status and path come from the status and uri keys; either may be null, and a null status
		 * makes isAllowed false.
		 */
		private Permission(String permission, Safe.Hash data)
		{
			mAction = permission;
			mStatus = data.R(KEY_STATUS, String.class);
			mUrl    = data.R(KEY_URL, String.class);
		}
	}
	
	/**
	 * Drawer node: a top-level group whose children are leaf nodes built from Navigation values.
	 * Leaves get no children, since _add is only called on groups.
	 */
	public static final class Menu implements DrawerItem
	{
		private int mId, mIcon, mName;
		private List<Menu> mSub;
		
		@Override
		public int getId(){return mId;}
		
		@Override
		public int getIcon() {return mIcon;}
		
		@Override
		public int getName() {return mName;}
		
		/**
		 * A group with no children reports false, so an empty group looks like a leaf.
		 */
		@Override
		public boolean isGroup()
		{
			return mSub != null && !mSub.isEmpty();
		}
		
		private void _add(Navigation nav)
		{
			if(mSub == null)
			{
				mSub = new ArrayList<>();
			}
			
			mSub.add(new Menu(nav.id, nav.icon, nav.nameRes));
		}
		
		private Menu(int id, int icon, int title)
		{
			mId = id;
			mIcon = icon;
			mName = title;
			
			mSub = null;
		}
		
		/**
		 * The child count is taken when the iterator is created, and a menu without children
		 * yields an empty iteration.
		 */
		@Override
		public Iterator<DrawerItem> iterator()
		{
			return new Iterator<DrawerItem>()
			{
				private int currI = 0;
				private int maxI = mSub != null ? mSub.size() : 0;
				
				@Override
				public boolean hasNext()
				{
					return currI < maxI;
				}
				
				@Override
				public Menu next()
				{
					return mSub.get(currI++);
				}
			};
		}
	}
	
	/**
	 * Terms document to show, with its id and its accept and deny URLs. The seen flag is not read
	 * from the payload; it starts false and only setSeen changes it.
	 */
	public static final class Terms
	{
		public static final String
			KEY_SHOW_TERMS_MARK       = "MARK",
			KEY_SHOW_TERMS_ID         = "ID",
			KEY_SHOW_TERMS_URL        = "TERMS_URL",
			KEY_SHOW_TERMS_URL_DENY   = "TERMS_DENY_URL";
		
		private String mId, mTermsUrl, mTermsUrlDeny;
		@Deprecated
		private boolean mAreSeen;
		
		public String getId()
		{
			return mId;
		}
		
		public String getTermsUrl()
		{
			return mTermsUrl;
		}
		
		public String getTermsUrlDeny()
		{
			return mTermsUrlDeny;
		}
		
		@Deprecated
		public boolean areSeen()
		{
			return mAreSeen;
		}
		
		@Deprecated
		public void setSeen(boolean seen)
		{
			mAreSeen = seen;
		}
		
		private Terms(Safe.Hash data)
		{
			mId = data.R(KEY_SHOW_TERMS_ID, String.class);
			mTermsUrl = data.R(KEY_SHOW_TERMS_URL, String.class);
			mTermsUrlDeny = data.R(KEY_SHOW_TERMS_URL_DENY, String.class);
		}
	}
	
	/**
	 * Last login details; the time is read as a long with 0L passed as the fallback, and the host
	 * may be null.
	 */
	public static final class Extra
	{
		public static final String
			KEY_EXTRA_LASTLOGIN_HOST  = "lastloginhost",
			KEY_EXTRA_LASTLOGIN_UTIME = "lastlogin";
		
		private String mLastLoginHost;
		private long mLastLoginDate;
		
		public String getLastLoginHost()
		{
			return mLastLoginHost;
		}
		
		public long getLastLoginDate()
		{
			return mLastLoginDate;
		}
		
		private Extra(Safe.Hash data)
		{
			mLastLoginHost = data.R(KEY_EXTRA_LASTLOGIN_HOST, String.class);
			mLastLoginDate = data.P(KEY_EXTRA_LASTLOGIN_UTIME, Long.class, 0L);
		}
	}
	
	/**
	 * Profile record: the six identity fields go to Correspondent, and only the user level is kept
	 * here, with 0 passed as its fallback.
	 */
	public static final class Data extends Correspondent
	{
		public static final String
			KEY_USER_INFO_ID         = "ID",
			KEY_USER_INFO_KIN        = "KIN",
			KEY_USER_INFO_REAL_NAME  = "REAL_NAME",
			KEY_USER_INFO_PIC        = "PIC",
			KEY_USER_INFO_GSM        = "GSM",
			KEY_USER_INFO_EMAIL      = "EMAIL",
			KEY_USER_INFO_USER_LEVEL = "USER_LEVEL";
		
		@Deprecated
		private int mUserLevel;
		
		@Deprecated
		public int getUserLevel()
		{
			return mUserLevel;
		}
		
		/**
		 * Replaces the picture URL through the inherited setPic.
		 */
		public void changePic(String url)
		{
			setPic(url);
		}
		
		private Data(Safe.Hash data)
		{
			super(
				data.R(KEY_USER_INFO_ID, String.class),
				data.R(KEY_USER_INFO_KIN, String.class),
				data.R(KEY_USER_INFO_REAL_NAME, String.class),
				data.R(KEY_USER_INFO_PIC, String.class),
				data.R(KEY_USER_INFO_GSM, String.class),
				data.R(KEY_USER_INFO_EMAIL, String.class)
				);
			
			mUserLevel = data.P(KEY_USER_INFO_USER_LEVEL, Integer.class, 0).intValue();
		}
	}
}
