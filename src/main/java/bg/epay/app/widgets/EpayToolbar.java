/*
 * Drives a toolbar view tree made of a home area with a menu or back icon and an optional logo, a
 * title, a row of action icons with an overflow floating menu, a row of notification actions, and
 * a side drawer over a dimming shroud. init must run first, because it finds which optional parts
 * exist, clears them and creates the click listeners that the menu builders later attach. Tapped
 * child views report their ids through Listener. The drawer and the floating menu close each other
 * when opened. The drawer can also be dragged by touch, and the gesture code and the slide
 * animations share the same pull distance.
 */
package bg.epay.app.widgets;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bg.epay.app.R;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.Constants.Navigation;
import bg.epay.app.utils.EpayLog;

import java.util.Iterator;

public final class EpayToolbar
{
	//
	// Auxiliary Interface(s)
	//
	public interface Listener
	{
		/**
		 * Called on each tap of the home area, after the drawer toggle when in menu mode.
		 */
		void onEpayToolbar_Home();
		/**
		 * Receives the view id of a tapped action icon, floating menu entry, notification action
		 * or overflow button; the overflow button uses android.R.id.list.
		 */
		void onEpayToolbar_Action(int itemId);
		/**
		 * Receives the id of a tapped drawer entry or header after the drawer has been asked to
		 * close; the header arrives as R.id.nav_profile.
		 */
		void onEpayToolbar_Menu(int itemId);
	}
	
	/**
	 * Entry for setDrawerMenu and setActionMenu; a group iterates its children, which
	 * setDrawerMenu nests recursively while setActionMenu reads only the top level.
	 */
	public interface DrawerItem extends Iterable<DrawerItem>
	{
		boolean isGroup();
		int getId();
		int getIcon();
		/**
		 * String resource id, used as label text or, for action icons, as content description.
		 */
		int getName();
	}
	
	
	//
	// Member Fields
	//
	private Listener mListener;
	/**
	 * Three states read by _refreshHomeLayout: null hides the menu/back icon, true shows back, and
	 * false shows the menu icon whose tap toggles the drawer. The constructor starts it at false.
	 */
	private Boolean mIsHomeAsUp;
	
	private View mView;
	private int mRes_IconMenu;
	private int mRes_IconBack;
	/**
	 * Set by setLogo; decides whether the home area stays visible without an icon and whether the
	 * menu icon gets logo offsets.
	 */
	private boolean mHasLogo;

	//--------------------------------------------------------------------------------
	private boolean mHasDrawer;
	/**
	 * Created in init only when the drawer layout exists; drawer rows and the header share it, and
	 * it closes the drawer before reporting the id.
	 */
	private View.OnClickListener _drawerListener;
	
	private boolean mIsDrawerOpen;
	/**
	 * Resource cap, applied by the drawer layout observer.
	 */
	private int mMaxDrawerWidth;
	/**
	 * Drawer width after capping. The pull, the slide distances and the durations are all scaled
	 * against it, so a layout pass must set it before any drag or animation.
	 */
	private int mCurrentDrawerWidth;
	
	//--------------------------------------------------------------------------------
	private boolean mHasActionsFloat;
	/**
	 * Shared by action icons, floating entries and the overflow button.
	 */
	private View.OnClickListener _actionListener;
	
	private boolean mIsActionsOpen;
	private int mMaxActionsMenuWidth;
	/**
	 * Icon of the overflow button that opens the floating menu.
	 */
	private int mRes_IconActions;

	//--------------------------------------------------------------------------------
	private boolean mHasNotificationActions;
	private View.OnClickListener _notificationListener;
	
	//--------------------------------------------------------------------------------
	private boolean _drawerAnim = false;
	/**
	 * True while the floating menu fades; a toggle request (null) is ignored until the end
	 * listener clears it.
	 */
	private boolean _actionsAnim = false;
	
	
	//
	// Main Sting Facade
	//
	public void setListener(Listener listener)
	{
		mListener = listener;
	}
	
	//--------------------------------------------------------------------------------
	public void setTitle(int textRes)
	{
		String text = mView.getContext().getString(textRes);
		setTitle(text);
	}
	
