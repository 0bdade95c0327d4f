/*
 * Runs a staged vignette purchase: the user picks a category, fills in a form (type, country,
 * identifier, start date), chooses a payment instrument offered by the server, confirms with CVC
 * and PIN through the hosting activity, then follows the created deposit's payment status.
 * _visibilityRefresh picks the stage shown from mCategory, mType, mPayIns and mVignette alone, so
 * each action sets or clears those fields and then calls it. Requests go through EpayCom and their
 * results are posted back to the UI thread. While a form request runs, mIsDataLoading blocks input
 * and refreshes.
 */
package bg.epay.app.fragments.epay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import bg.epay.app.R;
import bg.epay.app.background.EpayBackground;
import bg.epay.app.background.EpayBackgrounds;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.Country;
import bg.epay.app.data.epay.PaymentInstrument;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.data.epay.VignetteCategory;
import bg.epay.app.data.epay.VignetteDeposit;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.notifications.EpayNotifications;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.IndexedList;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayForms;
import bg.epay.app.widgets.EpayImageView;
import bg.epay.app.widgets.EpayWidgets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Receives clicks from its own views and completions from the PAYMENT_CHECK background task; the
 * background listener is only registered between onEpayResume and onEpayPause.
 */
public class VignetteFormFragment extends EpayFragment implements View.OnClickListener, EpayBackground.Listener
{
	// Response type constants:
	public static final String TYPE_REQUEST_MENU_BACK     = "vinetkiFormFragment.menuBack";
	/**
	 * FORM, CATEGORY, PREVIEW and VIEW are sent to the activity as the matching stage is drawn.
	 * FORM also comes back through onEpayActivityRequest, where, like BACK, it acts as one back
	 * step.
	 */
	public static final String TYPE_REQUEST_MENU_FORM     = "vinetkiFormFragment.menuForm";
	public static final String TYPE_REQUEST_MENU_CATEGORY = "vinetkiFormFragment.menuCategory";
	public static final String TYPE_REQUEST_MENU_PREVIEW  = "vinetkiFormFragment.menuPreview";
	public static final String TYPE_REQUEST_MENU_VIEW     = "vinetkiFormFragment.menuView";
	/**
	 * Sent with the current deposit as request data whenever _checkPaid accepts the deposit's
	 * state.
	 */
	public static final String TYPE_REQUEST_CHECK_PAID    = "vinetkiFormFragment.checkPaid";

	// Send/Receive JSON keys:
	public static final String KEY_INIT_TYPE         = "vinetka_type";
	/**
	 * The type, country, identifier and date keys describe the vignette in both the check request
	 * and the pay request.
	 */
	public static final String KEY_INIT_COUNTRY      = "country";
	public static final String KEY_INIT_IDN          = "license_plate";
	public static final String KEY_INIT_VALID        = "valid_from";
	/**
	 * Read from the "data" hash of the check response in _paymentInit_Success.
	 */
	public static final String KEY_RES_INIT_PINS     = "payment_instruments";
	public static final String KEY_RES_INIT_AMOUNT   = "amount";
	/**
	 * The instrument, tax, total and CVC keys are only written to the pay request; the price key
	 * goes into both requests.
	 */
	public static final String KEY_SEND_PINS         = "acc";
	public static final String KEY_SEND_AMOUNT       = "vinetka_price";
	public static final String KEY_SEND_TOTAL        = "total";
	public static final String KEY_SEND_TAX          = "tax";
	public static final String KEY_SEND_CVC          = "cvc";
	/**
	 * Passed to Safe.Hash.remap on every instrument hash before it is wrapped in
	 * PaymentInstrument.Preview; the entries come in pairs of a lowercase and an uppercase
	 * spelling of the same key.
	 */
	public static final String[] KEY_RES_INIT_PIN_remap = { "id", "ID",
                                                            "tax", "TAX",
                                                            "status", "STATUS",
                                                            "type", "TYPE" };

	/**
	 * Applied as an InputFilter.LengthFilter on the identifier field in onCreateView.
	 */
	public static final int FORM_LEN_IDN             =  20;

	/**
	 * Backing list of the category ListView, refilled from the category cache each time the
	 * category stage is drawn.
	 */
	private List<VignetteCategory> _listCategories;
	/**
	 * Instruments from the last check response that have an id and report as available;
	 * _paymentInit_PayIns looks the picked id up here.
	 */
	private List<PaymentInstrument.Preview> _payInsPreviews;
	private PaymentInstrument.Preview _PayInsPreview;
	/**
	 * Last check response, kept so the preview row can rebuild the instrument choice without a new
	 * request. It is written on the network callback thread before the UI runnable reads it.
	 */
	private Safe.Hash _lastInitResponse;
	/**
	 * Load state of each preload fetch: 0 not started, 1 request in flight, 2 finished or cache
	 * already filled.
	 */
	private byte _loadedCountries;
	private byte _loadedCategories;
	private VignetteCategory.Type mType;
	private VignetteCategory mCategory;
	private Country mCountry;
	private String mIdn;
	private long mValid;
	private int mAmount;
	/**
	 * Set only in _paymentInit_PayIns, together with _PayInsPreview. Non-null together with mType
	 * moves the screen from the form to the preview stage.
	 */
	private PaymentInstrument mPayIns;
	/**
	 * CVC for the confirmation in progress; _paymentConfirm_Pin consumes it and clears it.
	 */
	private String _cvc;
	/**
	 * Deposit built from a successful pay response; while set, the preview shows its status
	 * instead of the payment summary.
	 */
	private VignetteDeposit mVignette;
	/**
	 * Set after a successful payment so that one later refresh asks about the redirect; cleared
	 * when that question is shown.
	 */
	private boolean _showRedirectDialog;

