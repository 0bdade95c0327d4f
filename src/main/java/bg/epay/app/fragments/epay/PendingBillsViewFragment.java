/*
 * Shows one pending payment (a bill, an incaso, a 10-digit code or a term pay5 entry) and runs its
 * payment, reject, block and claim actions. On resume the bill is looked up in the EpayData user
 * cache by id, or loaded from the server by code, and kept in mBill. The pay button then moves
 * through a series of steps held in mPayment: pick an instrument, optionally apply promo funds,
 * check the preview locally or with the server, then ask for a CVC and a PIN and send. Each server
 * call runs through EpayCom, sets mIsDataLoading, which blocks input and refreshes until its
 * onFinish, and hands the parsed result back on the UI thread. _visibilityRefresh rebuilds every
 * visible control from mBill and mPayment. The host activity is reached through
 * sendEpayFragmentRequest, and its answers come back through onEpayActivityRequest.
 */
package bg.epay.app.fragments.epay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bg.epay.app.R;
import bg.epay.app.background.EpayBackground;
import bg.epay.app.background.EpayBackgrounds;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.Code10D;
import bg.epay.app.data.epay.Correspondent;
import bg.epay.app.data.epay.PaymentInstrument;
import bg.epay.app.data.epay.PendingBill;
import bg.epay.app.data.epay.PendingPayment;
import bg.epay.app.data.epay.TermPay5;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayForms;
import bg.epay.app.widgets.EpayWidgets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The fragment is its own click, long click and background listener. Buttons, invoice rows,
 * contact rows and dialog buttons all route into _onInput or _onInput_Alt by view id. Background
 * listeners are registered only between onEpayResume and onEpayPause.
 */