	public void setTitle(String text)
	{
		TextView tv = (TextView) mView.findViewById(R.id.lbl_toolbar_title);
		// Null hides the title with INVISIBLE rather than GONE, so it keeps its space in the
		// layout.
		if (text != null)
		{
			tv.setText(text);
			tv.setVisibility(View.VISIBLE);
		}
		else
		{
			tv.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setLogo(Integer logoRes)
	{
		ImageView img = (ImageView) mView.findViewById(R.id.img_toolbar_logo);
		if (logoRes != null)
		{
			img.setImageResource(logoRes);
			img.setVisibility(View.VISIBLE);
			mHasLogo = true;
		}
		else
		{
			img.setVisibility(View.INVISIBLE);
			mHasLogo = false;
		}
		
		// Logo state changes the menu icon margins, so the home layout is rebuilt.
		_refreshHomeLayout();
	}
	
	//--------------------------------------------------------------------------------
	public boolean isDrawerOpen()
	{
		// Both report false when the part was never set up by init or setActionMenu, whatever the
		// open flag holds.
		return mHasDrawer && mIsDrawerOpen;
	}
	
	public boolean isActionsOpen()
	{
		return mHasActionsFloat && mIsActionsOpen;
	}
	
	public boolean isHomeAsUp()
	{
		// Null, the state with no home icon, is reported as up-navigation here.
		if (mIsHomeAsUp == null)
		{
			return true;
		}
		return mIsHomeAsUp;
	}
	
	public void setHomeAsUp(Boolean isActionsHome)
	{
		if (mIsHomeAsUp == isActionsHome)
		{
			return;
		}
		mIsHomeAsUp = isActionsHome;
		
		_refreshHomeLayout();
	}
	
	//--------------------------------------------------------------------------------
	public View getDrawerHeader()
	{
		if (!mHasDrawer)
		{
			return null;
		}
		ViewGroup drawer_menu = (ViewGroup) mView.findViewById(R.id.layout_toolbar_drawer);
		View v = drawer_menu.findViewById(R.id.layout_drawer_header);
		return v;
	}
	
	public void setDrawerHeaderRes(int headerRes)
	{
		if (!mHasDrawer)
		{
			return;
		}
		ViewGroup drawer_menu = (ViewGroup) mView.findViewById(R.id.layout_toolbar_drawer);
		ViewGroup header = (ViewGroup) drawer_menu.findViewById(R.id.layout_drawer_header);
		// The old header is removed so that repeated calls replace it.
		header.removeAllViews();
		
		View ih = View.inflate(mView.getContext(), headerRes, null);
		// The nav_profile id routes a header tap through the shared drawer listener to
		// onEpayToolbar_Menu; init must already have created that listener.
		ih.setId(R.id.nav_profile);
		ih.setOnClickListener(_drawerListener);
		ih.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		header.addView(ih);
		
		// Closes the drawer without animation after its contents change.
		_hideDrawer();
	}
	
	public ViewGroup getDrawerMenu()
	{
		if (!mHasDrawer)
		{
			return null;
		}
		ViewGroup drawer = (ViewGroup) mView.findViewById(R.id.layout_toolbar_drawer);
		ViewGroup menu = (ViewGroup) drawer.findViewById(R.id.layout_drawer_menu);
		return menu;
	}
	
	public void setDrawerMenu_Lite(UserInfo profile)
	{
		if (!mHasDrawer)
		{
			return;
		}
		if (profile == null)
		{
			return;
		}
		ViewGroup drawer = (ViewGroup) mView.findViewById(R.id.layout_toolbar_drawer);
		ViewGroup menu = (ViewGroup) drawer.findViewById(R.id.layout_drawer_menu);
		
		//
		// Home
		//
		ViewGroup gr_home = (ViewGroup) menu.findViewById(R.id.layout_drawer_menu__home);
		// Each group's id is changed below, so a second call no longer finds this layout id and
		// stops here; the menu is therefore built once per inflated view.
		if (gr_home == null)
		{
			EpayLog.debug(EpayLog.Head.TEST, "drawer menu already initialized or null");
			return;
		}
		gr_home.setId(R.id.nav_group_home);
		// The home group uses child index 0, while the other groups start their items at 1.
		if (profile.checkNavigation(Navigation.HOME))
		{
			_setDrawerMenu_Lite_Item(gr_home, 0, Navigation.HOME, true);
		}
		else gr_home.setVisibility(View.GONE);
		
		//
		// My Sales
		//
		ViewGroup gr_sales = (ViewGroup) menu.findViewById(R.id.layout_drawer_menu__sales);
		gr_sales.setId(R.id.nav_group_sales);
		if (profile.checkNavigation(Navigation.SALE_EVENTS))
		{
			_setDrawerMenu_Lite_Item(gr_sales, 1, Navigation.SALE_EVENTS, true);
		}
		else gr_sales.setVisibility(View.GONE);
		
		//
		// Payment
		//
		ViewGroup gr_payment = (ViewGroup) menu.findViewById(R.id.layout_drawer_menu__payment);
		gr_payment.setId(R.id.nav_group_payment);
		// The whole payment group depends on PENDING_BILLS; inside it, items passed true show
		// whenever the group shows, and the others need their own permission.
		if (profile.checkNavigation(Navigation.PENDING_BILLS))
		{
			// sub items that shift positions
			_setDrawerMenu_Lite_Item(gr_payment, 1, Navigation.MERCHANT_TERMINAL, profile.checkNavigation(Navigation.MERCHANT_TERMINAL));
			
			// independent sub items
			_setDrawerMenu_Lite_Item(gr_payment, 2, Navigation.PENDING_BILLS, true);
			_setDrawerMenu_Lite_Item(gr_payment, 3, Navigation.FAVOURITES, true);
			_setDrawerMenu_Lite_Item(gr_payment, 4, Navigation.PAYMENT_INSTRUMENTS, true);
			_setDrawerMenu_Lite_Item(gr_payment, 5, Navigation.UTILITY_BILLS, true);
			_setDrawerMenu_Lite_Item(gr_payment, 6, Navigation.VIGNETTE_FORM, profile.checkNavigation(Navigation.VIGNETTE_FORM));
			_setDrawerMenu_Lite_Item(gr_payment, 7, Navigation.REQUEST, true);
			_setDrawerMenu_Lite_Item(gr_payment, 8, Navigation.SENT_REQUESTS, true);
			_setDrawerMenu_Lite_Item(gr_payment, 9, Navigation.PAYMENT, true);
			
			// sub items that shift positions
			_setDrawerMenu_Lite_Item(gr_payment, 10, Navigation.BANK_TRANS, profile.checkNavigation(Navigation.BANK_TRANS));
			_setDrawerMenu_Lite_Item(gr_payment, 11, Navigation.BANK_TRANS_EUR, profile.checkNavigation(Navigation.BANK_TRANS_EUR));
			_setDrawerMenu_Lite_Item(gr_payment, 12, Navigation.EZP_SEND, profile.checkNavigation(Navigation.EZP_SEND));
			_setDrawerMenu_Lite_Item(gr_payment, 13, Navigation.MICRO_2_MICRO, profile.checkNavigation(Navigation.MICRO_2_MICRO));
			_setDrawerMenu_Lite_Item(gr_payment, 14, Navigation.GSM_TOPUP, profile.checkNavigation(Navigation.GSM_TOPUP));
			_setDrawerMenu_Lite_Item(gr_payment, 15, Navigation.PREPAID_SERVICES, profile.checkNavigation(Navigation.PREPAID_SERVICES));
			
			// independent sub items
			_setDrawerMenu_Lite_Item(gr_payment, 16, Navigation.HISTORY, true);
			_setDrawerMenu_Lite_Item(gr_payment, 17, Navigation.CODE_10DIGITS, true);
			_setDrawerMenu_Lite_Item(gr_payment, 18, Navigation.PAY5_PAY, profile.checkNavigation(Navigation.PAY5_PAY));
			_setDrawerMenu_Lite_Item(gr_payment, 19, Navigation.SCAN_QR, true);
		}
		else gr_payment.setVisibility(View.GONE);
		
		//
		// User Profile
		//
		ViewGroup gr_profile = (ViewGroup) menu.findViewById(R.id.layout_drawer_menu__profile);
		gr_profile.setId(R.id.nav_group_profile);
		if (profile.checkNavigation(Navigation.PROFILE))
		{
			_setDrawerMenu_Lite_Item(gr_profile, 1, Navigation.PROFILE, true);
			_setDrawerMenu_Lite_Item(gr_profile, 2, Navigation.DPASS, true);
			// Settings appears only when Constants.isDebug is true.
			_setDrawerMenu_Lite_Item(gr_profile, 3, Navigation.SETTINGS, Constants.isDebug);
		}
		else gr_profile.setVisibility(View.GONE);
		
		// The drawer starts closed; the observer then caps its width once layout runs.
		_hideDrawer();
		
		_setDrawerMenu_Observer();
	}
	
	/**
	 * Menu items are addressed by their fixed child position in the layout group. A hidden item is
	 * set to GONE rather than removed, so later indexes stay valid. Visible items get nav.id as
	 * their id, and that id is what onEpayToolbar_Menu receives.
	 */
	private void _setDrawerMenu_Lite_Item(ViewGroup group, int childIndex, Navigation nav, boolean visible)
	{
		// getChildAt returns null for an index outside the group. That case is logged and skipped,
		// so one missing row does not stop the rest. A hidden row keeps its layout id and gets no
		// listener.
		View child = group.getChildAt(childIndex);
		if (child == null)
		{
			EpayLog.error(EpayLog.Head.TEST, "drawer menu item is null %d in %s", childIndex, group);
			return;
		}
		if (!visible)
		{
			child.setVisibility(View.GONE);
			return;
		}
		ImageView img = (ImageView) child.findViewById(R.id.img_toolbar_menu_item_icon);
		TextView lbl = (TextView) child.findViewById(R.id.lbl_toolbar_menu_item_label);
		img.setImageResource(nav.icon);
		lbl.setText(nav.nameRes);
		child.setId(nav.id);
		child.setOnClickListener(_drawerListener);
	}
	
	@Deprecated
	public void setDrawerMenu(Iterable<? extends DrawerItem> items)
	{
		if (!mHasDrawer)
		{
			return;
		}
		ViewGroup drawer_menu = (ViewGroup) mView.findViewById(R.id.layout_toolbar_drawer);
		ViewGroup menu = (ViewGroup) drawer_menu.findViewById(R.id.layout_drawer_menu);
		// Any previous menu is discarded, including rows placed by setDrawerMenu_Lite, which then
		// no longer finds its home group; a null list leaves the menu empty.
		menu.removeAllViews();
		if (items == null)
			return;
		Context ctx = mView.getContext();
		
		// Single-element array, so the recursive helper can clear the flag for its caller.
		boolean[] firstGroup = new boolean[] {true};
		for (DrawerItem item : items)
		{
			if (item == null)
				continue;
			_setDrawerMenu_AddItem(ctx, menu, item, firstGroup);
		}
		
		_hideDrawer();
		
		_setDrawerMenu_Observer();
	}
	
	private void _setDrawerMenu_AddItem(Context ctx, ViewGroup menu, DrawerItem item, boolean[] firstGroup)
	{
		if (item.isGroup())
		{
			LinearLayout gr = new LinearLayout(ctx);
			gr.setId(item.getId());
			gr.setOrientation(LinearLayout.VERTICAL);
			
			// A group gets a separator at its top unless it is the first entry added; a plain item
			// added first also clears the flag. Example: [item, group, group] gives two
			// separators, and [group, group] gives one.
			if (firstGroup[0])
			{
				firstGroup[0] = false;
			}
			else
			{
				View v_sep = View.inflate(ctx, R.layout.toolbar_drawer_menu_separator, null);
				gr.addView(v_sep);
			}
			
			// Children go into the new group and share the same flag.
			for (DrawerItem sub : item)
			{
				_setDrawerMenu_AddItem(ctx, gr, sub, firstGroup);
			}
			
			menu.addView(gr);
			return;
		}
		
		if (firstGroup[0])
		{
			firstGroup[0] = false;
		}
		View v = View.inflate(ctx, R.layout.toolbar_drawer_menu_item, null);
		ImageView img = v.findViewById(R.id.img_toolbar_menu_item_icon);
		TextView lbl = v.findViewById(R.id.lbl_toolbar_menu_item_label);
		img.setImageResource(item.getIcon());
		lbl.setText(item.getName());
		v.setId(item.getId());
		v.setOnClickListener(_drawerListener);
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		menu.addView(v);
	}
	
	private void _setDrawerMenu_Observer()
	{
		if (!mHasDrawer)
		{
			return;
		}
		// One-shot listener: it removes itself after the first layout pass, so the width is read
		// once the drawer has been measured.
		mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				View v_drawer = mView.findViewById(R.id.layout_drawer);
				
				// Example: a measured 720 px drawer with a 600 px cap becomes 600 px; a 500 px
				// drawer stays 500 px and is written back unchanged.
				int formerWidth = v_drawer.getWidth();
				
				// width limit
				if (formerWidth > mMaxDrawerWidth)
				{
					mCurrentDrawerWidth = mMaxDrawerWidth;
				}
				else
				{
					mCurrentDrawerWidth = formerWidth;
				}
				
				
				ViewGroup.LayoutParams lp = v_drawer.getLayoutParams();
				
				lp.width = mCurrentDrawerWidth;
				
				v_drawer.setLayoutParams(lp);
				
				mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
	}
	
	//--------------------------------------------------------------------------------
	public void setActionMenu(Iterable<? extends DrawerItem> items)
	{
		// Both rows are emptied and the overflow flag is reset before rebuilding, so a call with
		// null leaves no actions.
		ViewGroup actions = (ViewGroup) mView.findViewById(R.id.layout_toolbar_actions);
		actions.removeAllViews();
		ViewGroup menu = (ViewGroup) mView.findViewById(R.id.layout_toolbar_actions_menu);
		menu.removeAllViews();
		mHasActionsFloat = false;
		
		if (items == null)
			return;
		Context ctx = mView.getContext();
		
		Iterator<? extends DrawerItem> iterator = items.iterator();
		int displayCount = 0;
		// Example: a resource value of 3 gives 2. With items A, B, C, D, A and B become icons; at
		// C the count equals 2 and D is still to come, so an overflow button is added and C and D
		// go to the floating menu. With only A, B, C, C is the last item and shows as a third
		// icon.
		int maxDisplayCount = ctx.getResources().getInteger(R.integer.epay_toolbar_actions_max) - 1; //only up to max-1, the last one is overwritten
		
		while (iterator.hasNext())
		{
			DrawerItem item = iterator.next();
			// Null entries are skipped and do not count toward the icon limit.
			if (item == null)
				continue;
			
			if (maxDisplayCount == displayCount && iterator.hasNext())
			{
				//The last one (floating) in action menu & first in drawer
				View v_actions = View.inflate(ctx, R.layout.toolbar_action_menu_item, null);
				ImageView img = v_actions.findViewById(R.id.img_toolbar_action_item_icon);
				img.setImageResource(mRes_IconActions);
				img.setContentDescription(ctx.getString(R.string.action_actions_01));
				// android.R.id.list marks the overflow button; _actionListener treats that id as a
				// toggle.
				v_actions.setId(android.R.id.list);
				v_actions.setOnClickListener(_actionListener);
				v_actions.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				actions.addView(v_actions);
				
				mHasActionsFloat = true;
			}
			
			// Once the overflow button exists, this item and every later one go to the floating
			// menu.
			if (mHasActionsFloat)
			{
				//The floating actions menu
				View v = View.inflate(ctx, R.layout.toolbar_drawer_menu_item, null);
				ImageView img = v.findViewById(R.id.img_toolbar_menu_item_icon);
				TextView lbl = v.findViewById(R.id.lbl_toolbar_menu_item_label);
				img.setImageResource(item.getIcon());
				lbl.setText(item.getName());
				v.setId(item.getId());
				v.setOnClickListener(_actionListener);
				v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				menu.addView(v);
			}
			else
			{
				//One-by-one icons
				View v_actions = View.inflate(ctx, R.layout.toolbar_action_menu_item, null);
				ImageView img = v_actions.findViewById(R.id.img_toolbar_action_item_icon);
				img.setImageResource(item.getIcon());
				img.setContentDescription(ctx.getString(item.getName()));
				v_actions.setId(item.getId());
				v_actions.setOnClickListener(_actionListener);
				v_actions.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				actions.addView(v_actions);
			}
			
			displayCount++;
		}
		
		//action menu, force hide
		_hideActionsFloat();
		
		// The hide above leaves the rebuilt menu closed; the observer then caps the floating menu
		// width after layout.
		_setActionMenu_Observer();
	}
	
	private void _setActionMenu_Observer()
	{
		// Without an overflow there is no floating menu to size.
		if (!mHasActionsFloat)
		{
			return;
		}
		mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				View v_actions_menu = mView.findViewById(R.id.layout_toolbar_actions_menu);
				
				int formerWidth = v_actions_menu.getWidth();
				
				// width limit
				if (formerWidth > mMaxActionsMenuWidth)
				{
					// Only an over-wide menu is narrowed to the cap; a narrower one keeps its
					// width.
					ViewGroup.LayoutParams lp = v_actions_menu.getLayoutParams();
					
					lp.width = mMaxActionsMenuWidth;
					
					v_actions_menu.setLayoutParams(lp);
				}
				
				mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
	}
	
	public void addNotificationAction(int itemId, int icon, String desc)
	{
		// Ignored when init found no notification layout.
		if (!mHasNotificationActions)
		{
			return;
		}
		// Removing any view with the same id first keeps one view per id.
		removeNotificationAction(itemId);
		
		Context ctx = mView.getContext();
		ViewGroup actions = (ViewGroup) mView.findViewById(R.id.layout_toolbar_notifications);
		
		View v_actions = View.inflate(ctx, R.layout.item_floating_action_01, null);
		ImageView img = (ImageView) v_actions.findViewById(R.id.img_floating_action_icon);
		img.setImageResource(icon);
		img.setContentDescription(desc);
		v_actions.setId(itemId);
		v_actions.setOnClickListener(_notificationListener);
		v_actions.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		actions.addView(v_actions);
	}
	
	public void removeNotificationAction(int itemId)
	{
		if (!mHasNotificationActions)
		{
			return;
		}
		ViewGroup actions = (ViewGroup) mView.findViewById(R.id.layout_toolbar_notifications);
		int count = actions.getChildCount();
		// Only the first child with a matching id is removed.
		for (int i = 0; i < count; i++)
		{
			View v = actions.getChildAt(i);
			if (v != null)
			{
				int id = v.getId();
				if (id == itemId)
				{
					actions.removeViewAt(i);
					return;
				}
			}
		}
	}
	
	public void clearNotificationActions()
	{
		if (!mHasNotificationActions)
		{
			return;
		}
		ViewGroup actions = (ViewGroup) mView.findViewById(R.id.layout_toolbar_notifications);
		actions.removeAllViews();
	}
	
	
	//
	// Constructor
	//
	public EpayToolbar(View view)
	{
		// init must be called after construction and before the other methods, since it sets the
		// listeners and the flags for each part.
		mView = view;
		
		mRes_IconMenu = R.mipmap.ic_menu;
		mRes_IconBack = R.mipmap.ic_back;
		mRes_IconActions = R.mipmap.ic_menu_v2;
		
		// Starts in menu mode, not in the null state.
		mIsHomeAsUp = false;
		
		mIsDrawerOpen = false;
		
		mIsActionsOpen = false;
	}
	
	
	//
	// Exposure Methods
	//
	public void showNotificationActions(boolean show)
	{
		if (!mHasNotificationActions)
		{
			return;
		}
		ViewGroup actions = (ViewGroup) mView.findViewById(R.id.layout_toolbar_notifications);
		if (show)
		{
			EpayWidgets.animateVisibility(actions, View.VISIBLE, 104, 300);
		}
		else
		{
			EpayWidgets.animateVisibility(actions, View.INVISIBLE, 100, 300);
		}
	}
	
	public void showActionsFloat(final Boolean show)
	{
		// A toggle (null) is dropped while a fade runs; an explicit true or false still goes
		// through.
		if (!mHasActionsFloat || (_actionsAnim && show == null))
		{
			return;
		}
		boolean show_f;
		
		// Resolves the request to a target state. Null inverts the current state, and asking for
		// the state already held returns without animating.
		if (mIsActionsOpen)
		{
			if (show == null || !show)
			{
				//invert hiding
				show_f = false;
			}
			else
			{
				return;
			}
		}
		else
		{
			if (show == null || show)
			{
				//increase showing
				show_f = true;
			}
			else
			{
				return;
			}
		}
		
		if (show_f)
		{
			//show action
			if (mIsDrawerOpen)
			{
				//mutual exclusion
				showDrawer(false);
			}
		}
		
		// Cleared by the adapter when the fade ends, which re-enables toggles.
		_actionsAnim = true;
		
		EpayWidgets.AnimationAdapter l = new EpayWidgets.AnimationAdapter()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				_actionsAnim = false;
			}
		};
		
		ViewGroup actionMenu = (ViewGroup) mView.findViewById(R.id.layout_toolbar_actions_menu);
		if (show_f)
		{
			EpayWidgets.animateVisibility(actionMenu, View.VISIBLE, 36, 300, 0, l);
		}
		else
		{
			EpayWidgets.animateVisibility(actionMenu, View.INVISIBLE, 40, 300, 0, l);
		}
		
		// The flag switches as the fade starts, not when it ends.
		mIsActionsOpen = show_f;
	}
	
