/*
 * Lets the user add a Dpass profile from a name and a secret key, with a fixed algorithm, interval
 * and digit count shown as labels. On Add, the name and key are checked, the key is upper-cased
 * and stripped of spaces, then must pass a Base32 check and be 10 to 64 characters long. The
 * values go into a Safe.Hash with the app name as issuer, are parsed into DpassData and stored
 * through EpayData.App.addDpass. On both success and duplicate, the dialog's finish callback asks
 * the host to finish.
 */
package bg.epay.app.fragments.epay;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import bg.epay.app.R;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.DpassData;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayWidgets;

public class DpassDataFormFragment extends EpayFragment implements View.OnClickListener {

	// Constants
	public static final int FORM_LEN_KEY = 64;
	/**
	 * Key length bounds apply after spaces are removed; both ends are inclusive.
	 */
	public static final int FORM_LEN_KEY_MIN = 10;
	/**
	 * Name limit, enforced both by the input filter and again in _addNewProfile.
	 */
	public static final int FORM_LEN_NAME = 128;
	
	
	
	
	// Members
	private View mLayoutForm;
	/**
	 * Set in onCreateView; _setDpassProperties, _addNewProfile and onEpayResume rely on them, so
	 * the view must exist first.
	 */
	private View mLayoutActions;



	// Fragment callbacks
	//
	// ------------------------------------------------------------------------------
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Create view
		View v = inflater.inflate(R.layout.fragment_dpass_data_form, container, false);
		
		// Cache forms
		mLayoutForm = v.findViewById(R.id.layout_dpass_data_form_form);
		mLayoutActions = v.findViewById(R.id.layout_dpass_data_form_actions);
		// Change visibility
		mLayoutForm.setVisibility(View.INVISIBLE);
		// Hidden here so onEpayResume can animate them in.
		mLayoutActions.setVisibility(View.INVISIBLE);
		
		// Change inputs
		EditText input = null;
		// Name
		input = (EditText)mLayoutForm.findViewById(R.id.txf_dpass_data_form_name);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		// The LengthFilter cuts typed or pasted text at FORM_LEN_NAME characters.
		input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(FORM_LEN_NAME) });
		// Key
		input = (EditText)mLayoutForm.findViewById(R.id.txf_dpass_data_form_key);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		// The filter counts raw characters, spaces included, so a key with spaces can be shorter
		// than 64 once formatted.
		input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(FORM_LEN_KEY) });

		// Set actions
		v.findViewById(R.id.btn_dpass_data_form_add).setOnClickListener(this);
		
		// Default properties
		_setDpassProperties("SHA1", 30, 6);
		
		// Ok
		return v;
	}

	@Override
	public void onEpayResume() {
		// Each resume replays the form accordion and fades the actions row in.
		super.onEpayResume();
		
		// Accordion profile form
		EpayWidgets.accordionView((ViewGroup)mLayoutForm, 300);
		// Show actions
		EpayWidgets.animateVisibility(mLayoutActions, View.VISIBLE, 2, 300);
	}

	
	
	
	
	
	
	
	
	
	
	

	// Local helpers
	//
	// ------------------------------------------------------------------------------
	
	private void _setDpassProperties(String algorithm, int interval, int digits) {
		// Get context
		Context context = getActivity();
		
		// Set algorithm, interval and digits labels
		((TextView)mLayoutForm.findViewById(R.id.lbl_dpass_data_form_algorithm)).setText(context.getString(R.string.label_dpass_algorithm_01, algorithm));
		((TextView)mLayoutForm.findViewById(R.id.lbl_dpass_data_form_interval)).setText(context.getString(R.string.label_dpass_interval_01, interval));
		((TextView)mLayoutForm.findViewById(R.id.lbl_dpass_data_form_digits)).setText(context.getString(R.string.label_dpass_digits_01, digits));
	}

	/**
	 * Reads and checks the form, builds the profile and stores it. The checks run in order (name,
	 * then non-empty key, then formatted key, then parse), and the first failure shows an error
	 * dialog and stops.
	 */
	private void _addNewProfile() {
		// Hide soft keyboard
		EpayWidgets.hideSoftKeyboard(mLayoutForm);
		// Get context
		Context context = getActivity();
		
		// Parse form
		String issuer = null;
		// getText().toString() always gives a string, so Common.asBool below sees an empty string
		// rather than null.
		String profileName = ((EditText)mLayoutForm.findViewById(R.id.txf_dpass_data_form_name)).getText().toString();
		String secretKey = ((EditText)mLayoutForm.findViewById(R.id.txf_dpass_data_form_key)).getText().toString();
		
		// Validate
		if (!Common.asBool(profileName)
				|| (profileName.length() > FORM_LEN_NAME)
				) {
			// Error dialog
			EpayFragments.showErrorDialog(context, R.string.error_common_invalid_name_01);
			// Bye
			return;
		}
		
		// Validate key
		if (!Common.asBool(secretKey)) {
			// Error dialog
			EpayFragments.showErrorDialog(context, R.string.error_common_invalid_key_01);
			// Bye
			return;
		}
		// Format it
		secretKey = Common.Formatting.removeSpaces(secretKey.toUpperCase());
		
		// Validate key
		int secretKeyLen = secretKey.length();
		// Example: "abcd efgh ijkl" becomes "ABCDEFGHIJKL", 12 characters, which passes the length
		// check if it is Base32; a 9-character key fails even when it is Base32.
		if (!Common.Validation.isBase32String(secretKey)
				|| (secretKeyLen > FORM_LEN_KEY)
				|| (secretKeyLen < FORM_LEN_KEY_MIN)
				) {
			// Error dialog
			EpayFragments.showErrorDialog(context, R.string.error_common_invalid_key_01);
			// Bye
			return;
		}

		
		// Get name
		issuer = context.getString(R.string.app_name);
		
		// Create data
		Safe.Hash data = new Safe.Hash();
		// These three keys are the input handed to DpassData.parse.
		data.W("issuer", issuer);
		data.W("profileName", profileName);
		data.W("secretKey", secretKey);
		
		// Parse it
		DpassData profile = DpassData.parse(data);
		// A null result means parse rejected the data; nothing is stored.
		if (profile == null) {
			// Error dialog
			EpayFragments.showErrorDialog(context, R.string.error_dpass_profile_add_01);
			// Bye
			return;
		}
		
		// Dialog action
		SimpleTask.Adapter dialogAction = new SimpleTask.Adapter() {

			// Runs when the dialog reports finish, for both the success and the duplicate dialog.
			@Override
			public void onFinish(Object... result) {
				// Set done
				DpassDataFormFragment.this.sendEpayFragmentRequest("epayActivity.finish");
			}	
		};
		
		// Add it to store
		if (EpayData.App.addDpass(profile)) {
			// Message
			EpayFragments.showSuccessDialog(context, R.string.message_dpass_profile_add_01, dialogAction);
		} else {
			// Error dialog
			EpayFragments.showErrorDialog(context, R.string.error_dpass_profile_exists_01, dialogAction);
		}
	}
	
	
	
	
	
	
	
	
	
	
	
	
	

	// Input listener
	//
	// ------------------------------------------------------------------------------


	@Override
	public void onClick(View v) {
		// Delegate
		_onInput(v, v.getId());
	}

	private void _onInput(View v, int id) {
		// Check for action
		if (id == R.id.btn_dpass_data_form_add) {
			// Other ids are ignored.
			_addNewProfile();
		}
	}
}