	private View mLayoutCategory;
	private View mLayoutForm;
	private View mLayoutPreview;
	private View mLayoutActions;
	private View mLayoutLoading;
	/**
	 * True while a check or pay request runs. _onInput drops input and _visibilityRefresh returns
	 * early until the request's onFinish clears it.
	 */
	private boolean mIsDataLoading;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// No instrument and no deposit, so the first refresh that passes preloading lands on the
		// category stage or the form.
		mVignette = null;
		mPayIns = null;
		mIsDataLoading = false;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View fragmentView = layoutInflater.inflate(R.layout.fragment_vignette_form, viewGroup, false);

		mLayoutCategory = fragmentView.findViewById(R.id.layout_vinetki_category);
		mLayoutForm     = fragmentView.findViewById(R.id.layout_vinetki_form);
		mLayoutPreview  = fragmentView.findViewById(R.id.layout_vinetki_preview);
		mLayoutActions  = fragmentView.findViewById(R.id.layout_vinetki_actions);
		mLayoutLoading  = fragmentView.findViewById(R.id.layout_vinetki_loading);

		// Only the category stage starts visible; _visibilityRefresh switches stages once the
		// preload has finished.
		mLayoutCategory.setVisibility(View.VISIBLE);
		mLayoutForm.setVisibility(View.INVISIBLE);
		mLayoutPreview.setVisibility(View.INVISIBLE);
		mLayoutActions.setVisibility(View.INVISIBLE);
		mLayoutLoading.setVisibility(View.INVISIBLE);

		Activity activity = getActivity();

		EditText txfValid = mLayoutForm.findViewById(R.id.txf_vinetki_form_date);
		EpayForms.initField_Date(txfValid, null);

		EditText txfIdn = mLayoutForm.findViewById(R.id.txf_vinetki_form_idn);
		txfIdn.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		txfIdn.setFilters(new InputFilter[] { new InputFilter.LengthFilter(FORM_LEN_IDN) });

		EditText txfAmount = mLayoutForm.findViewById(R.id.txf_vinetki_form_amount);
		EpayForms.initField_Amount(txfAmount, 0);
		// Read-only: the type spinner listener in _setCategory writes the price here, and
		// _paymentInit reads it back as the amount.
		txfAmount.setEnabled(false);
		txfAmount.setFocusable(false);

		TextView lblAmountCurr = mLayoutForm.findViewById(R.id.lbl_vinetki_form_amount_curr);
		lblAmountCurr.setText(Common.Currency.toString(activity, null));

		ListView lisCategories = mLayoutCategory.findViewById(R.id.layout_vinetki_category_list);
		// Stays hidden until _visibilityRefresh fills the list and runs accordionView on it.
		lisCategories.setVisibility(View.INVISIBLE);

		_listCategories = new ArrayList<>();
		// Each row carries its category as a view tag. _onInput checks the tag before the id, and
		// the tag alone leads to _setCategory.
		EpayWidgets.dynamicListViewLoad(lisCategories, _listCategories, R.layout.item_simple_list_04, new EpayWidgets.Inflater<VignetteCategory>()
		{
			@Override
			public void inflate(View itemView, VignetteCategory data, @SuppressWarnings("unused") int position, @SuppressWarnings("unused") boolean special)
			{
				EpayImageView icon = itemView.findViewById(android.R.id.icon1);
				TextView      name = itemView.findViewById(android.R.id.text1);

				icon.setImageResource(R.mipmap.ic_forward);
				name.setText(data.getName());

				itemView.setTag(data);
				itemView.setOnClickListener(VignetteFormFragment.this);
			}
		});