	/**
	 * Pixels of drawer pulled into view: 0 when closed, mCurrentDrawerWidth when fully open, and a
	 * value in between while dragging. The drag code and the slide animations both start from it.
	 */
	private int _mCurrentDrawerPull = 0;
	/**
	 * Request that arrived during a slide; the finish listeners replay it.
	 */
	private Boolean _mCurrentDrawerNextCall = null;
	
	public void showDrawer(final Boolean show)
	{
		// A toggle (null) during a slide is ignored.
		if (!mHasDrawer || (_drawerAnim && show == null))
		{
			return;
		}
		ViewGroup drawer_menu = (ViewGroup) mView.findViewById(R.id.layout_toolbar_drawer);
		final View drawer = drawer_menu.findViewById(R.id.layout_drawer);
		final View shroud = drawer_menu.findViewById(R.id.layout_drawer_shroud);
		
		// An explicit request during a slide is stored and the running animations are cleared.
		// Each finish listener replays the stored value once its slide ends.
		if (_drawerAnim)
		{
			_mCurrentDrawerNextCall = show;
			drawer.clearAnimation();
			shroud.clearAnimation();
			return;
		}
		
		_mCurrentDrawerNextCall = null;
		
		boolean show_f;
		// Target state: an open drawer stays open only for true, so null or false closes it; a
		// closed drawer opens on null or true. A false while closed still runs a close slide from
		// the current pull.
		if (mIsDrawerOpen)
		{
			if (show != null && show)
			{
				//increase showing
				show_f = true;
			}
			else
			{
				//invert hiding
				show_f = false;
			}
		}
		else
		{
			if (show == null || show)
			{
				//increase showing
				show_f = true;
			}
			else
			{
				show_f = false;
			}
		}
		
		if (show_f)
		{
			//show action
			if (mIsActionsOpen)
			{
				//mutual exclusion
				showActionsFloat(false);
			}
		}
		
		_drawerAnim = true;
		if (show_f)
		{
			//open
			//
			drawer.clearAnimation();
			
			// initial pull
			if (_mCurrentDrawerPull == 0)
			{
				// Opening from fully closed first parks a hidden drawer off screen by its full
				// width; after a drag, _updateDrawerPull has already set the margin.
				if (drawer.getVisibility() != View.VISIBLE)
				{
					__setDrawerMargin(drawer, -mCurrentDrawerWidth);
				}
			}
			drawer.setVisibility(View.VISIBLE);
			
			// Remaining distance to open. Example: width 600 and pull 200 give 400 px; the margin
			// sits at -400, so a 400 px translation brings the drawer to 0, over 400/600*300 = 200
			// ms.
			float fromXDelta = mCurrentDrawerWidth - _mCurrentDrawerPull;
			EpayLog.debug(EpayLog.Head.TEST, "opening drawer with [%s]", (int) fromXDelta);
			
			Animation anim = new TranslateAnimation(0, fromXDelta, 0, 0);
			
			//drawer slide based on distance left to open
			int duration = (int) (fromXDelta / mCurrentDrawerWidth * 300.0f);
			
			anim.setDuration(duration);
			anim.setFillEnabled(true);
			anim.setFillBefore(true);
			anim.setFillAfter(true);
			
			anim.setAnimationListener(new EpayWidgets.AnimationAdapter()
			{
				@Override
				public void onAnimationFinish(Animation animation)
				{
					// After the slide, a zero margin replaces the translation and the pull is
					// marked full, so the next close starts from the whole width.
					__setDrawerMargin(drawer, 0);
					
					drawer.setVisibility(View.VISIBLE);
					drawer.clearAnimation();
					
					_mCurrentDrawerPull = mCurrentDrawerWidth;
					_drawerAnim = false;
					
					EpayLog.debug(EpayLog.Head.TEST, "opening drawer - listener [%s]", _mCurrentDrawerPull);
					
					if (_mCurrentDrawerNextCall != null)
					{
						showDrawer(_mCurrentDrawerNextCall);
					}
				}
			});
			
			drawer.startAnimation(anim);
			
			//dark background
			shroud.clearAnimation();
			shroud.setVisibility(View.VISIBLE);
			shroud.setAlpha(1.0f);
			
			// The shroud fades in from the fraction already pulled; in the example above it starts
			// at one third opacity.
			AlphaAnimation alpha = new AlphaAnimation(_mCurrentDrawerPull / (float) mCurrentDrawerWidth, 1.0f);
			
			//alpha changes based on distance left to open
			int duration_alpha = (int) (fromXDelta / mCurrentDrawerWidth * 300.0f);
			
			alpha.setDuration(duration_alpha);
			alpha.setFillEnabled(true);
			alpha.setFillBefore(true);
			alpha.setFillAfter(true);
			
			alpha.setAnimationListener(new EpayWidgets.AnimationAdapter()
			{
				@Override
				public void onAnimationFinish(Animation animation)
				{
					shroud.setVisibility(View.VISIBLE);
					shroud.setAlpha(1.0f);
					shroud.clearAnimation();
				}
			});
			
			shroud.startAnimation(alpha);
		}
		else
		{
			//hide
			//
			drawer.clearAnimation();
			// Made visible so the slide out can be seen, even if the drawer was hidden.
			drawer.setVisibility(View.VISIBLE);
			
			//drawer slide based on distance left to close
			int duration = (int) (((float) _mCurrentDrawerPull / mCurrentDrawerWidth) * 300);
			// Duration scales with how much is showing: a fully open drawer takes 300 ms, a half
			// pull 150 ms, and a pull of 0 gives a 0 ms slide.
			EpayLog.debug(EpayLog.Head.TEST, "closing drawer with [%s]", _mCurrentDrawerPull);
			
			// Sliding left by the pull moves the edge from -(width - pull) to -width, fully out of
			// view.
			Animation anim = new TranslateAnimation(0, -_mCurrentDrawerPull, 0, 0);
			anim.setDuration(duration);
			anim.setFillEnabled(true);
			anim.setFillBefore(false);
			anim.setFillAfter(true);
			
			anim.setAnimationListener(new EpayWidgets.AnimationAdapter()
			{
				@Override
				public void onAnimationFinish(Animation animation)
				{
					// Once off screen, the margin is reset, the drawer is hidden and the pull is
					// zeroed, so the next open starts from a parked drawer.
					__setDrawerMargin(drawer, 0);
					
					drawer.setVisibility(View.INVISIBLE);
					drawer.clearAnimation();
					
					_mCurrentDrawerPull = 0;
					_drawerAnim = false;
					
					EpayLog.debug(EpayLog.Head.TEST, "closing drawer - listener [%s]", _mCurrentDrawerPull);
					
					if (_mCurrentDrawerNextCall != null)
					{
						showDrawer(_mCurrentDrawerNextCall);
					}
				}
			});
			
			drawer.startAnimation(anim);
			
			//dark background
			shroud.clearAnimation();
			shroud.setVisibility(View.VISIBLE);
			shroud.setAlpha(1.0f);
			
			// The shroud fades from the pulled fraction down to 0.
			AlphaAnimation alpha = new AlphaAnimation(_mCurrentDrawerPull / (float) mCurrentDrawerWidth, 0.0f);
			
			//alpha changes based on distance left to close
			int duration_alpha = (int) (((float) _mCurrentDrawerPull / mCurrentDrawerWidth) * 300);
			
			alpha.setDuration(duration_alpha);
			alpha.setFillEnabled(true);
			alpha.setFillBefore(true);
			alpha.setFillAfter(true);
			
			alpha.setAnimationListener(new EpayWidgets.AnimationAdapter()
			{
				@Override
				public void onAnimationFinish(Animation animation)
				{
					shroud.setVisibility(View.INVISIBLE);
					shroud.setAlpha(1.0f);
					shroud.clearAnimation();
				}
			});
			
			shroud.startAnimation(alpha);
		}
		
		// The flag changes when the slide starts, so isDrawerOpen reports the target state while
		// animating.
		mIsDrawerOpen = show_f;
		EpayLog.debug(EpayLog.Head.TEST, "drawer is now [%s]", mIsDrawerOpen);
	}
	