public class PendingBillsViewFragment extends EpayFragment
	implements
		View.OnClickListener,
		View.OnLongClickListener,
		EpayBackground.Listener {
	
	// constants
	public static final byte        TYPE_UNDEFINED                   = -1;
	/**
	 * The bill kind kept in mBillType. It selects the cache map used on resume, the loader in
	 * _asyncLoadBill, and the request fields and response keys used in the check and confirm
	 * steps. TYPE_UNDEFINED is the default when the arguments carry no type, and no switch below
	 * has a case for it.
	 */
	public static final byte        TYPE_PAY_BILL                    = 0;
	public static final byte        TYPE_PAY_INCASO                  = 1;
	public static final byte        TYPE_10DIGITS                    = 2;
	public static final byte        TYPE_TERM_PAY5                   = 3;

	/**
	 * Request types sent to the host activity. MENU_VIEW also comes back from the activity and is
	 * handled like a cancel, which drops any payment in progress.
	 */
	public static final String      TYPE_REQUEST_MENU_PREVIEW        = "pendingBillsViewFragment.menuPreview";
	public static final String      TYPE_REQUEST_MENU_VIEW           = "pendingBillsViewFragment.menuView";
	public static final String      TYPE_REQUEST_PAY_OTHER           = "pendingBillsViewFragment.payOther";
	public static final String      TYPE_REQUEST_CHECK_PAID          = "pendingBillsViewFragment.checkPaid";

	/**
	 * Argument keys. An id is resolved from the cache first, while a code with no id always
	 * triggers a server load. keepArguments writes only the id and the type back.
	 */
	public static final String      KEY_ARG_STRING_BILL_ID           = "pendingBillsViewFragment.billId";
	public static final String      KEY_ARG_STRING_BILL_CODE         = "pendingBillsViewFragment.billCode";
	public static final String      KEY_ARG_STRING_BILL_TYPE         = "pendingBillsViewFragment.billType";
	
	/**
	 * Field names of the block-correspondent request built in _actionReject_Corr.
	 */
	public static final String      KEY_SEND_KIN                     = "kin";
	public static final String      KEY_SEND_REASON                  = "reason";
	
	// vars
	private View              mLayoutContainer;
	private View              mLayoutActions;
	private View              mLayoutSettings;
	/**
	 * Overlay shown while the initial load or any server request is running.
	 */
	private View              mLayoutLoading;
	
	/**
	 * Set from the arguments on first resolve and never changed afterwards.
	 */
	private byte              mBillType;
	/**
	 * Null until it has been resolved. Once it is set, onEpayResume skips all argument handling
	 * and goes straight to the paid check and refresh.
	 */
	private PendingPayment    mBill;
	/**
	 * The same list instance is handed to the recycler adapter, which is built only once, so later
	 * refreshes only need notifyDataSetChanged.
	 */
	private List<PendingPayment.Invoice> mInvoices;
	/**
	 * True while a payment, check, reject, block or claim request is in flight. _visibilityRefresh
	 * and both input handlers return early while it is set, and each request's onFinish clears it
	 * and refreshes.
	 */
	private boolean           mIsDataLoading;
	/**
	 * True only during _asyncLoadBill. It makes onEpayResume return at once so that the bill is
	 * not resolved twice while the load is running.
	 */
	private boolean           mIsAsyncLoading;
	
	/**
	 * Guards one-time creation of the invoice list adapter and layout manager.
	 */
	private boolean           _invoicesAdapterCreated;
	
	/**
	 * Lets the redirect question appear only once per payment. It is cleared when the question
	 * shows and set again after a confirm response.
	 */
	private boolean           _showRedirectDialog;
	
	/**
	 * Null means no payment is in progress. Otherwise its s1 fields hold the chosen instruments
	 * and amounts, and a non-null s2_payInsPreview marks the checked step, which is ready to
	 * confirm.
	 */
	private Payment           mPayment;
	
	// cnstr
	public PendingBillsViewFragment() {
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set vars
		mBillType = TYPE_UNDEFINED;
		mBill = null;
		mPayment = null;
		// Starting true lets the first refresh in state 2 with a redirect URL ask the question.
		_showRedirectDialog = true;
	}
	
	@Override
	protected Bundle keepArguments() {
		// Returns null before the bill is resolved. Only the id and type are kept, so a bill first
		// opened by code is later resolved by id, through the cache lookup or the by-id load for
		// the bill and incaso types.
		if(mBill == null) return null;
		Bundle kept = new Bundle();
		kept.putString(KEY_ARG_STRING_BILL_ID, mBill.getId());
		kept.putByte(KEY_ARG_STRING_BILL_TYPE, mBillType);
		return kept;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// All four sections start invisible, so nothing is drawn before _visibilityRefresh has a
		// bill. The preview strip is first filled with null lists and no currency.
		View root = inflater.inflate(R.layout.fragment_pending_payment_view, container, false);
		// get children
		mLayoutContainer = root.findViewById(R.id.layout_payment_view_container);
		mLayoutActions = root.findViewById(R.id.layout_payment_view_actions);
		mLayoutSettings = root.findViewById(R.id.layout_payment_view_set_container);
		mLayoutLoading = root.findViewById(R.id.layout_payment_view_loading);
		// init widgets
		mLayoutContainer.setVisibility(View.INVISIBLE);
		mLayoutActions.setVisibility(View.INVISIBLE);
		mLayoutSettings.setVisibility(View.INVISIBLE);
		mLayoutLoading.setVisibility(View.INVISIBLE);
		// bottom menu
		EpayFragments.fillPaymentPreview_Simple((ViewGroup)mLayoutActions.findViewById(R.id.layout_payment_view_act_preview), null, null, null, null);
		// contacts
		EpayFragments.initContacts((LinearLayout)root.findViewById(R.id.list_payment_contacts));
		
		return root;
	}
	
	/**
	 * Resolves the bill once, then on every resume runs the paid check, the refresh and listener
	 * registration. If it cannot resolve a bill it logs and asks the activity to finish.
	 */
	@Override
	public void onEpayResume() {
		super.onEpayResume();
		// still loading asynchronously, return
		if(mIsAsyncLoading) return;
		// epay resolve
		if(mBill == null) {
			// if no vars
			{
				Bundle args = getArguments();
				if(args == null || args.isEmpty()) {
					EpayLog.error(EpayLog.Head.ACTION, "no arguments for bill view");
					sendEpayFragmentRequest("epayActivity.finish");
					return;
				} else {
					// get fields
					String billId = args.getString(KEY_ARG_STRING_BILL_ID);
					String billCode = args.getString(KEY_ARG_STRING_BILL_CODE);
					// The arguments are cleared right after this read, so they are used only once.
					// A later re-entry with mBill still null finds them empty and finishes.
					mBillType = args.getByte(KEY_ARG_STRING_BILL_TYPE, TYPE_UNDEFINED);
					// clear args
					args.clear();
					// resolve with big switch
					if(Common.asBool(billId)) {
						switch(mBillType) {
							case TYPE_PAY_BILL:
							case TYPE_PAY_INCASO:
								mBill = EpayData.User.CACHE.PENDING_BILLS.get(billId);
								if(mBill == null) {
									// Only pay-bill and incaso ids fall back to loading by id;
									// the load's finish re-enters onEpayResume. Unknown 10-digit
									// and term pay5 ids fall through to the error below.
									_asyncLoadBill(billId, mBillType);
									return;
								}
								break    ;
							case TYPE_10DIGITS:
								mBill = EpayData.User.CACHE.CODE_10DS.get(billId);
								break    ;
							case TYPE_TERM_PAY5:
								mBill = EpayData.User.CACHE.PAY5_TERM_PAYS.get(billId);
								break    ;
						}
					} else if(Common.asBool(billCode)) {
						// A code with no id is always loaded from the server. The load's onFinish
						// calls onEpayResume again, which by then finds mBill set.
						_asyncLoadBill(billCode, mBillType);
						return;
					}
					// handle not having init
					// this is an error
					if(mBill == null) {
						// Reached when the cached lookup misses for the 10-digit or term pay5
						// types, when the type is undefined, or when neither an id nor a code was
						// given.
						EpayLog.error(EpayLog.Head.ACTION, "bill is null and no arguments passed [%s][%s]", billId, mBillType);
						sendEpayFragmentRequest("epayActivity.finish");
						return;
					}
				}
			}
			// resolve local vars here
			{
				// Runs only on the pass that first resolves the bill, so cached invoice selections
				// are applied once.
				_onEpayResume_firstResolve();
			}
		}
		// check paid
		_checkPaid();
		// refresh
		_visibilityRefresh();
		// add listeners
		EpayBackgrounds.PENDING_CHECK.addListener(this);
		// _checkPaid runs before the refresh so that a bill in state 0 or 2 is switched to state 2
		// and sent for checking before the status row is drawn. Listeners are added on every
		// resume and removed in onEpayPause, so background results only refresh a visible
		// fragment.
		EpayBackgrounds.PAYMENT_CHECK.addListener(this);
	}
	
	// some resolving methods
	private void _onEpayResume_firstResolve() {
		// invoices init
		mInvoices = mBill.getInvoices(null);
		// getInvoices(null) may return null, and then neither the invoice selection nor the
		// partial amount is restored from the cache.
		if(mInvoices != null) {
			// these take from app data
			Set<String> enabled = EpayData.User.CACHE.SELECTED_PENDING_BILLS_INVOICES.get(mBill.getId());
			// The cached enabled set is keyed by bill id and may be null when the bill has no
			// stored selection yet.
			mBill.setInvoicesEnabled(enabled, true);
			// data back
			mBill.setPartialAmount(EpayData.User.CACHE.SELECTED_PENDING_BILLS_AMOUNTS.get(mBill.getId()));
		}
	}
	
	@Override
	public void onEpayPause() {
		// Removing the listeners here pairs with their addition in onEpayResume, so
		// onEpayBackgroundEnd is not called while the fragment is paused.
		super.onEpayPause();
		// remove listeners
		EpayBackgrounds.PENDING_CHECK.removeListener(this);
		EpayBackgrounds.PAYMENT_CHECK.removeListener(this);
	}
	
	@Override
	public boolean onEpayActivityRequest(Safe.Hash request) {
		// Handles answers from the host. MENU_VIEW reuses the cancel path with a null view.
		// pickPayIns carries the chosen preview id, or null when nothing was picked. inputPin
		// carries an activity result code that defaults to 0 when absent, and since that is not
		// Activity.RESULT_OK (-1), a missing result counts as a cancel.
		if(super.onEpayActivityRequest(request)) return true;
		// resolve type
		String type = request.R("epayActivity.requestType", String.class);
		if(type == null) return false;
		switch(type) {
			case TYPE_REQUEST_MENU_VIEW:
				_onInput(null, R.id.action_cancel);
				return true;
			case "epayActivity.pickPayIns":
				_paymentInit_PayIns(request.R("epayActivity.requestData", String.class));
				return true;
			case "epayActivity.inputPin":
				_paymentConfirm_Pin(request.R("epayActivity.requestResult", Integer.class, 0));
				return true;
		}
		return false;
	}
	
	/**
	 * Rebuilds every control from mBill, mPayment and mInvoices. It runs after each state change
	 * and after each request finishes. While mIsDataLoading is set it does nothing, so the
	 * onFinish handlers call it again once the flag is cleared.
	 */
	private void _visibilityRefresh() {
		// if data loading, return
		if(mIsDataLoading) {
			EpayLog.warning(EpayLog.Head.ACTION, "skipped refresh while loading");
			return;
		}
		
		// get activity
		Activity act = getActivity();
		
		// take data
		EpayFragments.fillBillInfo(mLayoutContainer.findViewById(R.id.layout_payment_view_header), mBill, false, true, false);
		
		String  currency = mBill.getCurrency();
		byte    billState = mBill.getState();
		Correspondent correspondent = mBill.getCorrespondent();
		PendingPayment.Permissions permissions = mBill.getPermissions();
		
		// Only states 1 and 4 allow paying. In any other state the actions, settings and invoice
		// list are hidden below.
		boolean canPay = (billState == 1 || billState == 4);
		
		// get views
		Button  payBtn = (Button)mLayoutActions.findViewById(R.id.btn_payment_view_act_pay);
		Button  delBtn = (Button)mLayoutActions.findViewById(R.id.btn_payment_view_act_delete);
		ViewGroup preview = (ViewGroup)mLayoutActions.findViewById(R.id.layout_payment_view_act_preview);
		View    status = mLayoutContainer.findViewById(R.id.layout_payment_view_status);
		View    btsMod = mLayoutSettings.findViewById(R.id.btn_payment_view_set_settings);
		
		// clear click listeners
		payBtn.setOnClickListener(null);
		// Every listener is cleared before the branches below, and each branch re-attaches only
		// the controls it shows. This stops a hidden pay, delete or settings control from firing
		// after a state change.
		delBtn.setOnClickListener(null);
		preview.setOnClickListener(null);
		status.setOnClickListener(null);
		btsMod.setOnClickListener(null);
		
		// other fields
		((TextView)mLayoutContainer.findViewById(R.id.lbl_payment_view_long_description)).setText(
			Common.evalString(act, mBill.getDescription(), R.string.default_incaso_longdesc));
		// status
		if(billState == 1) {
			// State 1 hides the status row. In any other state the row is shown and clicking it
			// goes to _refreshPaid.
			status.setVisibility(View.GONE);
		} else {
			status.setOnClickListener(this);
			status.setVisibility(View.VISIBLE);
			EpayFragments.fillStatusInfo(status, mBill);
			// check for redirect
			if(_showRedirectDialog && billState == 2) {
				// The question appears only in state 2, only with a non-empty URL and only once
				// until a confirm sets the flag again. Accepting it opens the URL through the
				// host.
				final String redirectUrl = mBill.getRedirectUrl();
				if(Common.asBool(redirectUrl)) {
					_showRedirectDialog = false;
					// show dialog
					EpayFragments.showQuestionDialog(act,
						R.string.message_3dsec_redirect_01,
						new SimpleTask.Adapter() {
							@Override
							public void onSuccess(Object... results) {
								_redirectPaid(redirectUrl);
							}
						});
				}
			}
		}
		// correspondent
		EpayFragments.updateContacts((LinearLayout)mLayoutContainer.findViewById(R.id.list_payment_contacts), correspondent, this);
		
		LinearLayout   invo = (LinearLayout)mLayoutContainer.findViewById(R.id.layout_payment_view_invoices);
		// Paying is blocked either by a bill permission that forbids it or by a non-payable state.
		// A null permissions object does not block paying by itself.
		if((permissions != null && !permissions.canPay()) || !canPay) {
			sendEpayFragmentRequest(TYPE_REQUEST_MENU_VIEW);
			EpayWidgets.animateVisibility(mLayoutActions, View.GONE, 65, 300);
			mLayoutSettings.setVisibility(View.GONE);
			invo.setVisibility(View.GONE);
		} else {
			// manage invoices / actions
			if(mInvoices != null && mInvoices.size() > 1) {
				// The list is shown only for more than one invoice. With zero or one invoice it
				// stays hidden.
				RecyclerView list = (RecyclerView)invo.findViewById(R.id.list_payment_view_invoices);
				// The adapter holds mInvoices and this inflater. Because it is created once, later
				// calls only notify it that the data changed.
				if(!_invoicesAdapterCreated) {
					EpayWidgets.RecyclerAdapter<PendingPayment.Invoice> adapter = new EpayWidgets.RecyclerAdapter<>(
						act,
						mInvoices,
						R.layout.item_payment_invoice,
						null,
						new EpayWidgets.Inflater<PendingPayment.Invoice>() {
							
							@Override
							public void inflate(View item, PendingPayment.Invoice timeInterval, int id, boolean isEcho) {
								// Any non-zero partial amount shows every invoice as unselected,
								// since a partial amount and an invoice selection are kept
								// mutually exclusive by _invoiceMark and _partialDialog_Result.
								boolean enabled = (mBill.getPartialAmount() == 0) ? mBill.isInvoiceEnabled(timeInterval.getId()) : false;
								EpayFragments.fillBillInvoice(item, timeInterval, enabled, isEcho);
								// find inner layouts
								View btnSelect = item.findViewById(R.id.layout_payment_invoice_select);
								btnSelect.setTag(timeInterval);
								btnSelect.setOnClickListener(PendingBillsViewFragment.this);
								btnSelect.setOnLongClickListener(PendingBillsViewFragment.this);
								View btnView = item.findViewById(R.id.layout_payment_invoice_view);
								btnView.setTag(timeInterval);
								btnView.setOnClickListener(PendingBillsViewFragment.this);
							}
							
						});
					list.setLayoutManager(new LinearLayoutManager(act, LinearLayoutManager.VERTICAL, false));
					list.setAdapter(adapter);
					
					_invoicesAdapterCreated = true;
				}
				// update refresh
				list.getAdapter().notifyDataSetChanged();
				// show
				invo.setVisibility(View.VISIBLE);
			} else {
				// hide
				invo.setVisibility(View.GONE);
			}
			// delete button action
			if(mBillType == TYPE_TERM_PAY5) {
				// For term pay5 the delete button becomes the identify action. For other types it
				// deletes, and only when the bill permissions allow blocking.
				delBtn.setText(R.string.action_identify_02);
				delBtn.setVisibility(View.VISIBLE);
				delBtn.setOnClickListener(this);
			} else if(permissions != null && permissions.canBlock()) {
				delBtn.setText(R.string.action_delete_01);
				delBtn.setVisibility(View.VISIBLE);
				delBtn.setOnClickListener(this);
			} else {
				delBtn.setVisibility(View.GONE);
			}
			// partial amount button action
			if(mBill.getPartialAmountMin() >= 0) {
				// The settings button appears when the partial minimum is zero or more. A negative
				// minimum means no partial amount dialog is offered.
				EpayWidgets.animateVisibility(mLayoutSettings, View.VISIBLE, 68, 300);
				btsMod.setOnClickListener(PendingBillsViewFragment.this);
			} else {
				mLayoutSettings.setVisibility(View.GONE);
			}
			// pay button action
			if(mPayment != null) {
				// manage bottom actions
				List<PaymentInstrument> instruments = new ArrayList<>();
				List<Integer>           amounts = new ArrayList<>();
				List<Integer>           taxes = null;
				// set persisting data
				if(mPayment.s1_payIns != null) {
					instruments.add(mPayment.s1_payIns);
					amounts.add(mPayment.s1_amount);
					// preview click restarts payment
					preview.setOnClickListener(this);
					// promo
					if(mPayment.s1_payInsPromo != null) {
						instruments.add(mPayment.s1_payInsPromo);
						amounts.add(mPayment.s1_amountPromo);
					}
					// amount get
					if(mPayment.s1_payInsGet != null) {
						instruments.add(mPayment.s1_payInsGet);
						amounts.add(-(mPayment.s1_amountGet));
					}
					// pay ins preview
					if(mPayment.s2_payInsPreview != null) {
						// taxes is filled only after the check step. Before that the preview is
						// drawn with a null tax list.
						taxes = new ArrayList<>();
						// Only one tax value is passed, taken from the checked preview.
						taxes.add(mPayment.s2_payInsPreview.getValue().getTax());
					}
				}
				// redefine
				EpayFragments.fillPaymentPreview_Simple(preview, instruments, amounts, taxes, currency);
				
				// While a payment is being prepared the delete button is hidden and detached, even
				// if the branch above showed it.
				if(delBtn.getVisibility() == View.VISIBLE) {
					delBtn.setVisibility(View.GONE);
					delBtn.setOnClickListener(null);
				}
				
				// The preview is animated only when the action bar is already on screen. Otherwise
				// it is switched directly, so the first display does not play a second animation.
				if(mLayoutActions.getVisibility() == View.VISIBLE) {
					EpayWidgets.animateVisibility(preview, View.VISIBLE, 32, 300);
				} else {
					preview.setVisibility(View.VISIBLE);
				}
				
				// Tells the host which menu to show: the preview menu while a payment exists, and
				// the plain view menu otherwise.
				sendEpayFragmentRequest(TYPE_REQUEST_MENU_PREVIEW);
			} else {
				if(mLayoutActions.getVisibility() == View.VISIBLE) {
					EpayWidgets.animateVisibility(preview, View.GONE, 32, 300);
				} else {
					preview.setVisibility(View.GONE);
				}
				
				sendEpayFragmentRequest(TYPE_REQUEST_MENU_VIEW);
			}
			
			// Both branches end with the action bar visible and the pay button live. _onInput
			// decides which payment step the click performs.
			EpayWidgets.animateVisibility(mLayoutActions, View.VISIBLE, 66, 300);
			payBtn.setOnClickListener(this);
		}
		
		// other animations
		EpayWidgets.accordionView((ViewGroup)mLayoutContainer, 300);
	}
	
	// invoice dialogs
	private void _invoiceMark(PendingPayment.Invoice inv, Boolean set) {
		// overwrite
		Set<String> invos = _resolveInvoiceSet(mBill);
		// With set null this toggles: an id already in the cached set becomes disabled and any
		// other becomes enabled. The cached set is created from the bill on first use.
		String invId = inv.getId();
		if(set == null) set = !invos.contains(invId);
		// When the bill rejects the change, nothing else is touched. The partial amount, cache and
		// payment stay as they were.
		if(!mBill.setInvoiceEnabled(invId, set)) {
			EpayLog.error(EpayLog.Head.ACTION, "invoice failed to be marked! [%s] of [%s]", inv.getName(), mBill.getId());
			return;
		}
		// reset partial
		if(mBill.getPartialAmount() != 0) mBill.setPartialAmount(null);
		// update cache
		_refreshBillCache(mBill);
		// reset payment, visibility refresh
		_resetPayment();
		// An invoice change clears the partial amount, mirrors the bill into the cache, and drops
		// any payment in progress, because its amounts were taken from the previous selection. The
		// refresh then redraws the list and hides the preview.
		_visibilityRefresh();
	}
	
	private void _invoiceMark_All(PendingPayment.Invoice inv, Boolean set) {
		// overwrite
		Set<String> invos = _resolveInvoiceSet(mBill);
		// The long-pressed invoice decides the direction for all of them. If it was enabled, every
		// invoice becomes disabled, and the other way round.
		String invId = inv.getId();
		if(set == null) set = !invos.contains(invId);
		// The null first argument applies the flag to every invoice, not to a single id.
		mBill.setInvoicesEnabled(null, set);
		// reset partial
		if(mBill.getPartialAmount() != 0) mBill.setPartialAmount(null);
		// update cache
		_refreshBillCache(mBill);
		// reset payment, visibility refresh
		_resetPayment();
		_visibilityRefresh();
	}
	
	/**
	 * Information only: it shows the invoice name and description and changes no state.
	 */
	private void _invoiceInfo(PendingPayment.Invoice inv) {
		// get activity
		Activity act = getActivity();
		// invoice now
		EpayFragments.showMainDialog(act, new SimpleTask.Inflater() {
			
			@Override
			public View inflate(Context context) {
				View root = View.inflate(context, R.layout.dialog_invoice_settings, null);
				// update labels
				((TextView)root.findViewById(R.id.lbl_invoice_settings_name)).setText(
					context.getString(R.string.label_invoice_02, inv.getName()));
				((TextView)root.findViewById(R.id.lbl_invoice_settings_descr)).setText(inv.getDescription());
				return root;
			}
		}, null, null, null, false);
	}
	
	// partials dialog
	private void _partialDialog() {
		// check bill
		if(mBill.getPartialAmountMin() < 0) {
			// The settings button is shown only when the minimum is zero or more, so this guard
			// covers calls made while the button was hidden.
			EpayLog.error(EpayLog.Head.ACTION, "partial dialog called with no partial enabled - %s", mBill.getId());
			return;
		}
		// get activity
		Activity act = getActivity();
		// show dialog
		EpayFragments.showMainDialog(act, new SimpleTask.Inflater() {
			
			@Override
			public View inflate(Context context) {
				// The input is pre-filled with the full bill amount. The limits come from the
				// bill's partial minimum and maximum, formatted with a null currency.
				View root = View.inflate(context, R.layout.dialog_partial_settings, null);
				// update fields
				EpayForms.initField_Amount((EditText)root.findViewById(R.id.txf_partial_settings_input), mBill.getAmount());
				// fill in currencies and amounts
				String curr = Common.Currency.toString(context, null);
				String minv = Common.Currency.toFormatEx(context, null, mBill.getPartialAmountMin());
				String maxv = Common.Currency.toFormatEx(context, null, mBill.getPartialAmountMax());
				// fill
				((TextView)root.findViewById(R.id.lbl_partial_settings_input_curr)).setText(curr);
				((TextView)root.findViewById(R.id.lbl_partial_settings_min_amount)).setText(minv);
				((TextView)root.findViewById(R.id.lbl_partial_settings_max_amount)).setText(maxv);
				return root;
			}
		}, R.string.action_ok_01, null, new SimpleTask.Adapter() {
			
			// params[0] is the dialog. The keyboard is opened on its amount field with a 300
			// delay.
			@Override
			public void onStart(Object... params) {
				// input text
				EpayWidgets.showSoftKeyboard(
					(EditText)((Dialog)params[0]).findViewById(R.id.txf_partial_settings_input),
					300);
			}
			
			@Override
			public void onSuccess(Object... results) {
				// form data
				EditText inp = (EditText)((Dialog)results[0]).findViewById(R.id.txf_partial_settings_input);
				// The text is passed on unparsed. Parsing and range checks happen in
				// _partialDialog_Result and the bill.
				_partialDialog_Result(inp.getText().toString());
			}
		}, false);
	}
	
	/**
	 * setPartialAmount decides whether the value is accepted, and false shows an error while
	 * keeping the previous value. The cache is written either way with whatever the bill now
	 * holds, so it stays a mirror of the bill. The payment is reset only on success, since its
	 * amounts depend on the partial value.
	 */
	private void _partialDialog_Result(String amountStr) {
		// get data
		int amount = Common.Amount.toValue(amountStr);
		// validate
		if(mBill.setPartialAmount(amount)) {
			// reset payment
			_resetPayment();
		} else {
			EpayFragments.showErrorDialog(getActivity(), R.string.error_partial_set_01);
		}
		// update cache
		EpayData.User.CACHE.SELECTED_PENDING_BILLS_AMOUNTS.put(mBill.getId(), mBill.getPartialAmount());
		// visibility refresh
		_visibilityRefresh();
	}
	
	// data refresh methods
	private static Set<String> _resolveInvoiceSet(PendingPayment bill) {
		// Returns the cached set instance, creating it from the bill's enabled invoices on the
		// first call. Callers that change the returned set are changing the cache entry.
		Set<String> invos = EpayData.User.CACHE.SELECTED_PENDING_BILLS_INVOICES.get(bill.getId());
		if(invos == null) {
			invos = bill.getInvoicesEnabled(null);
			EpayData.User.CACHE.SELECTED_PENDING_BILLS_INVOICES.put(bill.getId(), invos);
		}
		return invos;
	}
	
	/**
	 * Mirrors the bill into the cache. The cached set is emptied and refilled in place by
	 * getInvoicesEnabled, so its instance in the cache map stays the same. The partial amount is
	 * stored as well.
	 */
	private static void _refreshBillCache(PendingPayment bill) {
		// invoice set handling
		Set<String> set = _resolveInvoiceSet(bill);
		set.clear();
		bill.getInvoicesEnabled(set);
		// partial amount hadnling
		EpayData.User.CACHE.SELECTED_PENDING_BILLS_AMOUNTS.put(bill.getId(), bill.getPartialAmount());
	}
	
	/**
	 * Loads a bill by code for the given type and shows the loading overlay until it is done. On
	 * success mBill is set and first resolve runs. On failure an error dialog finishes the
	 * activity when closed. In either case onFinish then hides the overlay and calls onEpayResume,
	 * unless a failure already ended the flow.
	 */
	private void _asyncLoadBill(String billCode, byte type) {
		// listener redirect to finish
		final SimpleTask.Listener redirectToFinish = new SimpleTask.Adapter() {
			@Override
			public void onFinish(Object... results) {
				// close
				sendEpayFragmentRequest("epayActivity.finish");
			}
		};
		// show loading
		EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
		// Keeps onEpayResume from resolving again while the load is in flight. It is cleared only
		// in the non-failure onFinish path.
		mIsAsyncLoading = true;
		// generate listener
		final SimpleTask.Listener listener = new SimpleTask.Adapter() {
			// Set when the load ends in an error dialog. It stops onFinish from resuming, so the
			// activity finishes when the dialog closes instead.
			private boolean _isFinished = false;
			
			@Override
			public void onSuccess(final Object... results) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// get fields
						Safe.Hash arg = (Safe.Hash)results[0];
						// results[0] is expected to be the response hash, with the bill under
						// "data". A missing or mistyped entry leaves mBill null and falls into the
						// error below.
						mBill = arg.R("data", PendingPayment.class);
						// check for fail
						if(mBill == null) {
							EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "01"), redirectToFinish);
							_isFinished = true;
							return;
						}
						// on success, invoke first resolve
						_onEpayResume_firstResolve();
					}
				});
			}
			
			@Override
			public void onFail(final Object... results) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// get fields
						Safe.Hash arg = (Safe.Hash)results[0];
						// on fail, popup error
						if(!EpayFragments.showComResponseErrorDialog(getActivity(), arg, null, false, redirectToFinish)) {
							EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_02, "01"), redirectToFinish);
						}
						_isFinished = true;
					}
				});
			}
			
			@Override
			public void onFinish(Object... results) {
				// is finished handle
				if(_isFinished) return;
				// continue with resume
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// hide loading
						EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
						// set flag off
						mIsAsyncLoading = false;
						// call epay resume
						onEpayResume();
					}
				});
			}
		};
		
		// The bill and incaso types share the same loader and differ only in the byte passed. The
		// 10-digit and term pay5 types each have their own loader.
		switch(type) {
			case TYPE_PAY_BILL:
				EpayData.User.CACHE.addPendingBill(
					getActivity(),
					billCode,
					(byte)1,
					listener,
					getEpaySync());
				break    ;
			case TYPE_PAY_INCASO:
				EpayData.User.CACHE.addPendingBill(
					getActivity(),
					billCode,
					(byte)3,
					listener,
					getEpaySync());
				break    ;
			case TYPE_10DIGITS:
				EpayData.User.CACHE.addCode10D(
					getActivity(),
					billCode,
					listener,
					getEpaySync());
				break    ;
			case TYPE_TERM_PAY5:
				EpayData.User.CACHE.addTermPay5(
					getActivity(),
					billCode,
					listener,
					getEpaySync());
				break    ;
			default:
				// action for major invalid
				EpayFragments.showErrorDialog(getActivity(), R.string.error_common_no_data_01, redirectToFinish);
				// Calling onFinish directly with _isFinished still false hides the overlay, clears
				// the flag and re-enters onEpayResume. The arguments were already cleared there,
				// so the resume takes the empty-arguments path and requests finish.
				listener.onFinish();
				break    ;
		}
	}
	
	// paying methods
	private void _paymentInit() {
		// check amount
		if(mBill.getAmount() < 1) {
			EpayFragments.showErrorDialog(getActivity(), R.string.error_common_invalid_amount_01);
			return;
		}
		// ask for pay ins
		List<String> instruments = new ArrayList<>();
		// A bill with a zero or negative amount has already been stopped above. Instruments from
		// the user profile are kept only when the bill offers an available total preview for them,
		// and the preview ids, not the instrument ids, are sent to the picker.
		List<PaymentInstrument> payIns = EpayData.User.INFO.getPaymentInstruments();
		if(payIns != null) {
			for(PaymentInstrument pi : payIns) {
				if(pi == null) continue;
				PaymentInstrument.Preview pr = mBill.getTotalPayInsPreview(pi.getId());
				if(pr == null) continue;
				// check avail
				if(!pr.isAvailable()) continue;
				// add
				instruments.add(pr.getId());
			}
		}
		// handle ins is empty
		if(instruments.isEmpty()) {
			EpayFragments.showErrorDialog(getActivity(), R.string.error_payment_not_avail_01);
			return;
		}
		// send request
		sendEpayFragmentRequest(new Safe.Hash(
			"epayActivity.requestType", "epayActivity.pickPayIns",
			// payin types
			"epayActivity.requestData", instruments.toArray(new String[instruments.size()]),
			// allow input
			"epayActivity.requestData2", mBillType != TYPE_TERM_PAY5
		));
	}
	
	/**
	 * Receives the picked id from the host. A null id means nothing was picked and leaves the
	 * current payment alone. Any other id first discards the previous payment, so picking again
	 * always restarts from step one.
	 */
	private void _paymentInit_PayIns(String id) {
		// no pick, return
		if(id == null) return;
		// reset payment
		_resetPayment();
		// check for other
		if(id.contentEquals(PaymentInstrument.OTHER.getId())) {
			// The OTHER choice hands the whole bill to the host and starts no payment here.
			sendEpayFragmentRequest(new Safe.Hash(
				"epayActivity.requestType", TYPE_REQUEST_PAY_OTHER,
				"epayActivity.requestData", mBill));
			return;
		}
		// take pay in preview
		PaymentInstrument.Preview payIn = mBill.getPayInsPreview(id);
		if(payIn == null || !payIn.isAvailable()) {
			EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "02"));
			return;
		}
		// get instrument
		PaymentInstrument payInMain = EpayData.User.INFO.findPaymentInstrument(id);
		if(payInMain == null) {
			EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "03"));
			return;
		}
		// now init payment 1st step
		mPayment = new Payment();
		mPayment.s1_payIns = payInMain;
		mPayment.s1_amount = mBill.getAmount();
		// dump amount get
		mPayment.s1_payInsGet = null;
		// The refresh below shows the preview strip before any promo dialog or check request
		// starts.
		mPayment.s1_amountGet = payIn.getValue().getAmountGet();
		__normalizePaymentGet(null);
		// refresh before sendings
		_visibilityRefresh();
		// instrument type 7 skips the promo question
		if(payInMain.getType() == 7) {
			_paymentCheck();
			return;
		}
		// check for promo
		if(!_paymentInit_checkForPromo()) {
			_paymentCheck();
		}
	}
	
	/**
	 * Returns true only when the promo dialog was shown. The dialog's result then continues to
	 * _paymentCheck, and a false return tells the caller to check at once. The dialog starts at
	 * the smaller of the payment amount and the promo balance, for example min(1000, 400) = 400.
	 */
	private boolean _paymentInit_checkForPromo() {
		// check vars
		if(mPayment == null) return false;
		// promo check for scheme
		String promoId = mBill.getPromoPayIns();
		if(promoId == null) return false;
		// check for balance
		int promoBalance = mBill.getPromoBalance();
		if(promoBalance <= 0) return false;
		// get pay ins
		PaymentInstrument payIns = EpayData.User.INFO.findPaymentInstrument(promoId);
		if(payIns == null) return false;
		// default promo amount use
		int amountUser = Math.min(mPayment.s1_amount, promoBalance);
		// ask user how much
		EpayFragments.showPromoSumUseDialog(getActivity(), payIns, amountUser, new SimpleTask.Adapter() {
			@Override
			public void onFinish(Object... results) {
				// get dialog
				Dialog dialog = (Dialog)results[0];
				// A null dialog in the results ends the flow without running the check.
				if(dialog == null) return;
				_paymentInit_checkForPromo_Result(dialog);
			}
		});
		return true;
	}
	
	/**
	 * Applies the promo choice and then runs the check. The entered amount is clamped to the range
	 * zero to promo balance. For example, with a bill of 1000 and 300 entered, the main instrument
	 * pays 700 and promo pays 300. With a bill of 500, a balance of 600 and 800 entered, the
	 * clamped 600 covers everything, so the promo instrument becomes the main instrument with the
	 * amount left at 500.
	 */
	private void _paymentInit_checkForPromo_Result(Dialog dialog) {
		// check vars
		if(mPayment == null) return;
		// get results
		boolean apply = ((Switch)dialog.findViewById(R.id.switch_promo_settings)).isChecked();
		if(apply) {
			// get value
			EditText amnt = (EditText)dialog.findViewById(R.id.txf_promo_settings_input);
			// set persisting data
			PaymentInstrument payIns = EpayData.User.INFO.findPaymentInstrument(mBill.getPromoPayIns());
			if(payIns != null) {
				int valUse = Common.Amount.toValue(amnt.getText().toString());
				valUse = Common.clamp(valUse, 0, mBill.getPromoBalance());
				if(valUse > 0) {
					if(valUse >= mPayment.s1_amount) {
						// promo covers the whole amount
						mPayment.s1_payIns = payIns;
						mPayment.s1_payInsPromo = null;
						mPayment.s1_amountPromo = 0;
					} else {
						mPayment.s1_amount -= valUse;
						mPayment.s1_payInsPromo = payIns;
						mPayment.s1_amountPromo = valUse;
					}
				}
			}
			// update config
			if(!EpayData.User.DATA.getSettings().usePromoPayIns) {
				EpayData.User.DATA.getSettings().usePromoPayIns = true;
				EpayData.App.save |= 4;
			}
		} else {
			// update config
			if(EpayData.User.DATA.getSettings().usePromoPayIns) {
				EpayData.User.DATA.getSettings().usePromoPayIns = false;
				EpayData.App.save |= 4;
			}
		}
		// refresh
		_visibilityRefresh();
		// check
		_paymentCheck();
	}
	
	/**
	 * Step two. A bill without a promo scheme first tries its local preview, and a preview that is
	 * not old is accepted without a server call. Otherwise, and for any bill with a promo scheme,
	 * the check is sent to the server under the type's permission. The pay button stays on this
	 * step until s2_payInsPreview is set.
	 */
	private void _paymentCheck() {
		// check vars
		if(mPayment == null) return;
		// without promo scheme, try the local preview first
		if(mBill.getPromoScheme() == null) {
			PaymentInstrument.Preview payIn2nd = mBill.getPayInsPreview(mPayment.s1_payIns.getId());
			if(payIn2nd == null || !payIn2nd.isAvailable()) {
				EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "02"));
				return;
			}
			// if not old, use it without asking the server
			if(!payIn2nd.isOld()) {
				mPayment.s2_payInsPreview = payIn2nd;
				// Clearing the CVC here makes the confirm step ask for it again whenever the
				// preview changes.
				mPayment.s2_cvc = null;
				// refresh
				_visibilityRefresh();
				return;
			}
		}
		// send request
		Safe.Hash arg_collect = new Safe.Hash();
		// The null cvc keeps the cvc field out of the request. Each type's permission name is
		// passed in the order bill, 10-digit, term pay5.
		UserInfo.Permission perm = __paymentCommonParams(arg_collect, null, "bills_check", null, "pay5_user_init");
		if(perm == null || !perm.isAllowed()) {
			EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
			return;
		}
		// show loading
		EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
		mIsDataLoading = true;
		// query server async
		EpayCom.send(perm.getUrl(), arg_collect, new EpayCom.Listener<Safe.Hash>() {
			@Override
			public void onSuccess(EpayCom.Request<Safe.Hash> request) {
				final Safe.Hash res = request.getResponse();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A parse failure shows an error and leaves s2_payInsPreview null, so the
						// next pay click runs the check again.
						_paymentCheck_Success(res);
					}
				});
			}
			
			@Override
			public void onError(EpayCom.Request<Safe.Hash> request) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_02, "02"));
					}
				});
			}
			
			@Override
			public void onFinish(EpayCom.Request<Safe.Hash> request) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// hide loading
						EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
						// The flag is cleared before the refresh, because _visibilityRefresh
						// returns early while it is set.
						mIsDataLoading = false;
						// refresh
						_visibilityRefresh();
					}
				});
			}
		}, getEpaySync());
	}
	
	/**
	 * Parses the check response and, on success only, stores the checked preview in mPayment,
	 * which moves the pay button to confirm. Every failed validation shows a dialog with its own
	 * code and leaves the payment on the check step.
	 */
	private void _paymentCheck_Success(Safe.Hash arg_resolve) {
		// check for main error
		if(EpayFragments.showComResponseErrorDialog(getActivity(), arg_resolve)) return;
		// init preview in payment, handle state
		PaymentInstrument.Preview preview = null;
		// check for type
		switch(mBillType) {
			case TYPE_PAY_BILL:
			case TYPE_PAY_INCASO: {
				// take data
				Safe.Array all = arg_resolve.R("pending", Safe.Array.class);
				if(all == null) {
					EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "04a"));
					return;
				}
				// get and check data
				Safe.Hash data = null;
				for(int i = 0, iCount = all.size(); i < iCount; i++) {
					Safe.Hash page = all.R(i, Safe.Hash.class);
					if(page == null) continue;
					// get bill id
					String id = page.R("ID", String.class);
					if(!Common.asBool(id)) continue;
					// compare to bill id
					if(!id.contentEquals(mBill.getId())) continue;
					// this is it
					data = page;
					break    ;
				}
				// validate data
				if(data == null) {
					EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "05a"));
					return;
				}
				// check status
				String st = data.R("STATUS", String.class);
				// Only the STATUS value "OK" passes. PINS picks the bill's preview, the returned
				// AMOUNT must equal the bill amount exactly, and the returned TAX is written into
				// that preview.
				if(Common.asBool(st) && st.contentEquals("OK")) {
					// resolve pin and amount
					String pins = data.R("PINS", String.class);
					int    amount = data.P("AMOUNT", Integer.class, 0);
					int    tax = data.P("TAX", Integer.class, 0);
					// resolve pin
					preview = mBill.getPayInsPreview(pins);
					if(preview == null) {
						EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "07a"));
						return;
					}
					// validate amount
					if(amount != mBill.getAmount()) {
						EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "08a"));
						return;
					}
					// redefine preview
					preview.redefine("OK", tax);
					break    ;
				}
				// display error
				String errm = data.R("ERRM", String.class);
				// The server's ERRM text is shown when present, and a generic coded message
				// otherwise.
				if(!Common.asBool(errm)) errm = getString(R.string.error_generic_03, "06");
				EpayFragments.showErrorDialog(getActivity(), errm);
				return;
			}
			case TYPE_TERM_PAY5: {
				// take data
				Safe.Hash data = arg_resolve.R("payment", Safe.Hash.class);
				if(data == null) {
					EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "04b"));
					return;
				}
				// take amounts
				int    amount     = data.P("AMOUNT", Integer.class, 0);
				int    amountPromo = data.P("AMOUNT_USE", Integer.class, 0);
				int    amountGet = data.P("AMOUNT_GET", Integer.class, 0);
				int    tax = data.P("TAX", Integer.class, 0);
				// resolve pin
				preview = mBill.getPayInsPreview(mPayment.s1_payIns.getId());
				if(preview == null) {
					EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "07b"));
					return;
				}
				// validate amount
				if(amount != mBill.getAmount()) {
					EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "08b"));
					return;
				}
				// validate promo
				if(amountPromo != mPayment.s1_amountPromo) {
					EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "09b"));
					return;
				}
				// redefine preview
				preview.redefine("OK", tax, amountPromo, amountGet);
				// dump amount get
				mPayment.s1_payInsGet = null;
				mPayment.s1_amountGet = amountGet;
				__normalizePaymentGet(null);
				break    ;
			}
			default:
				// Types without a case here end with an error dialog and no preview.
				EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_03, "06"));
				return;
		}
		// set data
		mPayment.s2_payInsPreview = preview;
		mPayment.s2_cvc = null;
	}
	
	/**
	 * Step three. When the preview needs a CVC and none is held, a dialog asks for it and this
	 * method is run again with it. A null CVC shows an error and stops. Once a CVC is held, the
	 * host is asked for the PIN, and its result returns through onEpayActivityRequest to
	 * _paymentConfirm_Pin.
	 */
	private void _paymentConfirm() {
		// check for cvc
		if(mPayment.s2_payInsPreview.isCvcRequired() && mPayment.s2_cvc == null) {
			EpayFragments.showCvcInputDialog(getActivity(), cvc -> {
				if(cvc == null) {
					EpayFragments.showErrorDialog(getActivity(), R.string.error_common_invalid_cvc_01);
				} else {
					mPayment.s2_cvc = cvc;
					_paymentConfirm();
				}
			});
			return;
		}
		// send request
		sendEpayFragmentRequest("epayActivity.inputPin");
	}
	
	private void _paymentConfirm_Pin(int result) {
		// check vars
		if(mPayment == null) return;
		// The CVC is taken and cleared before the PIN result is checked, so a cancelled PIN also
		// drops it and the next confirm asks for it again.
		String cvc = mPayment.s2_cvc;
		mPayment.s2_cvc = null;
		// take pin result
		if(result != Activity.RESULT_OK) return;
		// send request
		Safe.Hash arg = new Safe.Hash();
		// The CVC is included in the request only when it is non-null.
		UserInfo.Permission perm = __paymentCommonParams(arg, cvc, "bills_pay", "send_money_10d", "pay5_user_pay");
		if(perm == null || !perm.isAllowed()) {
			EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
			return;
		}
		// show loading
		EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
		mIsDataLoading = true;
		// query server async
		EpayCom.send(perm.getUrl(), arg, new EpayCom.Listener<Safe.Hash>() {
			@Override
			public void onSuccess(EpayCom.Request<Safe.Hash> request) {
				final Safe.Hash res = request.getResponse();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_paymentConfirm_Success(res);
					}
				});
			}
			
			@Override
			public void onError(EpayCom.Request<Safe.Hash> request) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_03, "02"));
					}
				});
			}
			
			@Override
			public void onFinish(EpayCom.Request<Safe.Hash> request) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// hide loading
						EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
						mIsDataLoading = false;
						// refresh
						_checkPaid();
						_visibilityRefresh();
					}
				});
			}
		}, getEpaySync());
	}
	
	/**
	 * Parses the pay response. Bills and incasos read a one-element "all" array, while the
	 * 10-digit and term pay5 types read a "payment" hash. In every case the ID must equal this
	 * bill's id. STATE defaults to 0 when missing. The state, state text and redirect URL are then
	 * copied onto the bill.
	 */
	private void _paymentConfirm_Success(Safe.Hash arg_resolve) {
		// check for main error
		if(EpayFragments.showComResponseErrorDialog(getActivity(), arg_resolve)) return;
		// take data
		String id = null;
		byte   state = 0;
		String stateText = null;
		String redirect = null;
		switch(mBillType) {
			case TYPE_PAY_BILL:
			case TYPE_PAY_INCASO: {
				// take data
				Safe.Array all = arg_resolve.R("all", Safe.Array.class);
				// Exactly one entry is accepted, because only this single bill was sent.
				if(all == null || all.size() != 1) {
					EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_03, "03a"));
					return;
				}
				// get and check data
				Safe.Hash data = all.R(0, Safe.Hash.class);
				if(data == null) {
					EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_03, "04a"));
					return;
				}
				// common fields
				id = data.R("ID", String.class);
				if(id == null || !id.contentEquals(mBill.getId())) {
					EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_03, "05a"));
					return;
				}
				state = data.P("STATE", Byte.class, (byte)0);
				stateText = data.R("STATE.TEXT", String.class);
				redirect = data.R("redirect_url", String.class);
				break    ;
			}
			case TYPE_10DIGITS: {
				// take data
				Safe.Hash data = arg_resolve.R("payment", Safe.Hash.class);
				if(data == null) {
					EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_03, "03b"));
					return;
				}
				// common fields
				id = data.R("ID", String.class);
				if(id == null || !id.contentEquals(mBill.getId())) {
					EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_03, "05b"));
					return;
				}
				state = data.P("STATE", Byte.class, (byte)0);
				stateText = data.R("STATE.TEXT", String.class);
				redirect = data.R("redirect_url", String.class);
				break    ;
			}
			case TYPE_TERM_PAY5: {
				// take data
				Safe.Hash data = arg_resolve.R("payment", Safe.Hash.class);
				if(data == null) {
					EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_03, "03c"));
					return;
				}
				// common fields
				id = data.R("ID", String.class);
				if(id == null || !id.contentEquals(mBill.getId())) {
					EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_03, "05c"));
					return;
				}
				state = data.P("STATE", Byte.class, (byte)0);
				stateText = data.R("STATE.TEXT", String.class);
				redirect = data.R("redirect_url", String.class);
				break    ;
			}
			default:
				EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_03, "06"));
				return;
		}
		
		// update bill
		mBill.setState(state);
		mBill.setStateText(stateText);
		mBill.setRedirectUrl(redirect);
		// clear data
		String billId = mBill.getId();
		// After a confirm, the stored selection, partial amount and invoice choices for this bill
		// are dropped from the cache, and the payment is reset.
		EpayData.User.CACHE.SELECTED_PENDING_BILLS.remove(billId);
		EpayData.User.CACHE.SELECTED_PENDING_BILLS_AMOUNTS.remove(billId);
		EpayData.User.CACHE.SELECTED_PENDING_BILLS_INVOICES.remove(billId);
		// reset payment
		_resetPayment();
		// Setting this again lets the next refresh offer the redirect question for this result.
		_showRedirectDialog = true;
	}
	
	/**
	 * Picks the instrument that receives the get amount. The given instrument is tried first, then
	 * the bill's promo instrument, then NEW_VOUCHER. Every caller passes null, so the search
	 * starts at the promo instrument. When the get amount is zero or negative, the callers have
	 * already nulled the instrument, so the amount is forced to 0; for example, -5 becomes 0.
	 */
	private void __normalizePaymentGet(String ins) {
		// check for amount get
		if(mPayment.s1_amountGet > 0) {
			mPayment.s1_payInsGet = EpayData.User.INFO.findPaymentInstrument(ins);
			// try for promo
			if(mPayment.s1_payInsGet == null)
				mPayment.s1_payInsGet = EpayData.User.INFO.findPaymentInstrument(mBill.getPromoPayIns());
			// fall back to a new voucher
			if(mPayment.s1_payInsGet == null) mPayment.s1_payInsGet = PaymentInstrument.NEW_VOUCHER;
		}
		// if the ins is not found, set to 0
		if(mPayment.s1_payInsGet == null) mPayment.s1_amountGet = 0;
	}
	
	/**
	 * Fills the request fields for the bill type and returns the permission to call. It returns
	 * null when no payment exists or the type has no case. The caller treats null as a denied
	 * permission.
	 */
	private UserInfo.Permission __paymentCommonParams(Safe.Hash arg, String cvc, String billPerm, String code10Perm, String pay5Perm) {
		// check bill
		if(mPayment == null) return null;
		// init data
		String    id = mBill.getId();
		UserInfo.Permission perm = null;
		// handle for type
		switch(mBillType) {
			case TYPE_PAY_BILL:
			case TYPE_PAY_INCASO: {
				// create arrays
				Safe.Array bills = new Safe.Array(mBill);
				// apply data
				arg.W("pins", mPayment.s1_payIns.getId());
				if(mPayment.s1_payInsPromo != null)
					arg.W("promouses", id + ":" + mPayment.s1_amountPromo);
				if(cvc != null) arg.W("cvc", cvc);
				PendingBill.genSendParams_Ids(arg, bills);
				PendingBill.genSendParams_PartialAndInvoices(arg, bills);
				// get permission now
				perm = EpayData.User.INFO.getPermission(billPerm);
				break    ;
			}
			case TYPE_10DIGITS: {
				arg.W("pins", mPayment.s1_payIns.getId());
				// A Code10D sends its own code, and any other bill sends its id as the code.
				if(mBill instanceof Code10D) arg.W("code", ((Code10D)mBill)._getCode());
				else arg.W("code", mBill.getId());
				if(mPayment.s1_payInsPromo != null) arg.W("promo_use", mPayment.s1_amountPromo);
				if(cvc != null) arg.W("cvc", cvc);
				perm = EpayData.User.INFO.getPermission(code10Perm);
				break    ;
			}
			case TYPE_TERM_PAY5: {
				arg.W("payins", mPayment.s1_payIns.getId());
				// This branch casts mBill to TermPay5, so it relies on the term pay5 type always
				// holding that class.
				arg.W("ref", ((TermPay5)mBill).getRef());
				if(mPayment.s1_payInsPromo != null) arg.W("amount_use", mPayment.s1_amountPromo);
				if(cvc != null) arg.W("cvc", cvc);
				perm = EpayData.User.INFO.getPermission(pay5Perm);
				break    ;
			}
			default:
				return null;
		}
		// return
		return perm;
	}
	
	// reject methods
	private void _actionReject() {
		// get activity
		final Activity act = getActivity();
		// handle type
		switch(mBillType) {
			// Bills and incasos get a dialog with two buttons, whose clicks return through onClick
			// to _actionReject_Pay or _actionReject_Corr. Term pay5 asks a question instead and
			// claims the payment if the user agrees.
			case TYPE_PAY_BILL:
			case TYPE_PAY_INCASO:
				// debug
				EpayLog.debug(EpayLog.Head.ACTION, "reject called [%s]", mBill);
				EpayFragments.showMainDialog(act, new SimpleTask.Inflater() {
					
					@Override
					public View inflate(Context context) {
						View root = View.inflate(context, R.layout.dialog_bill_reject, null);
						// fill static
						root.findViewById(R.id.btn_dialog_bill_reject_pay).setOnClickListener(PendingBillsViewFragment.this);
						root.findViewById(R.id.btn_dialog_bill_reject_corr).setOnClickListener(PendingBillsViewFragment.this);
						return root;
					}
				}, null, null, null, false);
				break    ;
			case TYPE_TERM_PAY5:
				// debug
				EpayLog.debug(EpayLog.Head.ACTION, "identify called [%s]", mBill);
				// ask for identity
				EpayFragments.showQuestionDialog(act, R.string.message_pay5_loyal_identify_02, new SimpleTask.Adapter() {
					@Override
					public void onSuccess(Object... results) {
						// claim now
						_actionReject_Pay5Claim();
					}
				});
				break    ;
			default:
				EpayLog.error(EpayLog.Head.ACTION, "reject called to wrong type?! [%s]", mBillType);
				break    ;
		}
	}
	
	/**
	 * Sends the term pay5 reference under the claim permission. On success the entry is removed
	 * from the cache and the activity finishes after the success dialog. On failure the bill stays
	 * and the view is refreshed.
	 */
	private void _actionReject_Pay5Claim() {
		// dismiss dialog
		EpayFragments.dismissMainDialog(getActivity());
		// take permission
		UserInfo.Permission perm = EpayData.User.INFO.getPermission("pay5_user_claim");
		if(perm == null || !perm.isAllowed()) {
			EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
			return;
		}
		// send request
		Safe.Hash arg = new Safe.Hash();
		arg.W("ref", ((TermPay5)mBill).getRef());
		// show loading
		EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
		mIsDataLoading = true;
		// query server async
		EpayCom.send(perm.getUrl(), arg, new EpayCom.Listener<Safe.Hash>() {
			private boolean isFinished = false;
			
			@Override
			public void onSuccess(EpayCom.Request<Safe.Hash> request) {
				final Safe.Hash res = request.getResponse();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_actionReject_Pay5Claim_Success(res);
					}
				});
			}
			
			@Override
			public void onError(EpayCom.Request<Safe.Hash> request) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_02, "04"));
					}
				});
			}
			
			@Override
			public void onFinish(EpayCom.Request<Safe.Hash> request) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// hide loading
						EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
						mIsDataLoading = false;
						// refresh
						_visibilityRefresh();
					}
				});
			}
		}, getEpaySync());
	}
	
	private void _actionReject_Pay5Claim_Success(Safe.Hash arg_resolve) {
		// resolve errors
		if(EpayFragments.showComResponseErrorDialog(getActivity(), arg_resolve)) return;
		// remove claimed payment
		EpayData.User.CACHE.PAY5_TERM_PAYS.remove(mBill.getId());
		// show success
		EpayFragments.showSuccessDialog(getActivity(), R.string.message_pay5_loyal_identify_03, new SimpleTask.Adapter() {
			@Override
			public void onFinish(Object... results) {
				// finish
				sendEpayFragmentRequest("epayActivity.finish");
			}
		});
	}
	
	/**
	 * Rejects this bill by id under "reqs". Success needs a non-empty "ok" array in the response,
	 * and only then is the bill dropped from the pending cache and the activity finished.
	 */
	private void _actionReject_Pay() {
		// dismiss dialog
		EpayFragments.dismissMainDialog(getActivity());
		// take permission
		UserInfo.Permission perm = EpayData.User.INFO.getPermission("bills_reject");
		if(perm == null || !perm.isAllowed()) {
			EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
			return;
		}
		// send request
		Safe.Hash arg = new Safe.Hash();
		arg.W("reqs", mBill.getId());
		// show loading
		EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
		mIsDataLoading = true;
		// query server async
		EpayCom.send(perm.getUrl(), arg, new EpayCom.Listener<Safe.Hash>() {
			@Override
			public void onSuccess(EpayCom.Request<Safe.Hash> request) {
				final Safe.Hash res = request.getResponse();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_actionReject_Pay_Success(res);
					}
				});
			}
			
			@Override
			public void onError(EpayCom.Request<Safe.Hash> request) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_02, "04"));
					}
				});
			}
			
			@Override
			public void onFinish(EpayCom.Request<Safe.Hash> request) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// hide loading
						EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
						mIsDataLoading = false;
						// refresh
						_visibilityRefresh();
					}
				});
			}
		}, getEpaySync());
	}
	
	private void _actionReject_Pay_Success(Safe.Hash arg_resolve) {
		// resolve errors
		if(EpayFragments.showComResponseErrorDialog(getActivity(), arg_resolve)) return;
		// take data
		Safe.Array rejs = arg_resolve.R("ok", Safe.Array.class);
		if(rejs == null || rejs.isEmpty()) {
			EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "04"));
			return;
		}
		// remove bill
		EpayData.User.CACHE.PENDING_BILLS.remove(mBill.getId());
		// show success
		EpayFragments.showSuccessDialog(getActivity(), R.string.message_bill_reject_01, new SimpleTask.Adapter() {
			@Override
			public void onFinish(Object... results) {
				// finish
				sendEpayFragmentRequest("epayActivity.finish");
			}
		});
	}
	
	/**
	 * Blocks the bill's correspondent rather than rejecting the bill itself. It needs a
	 * correspondent with a non-empty KIN and the blocked_add permission, and either one missing
	 * shows the same permission error. The reason sent is "App: " followed by the bill's reason.
	 */
	private void _actionReject_Corr() {
		// dismiss dialog
		EpayFragments.dismissMainDialog(getActivity());
		// take permission
		UserInfo.Permission perm = EpayData.User.INFO.getPermission("blocked_add");
		// check
		Correspondent corr = mBill.getCorrespondent();
		if(corr == null || !Common.asBool(corr.getKIN()) || perm == null || !perm.isAllowed()) {
			EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
			return;
		}
		// send request
		Safe.Hash arg = new Safe.Hash();
		arg.W(KEY_SEND_KIN, corr.getKIN());
		arg.W(KEY_SEND_REASON, "App: " + mBill.getReason());
		// show loading
		EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
		mIsDataLoading = true;
		// query server async
		EpayCom.send(perm.getUrl(), arg, new EpayCom.Listener<Safe.Hash>() {
			@Override
			public void onSuccess(EpayCom.Request<Safe.Hash> request) {
				final Safe.Hash res = request.getResponse();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_actionReject_Corr_Success(res);
					}
				});
			}
			
			@Override
			public void onError(EpayCom.Request<Safe.Hash> request) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_02, "05"));
					}
				});
			}
			
			@Override
			public void onFinish(EpayCom.Request<Safe.Hash> request) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// hide loading
						EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
						mIsDataLoading = false;
						// refresh
						_visibilityRefresh();
					}
				});
			}
		}, getEpaySync());
	}
	
	private void _actionReject_Corr_Success(Safe.Hash arg_resolve) {
		// check for main error
		if(EpayFragments.showComResponseErrorDialog(getActivity(), arg_resolve)) return;
		// show success message
		EpayFragments.showSuccessDialog(getActivity(), R.string.message_bill_corr_block_01, new SimpleTask.Adapter() {
			@Override
			public void onFinish(Object... results) {
				sendEpayFragmentRequest("epayActivity.finish");
			}
		});
	}
	
	private void _checkPaid() {
		// Only states 0 and 2 are checked. The bill is moved to state 2 with its text and URL
		// cleared, so it shows as being checked until the host's check reports back. For example,
		// a bill in state 1 returns here unchanged.
		byte state = mBill.getState();
		if(state != 0 && state != 2) return;
		// set state to 3dsec to refresh
		mBill.setState((byte)2);
		mBill.setStateText(null);
		mBill.setRedirectUrl(null);
		// send to epay activity
		sendEpayFragmentRequest(new Safe.Hash(
			"epayActivity.requestType", TYPE_REQUEST_CHECK_PAID,
			"epayActivity.requestData", mBill));
	}
	
	private void _refreshPaid() {
		// check bill
		if(mBill == null) return;
		// act on current state
		byte state = mBill.getState();
		// A click on the status row in state 0 starts a new check. In state 2 it reopens the
		// redirect URL if there is one. Other states do nothing.
		if(state == 0) {
			// reinit
			_checkPaid();
			_visibilityRefresh();
		} else if(state == 2) {
			final String redirectUrl = mBill.getRedirectUrl();
			if(Common.asBool(redirectUrl)) {
				_redirectPaid(redirectUrl);
			}
		}
	}
	
	/**
	 * The URL is opened by the host through its external link request.
	 */
	private void _redirectPaid(String redirectUrl) {
		sendEpayFragmentRequest(new Safe.Hash(
			"epayActivity.requestType", "epayActivity.extLink",
			"epayActivity.requestData", redirectUrl));
	}
	
	private void _resetPayment() {
		// Dropping the payment sends the pay button back to the instrument pick step and hides the
		// preview on the next refresh.
		mPayment = null;
	}
	
	@Override
	public void onClick(View view) {
		// Every click is dispatched by view id. The view itself is needed only for tagged contact
		// and invoice rows.
		_onInput(view, view.getId());
	}
	
	@Override
	public boolean onLongClick(View view) {
		return _onInput_Alt(view, view.getId());
	}
	
	/**
	 * Ignores every input while a request runs. The pay button advances one step per click: with
	 * no payment it picks an instrument, with no preview it runs the check, and otherwise it
	 * confirms. For example, a fresh screen needs three clicks from instrument pick to PIN.
	 */
	private void _onInput(View view, int id) {
		// check for data
		if(mIsDataLoading) {
			EpayLog.warning(EpayLog.Head.ACTION, "skipped input while loading");
			return;
		}
		// handle ids
		if(id == R.id.layout_payment_view_status) {
			_refreshPaid();
		} else if(id == R.id.btn_payment_view_act_pay) {
			// check pay ins
			if(mPayment == null) _paymentInit();
			// check preview
			else if(mPayment.s2_payInsPreview == null) _paymentCheck();
			// last step - confirm
			else _paymentConfirm();
		} else if(id == R.id.layout_payment_view_act_preview) {
			// preview restarts
			if(mPayment != null) _paymentInit();
		} else if(
			id == R.id.action_cancel ||
				id == R.id.c_act_switch_form ||
				id == R.id.c_act_switch_view
			) {
			// reset payment
			_resetPayment();
			_visibilityRefresh();
		} else if(id == R.id.btn_payment_view_act_delete) {
			_actionReject();
		} else if(id == R.id.btn_dialog_bill_reject_pay) {
			_actionReject_Pay();
		} else if(id == R.id.btn_dialog_bill_reject_corr) {
			_actionReject_Corr();
		} else if(id == R.id.btn_payment_view_set_settings) {
			_partialDialog();
		} else {
			// Reached with a null view only when the id matches none of the cases above. The
			// cancel path from onEpayActivityRequest matches action_cancel first.
			if(view == null) return;
			Object restr = view.getTag();
			// Contact rows carry a String tag passed to the host as a phone number or email
			// address. Invoice rows carry the Invoice itself.
			if(restr instanceof String) {
				String strres = (String)restr;
				if(id == R.id.c_act_contact_call) {
					// send request
					sendEpayFragmentRequest(new Safe.Hash(
						"epayActivity.requestType", "epayActivity.phoneCall",
						"epayActivity.requestData", strres));
				} else if(id == R.id.c_act_contact_mail) {
					// send request
					sendEpayFragmentRequest(new Safe.Hash(
						"epayActivity.requestType", "epayActivity.emailSend",
						"epayActivity.requestData", strres));
				}
			} else if(restr instanceof PendingPayment.Invoice) {
				PendingPayment.Invoice inv = (PendingPayment.Invoice)restr;
				if(id == R.id.layout_payment_invoice_select) {
					_invoiceMark(inv, null);
				} else if(id == R.id.layout_payment_invoice_view) {
					_invoiceInfo(inv);
				}
			} else {
				EpayLog.error(EpayLog.Head.ACTION, "unknown input tag [%s] for [%s] in pending bills view", restr, view);
			}
		}
	}
	
	/**
	 * A long press on an invoice select area applies its toggled state to all invoices. It returns
	 * false, so the click is not consumed, while loading, for a null view or for any other view.
	 */
	private boolean _onInput_Alt(View view, int id) {
		// check for data
		if(mIsDataLoading) {
			EpayLog.warning(EpayLog.Head.ACTION, "skipped input_alt while loading");
			return false;
		}
		// test view
		if(view == null) return false;
		Object restr = view.getTag();
		if(restr instanceof PendingPayment.Invoice) {
			PendingPayment.Invoice inv = (PendingPayment.Invoice)restr;
			if(id == R.id.layout_payment_invoice_select) {
				_invoiceMark_All(inv, null);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Background check results arrive with the payment as params[0]. Results for another bill id,
	 * or before mBill is set, are ignored, and a match only redraws on the UI thread.
	 */
	@Override
	public void onEpayBackgroundEnd(Object... params) {
		// check cast
		PendingPayment arg = Safe.cast(params[0], PendingPayment.class);
		if(arg == null || mBill == null || Common.Validation.isDifferent(arg.getId(), mBill.getId())) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_visibilityRefresh();
			}
		});
	}
	
	// extensions/classes
	private static final class Payment {
		/**
		 * The s1 fields are set when an instrument is picked or a promo is applied. The s2 fields
		 * are set by the check step and cleared when a CVC is consumed or the preview changes. A
		 * non-null s2_payInsPreview is what makes the pay button confirm.
		 */
		private PaymentInstrument s1_payIns;
		private String            s2_cvc;
		private PaymentInstrument.Preview s2_payInsPreview;
		
		// data
		private int    s1_amount;
		/**
		 * The promo instrument is null when promo is not used, or when it covers the whole amount
		 * and has become s1_payIns.
		 */
		private PaymentInstrument s1_payInsPromo;
		private int    s1_amountPromo;
		/**
		 * Receives s1_amountGet. When that amount is positive it is set by __normalizePaymentGet,
		 * and the preview shows the amount negated.
		 */
		private PaymentInstrument s1_payInsGet;
		private int    s1_amountGet;
		
		private Payment() {
			super();
		}
	}
	
}