		return fragmentView;
	}

	@Override
	public void onEpayResume()
	{
		super.onEpayResume();

		// A pending deposit is rechecked before the stage is redrawn. The preload onFinish
		// callbacks call this method again, which resumes drawing once data has arrived.
		_checkPaid();
		_visibilityRefresh();
		EpayBackgrounds.PAYMENT_CHECK.addListener(this);
		EpayNotifications.cancel(getActivity(), 102);
	}

	@Override
	public void onEpayPause()
	{
		super.onEpayPause();

		// Removed on pause, so background completions stop reaching onEpayBackgroundEnd until the
		// next resume.
		EpayBackgrounds.PAYMENT_CHECK.removeListener(this);
	}

	@Override
	public boolean onEpayActivityRequest(Safe.Hash requestHash)
	{
		// The base class handles the request first; only types it leaves unhandled reach the
		// switch.
		if (super.onEpayActivityRequest(requestHash)) {
			return true;
		}

		String requestType = requestHash.R("epayActivity.requestType", String.class);
		if (requestType == null) {
			return false;
		}

		switch (requestType) {
			// Both menu types go through _onInput with no view, so the loading guard and the
			// one-stage-back rule in _onInput apply to them as well.
			case VignetteFormFragment.TYPE_REQUEST_MENU_BACK -> {
				_onInput(null, R.id.c_act_back);
				return true;
			}
			case VignetteFormFragment.TYPE_REQUEST_MENU_FORM -> {
				_onInput(null, R.id.c_act_back);
				return true;
			}
			// The activity sends the picked instrument id back as request data;
			// _paymentInit_PayIns ignores a null id.
			case "epayActivity.pickPayIns" -> {
				_paymentInit_PayIns(requestHash.R("epayActivity.requestData", String.class));
				return true;
			}
			case "epayActivity.inputPin" -> {
				// A missing result defaults to 0, and _paymentConfirm_Pin only goes on for -1, so
				// a missing result sends nothing.
				_paymentConfirm_Pin(requestHash.R("epayActivity.requestResult", Integer.class, 0));
				return true;
			}
		}

		return false;
	}

	// _preloadData() & related private methods:
	private boolean _preloadData()
	{
		// Returns true only when both lists are loaded. Otherwise it starts any fetch that hasn't
		// started and returns false, and each fetch's onFinish calls onEpayResume to retry
		// drawing. Both fetches can be in flight at once.
		if (_loadedCountries == 2 && _loadedCategories == 2) {
			EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
			return true;
		}

		UserInfo.Permission permCountries = EpayData.User.INFO.getPermission("vignette_countries");
		UserInfo.Permission permCategories = EpayData.User.INFO.getPermission("vignette_categories");
		// Both permissions are required even when one of the lists is already cached.
		if (permCountries == null || !permCountries.isAllowed() || permCategories == null || !permCategories.isAllowed()) {
			EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
			return false;
		}

		if (EpayData.User.CACHE.VIGNETTE_COUNTRIES.isEmpty()) {
			// Only state 0 starts a request, so refreshes while a request is in flight (state 1)
			// don't send a second one.
			if (_loadedCountries == 0) {
				EpayData.User.CACHE.VIGNETTE_COUNTRIES.clear();
				EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
				_loadedCountries = 1;

				EpayCom.send(permCountries.getUrl(), null, new EpayCom.Listener<Safe.Hash>()
				{
					@Override
					public void onSuccess(EpayCom.Request<Safe.Hash> comRequest)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								_preloadData_Countries_Success(comRequest.getResponse());
							}
						});
					}

					@Override
					public void onError(EpayCom.Request<Safe.Hash> comRequest)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_02, "00"));
							}
						});
					}

					@Override
					public void onFinish(EpayCom.Request<Safe.Hash> comRequest)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// Set to 2 in onFinish after success or error alike, so this
								// fragment instance requests the list only once. If the request
								// failed, the cache stays empty and the list shown is empty.
								_loadedCountries = 2;
								onEpayResume();
							}
						});
					}
				}, getEpaySync());
			}
		} else {
			_loadedCountries = 2;
		}

		if (EpayData.User.CACHE.VIGNETTE_CATEGORIES.isEmpty()) {
			if (_loadedCategories == 0) {
				EpayData.User.CACHE.VIGNETTE_CATEGORIES.clear();
				EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
				_loadedCategories = 1;

				EpayCom.send(permCategories.getUrl(), null, new EpayCom.Listener<Safe.Hash>()
				{
					@Override
					public void onSuccess(EpayCom.Request<Safe.Hash> comRequest)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								_preloadData_Categories_Success(comRequest.getResponse());
							}
						});
					}

					@Override
					public void onError(EpayCom.Request<Safe.Hash> comRequest)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_02, "01"));
							}
						});
					}

					@Override
					public void onFinish(EpayCom.Request<Safe.Hash> comRequest)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								_loadedCategories = 2;
								onEpayResume();
							}
						});
					}
				}, getEpaySync());
			}
		} else {
			_loadedCategories = 2;
		}

		if (_loadedCountries == 2 && _loadedCategories == 2) {
			EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
			return true;
		} else {
			return false;
		}
	}

	private void _preloadData_Countries_Success(Safe.Hash comResponse)
	{
		// Stops when the helper reports an error response; onFinish still marks the load as
		// finished.
		if (EpayFragments.showComResponseErrorDialog(getActivity(), comResponse)) {
			return;
		}

		Safe.Array comCountries = comResponse.R("data", Safe.Array.class);
		if (comCountries == null) {
			EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "00"));
			return;
		}

		// Entries that are not hashes are logged and skipped; the others are cached under their
		// country code.
		for (Object comCountry : comCountries) {
			Safe.Hash country = Safe.cast(comCountry, Safe.Hash.class);

			if (country != null) {
				Country newCountry = new Country(country);
				EpayData.User.CACHE.VIGNETTE_COUNTRIES.add(newCountry.getCode(), newCountry);
			} else {
				EpayLog.error(EpayLog.Head.ACTION, "null country hash returned by vignette countries: %s", comCountry);
			}
		}
	}

	private void _preloadData_Categories_Success(Safe.Hash comResponse)
	{
		if (EpayFragments.showComResponseErrorDialog(getActivity(), comResponse)) {
			return;
		}

		Safe.Array comCategories = comResponse.R("data", Safe.Array.class);
		if (comCategories == null) {
			EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "01"));
			return;
		}

		for (Object comCategory : comCategories) {
			Safe.Hash category = Safe.cast(comCategory, Safe.Hash.class);

			if (category != null) {
				VignetteCategory newCategory = new VignetteCategory(category);
				// A category without an id gets one made from the current cache size: with two
				// categories already cached, it becomes "C2". The size grows with each add, so
				// successive made-up ids differ.
				if (newCategory.getId() == null) {
					newCategory._setId("C" + EpayData.User.CACHE.VIGNETTE_CATEGORIES.size());
				}
				EpayData.User.CACHE.VIGNETTE_CATEGORIES.add(newCategory.getId(), newCategory);
			} else {
				EpayLog.error(EpayLog.Head.ACTION, "null category hash returned by vignette categories: %s", comCategory);
			}
		}
	}

	// _visibilityRefresh() & related private methods:
	private void _visibilityRefresh()
	{
		// Skipped while a request runs; that request's onFinish calls this method again.
		if (mIsDataLoading) {
			return;
		}

		// False means a fetch is pending or a permission is missing; pending fetches come back
		// here through onEpayResume.
		if (!_preloadData()) {
			EpayLog.debug(EpayLog.Head.ACTION, "preloading data for vignettes: %s %s",
					_loadedCountries, _loadedCategories);
			return;
		}

		ViewGroup viePreAct = mLayoutActions.findViewById(R.id.layout_vinetki_act_preview);
		View      btnPayAct = mLayoutActions.findViewById(R.id.btn_vinetki_act_pay);
		View      lisPreSta = mLayoutPreview.findViewById(R.id.layout_vinetki_preview_status);

		// All stage click listeners are cleared first. Each branch below attaches only the ones
		// its stage uses, so a button from the previous stage can't start an action.
		viePreAct.setOnClickListener(null);
		btnPayAct.setOnClickListener(null);
		lisPreSta.setOnClickListener(null);

		View layoutCategory = mLayoutForm.findViewById(R.id.layout_vinetki_form_category);
		layoutCategory.setOnClickListener(null);
		// Category stage: the list is refilled from the cache and every other layout is hidden.
		if (mCategory == null) {
			sendEpayFragmentRequest(TYPE_REQUEST_MENU_CATEGORY);

			_listCategories.clear();
			EpayData.User.CACHE.VIGNETTE_CATEGORIES.get(_listCategories, null, null, 0, 0);

			ListView lisCategories = mLayoutCategory.findViewById(R.id.layout_vinetki_category_list);

			EpayWidgets.refreshListView(lisCategories);
			EpayWidgets.accordionView(lisCategories, 300, 300);

			EpayWidgets.animateVisibility(mLayoutActions, View.GONE, 65, 300);
			EpayWidgets.animateVisibility(mLayoutPreview, View.GONE, 136, 300);
			EpayWidgets.animateVisibility(mLayoutForm,    View.GONE, 136, 300);
			EpayWidgets.animateVisibility(mLayoutCategory, View.VISIBLE, 8, 300);
			return;
		}

		EpayImageView cicCategory = layoutCategory.findViewById(android.R.id.icon1);
		TextView      lblCategory = layoutCategory.findViewById(android.R.id.text1);
		cicCategory.setImageResource(R.mipmap.ic_back);
		lblCategory.setText(mCategory.getName());
		layoutCategory.setOnClickListener(this);

		ViewGroup layoutForm = mLayoutForm.findViewById(R.id.layout_vinetki_form_container);

		// Form stage. It stays shown until a type has been read from the form and an instrument
		// picked. _setCategory clears mType, so changing the category always returns here.
		if (mPayIns == null || mType == null) {
			sendEpayFragmentRequest(TYPE_REQUEST_MENU_FORM);

			// The container is hidden before accordionView only when the form wasn't already
			// visible, so a redraw of a visible form leaves the container as it was.
			if (mLayoutForm.getVisibility() != View.VISIBLE) {
				layoutForm.setVisibility(View.INVISIBLE);
			}

			viePreAct.setVisibility(View.GONE);
			btnPayAct.setOnClickListener(this);
			EpayWidgets.animateVisibility(mLayoutActions, View.VISIBLE, 66, 300);
			EpayWidgets.animateVisibility(mLayoutPreview, View.GONE,    32, 300);
			mLayoutForm.setVisibility(View.VISIBLE);
			EpayWidgets.accordionView(layoutForm, 300);
			EpayWidgets.animateVisibility(mLayoutCategory, View.GONE, 32, 300);
			return;
		}

		// Preview stage. It uses mCountry and _PayInsPreview without null checks: _validateParams
		// ensures mCountry, and _paymentInit_PayIns sets _PayInsPreview together with mPayIns.
		EpayFragments.fillVignetteDepositInfo(mLayoutPreview.findViewById(R.id.layout_vinetki_preview_head),
				mCategory.getId(), mType.getId(), mValid, mAmount);

		TextView lblCategory_3 = mLayoutPreview.findViewById(R.id.lbl_vinetki_preview_category);
		TextView lblType_3     = mLayoutPreview.findViewById(R.id.lbl_vinetki_preview_type);
		TextView lblCountry_3  = mLayoutPreview.findViewById(R.id.lbl_vinetki_preview_country);
		TextView lblIDN_3      = mLayoutPreview.findViewById(R.id.lbl_vinetki_preview_idn);
		TextView lblValid_3    = mLayoutPreview.findViewById(R.id.lbl_vinetki_preview_valid);

		Activity activity = getActivity();

		lblCategory_3.setText(mCategory.getName());
		lblType_3.setText(mType.getName());
		lblCountry_3.setText(mCountry.getName());
		lblIDN_3.setText(mIdn);
		lblValid_3.setText(Common.Date.toString(mValid, (byte) 0));

		ViewGroup layoutPreCon = mLayoutPreview.findViewById(R.id.layout_vinetki_preview_container);
		View      layoutPreFor = mLayoutPreview.findViewById(R.id.layout_vinetki_preview_form);
		View      layoutDesc   = mLayoutPreview.findViewById(R.id.layout_vinetki_preview_desc);

		// Before payment: a one-row summary of the instrument, the amount and the instrument's
		// fee. Tapping the summary reopens the instrument choice, and the pay button starts the
		// confirmation.
		if (mVignette == null) {
			sendEpayFragmentRequest(TYPE_REQUEST_MENU_PREVIEW);

			EpayFragments.fillPaymentPreview_Simple(viePreAct,
					Collections.singletonList(mPayIns), Collections.singletonList(mAmount),
					Collections.singletonList(_PayInsPreview.getValue().getTax()), null);
			layoutPreFor.setVisibility(View.VISIBLE);
			layoutDesc.setVisibility(View.GONE);
			lisPreSta.setVisibility(View.GONE);
			viePreAct.setVisibility(View.VISIBLE);
			viePreAct.setOnClickListener(this);
			btnPayAct.setOnClickListener(this);
			EpayWidgets.animateVisibility(mLayoutActions, View.VISIBLE, 66, 300);
		} else {
			// After payment: the deposit status is shown and the actions are hidden; tapping the
			// status calls _refreshPaid.
			sendEpayFragmentRequest(TYPE_REQUEST_MENU_VIEW);

			byte state = mVignette.getState();
			EpayFragments.fillStatusInfo(lisPreSta, mVignette);

			// Show redirect dialog when switching to previewing a vignette deposit
			if (_showRedirectDialog && state == 2) {
				final String redirectUrl = mVignette.getRedirectUrl();

				if (Common.asBool(redirectUrl)) {
					_showRedirectDialog = false;

					EpayFragments.showQuestionDialog(activity,
							R.string.message_3dsec_redirect_01, new SimpleTask.Adapter()
					{
						@Override
						public void onSuccess(Object... args)
						{
							_redirectPaid(redirectUrl);
						}
					});
				}
			}

			// The deposit description, when present, replaces the payment form inside the preview.
			String vignetteDesc = mVignette.getDesc();
			if (vignetteDesc != null) {
				TextView lblPreviewDesc = layoutDesc.findViewById(R.id.lbl_vinetki_preview_desc);
				lblPreviewDesc.setText(vignetteDesc);

				EpayWidgets.animateVisibility(layoutPreFor, View.GONE,    32, 300);
				EpayWidgets.animateVisibility(layoutDesc,   View.VISIBLE, 66, 300);
			} else {
				layoutDesc.setVisibility(View.GONE);
				layoutPreFor.setVisibility(View.VISIBLE);
			}

			lisPreSta.setVisibility(View.VISIBLE);
			lisPreSta.setOnClickListener(this);
			EpayWidgets.animateVisibility(mLayoutActions, View.GONE, 65, 300);
		}

		// The same rule as the form stage: the preview container is hidden before accordionView
		// only when the preview wasn't visible yet.
		layoutForm.setVisibility(View.INVISIBLE);
		if (mLayoutPreview.getVisibility() != View.VISIBLE) {
			layoutPreCon.setVisibility(View.INVISIBLE);
		}

		mLayoutPreview.setVisibility(View.VISIBLE);
		EpayWidgets.accordionView(layoutPreCon, 300);
		EpayWidgets.animateVisibility(mLayoutForm,     View.GONE, 136, 300);
		EpayWidgets.animateVisibility(mLayoutCategory, View.GONE, 136, 300);
	}

	private void _setCategory(VignetteCategory category)
	{
		// Clearing mType sends a new category to the form stage; a null category sends the screen
		// back to the category list.
		mCategory = category;
		mType = null;

		if (category != null) {
			Spinner selCountry = mLayoutForm.findViewById(R.id.sel_vinetki_form_country);
			List<Country> listCountries = new ArrayList<>();
			// The leading null is a placeholder row drawn in the help colour. Picking it makes the
			// spinner return null, which _validateParams rejects.
			listCountries.add(null);
			listCountries.addAll(EpayData.User.CACHE.VIGNETTE_COUNTRIES.getListView());
			selCountry.setAdapter(new EpayWidgets.ListAdapter(getActivity(), listCountries,
					R.layout.item_simple_list_01, null, new EpayWidgets.Inflater<Country>()
			{
				@Override
				public void inflate(View itemView, Country data, @SuppressWarnings("unused") int position, @SuppressWarnings("unused") boolean special)
				{
					Context triColorContext = itemView.getContext();
					TextView text1 = itemView.findViewById(android.R.id.text1);

					if (data == null) {
						text1.setText(R.string.label_vignette_country_01);
						text1.setTextColor(ContextCompat.getColor(triColorContext, R.color.epayText_help));
					} else {
						text1.setText(data.getName());
						text1.setTextColor(ContextCompat.getColor(triColorContext, R.color.epayText));
					}
				}
			}));
			selCountry.setPadding(0, 0, 0, 0);

			Spinner selType = mLayoutForm.findViewById(R.id.sel_vinetki_form_type);
			List<VignetteCategory.Type> listTypes = new ArrayList<>();
			listTypes.add(null);
			IndexedList<VignetteCategory.Type> categoryTypes = mCategory.getTypes();
			if (categoryTypes != null) {
				// A category without types offers only the placeholder.
				categoryTypes.get(listTypes, null, null, 0, 0);
			}
			selType.setAdapter(new EpayWidgets.ListAdapter(getActivity(), listTypes,
					R.layout.item_simple_list_01, null, new EpayWidgets.Inflater<VignetteCategory.Type>()
			{
				@Override
				public void inflate(View itemView, VignetteCategory.Type data, int position, boolean special)
				{
					Context triColorContext = itemView.getContext();
					TextView text1 = itemView.findViewById(android.R.id.text1);

					if (data == null) {
						text1.setText(R.string.label_vignette_type_01);
						text1.setTextColor(ContextCompat.getColor(triColorContext, R.color.epayText_help));
					} else {
						text1.setText(data.getName());
						text1.setTextColor(ContextCompat.getColor(triColorContext, R.color.epayText));
					}
				}
			}));
			selType.setPadding(0, 0, 0, 0);
			selType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
				{
					VignetteCategory.Type type = (VignetteCategory.Type) adapterView.getSelectedItem();

					EditText txfAmount = mLayoutForm.findViewById(R.id.txf_vinetki_form_amount);
					if (type != null) {
						// Shows the price of the chosen type; the placeholder shows "-".
						// _paymentInit reads the amount from this text.
						txfAmount.setText(Common.Amount.toString(type.getPrice()));
					} else {
						txfAmount.setText("-");
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView)
				{
					// No selection is handled like the placeholder row.
					onItemSelected(adapterView, null, -1, -1);
				}
			});
		}

		_visibilityRefresh();
	}

	// _paymentInit() & related private methods:
	private boolean _validateParams()
	{
		Activity activity = getActivity();

		// The checks run in order, and the first failure shows its dialog and stops the rest.
		if (mType == null) {
			EpayFragments.showErrorDialog(activity, R.string.error_vignette_invalid_type_01);
			return false;
		}
		if (mCountry == null) {
			EpayFragments.showErrorDialog(activity, R.string.error_common_missing_country_01);
			return false;
		}
		// The identifier is normalised in place, after space removal and upper-casing, so the
		// stored mIdn is what gets sent.
		mIdn = Common.Formatting.removeSpaces(mIdn);
		if (!Common.asBool(mIdn)) {
			EpayFragments.showErrorDialog(activity, R.string.error_vignette_invalid_idn_01);
			return false;
		} else {
			mIdn = mIdn.toUpperCase();
		}
		long current = Common.Date.nowDay();
		// The start date is compared with today's day value: today passes, any earlier day fails.
		if (mValid < current) {
			EpayFragments.showErrorDialog(activity, R.string.error_common_invalid_date_01);
			return false;
		}

		return true;
	}

	private void _paymentInit()
	{
		EpayWidgets.hideSoftKeyboard(mLayoutForm);

		UserInfo.Permission permVignCheck = EpayData.User.INFO.getPermission("vignette_check");
		UserInfo.Permission permPinsCheck = EpayData.User.INFO.getPermission("vignette_check");
		UserInfo.Permission permVignePay  = EpayData.User.INFO.getPermission("vignette_pay");

		// All payment permissions are checked before the form is read.
		if (    permVignCheck == null || !permVignCheck.isAllowed() ||
		        permPinsCheck == null || !permPinsCheck.isAllowed() ||
		        permVignePay == null  || !permVignePay.isAllowed()) {
			EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
			return;
		}

		Spinner  selType   = mLayoutForm.findViewById(R.id.sel_vinetki_form_type);
		Spinner  selCnty   = mLayoutForm.findViewById(R.id.sel_vinetki_form_country);
		EditText txfIdn    = mLayoutForm.findViewById(R.id.txf_vinetki_form_idn);
		EditText txfValid  = mLayoutForm.findViewById(R.id.txf_vinetki_form_date);
		EditText txfAmount = mLayoutForm.findViewById(R.id.txf_vinetki_form_amount);

		// Safe.cast turns the placeholder rows into null, which _validateParams then rejects.
		mType    = Safe.cast(selType.getSelectedItem(), VignetteCategory.Type.class);
		mCountry = Safe.cast(selCnty.getSelectedItem(), Country.class);
		mIdn     = txfIdn.getText().toString();
		mValid   = Common.Date.toValue(txfValid.getText().toString());
		mAmount  = Common.Amount.toValue(txfAmount.getText().toString());

		// Cleared before validation, so any failure leaves the screen on the form stage.
		mPayIns = null;

		if (!_validateParams()) {
			return;
		}

		Safe.Hash vignetteParam = new Safe.Hash();

		vignetteParam.W(KEY_INIT_TYPE,    mType.getId());
		vignetteParam.W(KEY_INIT_COUNTRY, mCountry.getCode());
		vignetteParam.W(KEY_INIT_IDN,     mIdn);
		vignetteParam.W(KEY_INIT_VALID,   Common.Date.toString(mValid, (byte) 0));
		// The server is expected to echo this amount; _paymentInit_Success rejects a different
		// one.
		vignetteParam.W(KEY_SEND_AMOUNT,  mAmount);

		EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
		mIsDataLoading = true;

		EpayCom.send(permVignCheck.getUrl(), vignetteParam, new EpayCom.Listener<Safe.Hash>()
		{
			@Override
			public void onSuccess(EpayCom.Request<Safe.Hash> comRequest)
			{
				// Stored on the callback thread, then handled on the UI thread.
				_lastInitResponse = comRequest.getResponse();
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
			public void onError(EpayCom.Request<Safe.Hash> comRequest)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_02, "02"));
					}
				});
			}

			@Override
			public void onFinish(EpayCom.Request<Safe.Hash> comRequest)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// onFinish runs after success or error: it hides the loader, unblocks
						// input and redraws. mPayIns is still null here, so the form stays shown
						// while the activity offers instruments.
						EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
						mIsDataLoading = false;
						_visibilityRefresh();
					}
				});
			}
		}, getEpaySync());
	}

	private void _paymentInit_Success(Safe.Hash comResponse)
	{
		if (EpayFragments.showComResponseErrorDialog(getActivity(), comResponse)) {
			return;
		}

		Safe.Hash  vignetteResponse = comResponse.R("data", Safe.Hash.class);
		if (vignetteResponse == null) {
			EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "02"));
			return;
		}

		Safe.Array vignettePinsList = vignetteResponse.R(KEY_RES_INIT_PINS, Safe.Array.class);
		// A missing amount defaults to 0, so it only matches a form amount of 0. With a form
		// amount of 1000, a server amount of 1000 passes, while a missing amount gives 0 and error
		// "04".
		int vignetteTotalAmount = vignetteResponse.P(KEY_RES_INIT_AMOUNT, Integer.class, 0);
		if (vignetteTotalAmount != mAmount) {
			EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "04"));
			return;
		}

		if (vignettePinsList == null || vignettePinsList.isEmpty()) {
			EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_payment_not_avail_02, "01"));
			return;
		}

		List<String> vignettePins = new ArrayList<>();

		if (_payInsPreviews == null) {
			_payInsPreviews = new ArrayList<>();
		} else {
			_payInsPreviews.clear();
		}

		// Entries that are not hashes, have no id or aren't available are skipped, so
		// _payInsPreviews and vignettePins stay in step.
		for (int p = 0; p < vignettePinsList.size(); ++p) {
			Safe.Hash pinHash = Safe.cast(vignettePinsList.R(p), Safe.Hash.class);

			if (pinHash == null) {
				continue;
			}
			pinHash.remap(KEY_RES_INIT_PIN_remap);

			PaymentInstrument.Preview pinPreview = new PaymentInstrument.Preview(pinHash);
			String pinId = pinPreview.getId();

			if (!Common.asBool(pinId) || !pinPreview.isAvailable()) {
				continue;
			}

			_payInsPreviews.add(pinPreview);
			vignettePins.add(pinId);
		}

		if (vignettePins.isEmpty()) {
			EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_payment_not_avail_02, "03"));
			return;
		}

		// Send request to let activity interact with user
		sendEpayFragmentRequest(new Safe.Hash(
				"epayActivity.requestType", "epayActivity.pickPayIns",
				"epayActivity.requestData", vignettePins.toArray(new String[0])));
	}

	private void _paymentInit_PayIns(String selectedPayInsId)
	{
		if (selectedPayInsId == null) {
			return;
		}

		// Also reached through the preview row, which reruns the choice from _lastInitResponse.
		if (_payInsPreviews == null || _payInsPreviews.isEmpty()) {
			EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "05"));
			return;
		}

		// The old choice and CVC are reset so that a new pick never reuses a CVC entered for
		// another instrument.
		mPayIns = null;
		_PayInsPreview = null;
		_cvc = null;
		for (PaymentInstrument.Preview prev : _payInsPreviews) {
			String previewId = prev.getId();

			// The preview is matched by id, but the instrument itself comes from user info. If
			// user info doesn't have it, mPayIns stays null and the error below is shown.
			if (previewId != null && previewId.contentEquals(selectedPayInsId)) {
				mPayIns = EpayData.User.INFO.findPaymentInstrument(selectedPayInsId);
				_PayInsPreview = prev;
				break;
			}
		}

		if (mPayIns == null) {
			EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "06"));
		}

		// The redraw shows the preview when an instrument was found, otherwise the form.
		_visibilityRefresh();
	}

	// _paymentConfirm() & related private methods:
	private void _paymentConfirm()
	{
		// The dialog callback stores the CVC and calls this method again, which then skips the
		// dialog. A null CVC shows an error and leaves _cvc null.
		if (_PayInsPreview.isCvcRequired() && _cvc == null) {
			EpayFragments.showCvcInputDialog(getActivity(), cvc -> {
				if (cvc == null) {
					EpayFragments.showErrorDialog(getActivity(), R.string.error_common_invalid_cvc_01);
					return;
				}

				_cvc = cvc;
				_paymentConfirm();
			});
			return;
		}

		// Send request to let activity interact with user
		sendEpayFragmentRequest("epayActivity.inputPin");
	}

	private void _paymentConfirm_Pin(int pinCode)
	{
		String cvcCode = _cvc;
		// Cleared before the result is checked, so every PIN attempt needs a fresh CVC.
		_cvc = null; // we used it already

		// Only -1 goes on; any other value, including the default 0, returns without sending.
		if (pinCode != -1) {
			return;
		}

		UserInfo.Permission permVignePay = EpayData.User.INFO.getPermission("vignette_pay");
		if (permVignePay == null || !permVignePay.isAllowed()) {
			EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
			return;
		}

		Safe.Hash vignetteParam = new Safe.Hash();

		vignetteParam.W(KEY_INIT_TYPE,    mType.getId());
		vignetteParam.W(KEY_INIT_COUNTRY, mCountry.getCode());
		vignetteParam.W(KEY_INIT_IDN,     mIdn);
		vignetteParam.W(KEY_INIT_VALID,   Common.Date.toString(mValid, (byte) 0));
		vignetteParam.W(KEY_SEND_PINS,    mPayIns.getId());

		// The total is the vignette amount plus the chosen instrument's fee: an amount of 1500
		// with a fee of 50 sends a total of 1550. All three values are sent separately.
		final int instrumentFee = _PayInsPreview.getValue().getTax();
		final int vignetteTotal = mAmount + instrumentFee;
		vignetteParam.W(KEY_SEND_AMOUNT, mAmount);
		vignetteParam.W(KEY_SEND_TAX,    instrumentFee);
		vignetteParam.W(KEY_SEND_TOTAL,  vignetteTotal);

		// Sent only when _paymentConfirm asked for a CVC.
		if (cvcCode != null) {
			vignetteParam.W(KEY_SEND_CVC, cvcCode);
		}

		EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
		mIsDataLoading = true;

		EpayCom.send(permVignePay.getUrl(), vignetteParam, new EpayCom.Listener<Safe.Hash>()
		{
			@Override
			public void onSuccess(EpayCom.Request<Safe.Hash> comRequest)
			{
				Safe.Hash comResponse = comRequest.getResponse();

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						_paymentConfirm_Success(comResponse);
					}
				});
			}

			@Override
			public void onError(EpayCom.Request<Safe.Hash> comRequest)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_03, "03"));
					}
				});
			}

			@Override
			public void onFinish(EpayCom.Request<Safe.Hash> comRequest)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// After success or error: unblocks input, starts a status check of the new
						// deposit (nothing happens if there is none), and redraws into the deposit
						// view.
						EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
						mIsDataLoading = false;
						_checkPaid();
						_visibilityRefresh();
					}
				});
			}
		}, getEpaySync());
	}

	private void _paymentConfirm_Success(Safe.Hash comResponse)
	{
		if (EpayFragments.showComResponseErrorDialog(getActivity(), comResponse)) {
			return;
		}

		Safe.Hash vignetteResponse = comResponse.R("data", Safe.Hash.class);
		if (vignetteResponse == null) {
			EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_03, "04"));
			return;
		}

		// The deposit combines the response with the form values. Its state is forced to 2 and its
		// status text and URL are cleared before it goes into the shared cache; the flag then asks
		// about the redirect on a later redraw.
		mVignette = VignetteDeposit.enwrap(vignetteResponse, mCategory, mType, mCountry, mIdn, mValid);
		mVignette.setState((byte) 2);
		mVignette.setStateText(null);
		mVignette.setRedirectUrl(null);

		EpayData.User.CACHE.VIGNETTE_DEPOSITS.add(mVignette.getId(), mVignette, true);
		_showRedirectDialog = true;
	}

	// _checkPaid() & related private methods:
	private void _checkPaid()
	{
		// Deposits in any state other than 0 or 2 are not rechecked.
		if (mVignette == null) {
			return;
		}

		byte state = mVignette.getState();
		if (state != 0 && state != 2) {
			return;
		}

		// State, status text and redirect URL are reset before the activity is asked to check, so
		// the view doesn't keep an old URL while the check runs.
		mVignette.setState((byte) 2);
		mVignette.setStateText(null);
		mVignette.setRedirectUrl(null);

		// Send request to let activity interact with user
		sendEpayFragmentRequest(new Safe.Hash(
				"epayActivity.requestType", TYPE_REQUEST_CHECK_PAID,
				"epayActivity.requestData", mVignette));
	}

	private void _refreshPaid()
	{
		if (mVignette == null) {
			return;
		}

		// Tapping the status: state 0 starts a recheck and redraws; state 2 with a non-empty URL
		// opens it; any other case does nothing.
		byte state = mVignette.getState();
		if (state == 0) {
			_checkPaid();
			_visibilityRefresh();
			return;
		}

		if (state != 2) {
			return;
		}

		String redirectUrl = mVignette.getRedirectUrl();
		if (!Common.asBool(redirectUrl)) {
			return;
		}

		_redirectPaid(redirectUrl);
	}

	// _redirectPaid() & related private methods:
	private void _redirectPaid(@NonNull String redirectUrl)
	{
		// Send request to let activity interact with user
		sendEpayFragmentRequest(new Safe.Hash(
				"epayActivity.requestType", "epayActivity.extLink",
				"epayActivity.requestData", redirectUrl));
	}

	@Override
	public void onClick(View view)
	{
		int viewId = view.getId();
		// The view is passed on so that _onInput can see category row tags.
		_onInput(view, viewId);
	}

	private void _onInput(View view, int viewId)
	{
		// All input is dropped during a request, including the menu requests from
		// onEpayActivityRequest.
		if (mIsDataLoading) {
			EpayLog.debug(EpayLog.Head.ACTION, "skipped input while loading");
			return;
		}

		if (view != null) {
			Object tag = view.getTag();
			// Category rows are recognised by their tag before the id checks below.
			if (tag instanceof VignetteCategory) {
				_setCategory((VignetteCategory) tag);
				return;
			}
		}

		if (viewId == R.id.layout_vinetki_form_category) {
			_setCategory(null);
		}
		else if (viewId == R.id.btn_vinetki_act_pay) {
			// Choose payInstrument to be used
			if (mPayIns == null) {
				_paymentInit();
			}
			// Confirm payInstrument to be paid
			else if (mVignette == null) {
				_paymentConfirm();
			}
		}
		else if (viewId == R.id.layout_vinetki_preview_status) {
			if (mVignette != null) {
				_refreshPaid();
			}
		}
		else if (viewId == R.id.layout_vinetki_act_preview) {
			// The preview row rebuilds the instrument choice from the stored check response
			// without a new request.
			if (mPayIns != null) {
				_paymentInit_Success(_lastInitResponse);
			}
		}
		else if (viewId == R.id.c_act_back) {
			// Goes back one stage: from the preview or deposit view to the form, by clearing the
			// instrument and deposit; from the form to the category list. On the category list
			// nothing changes.
			if (mPayIns != null) {
				mPayIns = null;
				mVignette = null;
			} else if (mCategory != null) {
				mCategory = null;
			}

			_visibilityRefresh();
		}
	}

	@Override
	public void onEpayBackgroundEnd(Object... args)
	{
		// args[0] carries the deposit that the background check finished; only a deposit whose id
		// matches the shown one triggers a redraw, posted to the UI thread.
		VignetteDeposit backDeposit = Safe.parse(args[0], VignetteDeposit.class);

		if (backDeposit == null
		    || mVignette == null
		    || Common.Validation.isDifferent(backDeposit.getId(), mVignette.getId())) {
			return;
		}

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				_visibilityRefresh();
			}
		});
	}
}