	public void hideMenus()
	{
		// Hides each part at once, without animation, and only if it was set up.
		if (mHasDrawer)
		{
			_hideDrawer();
		}
		if (mHasActionsFloat)
		{
			_hideActionsFloat();
		}
		if (mHasNotificationActions)
		{
			_hideNotificationActions();
		}
	}
	
	private void _hideDrawer()
	{
		// Drops any queued request, so a slide that finishes later does not replay it.
		_mCurrentDrawerNextCall = null;
		
		ViewGroup drawer_menu = (ViewGroup) mView.findViewById(R.id.layout_toolbar_drawer);
		
		View drawer = drawer_menu.findViewById(R.id.layout_drawer);
		drawer.clearAnimation();
		drawer.setVisibility(View.INVISIBLE);
		
		View shroud = drawer_menu.findViewById(R.id.layout_drawer_shroud);
		shroud.clearAnimation();
		shroud.setVisibility(View.INVISIBLE);
		
		mIsDrawerOpen = false;
	}
	
	private void _hideActionsFloat()
	{
		View v_actions_menu_container = mView.findViewById(R.id.layout_toolbar_actions_menu_container);
		// The container stays visible whenever an overflow exists, so its touch handler can close
		// an open menu; the menu inside it is hidden.
		v_actions_menu_container.setVisibility(mHasActionsFloat ? View.VISIBLE : View.INVISIBLE);
		
		View v_actions_menu = v_actions_menu_container.findViewById(R.id.layout_toolbar_actions_menu);
		EpayWidgets.dropAnimations(v_actions_menu);
		v_actions_menu.setVisibility(View.INVISIBLE);
		
		mIsActionsOpen = false;
	}
	
