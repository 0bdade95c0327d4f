/*
 * Shows one pending bill, either a ten-digit code or a term pay5 reference, lets the user pick a
 * payment instrument and optionally a promo instrument, and submits the payment. On resume the
 * bill comes from the user cache by id or is loaded from the server by code, and
 * _visibilityRefresh then renders the header, the status or the instrument list depending on the
 * bill state. Clicks and the promo switch change the mInput_ fields and re-render. Paying builds
 * the request in __paymentCommonParams, sends it with EpayCom and writes the returned state into
 * mBill. While mIsDataLoading or mIsAsyncLoading is set, input and refresh are dropped.
 */
package bg.epay.app.fragments.epay;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import bg.epay.app.R;
import bg.epay.app.background.EpayBackground;
import bg.epay.app.background.EpayBackgrounds;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.Code10D;
import bg.epay.app.data.epay.Correspondent;
import bg.epay.app.data.epay.PaymentInstrument;
import bg.epay.app.data.epay.PendingPayment;
import bg.epay.app.data.epay.TermPay5;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayWidgets;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance is the listener for every row, button, status area and the promo switch; _onInput
 * tells them apart by view id, falling back to the row tag.
 */
public class QuickPaymentFragment
	extends EpayFragment
	implements EpayBackground.Listener, View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Request type that _checkPaid sends to the activity together with the bill itself.
	 */
	public static final String TYPE_REQUEST_CHECK_PAID = "quickPaymentFragment.checkPaid";

	/**
	 * The id argument is looked up in the local cache; the code argument is used only when no id
	 * is given and makes the bill load from the server.
	 */
	public static final String KEY_ARG_STRING_BILL_ID		= "quickPaymentFragment.billId";
	public static final String KEY_ARG_STRING_BILL_CODE		= "quickPaymentFragment.billCode";
	public static final String KEY_ARG_STRING_BILL_TYPE		= "quickPaymentFragment.billType";
	/**
	 * Values for mBillType; TYPE_UNDEFINED is the default when the argument is missing, and no
	 * cache, loader or permission matches it.
	 */
	public static final byte TYPE_UNDEFINED					= -1;
	public static final byte TYPE_10DIGITS					= 0;
	public static final byte TYPE_TERM_PAY5					= 1;

	private View mLayoutContainer;
	private View mLayoutActions;
	private View mLayoutLoading;

	/**
	 * Adapter rows, each {PaymentInstrument, PaymentInstrument.Preview}; the adapter keeps this
	 * same list, so _visibilityRefresh clears and refills it in place and then refreshes the
	 * ListView.
	 */
	private List<Object[]> mPayinsData;

	private PendingPayment mBill;
	/**
	 * Chooses the cache in onEpayResume, the loader in _asyncLoadBill, the request fields and
	 * permission in __paymentCommonParams and the checks in _input_paymentPay_result.
	 */
	private byte mBillType;

	/**
	 * Id of the chosen instrument, or null for none; _visibilityRefresh overwrites it with the
	 * promo instrument id while the promo is in use.
	 */
	private String mInput_PayinsSelected;
	/**
	 * Whether a CVC must be asked before paying with the current selection.
	 */
	private boolean mInput_PayinsCvc;
	/**
	 * Three states: null means undecided or no promo shown, and _visibilityRefresh then takes the
	 * default from the user settings.
	 */
	private Boolean mInput_PayinsPromoUse;

	/**
	 * CVC typed for the current selection; cleared whenever the selection changes and consumed by
	 * one pay attempt.
	 */
	private String _cvc;

	/**
	 * mIsDataLoading covers a payment request and mIsAsyncLoading a bill load; either one blocks
	 * input handlers and _visibilityRefresh.
	 */
	private boolean mIsDataLoading;
	private boolean mIsAsyncLoading;
	/**
	 * Armed by a payment result, and cleared once the redirect question has been shown, so it
	 * appears at most once per payment.
	 */
	private boolean _showRedirectDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Starting with no bill makes the first onEpayResume read it from the arguments.
		mBill = null;
		mInput_PayinsSelected = null;
		mInput_PayinsPromoUse = null;

		mIsDataLoading = false;
		mIsAsyncLoading = false;
	}

	@Override
	protected Bundle keepArguments() {
		// Only the id and the type are kept, so a restored fragment finds the bill in the cache by
		// id; a bill known only by code is not kept.
		if (mBill == null) return null;
		Bundle kept = new Bundle();
		kept.putString(KEY_ARG_STRING_BILL_ID, mBill.getId());
		kept.putByte(KEY_ARG_STRING_BILL_TYPE, mBillType);
		return kept;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_quick_payment, container, false);

		mLayoutContainer = view.findViewById(R.id.layout_quick_payment_container);
		{
			// Container, actions and loading overlay start hidden; _visibilityRefresh and the
			// loading paths animate them in.
			mLayoutContainer.setVisibility(View.INVISIBLE);
			mLayoutActions = view.findViewById(R.id.layout_quick_payment_actions);
			mLayoutActions.setVisibility(View.INVISIBLE);

			mLayoutLoading = view.findViewById(R.id.layout_quick_payment_loading);
			mLayoutLoading.setVisibility(View.INVISIBLE);

			final ListView payinsList = (ListView)mLayoutContainer.findViewById(R.id.list_quick_payment_payins);
			mPayinsData = new ArrayList<>();
			payinsList.setAdapter(new EpayWidgets.ListAdapter(
				payinsList.getContext(),
				mPayinsData,
				R.layout.item_quick_payment_payins,
				null,
				new EpayWidgets.Inflater<Object[]>() {

					@Override
					public void inflate(View viewItem, Object[] data, int position, boolean isRecycled) {

						PaymentInstrument pin = (PaymentInstrument)data[0];
						PaymentInstrument.Preview pinPreview = (PaymentInstrument.Preview)data[1];

						// A row is shown selected when its instrument id equals
						// mInput_PayinsSelected.
						boolean isSelected = (mInput_PayinsSelected == null ? false : mInput_PayinsSelected.equals(pin.getId()));

						EpayFragments.fillPayInsInfo_Quick(
							viewItem,
							pin,
							pinPreview,
							mInput_PayinsPromoUse,
							isSelected,
							isRecycled
						);

						// The tag carries the row array, so a row click falls through to the tag
						// branch of _onInput and reaches _input_selectInstrument.
						viewItem.setTag(data);
						viewItem.setOnClickListener(QuickPaymentFragment.this);
					}
				}
			));

			// Initial layout: instrument list shown, status hidden and the promo-gain block
			// invisible until a state-3 bill has an amount to show.
			mLayoutContainer.findViewById(R.id.layout_quick_payment_payins).setVisibility(View.VISIBLE);
			mLayoutContainer.findViewById(R.id.layout_quick_payment_status).setVisibility(View.GONE);
			mLayoutContainer.findViewById(R.id.layout_quick_payment_status_amount_get).setVisibility(View.INVISIBLE);
		}

		return view;
	}

	@Override
	public void onEpayResume() {

		super.onEpayResume();

		// While a bill loads nothing is done; the loader's onFinish calls onEpayResume again once
		// mBill is set.
		if (mIsAsyncLoading) return;

		// The bill is resolved once; later resumes skip straight to the paid check and the
		// refresh.
		if (mBill == null) {

			Bundle args = getArguments();
			if (args == null || args.isEmpty()) {
				EpayLog.error(EpayLog.Head.ACTION, "no arguments for bill view");
				sendEpayFragmentRequest("epayActivity.finish");
				return;
			}

			String billId = args.getString(KEY_ARG_STRING_BILL_ID);
			String billCode = args.getString(KEY_ARG_STRING_BILL_CODE);
			mBillType = args.getByte(KEY_ARG_STRING_BILL_TYPE, TYPE_UNDEFINED);

			// Arguments are consumed here; if the method runs again with mBill still null, the
			// empty-arguments branch ends the activity.
			args.clear();

			// An id takes precedence over a code; an id with an unknown type leaves mBill null and
			// the activity is finished below.
			if (Common.asBool(billId)) {

				switch (mBillType) {
					case TYPE_10DIGITS: {
						mBill = EpayData.User.CACHE.CODE_10DS.get(billId);
					} break;
					case TYPE_TERM_PAY5: {
						mBill = EpayData.User.CACHE.PAY5_TERM_PAYS.get(billId);
					} break;
				}
			}
			else if (Common.asBool(billCode)) {
				// Returns before the check and refresh; they run when onFinish of the load
				// re-enters onEpayResume.
				_asyncLoadBill(billCode, mBillType);
				return;
			}

			if (mBill == null) {
				EpayLog.error(EpayLog.Head.ACTION, "bill is null and no arguments passed [%s][%s]", billId, mBillType);
				sendEpayFragmentRequest("epayActivity.finish");
				return;
			}

			_onEpayResume_continue();
		}

		// mBill is non-null here, because every path above that leaves it null returns first.
		_checkPaid();
		_visibilityRefresh();

		// Registered only while resumed; onEpayPause removes it, so background results never reach
		// a paused fragment.
		EpayBackgrounds.PAYMENT_CHECK.addListener(this);
	}

	@Override
	public void onEpayPause() {

		super.onEpayPause();

		EpayBackgrounds.PAYMENT_CHECK.removeListener(this);
	}

	/**
	 * Loads a bill by code through the cache loader for its type, showing the loading overlay; on
	 * success it resumes again, and on any failure a dialog's dismissal finishes the activity.
	 */
	private void _asyncLoadBill(final String billCode, final byte billType) {

		// Callbacks
		final SimpleTask.Listener redirectToFinish = new SimpleTask.Adapter() {
			@Override
			public void onFinish(final Object... args) {
				sendEpayFragmentRequest("epayActivity.finish");
			}
		};

		EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
		// Set before the request starts so that input and refresh are blocked at once.
		mIsAsyncLoading = true;

		// Callbacks
		final SimpleTask.Listener callback = new SimpleTask.Adapter() {

			// Set on the error paths so that onFinish neither clears the loading flag nor resumes;
			// input stays blocked until the dialog finishes the activity.
			private boolean _isFinished = false;

			@Override
			public void onSuccess(final Object... items) {

				Safe.Hash response = (Safe.Hash)items[0];

				// The bill is read from the "data" entry of the response; a missing or unparsable
				// entry ends in the error dialog.
				mBill = response.R("data", PendingPayment.class);
				if (mBill == null) {

					runOnUiThread(() -> EpayFragments.showErrorDialog(
						getActivity(),
						getString(R.string.error_generic_03, "01"),
						redirectToFinish
					));

					_isFinished = true;
					return;
				}

				runOnUiThread(() -> _onEpayResume_continue());
			}

			@Override
			public void onFail(final Object... items) {

				Safe.Hash response = (Safe.Hash)items[0];

				runOnUiThread(() -> {
					// showComResponseErrorDialog returns true when it has shown a dialog for the
					// response; otherwise a generic communication error is shown.
					if (EpayFragments.showComResponseErrorDialog(
						getActivity(),
						response,
						null,
						false,
						redirectToFinish
					)) {
						return;
					}

					EpayFragments.showErrorDialog(
						getActivity(),
						getString(R.string.error_comm_02, "01"),
						redirectToFinish
					);
				});

				_isFinished = true;
			}

			@Override
			public void onFinish(final Object... items) {

				// Only the success path gets past this: it clears the flag, hides the overlay and
				// re-enters onEpayResume, which now finds mBill set.
				if (_isFinished) return;
				mIsAsyncLoading = false;

				runOnUiThread(() -> {
					EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
					onEpayResume();
				});
			}
		};

		// For an unknown type no request is made and onFinish is called directly; since
		// _isFinished is false, onEpayResume runs again, finds the arguments cleared and requests
		// the activity to finish.
		switch (billType) {
			case TYPE_10DIGITS: {
				EpayData.User.CACHE.addCode10D(getActivity(), billCode, callback, getEpaySync());
			} break;
			case TYPE_TERM_PAY5: {
				EpayData.User.CACHE.addTermPay5(getActivity(), billCode, callback, getEpaySync());
			} break;
			default: {
				EpayFragments.showErrorDialog(
					getActivity(),
					R.string.error_common_no_data_01,
					redirectToFinish
				);
				callback.onFinish();
			} break;
		}
	}
	private void _onEpayResume_continue() {

		// none
	}

	/**
	 * Renders the whole screen from mBill and the mInput_ fields, and normalises those fields on
	 * the way; every input handler and each completed request ends by calling it.
	 */
	private void _visibilityRefresh() {

		// check if loading
		if (mIsDataLoading || mIsAsyncLoading) {
			EpayLog.debug(EpayLog.Head.ACTION, "skip refresh while loading ... %s %s", mIsDataLoading, mIsAsyncLoading);
			return;
		}

		if (mBill == null) {
			EpayLog.error(EpayLog.Head.ACTION, "skip refresh because of null bill!");
			return;
		}

		final Activity activity = getActivity();

		// get bill base data
		final String billReason = mBill.getReason();
		final int billAmount = mBill.getAmount();
		final String currencyCode = mBill.getCurrency();
		final String currencyFormatted = Common.Currency.toFormatEx(activity, currencyCode, billAmount);
		final Correspondent correspondent = mBill.getCorrespondent();
		final String correspondentPic;
		final String correspondentName;
		// Without a correspondent, a null name and picture are passed to the header views.
		if (correspondent == null) {
			correspondentPic = null;
			correspondentName = null;
		}
		else {
			correspondentPic = correspondent.getPic();
			correspondentName = correspondent.getName();
		}

		// fetch views
		final View layoutHeader = mLayoutContainer.findViewById(R.id.layout_quick_payment_view);
		final View layoutPayins = mLayoutContainer.findViewById(R.id.layout_quick_payment_payins);
		final View layoutStatus = mLayoutContainer.findViewById(R.id.layout_quick_payment_status);
		final View layoutPromo = mLayoutContainer.findViewById(R.id.layout_quick_payment_promo);

		final Switch switchSelect = (Switch)layoutPromo.findViewById(R.id.switch_quick_payment_payins_use);

		final View btnCancel = mLayoutActions.findViewById(R.id.btn_quick_payment_cancel);
		final View btnPay = mLayoutActions.findViewById(R.id.btn_quick_payment_pay);

		// header
		final ImageView viewImage = (ImageView)layoutHeader.findViewById(R.id.img_quick_payment_header_pic);
		EpayWidgets.asyncImageViewLoad(viewImage, correspondentPic, R.mipmap.default_user_icon);

		final TextView viewName = (TextView)layoutHeader.findViewById(R.id.lbl_quick_payment_header_merchant);
		viewName.setText(correspondentName);

		final TextView viewReason = (TextView)layoutHeader.findViewById(R.id.lbl_quick_payment_header_description);
		viewReason.setText(billReason);

		final TextView viewAmount = (TextView)layoutHeader.findViewById(R.id.lbl_quick_payment_header_amount);
		viewAmount.setText(currencyFormatted);

		// preset click/change listeners to null
		layoutStatus.setOnClickListener(null);
		layoutPromo.setOnClickListener(null);
		switchSelect.setOnCheckedChangeListener(null);
		btnCancel.setOnClickListener(null);
		btnPay.setOnClickListener(null);

		// data states pre processing
		final byte billState = mBill.getState();
		// State 1 is the only state that shows instrument selection and goes on past the switch;
		// every other state shows the status block, hides the actions and returns.
		switch (billState) {

			default: {

				// hide actions and select payins
				layoutStatus.setVisibility(View.VISIBLE);

				layoutPayins.setVisibility(View.GONE);
				EpayFragments.fillStatusInfo(layoutStatus, mBill);

				// The redirect question appears only after a payment result, in state 2, with a
				// non-empty URL; the flag is cleared first so a later refresh will not ask again.
				if (_showRedirectDialog && billState == 2) {
					final String redirectUrl = mBill.getRedirectUrl();
					if (Common.asBool(redirectUrl)) {
						_showRedirectDialog = false;
						EpayFragments.showQuestionDialog(
							activity,
							R.string.message_3dsec_redirect_01,
							new SimpleTask.Adapter() {
								@Override
								public void onSuccess(final Object... values) {
									_redirectPaid(redirectUrl);
								}
							}
						);
					}
				}

				final View layoutDonate = layoutStatus.findViewById(R.id.layout_quick_payment_status_amount_get);
				// The gained amount is shown only in state 3 with a positive value; in all other
				// cases the block is invisible.
				if (billState == 3) {

					int amountGet = mBill.getPromoAmountGet();
					if (amountGet > 0) {
						final TextView amountGetCurrency = (TextView)layoutDonate.findViewById(R.id.lbl_quick_payment_status_amount_get);
						amountGetCurrency.setText(Common.Currency.toFormatEx(activity, currencyCode, amountGet));
						EpayWidgets.animateVisibility(layoutDonate, View.VISIBLE, 72, 300);
					}
					else {
						layoutDonate.setVisibility(View.INVISIBLE);
					}
				}
				else {
					layoutDonate.setVisibility(View.INVISIBLE);
				}

				// Tapping the status goes to _refreshPaid, which either starts a new check or
				// opens the redirect URL.
				layoutStatus.setOnClickListener(QuickPaymentFragment.this);

				EpayWidgets.animateVisibility(mLayoutActions, View.GONE, 1, 300);
				EpayWidgets.accordionView((ViewGroup)mLayoutContainer, 300);
			} return;

			case 1: {
				// show payins selection
				layoutStatus.setVisibility(View.GONE);
				layoutPayins.setVisibility(View.VISIBLE);
			} break;
		}

		// fetch promo pin and balance
		final String promoPinId = mBill.getPromoPayIns();
		mBill.getPromoBalance();

		// hide promo if null
		final PaymentInstrument promoPayIns;
		// The promo row is hidden and the promo choice is reset when the bill names no promo
		// instrument or the user does not have it locally.
		if (promoPinId == null) {
			layoutPromo.setVisibility(View.GONE);
			mInput_PayinsPromoUse = null;
			promoPayIns = null;
		}
		else {
			// check if user has it
			promoPayIns = EpayData.User.INFO.findPaymentInstrument(promoPinId);
			if (promoPayIns == null) {
				EpayLog.error(EpayLog.Head.ACTION, "promo pin id [%s] not present in local user pins", promoPinId);
				mInput_PayinsPromoUse = null;
				layoutPromo.setVisibility(View.GONE);
			}
			else {
				// load promo data
				final ImageView promoPic = (ImageView)layoutPromo.findViewById(R.id.img_quick_payment_payins_pic);
				final ImageView promoSelected = (ImageView)layoutPromo.findViewById(R.id.img_quick_payment_payins_selected);
				EpayWidgets.asyncImageViewLoad(promoPic, promoPayIns.getImage(), R.mipmap.default_payins_icon);
				promoSelected.setVisibility(View.GONE);

				final TextView promoName = (TextView)layoutPromo.findViewById(R.id.lbl_quick_payment_payins_name);
				final TextView promoAlias = (TextView)layoutPromo.findViewById(R.id.lbl_quick_payment_payins_amount);

				// An undecided choice takes the default from the settings;
				// _input_paymentPay_result writes a changed choice back after a payment.
				if (mInput_PayinsPromoUse == null) {
					mInput_PayinsPromoUse = EpayData.User.getSettings().usePromoPayIns;
				}
				// The state is applied while no listener is attached, and the listener is attached
				// after it.
				switchSelect.setChecked(mInput_PayinsPromoUse);
				switchSelect.setOnCheckedChangeListener(QuickPaymentFragment.this);
				layoutPromo.setOnClickListener(QuickPaymentFragment.this);

				promoName.setText(promoPayIns.getName());

				final Integer promoInsBalance = promoPayIns.getBalance();
				// Without a known balance the amount label is hidden rather than showing an empty
				// value.
				if (promoInsBalance == null) {
					promoAlias.setVisibility(View.INVISIBLE);
				}
				else {
					promoAlias.setVisibility(View.VISIBLE);
					promoAlias.setText(
						Common.Currency.toFormatEx(
							activity,
							promoPayIns.getCurrency(),
							promoInsBalance.intValue()
						)
					);
				}

				layoutPromo.setVisibility(View.VISIBLE);
			}
		}

		// post process
		// add valid payins to list
		PaymentInstrument.Preview promoPreview = null;
		PaymentInstrument.Preview selectedPreview = null;
		final ListView layoutPayinsList = (ListView)layoutPayins.findViewById(R.id.list_quick_payment_payins);
		final View layoutPayinsAlert = layoutPayins.findViewById(R.id.layout_quick_payment_payins_alert);
		final List<PaymentInstrument> userPayins = EpayData.User.INFO.getPaymentInstruments();
		mPayinsData.clear();
		if (userPayins != null) {

			// Lists only instruments that have an available preview for this bill. For example,
			// with user instruments A, B and the promo P, where B's preview is unavailable, the
			// list holds only A and P's preview goes to promoPreview.
			for (final PaymentInstrument pin : userPayins) {

				// paranoid check
				if (pin == null) continue;

				// get id and preview from data class
				final String pinId = pin.getId();
				final PaymentInstrument.Preview pinPreview = mBill.getPayInsPreview(pinId);

				// check preview not null / not available
				if (pinPreview == null || !pinPreview.isAvailable()) continue;

				// keep the promo pin preview aside, it is not listed
				if (Common.Validation.isSame(pinId, promoPinId)) {
					promoPreview = pinPreview;
					continue;
				}

				// check if is selected
				if (Common.Validation.isSame(pinId, mInput_PayinsSelected)) {
					selectedPreview = pinPreview;
				}

				mPayinsData.add(new Object[] { pin, pinPreview });
			}
		}

		// empty payins list representation
		if (mPayinsData.isEmpty()) {
			TextView alertText = (TextView)layoutPayinsAlert.findViewById(R.id.lbl_alert_message);
			alertText.setText(R.string.error_payins_not_avail_01);
			layoutPayinsAlert.setVisibility(View.VISIBLE);
		}
		else {
			layoutPayinsAlert.setVisibility(View.GONE);
		}

		// SELECTED PAYINS CALCULATIONS
		final PaymentInstrument.Preview selectedPayins;

		// Promo use wins only if its preview was available: the selection becomes the promo id,
		// and its CVC need is recorded while any typed CVC is dropped. If promo is later switched
		// off, the selection still holds the promo id, matches no listed row and so the actions
		// stay hidden.
		if (mInput_PayinsPromoUse != null && mInput_PayinsPromoUse && promoPreview != null) {

			// use promo pin
			mInput_PayinsSelected = promoPinId;
			mInput_PayinsCvc = promoPreview.isCvcRequired();
			_cvc = null;
			selectedPayins = promoPreview;

			layoutPayinsList.setAlpha(0.5f);
		}
		else {
			// not using promo pin for full payment
			layoutPayinsList.setAlpha(1.0f);

			// use pins selected
			selectedPayins = selectedPreview;
		}

		// list refresh
		EpayWidgets.refreshListView(layoutPayinsList);

		// actions visibility post check
		if (selectedPayins == null) {
			EpayWidgets.animateVisibility(mLayoutActions, View.GONE, 1, 300);
		}
		else {
			EpayWidgets.animateVisibility(mLayoutActions, View.VISIBLE, 66, 300);

			btnCancel.setOnClickListener(QuickPaymentFragment.this);
			btnPay.setOnClickListener(QuickPaymentFragment.this);
		}

		// container resize
		EpayWidgets.accordionView((ViewGroup)mLayoutContainer, 300);
	}

	/**
	 * Requires a selection, then a CVC if needed; the CVC dialog callback stores the value and
	 * re-enters, and on that second pass _cvc is set and the flow continues with -1.
	 */
	private void _input_paymentPay() {

		Activity activity = getActivity();

		// CHECKS FOR ACTION
		// payins selection check
		String selected = mInput_PayinsSelected;
		if (selected == null) {
			// no selected pin
			EpayFragments.showErrorDialog(activity, R.string.error_payins_missing_01);
			return;
		}

		// cvc check when selected and cvc because of promo
		if (mInput_PayinsCvc && _cvc == null) {

			EpayFragments.showCvcInputDialog(
				getActivity(),
				cvc -> {
					if (cvc == null) {
						EpayFragments.showErrorDialog(
							getActivity(),
							R.string.error_common_invalid_cvc_01
						);
						return;
					}

					_cvc = cvc;
					_input_paymentPay();
				}
			);
			return;
		}

		_input_paymentPay_continue(-1);
	}

	/**
	 * Only -1 lets the payment go on; the CVC is taken and cleared before that check, so any later
	 * attempt asks for it again.
	 */
	private void _input_paymentPay_continue(final int response) {

		if (mBill == null) {
			return;
		}

		final String cvc = _cvc;
		_cvc = null;

		// only a confirmed payment goes on
		if (response != -1) {
			return;
		}

		final UserInfo.Permission permission;
		final Safe.Hash sendData = new Safe.Hash();
		{
			permission = __paymentCommonParams(
				sendData,
				cvc,
				"send_money_10d",
				"pay5_user_pay"
			);

			// A null permission, from an unknown type or a missing entry, is treated the same as a
			// refused one, and nothing is sent.
			if (permission == null || !permission.isAllowed()) {
				EpayFragments.showErrorDialog(
					getActivity(),
					R.string.error_permission_01
				);
				return;
			}
		}

		// send data to server
		EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
		// onFinish always clears this flag and refreshes, whether the request succeeded or failed.
		mIsDataLoading = true;

		EpayCom.send(
			permission.getUrl(),
			sendData,
			new EpayCom.Listener<Safe.Hash>() {

				@Override
				public void onSuccess(final EpayCom.Request<Safe.Hash> request) {

					final Safe.Hash response = request.getResponse();
					runOnUiThread(() -> _input_paymentPay_result(response));
				}

				@Override
				public void onError(final EpayCom.Request<Safe.Hash> request) {
					runOnUiThread(() -> {
						EpayFragments.showErrorDialog(
							getActivity(),
							getString(R.string.error_comm_03, "02")
						);
					});
				}

				@Override
				public void onFinish(final EpayCom.Request<Safe.Hash> request) {
					runOnUiThread(() -> {
						EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
						mIsDataLoading = false;
						_checkPaid();
						_visibilityRefresh();
					});
				}
			},
			getEpaySync()
		);
	}

	/**
	 * Fills sendData for the bill type and returns the permission whose URL the request goes to,
	 * or null for an unknown type. The promo amount is the promo balance clamped to the range from
	 * 0 to the bill amount: a balance of 1500 on a bill of 1000 sends 1000, and a balance of 0
	 * sends no promo field.
	 */
	private UserInfo.Permission __paymentCommonParams(
		final Safe.Hash sendData,
		final String cvc,
		final String billCodePermission,
		final String billRefPermission) {

		// promo use amount
		final Integer promoUseAmount;
		if (mInput_PayinsPromoUse == null ? false : mInput_PayinsPromoUse) {

			int promoUse = Common.clamp(mBill.getPromoBalance(), 0, mBill.getAmount());
			promoUseAmount = (promoUse <= 0 ? null : promoUse);
		}
		else {
			promoUseAmount = null;
		}

		final UserInfo.Permission permission;
		switch (mBillType) {
			case TYPE_10DIGITS: {
				sendData.W("pins", mInput_PayinsSelected);
				// A Code10D sends its own code; any other bill of this type sends its id as the
				// code.
				if (mBill instanceof Code10D) {
					sendData.W("code", ((Code10D)mBill)._getCode());
				}
				else {
					sendData.W("code", mBill.getId());
				}
				if (promoUseAmount != null) {
					sendData.W("promo_use", promoUseAmount);
				}
				if (cvc != null) {
					sendData.W("cvc", cvc);
				}

				permission = EpayData.User.INFO.getPermission(billCodePermission);
			} break;
			case TYPE_TERM_PAY5: {
				sendData.W("payins", mInput_PayinsSelected);
				// This type assumes mBill is a TermPay5; the field names also differ from the
				// ten-digit request.
				sendData.W("ref", ((TermPay5)mBill).getRef());
				if (promoUseAmount != null) {
					sendData.W("amount_use", promoUseAmount);
				}
				if (cvc != null) {
					sendData.W("cvc", cvc);
				}

				permission = EpayData.User.INFO.getPermission(billRefPermission);
			} break;
			default: {
				return null;
			}
		}

		return permission;
	}

	private void _input_paymentPay_result(final Safe.Hash response) {

		// catch unsuccessful responses, dialogs handled in fragment
		if (EpayFragments.showComResponseErrorDialog(getActivity(), response)) {
			return;
		}

		// if changed promo use setting
		if (mInput_PayinsPromoUse != null && mInput_PayinsPromoUse != EpayData.User.DATA.getSettings().usePromoPayIns) {
			// A promo choice that differs from the stored setting becomes the new setting, and 4
			// is ORed into EpayData.App.save.
			EpayData.User.DATA.getSettings().usePromoPayIns = mInput_PayinsPromoUse;
			EpayData.App.save |= 4;
		}

		// bill id check and status update
		Safe.Hash payment;
		// Both types require a payment entry whose ID equals the bill id; each check has its own
		// error code so the two types can be told apart.
		switch (mBillType) {
			case TYPE_10DIGITS: {

				payment = response.R("payment", Safe.Hash.class);
				if (payment == null) {
					EpayFragments.showErrorDialog(
						getActivity(),
						getString(R.string.error_comm_03, "01a")
					);
					return;
				}

				final String id = payment.R("ID", String.class);
				if (id == null || !id.contentEquals(mBill.getId())) {
					EpayFragments.showErrorDialog(
						getActivity(),
						getString(R.string.error_comm_03, "02a")
					);
					return;
				}
			} break;

			case TYPE_TERM_PAY5: {

				payment = response.R("payment", Safe.Hash.class);
				if (payment == null) {
					EpayFragments.showErrorDialog(
						getActivity(),
						getString(R.string.error_comm_03, "01b")
					);
					return;
				}

				final String id = payment.R("ID", String.class);
				if (id == null || !id.contentEquals(mBill.getId())) {
					EpayFragments.showErrorDialog(
						getActivity(),
						getString(R.string.error_comm_03, "02b")
					);
					return;
				}
			} break;

			default: {
				EpayFragments.showErrorDialog(
					getActivity(),
					getString(R.string.error_comm_03, "06")
				);
				return;
			}
		}

		// data update
		byte state = payment.P("STATE", Byte.class, (byte) 0);
		String stateText = payment.R("STATE.TEXT", String.class);
		String redirectUrl = payment.R("redirect_url", String.class);
		int amountUse = payment.P("AMOUNT_USE", Integer.class, 0);
		int amountGet = payment.P("AMOUNT_GET", Integer.class, 0);

		mBill.setState(state);
		mBill.setStateText(stateText);
		mBill.setRedirectUrl(redirectUrl);
		mBill.setPromoAmountUse(amountUse);
		mBill.setPromoAmountGet(amountGet);

		// No refresh here: the payment onFinish and the background PAYMENT_CHECK result redraw the
		// screen, and that redraw shows the redirect question.
		_showRedirectDialog = true;

		// visibility refresh after BG task refresh
	}

	private void _input_paymentCancel() {

		// Clearing the promo choice makes the next refresh take it from the settings again.
		mInput_PayinsSelected = null;
		mInput_PayinsPromoUse = null;

		_visibilityRefresh();
	}

	private void _input_selectInstrument(final Object[] data) {

		PaymentInstrument instrument = (PaymentInstrument)data[0];
		PaymentInstrument.Preview preview = (PaymentInstrument.Preview)data[1];
		if (instrument == null) {
			mInput_PayinsSelected = null;
			return;
		}

		String instrumentId = instrument.getId();
		// Tapping the selected row again deselects it; choosing another records its CVC need and
		// drops any typed CVC. While promo use is on, the refresh replaces the selection with the
		// promo id.
		if (mInput_PayinsSelected != null && mInput_PayinsSelected.contentEquals(instrumentId)) {
			mInput_PayinsSelected = null;
		}
		else {
			mInput_PayinsSelected = instrumentId;
			mInput_PayinsCvc = preview.isCvcRequired();
			_cvc = null;
		}

		_visibilityRefresh();
	}

	private void _input_selectPromoUse(final boolean use) {

		mInput_PayinsPromoUse = use;

		_visibilityRefresh();
	}

	private void _checkPaid() {

		// Only states 0 and 2 start a check; the bill is set to state 2 with text and URL cleared,
		// and then handed to the activity. mBill must be non-null.
		byte state = mBill.getState();
		switch (state) {
			default: {
				return;
			}

			case 0:
			case 2: {} // no break
		}

		mBill.setState((byte) 2);
		mBill.setStateText(null);
		mBill.setRedirectUrl(null);

		Object[] objects = {
			"epayActivity.requestType", TYPE_REQUEST_CHECK_PAID,
			"epayActivity.requestData", mBill,
		};

		sendEpayFragmentRequest(new Safe.Hash(objects));
	}

	private void _refreshPaid() {

		if (mBill == null) return;

		// Status tap: state 0 starts a new check, state 2 opens the stored redirect URL if there
		// is one, and every other state does nothing.
		byte state = mBill.getState();
		switch (state) {
			default: {
				return;
			}

			case 0: {
				_checkPaid();
				_visibilityRefresh();
			} break;

			case 2: {

				String redirectUrl = mBill.getRedirectUrl();
				if (Common.asBool(redirectUrl)) {
					_redirectPaid(redirectUrl);
				}

			} break;
		}
	}

	private void _redirectPaid(final String url) {

		// Asks the activity to open the URL as an external link.
		sendEpayFragmentRequest(new Safe.Hash(
			"epayActivity.requestType", "epayActivity.extLink",
			"epayActivity.requestData", url
		));
	}

	@Override
	public void onClick(final View viewItem) {

		_onInput(viewItem.getId(), viewItem);
	}

	private void _onInput(final int inputId, final View viewItem) {

		// check if loading
		if (mIsDataLoading || mIsAsyncLoading) {
			EpayLog.warning(EpayLog.Head.ACTION, "onInput drop while loading ... %s %s", mIsDataLoading, mIsAsyncLoading);
			return;
		}

		if (inputId == R.id.layout_quick_payment_status) {
			_refreshPaid();
		}
		else if (inputId == R.id.btn_quick_payment_pay) {
			_input_paymentPay();
		}
		else if (inputId == R.id.btn_quick_payment_cancel) {
			_input_paymentCancel();
		}
		else if (inputId == R.id.layout_quick_payment_promo) {
			// The promo row toggles the choice, treating undecided as off, so the first tap turns
			// promo use on.
			_input_selectPromoUse(mInput_PayinsPromoUse == null || !mInput_PayinsPromoUse);
		}
		else {
			// tag of view contains
			Object tag = viewItem.getTag();
			if (tag instanceof Object[]) {
				_input_selectInstrument((Object[])tag);
			}
		}
	}

	@Override
	public boolean onLongClick(final View viewItem) {

		return _onLongInput(viewItem.getId(), viewItem);
	}

	private boolean _onLongInput(final int inputId, final View viewItem) {

		// check if loading
		if (mIsDataLoading || mIsAsyncLoading) {
			EpayLog.warning(EpayLog.Head.ACTION, "onLongInput drop while loading ... %s %s", mIsDataLoading, mIsAsyncLoading);
			return false;
		}

		// Long clicks are never consumed, loading or not.
		return false;
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

		// check if loading
		if (mIsDataLoading || mIsAsyncLoading) {
			EpayLog.warning(EpayLog.Head.ACTION, "check change drop while loading ... %s %s", mIsDataLoading, mIsAsyncLoading);
			return;
		}

		// Reached only through user changes, because _visibilityRefresh detaches this listener
		// before calling setChecked.
		if (buttonView.getId() == R.id.switch_quick_payment_payins_use) {
			_input_selectPromoUse(isChecked);
		}
	}

	@Override
	public void onEpayBackgroundEnd(final Object... data) {

		// The first background value is the checked bill; the screen refreshes on the UI thread
		// only when its id matches the shown bill.
		PendingPayment bill = Safe.cast(data[0], PendingPayment.class);
		if (bill == null|| mBill == null) return;

		if (!Common.Validation.isDifferent(bill.getId(), mBill.getId())) {
			runOnUiThread(() -> _visibilityRefresh());
		}
	}
}
