/*
 * Runs a top-up of one micro-account (a payment instrument of type 2) from another of the user's
 * instruments, in three stages shown one at a time: an amount form, a preview of the chosen
 * source, and a status view of the resulting wire transfer. A first pay press posts the receiver
 * and amount to the payment_init permission URL, and the reply's available instruments are passed
 * to the activity to pick from. A second press asks for a CVC when needed and then a PIN, and a
 * confirmed PIN sends the send_self request that creates the WireTransfer. _visibilityRefresh
 * picks the stage from whether mPayIns and mWireTransfer are null, and mIsDataLoading blocks input
 * and redraws while a request is in flight.
 */
package bg.epay.app.fragments.epay;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import bg.epay.app.R;
import bg.epay.app.background.EpayBackground;
import bg.epay.app.background.EpayBackgrounds;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.PaymentInstrument;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.data.epay.WireTransfer;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayForms;
import bg.epay.app.widgets.EpayWidgets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SupplyMicroFragment extends EpayFragment
implements View.OnClickListener, EpayBackground.Listener
{
	/**
	 * KEY_ARG_STRING_MICRO_DATA names the argument holding the receiver's instrument ID,
	 * KEY_INIT_PINS_RECV is the request field carrying it, and the TYPE_REQUEST_* values are
	 * request types sent to the host activity; TYPE_REQUEST_MENU_FORM is also accepted back in
	 * onEpayActivityRequest to return to the form.
	 */
	public static final String
	KEY_ARG_STRING_MICRO_DATA = "supplyMicroFragment.microData",
	KEY_INIT_PINS_RECV = "PINS_RECV",

	TYPE_REQUEST_MENU_FORM = "supplyMicroFragment.menuForm",
	TYPE_REQUEST_MENU_PREVIEW = "supplyMicroFragment.menuPreview",
	TYPE_REQUEST_MENU_VIEW = "supplyMicroFragment.menuView",
	TYPE_REQUEST_CHECK_PAID = "supplyMicroFragment.checkPaid";


	/**
	 * CVC typed for the chosen source; it is cleared when a new source is picked and when the PIN
	 * result arrives, so it goes into at most one confirm request.
	 */
	private String
	_cvc;

	/**
	 * Amount parsed from the form; it must equal the AMOUNT echoed in the init reply.
	 */
	private int
	mAmount;

	/**
	 * _showRedirectDialog is set by a successful confirm so the redirect question is offered once;
	 * mIsDataLoading is true from a send until its onFinish.
	 */
	private boolean
	_showRedirectDialog,
	mIsDataLoading;

	/**
	 * mWireId is the payment ID from the last init reply and is cleared after a confirm; mReason
	 * is the fixed default reason text.
	 */
	private String
	mWireId,
	mMicroRecvId,
	mReason;

	/**
	 * mPayIns is the source picked from the previews, mMicroRecv the receiver being topped up.
	 */
	private PaymentInstrument
	mPayIns,
	mMicroRecv;

	private View
	mLayoutForm,
	mLayoutPreview,
	mLayoutActions,
	mLayoutLoading;

	private WireTransfer
	mWireTransfer;

	/**
	 * Maps spinner positions to the listed type-2 instruments; null until the spinner is first
	 * filled.
	 */
	private List<PaymentInstrument>
	mSpinnerMapMicros;

	/**
	 * Preview matching mPayIns; its tax and CVC flag are used by the preview stage and by
	 * _paymentConfirm.
	 */
	private PaymentInstrument.Preview
	_PayInsPreview;
	/**
	 * Previews from the last init reply that had an ID and were available.
	 */
	private List<PaymentInstrument.Preview>
	_payInsPreviews;

	/**
	 * Last init reply, kept so tapping the preview can reopen the picker without a new request.
	 */
	private Safe.Hash
	_lastInitResponse;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mWireTransfer = null;
		mPayIns = null;
		mIsDataLoading = false;

		mSpinnerMapMicros = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View layout = inflater.inflate(R.layout.fragment_supply_micro, container, false);
		mLayoutForm = layout.findViewById(R.id.layout_supply_form);
		mLayoutPreview = layout.findViewById(R.id.layout_supply_preview);
		mLayoutActions = layout.findViewById(R.id.layout_supply_actions);
		mLayoutLoading = layout.findViewById(R.id.layout_supply_loading);

		// All four panels start invisible; _visibilityRefresh reveals the right one on resume.
		mLayoutForm.setVisibility(View.INVISIBLE);
		mLayoutPreview.setVisibility(View.INVISIBLE);
		mLayoutActions.setVisibility(View.INVISIBLE);
		mLayoutLoading.setVisibility(View.INVISIBLE);

		Activity a = getActivity();
		EditText txf = mLayoutForm.findViewById(R.id.txf_supply_form_amount);
		EpayForms.initField_Amount(txf, 0);
		TextView lbl = mLayoutForm.findViewById(R.id.lbl_supply_form_amount_curr);
		lbl.setText(Common.Currency.toString(a, null));
		return layout;
	}

	@Override
	public void onEpayResume()
	{
		super.onEpayResume();

		if(mMicroRecvId == null)
		{
			Bundle b = getArguments();
			if(b != null && !b.isEmpty())
			{
				String s = b.getString(KEY_ARG_STRING_MICRO_DATA);
				// Later resumes keep the receiver already chosen, because mMicroRecvId stays set; the
				// arguments are kept for a recreated fragment.

				if(Common.asBool(s))
				{
					// The argument is an instrument ID looked up among the user's instruments; an
					// unknown ID leaves mMicroRecvId null, which finishes the activity below.
					mMicroRecv = EpayData.User.INFO.findPaymentInstrument(s);
					if(mMicroRecv != null)
					{
						mMicroRecvId = mMicroRecv.getId();
					}
				}
			}

			if(mMicroRecvId == null)
			{
				EpayLog.debug(EpayLog.Head.ACTION, "no arguments for supply micro");
				sendEpayFragmentRequest("epayActivity.finish");
				return;
			}
		}

		// A pending transfer is re-checked before redrawing, since its state may have changed
		// while paused.
		_checkPaid();
		_visibilityRefresh();

		// Registered here and removed in onEpayPause, so background results reach the fragment
		// only while it is resumed.
		EpayBackgrounds.PAYMENT_CHECK.addListener(this);
	}
	@Override
	public void onEpayPause()
	{
		super.onEpayPause();

		EpayBackgrounds.PAYMENT_CHECK.removeListener(this);
	}

	@Override
	public boolean onEpayActivityRequest(Safe.Hash request)
	{
		if(super.onEpayActivityRequest(request))
		{
			return true;
		}

		// pickPayIns carries the chosen instrument ID; inputPin carries a result code that
		// defaults to 0, which equals Activity.RESULT_CANCELED and so aborts the confirm.
		String type = request.R("epayActivity.requestType", String.class);
		if(type == null)
		{
			return false;
		}

		switch(type)
		{
			case "epayActivity.pickPayIns":
			{
				_paymentInit_PayIns(request.R("epayActivity.requestData", String.class));
				return true;
			}

			case "epayActivity.inputPin":
			{
				_paymentConfirm_Pin(request.R("epayActivity.requestResult", Integer.class, 0));
				return true;
			}

			case TYPE_REQUEST_MENU_FORM:
			{
				_onInput(null, R.id.c_act_switch_form);
				return true;
			}
		}

		return false;
	}

	/**
	 * Shows the form when neither a source nor a transfer is set, the preview when a source is
	 * picked but no transfer exists, and the status view once a transfer exists, sending the
	 * matching menu request for each. It does nothing while loading, so callers redraw again from
	 * onFinish.
	 */
	private void _visibilityRefresh()
	{
		if(mIsDataLoading)
		{
			return;
		}

		// The spinner is filled only on the first refresh; later refreshes keep its list.
		if(mSpinnerMapMicros == null)
		{
			_visibilityRefresh_SelPins();
		}

		ViewGroup layoutPrev = mLayoutActions.findViewById(R.id.layout_supply_act_preview);
		View btn = mLayoutActions.findViewById(R.id.btn_supply_act_pay);
		View statusView = mLayoutPreview.findViewById(R.id.layout_supply_preview_status);

		// Listeners are cleared first and re-attached only for the stage being shown, so hidden
		// controls stop reacting.
		layoutPrev.setOnClickListener(null);
		btn.setOnClickListener(null);
		statusView.setOnClickListener(null);

		// Without a receiver neither later stage can be drawn, so the form is forced.
		if(mMicroRecv == null)
		{
			mWireTransfer = null;
			mPayIns = null;
		}

		if(mWireTransfer == null && mPayIns == null)
		{
			sendEpayFragmentRequest(TYPE_REQUEST_MENU_FORM);

			// The preview block is animated out only when the actions panel is already on screen;
			// otherwise it is hidden at once.
			if(mLayoutActions.getVisibility() == View.VISIBLE)
			{
				EpayWidgets.animateVisibility(layoutPrev, View.GONE, 32, 300);
			}
			else
			{
				layoutPrev.setVisibility(View.GONE);
			}

			btn.setOnClickListener(this);

			EpayWidgets.animateVisibility(mLayoutPreview, View.GONE, 96, 300);
			EpayWidgets.animateVisibility(mLayoutActions, View.VISIBLE, 0x42, 300);
			EpayWidgets.accordionView((ViewGroup)mLayoutForm,  300);
			return;
		}

		View vi = mLayoutPreview.findViewById(R.id.layout_supply_preview_rcv);
		EpayFragments.fillPayInsInfo(vi, mMicroRecv, false, true, true);
		TextView txv = vi.findViewById(R.id.lbl_payins_amount);
		TextView txvAlt = vi.findViewById(R.id.lbl_payins_amount_alt);

		Activity a = getActivity();
		String currency = null;
		PaymentInstrument.Check check = mMicroRecv.getSaldo();

		// The receiver's currency is used only when its balance check has state 3; otherwise null
		// goes to the formatter, as for the form label.
		if(check != null && check.getState() == 3)
		{
			currency = check.getCurrency();
		}

		// The "+ " prefix marks the amount as added to the receiver's balance.
		String s = "+ " + Common.Currency.toFormatEx(a, currency, mAmount);
		txv.setVisibility(View.VISIBLE);
		txv.setText(s);
		txv.setTextColor(ContextCompat.getColor(a, R.color.epayText_success));
		txvAlt.setVisibility(View.GONE);

		EpayWidgets.animateVisibility(mLayoutForm,  View.GONE, 96, 300);


		if(mWireTransfer == null)
		{
			sendEpayFragmentRequest(TYPE_REQUEST_MENU_PREVIEW);

			statusView.setVisibility(View.GONE);

			// Single-entry lists of source, amount and tax; this relies on _PayInsPreview being
			// set together with mPayIns in _paymentInit_PayIns.
			EpayFragments.fillPaymentPreview_Simple(layoutPrev, Collections.singletonList(mPayIns), Collections.singletonList(mAmount), Collections.singletonList(_PayInsPreview.getValue().getTax()), currency);

			if(mLayoutActions.getVisibility() == View.VISIBLE)
			{
				EpayWidgets.animateVisibility(layoutPrev, View.VISIBLE, 32, 300);
			}
			else
			{
				layoutPrev.setVisibility(View.VISIBLE);
			}

			layoutPrev.setOnClickListener(this);
			btn.setOnClickListener(this);

			EpayWidgets.animateVisibility(mLayoutActions, View.VISIBLE, 0x42, 300);
			EpayWidgets.accordionView((ViewGroup)mLayoutPreview, 300);
			return;
		}


		sendEpayFragmentRequest(TYPE_REQUEST_MENU_VIEW);

		byte state = mWireTransfer.getState();

		statusView.setOnClickListener(this);
		statusView.setVisibility(View.VISIBLE);
		EpayFragments.fillStatusInfo(statusView, mWireTransfer);


		// The redirect question appears only after a confirm, for state 2 with a non-empty
		// redirect URL; the flag is cleared before the dialog so later refreshes do not ask again.
		if(_showRedirectDialog && state == 2)
		{
			String redirect = mWireTransfer.getRedirectUrl();
			if(Common.asBool(redirect))
			{
				_showRedirectDialog = false;

				EpayFragments.showQuestionDialog(a, R.string.message_3dsec_redirect_01, new SimpleTask.Adapter()
				{
					@Override
					public void onSuccess(Object... result)
					{
						_redirectPaid(redirect);
					}
				});
			}
		}

		// In the status stage the actions panel is hidden; _onInput ignores the pay button once a
		// transfer exists.
		EpayWidgets.animateVisibility(mLayoutActions, View.GONE, 0x41, 300);
		EpayWidgets.accordionView((ViewGroup)mLayoutPreview, 300);
	}

	/**
	 * Rebuilds the spinner with the user's type-2 instruments and keeps the current pick. Example:
	 * instruments [A type 1, B type 2, C type 2] with C current give the list [B, C] and selection
	 * 1.
	 */
	private void _visibilityRefresh_SelPins()
	{
		Spinner s = mLayoutForm.findViewById(R.id.sel_supply_form_pin);
		List<PaymentInstrument> data = EpayData.User.INFO.getPaymentInstruments();

		int micro_select = 0;
		PaymentInstrument current = null;
		if(mSpinnerMapMicros == null)
		{
			mSpinnerMapMicros = new ArrayList<>();
			current = mMicroRecv;
		}
		else
		{
			// On a refill the user's current spinner pick is kept; an out-of-range position falls
			// back to the receiver.
			int index = s.getSelectedItemPosition();
			if(index >= 0 && index < mSpinnerMapMicros.size())
			{
				current = mSpinnerMapMicros.get(index);
			}
			else
			{
				current = mMicroRecv;
			}

			mSpinnerMapMicros.clear();
		}

		if(data != null)
		{
			for(PaymentInstrument pin: data)
			{
				if(pin == null)
				{
					continue;
				}
				else if(pin.getType() != 2)
				{
					continue;
				}
				else if(pin == current)
				{
					// The index is read before the add, so it equals the position current is about
					// to take; the match is by reference.
					micro_select = mSpinnerMapMicros.size();
				}

				mSpinnerMapMicros.add(pin);
			}
		}

		EpayForms.refreshField_PayIns(s, mSpinnerMapMicros, false);

		// When current is not in the list, micro_select stays 0 and the first entry is selected.
		s.setSelection(micro_select);
	}
	/**
	 * Shows an error dialog and returns false when the amount fails validation or no receiver is
	 * set.
	 */
	private boolean _validateParams()
	{
		if(!Common.Validation.isValidAmount(mAmount))
		{
			Activity a = getActivity();
			EpayFragments.showErrorDialog(a, R.string.error_common_invalid_amount_01);
			return false;
		}
		else if(mMicroRecv == null)
		{
			Activity a = getActivity();
			EpayFragments.showErrorDialog(a, R.string.error_common_invalid_amount_01);
			return false;
		}

		return true;
	}


	private void _paymentInit()
	{
		EpayWidgets.hideSoftKeyboard(mLayoutForm);

		// All three permissions are required before starting: init for the first request, check
		// for a repeated one and send_self for the confirm.
		UserInfo.Permission
			perm0 = EpayData.User.INFO.getPermission("payment_init"),
			perm1 = EpayData.User.INFO.getPermission("payment_check"),
			perm2 = EpayData.User.INFO.getPermission("send_self");
		if(perm0 == null || !perm0.isAllowed() ||
			perm1 == null || !perm1.isAllowed() ||
			perm2 == null || !perm2.isAllowed())
		{
			EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
			return;
		}

		EditText txf = mLayoutForm.findViewById(R.id.txf_supply_form_amount);
		Spinner s = mLayoutForm.findViewById(R.id.sel_supply_form_pin);

		// The receiver is re-read from the spinner, so a change made on the form takes effect
		// here.
		int micro_select = s.getSelectedItemPosition();
		if(micro_select >= 0 && micro_select <= mSpinnerMapMicros.size())
		{
			mMicroRecv = mSpinnerMapMicros.get(micro_select);
			mMicroRecvId = mMicroRecv.getId();
		}
		else
		{
			mMicroRecv = null;
			mMicroRecvId = null;
		}
		mAmount = Common.Amount.toValue(txf.getText().toString());
		mReason = getString(R.string.default_supply_micro_reason);

		if(!_validateParams())
		{
			return;
		}

		Safe.Hash hash = new Safe.Hash();
		if(Common.asBool(mWireId))
		{
			// an already initialised payment is re-sent through the check permission
			hash.W("ID", mWireId);
			perm0 = perm1;
		}

		hash.W(KEY_INIT_PINS_RECV, mMicroRecvId);
		hash.W("TYPE", "self");
		hash.W("AMOUNT", mAmount);
		hash.W("REASON", mReason);

		// The loading flag blocks _onInput and _visibilityRefresh until onFinish clears it.
		EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
		mIsDataLoading = true;

		EpayCom.send(perm0.getUrl(), hash, new EpayCom.Listener<Safe.Hash>()
		{
			@Override
			public void onSuccess(EpayCom.Request<Safe.Hash> request)
			{
				// The reply is stored on the network callback's thread and handled on the UI
				// thread.
				_lastInitResponse = request.getResponse();

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						_paymentInit_Success(_lastInitResponse);
					}
				});
			}

			@Override
			public void onError(EpayCom.Request<Safe.Hash> request)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Activity a = getActivity();
						String s = getString(R.string.error_comm_02, "02");
						EpayFragments.showErrorDialog(a, s);
					}
				});
			}

			@Override
			public void onFinish(EpayCom.Request<Safe.Hash> request)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
						mIsDataLoading = false;
					}
				});
			}
		}, getEpaySync());
	}
	/**
	 * Checks the init reply in order (server error, payment object, payment ID, echoed amount,
	 * each failure with its own code) and then sends the IDs of available instruments to the
	 * activity for picking. It is also re-run from a preview tap with the stored reply, which
	 * rebuilds the previews.
	 */
	private void _paymentInit_Success(Safe.Hash response)
	{
		if(EpayFragments.showComResponseErrorDialog(getActivity(), response))
		{
			return;
		}

		Safe.Hash payment = response.R("payment", Safe.Hash.class);
		if(payment == null)
		{
			Activity a = getActivity();
			String s = getString(R.string.error_generic_03, "02");
			EpayFragments.showErrorDialog(a, s);
			return;
		}

		mWireId = payment.R("ID", String.class);
		if(!Common.asBool(mWireId))
		{
			Activity a = getActivity();
			String s = getString(R.string.error_generic_03, "03");
			EpayFragments.showErrorDialog(a, s);
			return;
		}

		Safe.Array pins = payment.R("PAYMENT_INSTRUMENTS", Safe.Array.class);
		// A missing AMOUNT reads as 0 and so mismatches any nonzero mAmount.
		int amount = payment.P("AMOUNT", Integer.class, 0);
		if(amount != mAmount)
		{
			Activity a = getActivity();
			String s = getString(R.string.error_generic_03, "04");
			EpayFragments.showErrorDialog(a, s);
			return;
		}

		if(pins != null && !pins.isEmpty())
		{
			List<String> previews;
			previews = new ArrayList<>();
			// The preview list is reused but cleared, so it holds only this reply's instruments.
			if(_payInsPreviews == null)
			{
				_payInsPreviews = new ArrayList<>();
			}
			else
			{
				_payInsPreviews.clear();
			}

			for(int i = 0; i < pins.size(); i++)
			{
				Safe.Hash pin = Safe.cast(pins.R(i), Safe.Hash.class);
				if(pin != null)
				{
					PaymentInstrument.Preview p = new PaymentInstrument.Preview(pin);
					String id = p.getId();
					if(Common.asBool(id) && p.isAvailable())
					{
						_payInsPreviews.add(p);
						previews.add(id);
					}
				}
			}

			if(previews.isEmpty())
			{
				Activity a = getActivity();
				String s = getString(R.string.error_payment_not_avail_02, "03");
				EpayFragments.showErrorDialog(a, s);
				return;
			}

			// The activity shows the picker; the chosen ID returns as a pickPayIns request and
			// reaches _paymentInit_PayIns.
			sendEpayFragmentRequest
			(
				new Safe.Hash
				(
					"epayActivity.requestType", "epayActivity.pickPayIns",
					"epayActivity.requestData", previews.toArray(new String[previews.size()])
				)
			);

			return;
		}

		Activity a = getActivity();
		String s = getString(R.string.error_payment_not_avail_02, "01");
		EpayFragments.showErrorDialog(a, s);
	}

	/**
	 * Accepts only an ID present in the stored previews and takes the instrument itself from the
	 * user's data. If none matches, mPayIns stays null and the refresh goes back to the form.
	 */
	private void _paymentInit_PayIns(String id)
	{
		if(id == null)
		{
			return;
		}

		if(_payInsPreviews == null || _payInsPreviews.isEmpty())
		{
			String s = getString(R.string.error_generic_03, "05");
			EpayFragments.showErrorDialog(getActivity(), s);
			return;
		}

		mPayIns = null;
		_PayInsPreview = null;
		// Reset so a CVC typed for an earlier source is not sent with this one.
		_cvc = null;

		for(PaymentInstrument.Preview p: _payInsPreviews)
		{
			String pid = p.getId();
			if(pid != null && pid.contentEquals(id))
			{
				mPayIns = EpayData.User.INFO.findPaymentInstrument(id);
				_PayInsPreview = p;
				break;
			}
		}
		if(mPayIns == null)
		{
			String s = getString(R.string.error_generic_03, "06");
			EpayFragments.showErrorDialog(getActivity(), s);
		}

		_visibilityRefresh();
	}

	/**
	 * Asks for a CVC first when the preview requires one, re-entering itself with the typed value,
	 * and then requests a PIN from the activity; a null CVC shows an error and stops there.
	 */
	private void _paymentConfirm()
	{
		if(_PayInsPreview.isCvcRequired() && _cvc == null)
		{
			EpayFragments.showCvcInputDialog
			(
				getActivity(),

				cvc ->
				{
					if(cvc == null)
					{
						EpayFragments.showErrorDialog(getActivity(), R.string.error_common_invalid_cvc_01);
					}
					else
					{
						_cvc = cvc;
						_paymentConfirm();
					}
				}
			);
			return;
		}

		sendEpayFragmentRequest("epayActivity.inputPin");
	}

	private void _paymentConfirm_Pin(int pinResult)
	{
		String cvc = _cvc;
		// The CVC is consumed before the result is checked, so a cancelled PIN also discards it.
		_cvc = null;

		if(!(pinResult == Activity.RESULT_OK))
		{
			return;
		}

		UserInfo.Permission auth = EpayData.User.INFO.getPermission("send_self");
		if(auth == null || !auth.isAllowed())
		{
			EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
			return;
		}


		Safe.Hash hash = new Safe.Hash();
		// Same fields as the init request, plus the payment ID, the chosen source and the CVC when
		// one was given.
		hash.W(KEY_INIT_PINS_RECV, mMicroRecvId);
		hash.W("ID", mWireId);
		hash.W("TYPE", "self");
		hash.W("AMOUNT", mAmount);
		hash.W("REASON", mReason);

		hash.W("PINS", mPayIns.getId());
		if(cvc != null)
		{
			hash.W("CVC", cvc);
		}



		EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
		mIsDataLoading = true;

		EpayCom.send(auth.getUrl(), hash, new EpayCom.Listener<Safe.Hash>()
		{
			@Override
			public void onSuccess(EpayCom.Request<Safe.Hash> request)
			{
				Safe.Hash res = request.getResponse();
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						_paymentConfirm_Success(res);
					}
				});
			}

			@Override
			public void onError(EpayCom.Request<Safe.Hash> request)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Activity a = getActivity();
						String s = getString(R.string.error_comm_03, "03");
						EpayFragments.showErrorDialog(a, s);
					}
				});
			}

			@Override
			public void onFinish(EpayCom.Request<Safe.Hash> request)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
						mIsDataLoading = false;

						// Runs after success or error; after a successful confirm mWireTransfer is
						// set, so the check and redraw move to the status stage.
						_checkPaid();
						_visibilityRefresh();
					}
				});
			}
		}, getEpaySync());
	}
	/**
	 * Builds the transfer from the reply and resets it locally to state 2 with no state text or
	 * redirect, then caches it. Clearing mWireId and mPayIns means the next pay press starts a new
	 * init.
	 */
	private void _paymentConfirm_Success(Safe.Hash response)
	{
		if(EpayFragments.showComResponseErrorDialog(getActivity(), response))
		{
			return;
		}

		Safe.Hash payment = response.R("payment", Safe.Hash.class);
		if(payment == null)
		{
			Activity a = getActivity();
			String s = getString(R.string.error_comm_03, "04");
			EpayFragments.showErrorDialog(a, s);
			return;
		}

		mWireTransfer = new WireTransfer(payment);
		mWireTransfer.setState((byte) 2);
		mWireTransfer.setStateText(null);
		mWireTransfer.setRedirectUrl(null);

		EpayData.User.CACHE.WIRE_TRANSFERS.add(mWireTransfer.getId(), mWireTransfer, true);

		mWireId = null;
		mPayIns = null;

		_showRedirectDialog = true;
	}

	/**
	 * Only transfers in state 0 or 2 are reset to 2 and handed to the activity to check; any other
	 * state is left as it is.
	 */
	private void _checkPaid()
	{
		if(mWireTransfer == null)
		{
			return;
		}

		byte state = mWireTransfer.getState();
		if(!(state == 0 || state == 2))
		{
			return;
		}

		mWireTransfer.setState((byte) 2);
		mWireTransfer.setStateText(null);
		mWireTransfer.setRedirectUrl(null);

		Safe.Hash data = new Safe.Hash
		(
			"epayActivity.requestType", TYPE_REQUEST_CHECK_PAID,
			"epayActivity.requestData", mWireTransfer
		);

		sendEpayFragmentRequest(data);
	}
	/**
	 * Handles a tap on the status: state 0 is re-checked and redrawn, and state 2 with a redirect
	 * URL opens that link.
	 */
	private void _refreshPaid()
	{
		if(mWireTransfer == null)
		{
			return;
		}

		byte state = mWireTransfer.getState();

		if(state == 0)
		{
			_checkPaid();
			_visibilityRefresh();
		}
		else if(state == 2)
		{
			String redirect = mWireTransfer.getRedirectUrl();
			if(Common.asBool(redirect))
			{
				_redirectPaid(redirect);
			}
		}
	}
	/**
	 * Asks the activity to open the URL as an external link.
	 */
	private void _redirectPaid(String url)
	{
		sendEpayFragmentRequest
		(
			new Safe.Hash
			(
				"epayActivity.requestType", "epayActivity.extLink",
				"epayActivity.requestData", url
			)
		);
	}



	@Override
	public void onClick(View view)
	{
		_onInput(view, view.getId());
	}
	/**
	 * Routes taps and menu requests. The pay button runs init when no source is picked and confirm
	 * when no transfer exists yet; the preview tap reopens the picker from the stored reply, and
	 * the form switch clears source and transfer to return to the form.
	 */
	private void _onInput(View view, int viewId)
	{
		if(mIsDataLoading)
		{
			EpayLog.debug(EpayLog.Head.ACTION, "skipped input while loading");
			return;
		}

		if(viewId == R.id.btn_supply_act_pay)
		{
			if(mPayIns == null)
			{
				_paymentInit();
			}
			else if(mWireTransfer == null)
			{
				_paymentConfirm();
			}
		}
		else if(viewId == R.id.layout_supply_preview_status)
		{
			if(mWireTransfer != null)
			{
				_refreshPaid();
			}
		}
		else if(viewId == R.id.layout_supply_act_preview)
		{
			if(mPayIns != null)
			{
				_paymentInit_Success(_lastInitResponse);
			}
		}
		else if(viewId == R.id.c_act_switch_form)
		{
			mPayIns = null;
			mWireTransfer = null;
			_visibilityRefresh();
		}
	}

	/**
	 * Uses the transfer in result[0] only when its ID matches this fragment's transfer. When the
	 * fragment's transfer has state 3, the amount is added to the receiver's balance, and the
	 * redraw is posted to the UI thread because this callback may run elsewhere.
	 */
	@Override
	public void onEpayBackgroundEnd(Object... result)
	{
		WireTransfer wire = Safe.parse(result[0], WireTransfer.class);
		if(wire != null && mWireTransfer != null)
		{
			if(Common.Validation.isDifferent(wire.getId(), mWireTransfer.getId()))
			{
				// irrelevant - skip
				return;
			}
			else if(mWireTransfer.getState() == 3)
			{
				mMicroRecv.addBalance(mAmount);
			}

			runOnUiThread
			(
				new Runnable()
				{
					@Override
					public void run()
					{
						_visibilityRefresh();
					}
				}
			);
		}
	}
}