	private void _hideNotificationActions()
	{
		View v_actions = mView.findViewById(R.id.layout_toolbar_notifications);
		EpayWidgets.dropAnimations(v_actions);
		v_actions.setVisibility(View.INVISIBLE);
	}
	
	//--------------------------------------------------------------------------------
	private void _initDrawerPull()
	{
		// hide actions
		_hideActionsFloat();
		
		// Runs at the first move of a drag: the floating menu is hidden, the drawer is parked off
		// screen by its full width and the shroud is made fully transparent, ready for
		// _updateDrawerPull.
		ViewGroup drawer_menu = (ViewGroup) mView.findViewById(R.id.layout_toolbar_drawer);
		
		//
		View drawer = drawer_menu.findViewById(R.id.layout_drawer);
		drawer.clearAnimation();
		drawer.setVisibility(View.VISIBLE);
		__setDrawerMargin(drawer, -mCurrentDrawerWidth);
		
		//
		View shroud = drawer_menu.findViewById(R.id.layout_drawer_shroud);
		shroud.clearAnimation();
		shroud.setVisibility(View.VISIBLE);
		shroud.setAlpha(0.0f);
	}
	
	private void _updateDrawerPull()
	{
		ViewGroup drawer_menu = (ViewGroup) mView.findViewById(R.id.layout_toolbar_drawer);
		
		View drawer = drawer_menu.findViewById(R.id.layout_drawer);
		// Example: width 600 and pull 150 give a margin of -450 and a shroud alpha of 0.25.
		__setDrawerMargin(drawer, -(mCurrentDrawerWidth - _mCurrentDrawerPull));
		
		View shroud = drawer_menu.findViewById(R.id.layout_drawer_shroud);
		shroud.setAlpha(_mCurrentDrawerPull / (float) mCurrentDrawerWidth);
	}
	
	private void __setDrawerMargin(View layout, int margin)
	{
		// The drawer's parent must give it margin layout params, or this cast fails.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
		
		lp.leftMargin = margin;
		
		layout.setLayoutParams(lp);
	}
	
	//--------------------------------------------------------------------------------
	public void setDrawerMotionInterceptor(View interceptor)
	{
		if (!mHasDrawer)
		{
			return;
		}
		// Only an EpayTouchInterceptorLayout is accepted; other views are ignored.
		if (interceptor == null || !(interceptor instanceof EpayTouchInterceptorLayout))
		{
			return;
		}
		
		final View.OnTouchListener theListener = new EpayTouchInterceptorLayout.Listener()
		{
			// Edge zone and minimum horizontal travel, one toolbar icon size in pixels. _bound is
			// twice that and limits vertical drift before a drag starts.
			private int _threshold = mView.getContext().getResources().getDimensionPixelSize(R.dimen.epay_toolbar_icon_size);
			private int _bound = _threshold * 2;
			
			private boolean _check;
			private boolean _dragging;
			private boolean _flinging;
			
			private int _sX;
			private int _sY;
			// _sP is the x from which the pull is measured; -1 means it is not yet set for the
			// current drag.
			private int _sP;
			private long _sT;
			
			@Override
			public boolean onTouchIntercept(View v, MotionEvent event)
			{
				final int action = event.getActionMasked();
				final int x = (int) event.getX();
				final int y = (int) event.getY();
				
				switch (action)
				{
					case MotionEvent.ACTION_DOWN:
					{
						_onDown(x, y);
						break;
					}
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
					{
						_onUp(x, y);
						break;
					}
					case MotionEvent.ACTION_MOVE:
					{
						_onMove(x, y);
						break;
					}
				}
				
				// The parent takes the gesture only once a horizontal drag is recognised, so taps
				// and vertical scrolls still reach the children.
				return _dragging;
			}
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				final int action = event.getActionMasked();
				final int x = (int) event.getX();
				final int y = (int) event.getY();
				
				// Events that reach this view directly all feed the same state machine and are all
				// consumed.
				switch (action)
				{
					case MotionEvent.ACTION_DOWN:
					{
						_onDown(x, y);
						return true;
					}
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
					{
						_onUp(x, y);
						return true;
					}
					case MotionEvent.ACTION_MOVE:
					{
						_onMove(x, y);
						return true;
					}
				}
				
				return true;
			}
			
			private void _onDown(int x, int y)
			{
				_flinging = false;
				_dragging = false;
				_check = false;
				
				// check for from-a-border swipe
				if (mIsDrawerOpen)
				{
					// A gesture is tracked anywhere while the drawer is open; while it is closed,
					// only when it starts within _threshold of the left edge.
					_check = true;
				}
				else if (x < _threshold)
				{
					_check = true;
				}
				
				if (_check)
				{
					//initial coordinates
					_sX = x;
					_sY = y;
					
					//initial time for movement calc
					_sT = SystemClock.uptimeMillis();
				}
			}
			
			private void _onMove(int x, int y)
			{
				if (_check)
				{
					if (_dragging)
					{
						if (_flinging)
						{
							long move_t = SystemClock.uptimeMillis();
							// Average horizontal speed in px/s since the down event. Example: a 48
							// px threshold makes _bound 96, so the gesture counts as a fling only
							// while it moves faster than 192 px/s. Once the speed drops below
							// that, the flag stays false for the rest of the gesture.
							int move_xV = (int) ((x - _sX) / ((move_t - _sT) / (float) 1000));
							move_xV = Math.abs(move_xV);
							
							EpayLog.debug(EpayLog.Head.TEST, "velocity is [%s] of [%s]", move_xV, _bound);
							_flinging = move_xV > (_bound * 2);
						}
						
						// initial pull for now-or-later calc
						if (_sP < 0)
						{
							// The first move of a drag sets up the pull.
							_initDrawerPull();
							
							if (mIsDrawerOpen)
							{
								// Open: an _sP of 0 makes the pull equal the finger's x, so the
								// drawer edge follows the finger.
								_sP = 0;
							}
							else
							{
								// Closed: the pull is measured from where the drag began and
								// clamped to 0..width. Example: a drag recognised at x 60 with the
								// finger at 260 gives a pull of 200; at x 900 with width 600 it
								// stays 600.
								_sP = x;
							}
						}
						
						// update pull
						_mCurrentDrawerPull = Math.min(Math.max(0, x - _sP), mCurrentDrawerWidth);
						
						// interaction-following
						_updateDrawerPull();
					}
					else
					{
						// Before a drag starts, vertical movement of _bound or more rules it out.
						// Horizontal movement beyond _threshold toward opening (right when closed,
						// left when open) starts it.
						int move_y_diff = Math.abs(y - _sY);
						
						if (move_y_diff < _bound)
						{
							int move_x_diff;
							
							if (mIsDrawerOpen)
							{
								move_x_diff = (_sX - x);
								_dragging = move_x_diff > _threshold;
							}
							else
							{
								move_x_diff = (x - _sX);
								_dragging = move_x_diff > _threshold;
							}
						}
						else
						{
							_dragging = false;
						}
						
						if (_dragging)
						{
							//has effect only if initially dragging
							_flinging = true;
							// Marks the pull start as unset, so the next move sets it up.
							_sP = -1;
						}
					}
				}
			}
			
			private void _onUp(int x, int y)
			{
				if (_check)
				{
					_check = false;
					
					// A tracked gesture that never became a drag leaves the drawer as it was.
					if (_dragging)
					{
						if (_flinging)
						{
							// A fast gesture flips the drawer, whatever distance was pulled.
							if (mIsDrawerOpen)
							{
								//close
								showDrawer(false);
							}
							else
							{
								//open
								showDrawer(true);
							}
						}
						else
						{
							//
							int half = mCurrentDrawerWidth / 2;
							// A slow drag settles by distance. Example: width 600 gives a half of
							// 300, so a pull of 301 opens the drawer and 300 closes it.
							showDrawer(_mCurrentDrawerPull > half);
						}
						
						_dragging = false;
						_flinging = false;
					}
				}
			}
		};
		
		interceptor.setOnTouchListener(theListener);
	}
	
	//--------------------------------------------------------------------------------
	public void init()
	{
		// hide menu icon button
		mView.findViewById(R.id.img_toolbar_menu_icon).setVisibility(View.GONE);
		// hide logo
		mView.findViewById(R.id.img_toolbar_logo).setVisibility(View.GONE);
		
		// hide home layout
		View v_home = mView.findViewById(R.id.layout_toolbar_home);
		// The home area stays hidden until _refreshHomeLayout, at the end of init, decides its
		// state.
		v_home.setVisibility(View.GONE);
		v_home.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// menu mode toggles the drawer
				if (mIsHomeAsUp != null && !mIsHomeAsUp)
				{
					// Runs only in menu mode; back mode and the null state just report the tap.
					showDrawer(null);
				}
				// actual handling
				if (mListener != null)
				{
					mListener.onEpayToolbar_Home();
				}
			}
		});
		
		// hide title
		mView.findViewById(R.id.lbl_toolbar_title).setVisibility(View.INVISIBLE);
		
		// notification actions ui
		ViewGroup notifications = (ViewGroup) mView.findViewById(R.id.layout_toolbar_notifications);
		// Notification actions are optional; without this layout the notification methods do
		// nothing.
		if (notifications != null)
		{
			notifications.setVisibility(View.INVISIBLE);
			notifications.removeAllViews();
			
			//
			_notificationListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (v != null)
					{
						int action = v.getId();
						if (mListener != null)
						{
							mListener.onEpayToolbar_Action(action);
						}
					}
				}
			};
			
			mHasNotificationActions = true;
		}
		
		// action menu icons ui
		ViewGroup actions = (ViewGroup) mView.findViewById(R.id.layout_toolbar_actions);
		// The actions layout and the floating container have no null check, so they must exist in
		// the view.
		actions.removeAllViews();
		// action menu words menu (aka floating - aka actions+)
		ViewGroup v_actions_menu_container = (ViewGroup) mView.findViewById(R.id.layout_toolbar_actions_menu_container);
		v_actions_menu_container.setVisibility(View.INVISIBLE);
		// Any touch on the container while the floating menu is open closes it and consumes the
		// event; otherwise the touch passes through.
		v_actions_menu_container.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (mIsActionsOpen)
				{
					showActionsFloat(false);
					return true;
				}
				return false;
			}
		});
		
		//
		ViewGroup actionMenu = (ViewGroup) mView.findViewById(R.id.layout_toolbar_actions_menu);
		actionMenu.setVisibility(View.INVISIBLE);
		actionMenu.removeAllViews();
		//
		_actionListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (v != null)
				{
					int action = v.getId();
					// actions control
					if (action == android.R.id.list) //toggle
					{
						// The overflow button toggles the floating menu and every other action
						// closes it; both are then reported, the overflow id included.
						showActionsFloat(null);
					}
					else //close
					{
						showActionsFloat(false);
					}
					// actual handling
					if (mListener != null)
					{
						mListener.onEpayToolbar_Action(action);
					}
				}
			}
		};
		
		// drawer menu ui
		ViewGroup drawer_menu = (ViewGroup) mView.findViewById(R.id.layout_toolbar_drawer);
		// The drawer is optional; mHasDrawer, and with it every drawer method, depends on this
		// layout.
		if (drawer_menu != null)
		{
			View shroud = drawer_menu.findViewById(R.id.layout_drawer_shroud);
			shroud.setVisibility(View.INVISIBLE);
			// Tapping the dim area outside an open drawer closes it.
			shroud.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (mIsDrawerOpen)
					{
						showDrawer(false);
						return true;
					}
					return false;
				}
			});
			
			View drawer = drawer_menu.findViewById(R.id.layout_drawer);
			drawer.setVisibility(View.INVISIBLE);
			//
			_drawerListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (v != null)
					{
						showDrawer(false);
						if (mListener != null)
						{
							int menu = v.getId();
							mListener.onEpayToolbar_Menu(menu);
						}
					}
				}
			};
			
			mHasDrawer = true;
		}
		
		Context ctx = mView.getContext();
		// Caps read here are applied later by the layout observers.
		mMaxDrawerWidth = ctx.getResources().getDimensionPixelSize(R.dimen.epay_drawer_max_width);
		mMaxActionsMenuWidth = ctx.getResources().getDimensionPixelSize(R.dimen.epay_toolbar_actions_menu_max_width);
		
		_refreshHomeLayout();
	}
	
	private void _refreshHomeLayout()
	{
		ImageView v_menu = (ImageView) mView.findViewById(R.id.img_toolbar_menu_icon);
		ImageView v_logo = (ImageView) mView.findViewById(R.id.img_toolbar_logo);
		ViewGroup v_home = (ViewGroup) mView.findViewById(R.id.layout_toolbar_home);
		
		// Null state: no icon. The home area is hidden only when there is no logo; otherwise its
		// visibility is left as it was.
		if (mIsHomeAsUp == null)
		{
			// no menu/back available
			v_menu.setVisibility(View.GONE);
			if (!mHasLogo)
			{
				v_home.setVisibility(View.GONE);
			}
			return;
		}
		
		ViewGroup.MarginLayoutParams lp_home = (ViewGroup.MarginLayoutParams) v_menu.getLayoutParams();
		if (mIsHomeAsUp)
		{
			// always back here
			v_menu.setImageResource(mRes_IconBack);
			// Back mode hides the logo and clears the icon margins.
			lp_home.leftMargin = 0;
			lp_home.rightMargin = 0;
			v_logo.setVisibility(View.GONE);
		}
		else
		{
			v_menu.setImageResource(mRes_IconMenu);
			if (mHasLogo)
			{
				// With a logo, the menu icon gets resource offsets so it sits beside the logo.
				Context ctx = mView.getContext();
				
				// show offset
				lp_home.leftMargin = ctx.getResources().getDimensionPixelSize(R.dimen.epay_toolbar_menu_icon_offset_left);
				lp_home.rightMargin = ctx.getResources().getDimensionPixelSize(R.dimen.epay_toolbar_menu_icon_offset_right);
				v_logo.setVisibility(View.VISIBLE);
			}
			else
			{
				lp_home.leftMargin = 0;
				lp_home.rightMargin = 0;
				v_logo.setVisibility(View.GONE);
			}
		}
		
		v_menu.setLayoutParams(lp_home);
		v_menu.setVisibility(View.VISIBLE);
		
		v_home.setVisibility(View.VISIBLE);
	}
}
