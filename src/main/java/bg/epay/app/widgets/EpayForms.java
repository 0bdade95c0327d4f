/*
 * Static helpers that set up plain EditText and Spinner widgets as form fields: numeric inputs, a
 * grouped ten-digit number, a money amount, a date chosen through a DatePickerDialog, and a
 * payment-instrument picker. The ten-digit and amount fields keep their text normalised with an
 * afterTextChanged listener that rewrites the whole Editable, guarded by a flag so its own rewrite
 * is not processed again. initField_10d and initField_Amount add a new listener on each call, so
 * calling them twice on one field stacks two listeners. The class also turns wiki-style markup
 * into HTML and scales a value by the display density, and cannot be instantiated.
 */
package bg.epay.app.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import bg.epay.app.R;
import bg.epay.app.data.epay.PaymentInstrument;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;

import java.util.List;
import java.util.Locale;

public final class EpayForms
{
	////////////////////////////////////////////////////////////////////////////////
	// CLASS members

	public static final int FORM_LEN_AMOUNT = Common.Amount.MAX_LENGTH_CENTS + 3;
	/**
	 * The length filter counts every character of the formatted text, so this leaves room beyond
	 * the ten digits for whatever format10d inserts.
	 */
	public static final int FORM_LEN_10D = 14;
	public static final int FORM_LEN_DATE = 10;

	////////////////////////////////////////////////////////////////////////////////
	// CLASS methods

	public static void initField_10d(EditText edtxForm, String value)
	{
		// setRawInputType only picks the numeric keyboard and does not restrict the characters
		// accepted, so pasted or hardware-keyboard input can still contain non-digits; the
		// listener below strips them.
		edtxForm.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		edtxForm.setFilters(new InputFilter[]{new InputFilter.LengthFilter(FORM_LEN_10D)});
		edtxForm.setSelectAllOnFocus(true);
		// Turning off long-press also removes the copy/paste menu for this field.
		edtxForm.setLongClickable(false);
		edtxForm.setGravity(Gravity.CENTER_HORIZONTAL);
		edtxForm.setHint(Common.Formatting.format10d("0000000000"));

		if (value != null)
		{
			// The initial value is set before the listener is added, so it is cleaned and
			// formatted here instead; for example, "12-34 56" becomes format10d("123456").
			edtxForm.setText(Common.Formatting.format10d(value.replaceAll("\\D", "")));
		}

		edtxForm.addTextChangedListener(new EpayWidgets.TextAdapter(){
			private boolean _block = false;

			@Override
			public void afterTextChanged(Editable s)
			{
				// Skip changes made by this listener itself
				if (_block)
				{
					return;
				}

				// clear() and append() below call afterTextChanged again synchronously, so the
				// flag must be set before them and cleared only after both.
				_block = true;

				String text = s.toString();
				// Clearing and re-appending replaces the whole content, so input typed anywhere in
				// the field is reformatted as one string.
				s.clear();

				text = text.replaceAll("\\D", "");
				s.append(Common.Formatting.format10d(text));

				_block = false;
			}
		});
	}

	public static void initField_Number(EditText edtxForm, int maxLength, Integer value)
	{
		edtxForm.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		edtxForm.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
		edtxForm.setSelectAllOnFocus(true);
		edtxForm.setLongClickable(false);

		if (value != null)
		{
			// Locale.ENGLISH forces ASCII digits whatever the device's default locale is; unlike
			// the 10d and amount fields, no listener normalises what is typed later.
			edtxForm.setText(String.format(Locale.ENGLISH, "%d", value));
		}
	}

	public static void initField_Amount(EditText edtxForm, Integer valueCents)
	{
		edtxForm.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		// The cap is three characters above Common.Amount.MAX_LENGTH_CENTS, because it applies to
		// the formatted amount text rather than to the digits alone.
		edtxForm.setFilters(new InputFilter[]{new InputFilter.LengthFilter(FORM_LEN_AMOUNT)});
		edtxForm.setSelectAllOnFocus(true);
		edtxForm.setLongClickable(false);

		if (valueCents != null)
		{
			edtxForm.setText(Common.Amount.toString(valueCents));
		}

		edtxForm.addTextChangedListener(new EpayWidgets.TextAdapter(){
			private boolean _block = false;

			@Override
			public void afterTextChanged(Editable s)
			{
				// Skip changes made by this listener itself
				if (_block)
				{
					return;
				}

				_block = true;

				String text = s.toString();
				s.clear();

				// The whole text is parsed back to a cent count and re-rendered, so the field
				// always holds exactly what Common.Amount.toString produces for that value.
				int cents = Common.Amount.toValue(text);
				text = Common.Amount.toString(cents);

				s.append(text);

				_block = false;
			}
		});
	}

	public static void initField_Date(EditText edtxForm, Long millis)
	{
		edtxForm.setRawInputType(InputType.TYPE_CLASS_DATETIME);
		edtxForm.setFilters(new InputFilter[]{new InputFilter.LengthFilter(FORM_LEN_DATE)});
		edtxForm.setSelectAllOnFocus(true);
		edtxForm.setLongClickable(false);

		if (millis != null)
		{
			edtxForm.setText(Common.Date.toString(millis, (byte) 0));
		}

		// With focus disabled the keyboard never opens; a tap goes to the click listener, and the
		// picker's callback is the only place this method changes the text.
		edtxForm.setFocusable(false);
		edtxForm.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v)
			{
				String string = ((EditText)v).getText().toString();
				long millis2 = Common.Date.toValue(string);
				// A zero from toValue is treated as "no date", and the picker opens on the current
				// date instead.
				int[] dateValues = Common.Date.toValues(millis2 == 0 ? Common.Date.now() : millis2, null);

				// DatePickerDialog takes year, zero-based month and day, so the toValues entries
				// are passed as index 2, index 1 minus one, and index 0; for example, values [5,
				// 3, y] open on day 5 with month index 2.
				DatePickerDialog dialog = new DatePickerDialog(v.getContext(), new DatePickerDialog.OnDateSetListener(){
					@Override
					public void onDateSet(DatePicker datePicker, int y, int m, int d)
					{
						// The picker's month is zero-based, hence m+1; the time of day is fixed at
						// 00:00:00.
						String dateString = Common.Date.toString(Common.Date.toValue(d, m+1, y, 0, 0, 0), (byte) 0);
						((EditText)v).setText(dateString);
					}
				}, dateValues[2], dateValues[1]-1, dateValues[0]);

				dialog.show();
			}
		});
	}

	/**
	 * With addAll, rows use a simple layout and a null item is drawn as the "all payment
	 * instruments" label; otherwise each row is filled by EpayFragments.fillPayInsInfo with the
	 * row's selected state.
	 */
	public static void refreshField_PayIns(Spinner spnrForm, List<PaymentInstrument> list, boolean addAll)
	{
		final Context context = spnrForm.getContext();

		spnrForm.setAdapter(addAll ?
			(new EpayWidgets.ListAdapter(context, list, R.layout.item_simple_list_02, null, new EpayWidgets.Inflater<PaymentInstrument>(){
				@Override
				public void inflate(View item, PaymentInstrument data, int index, boolean selected)
				{
					Context context = item.getContext();
					String name;
					byte type;
					boolean expired;

					if (data == null)
					{
						name = context.getString(R.string.label_all_payins_01);
						// Type 0 falls through to the default case below, giving the null row the
						// help text colour and no icon.
						type = 0;
						expired = false;
					}
					else
					{
						name = data.getName();
						type = data.getType();
						expired = data.isExpired();
					}

					final EpayImageView iconView = (EpayImageView)item.findViewById(android.R.id.icon1);
					final TextView textView = (TextView)item.findViewById(android.R.id.text1);

					textView.setText(name);

					// Only types 1, 2 and 7 get an icon; any other type is drawn like the null
					// row.
					switch (type)
					{
						default:
						{
							textView.setTextColor(ContextCompat.getColor(context, R.color.epayText_help));
							iconView.setVisibility(View.GONE);
						}
						break;

						case 1:
						{
							textView.setTextColor(ContextCompat.getColor(context, R.color.epayText));

							// data is non-null here, because type 1 can only come from a real
							// item; expiry takes precedence over verification when choosing the
							// icon.
							if (data.isExpired())
							{
								iconView.setImageResource(R.mipmap.ic_cross);
								iconView.setImageColorResource(R.color.epayStatus_failed);
							}
							else if (data.isVerified())
							{
								iconView.setImageResource(R.mipmap.ic_payins);
								iconView.setImageColorResource(R.color.epayTheme_blue);
							}
							else
							{
								iconView.setImageResource(R.mipmap.ic_payins);
								iconView.setImageColorResource(R.color.epayStatus_pending);
							}

							iconView.setVisibility(View.VISIBLE);
						}
						break;

						case 2:
						{
							textView.setTextColor(ContextCompat.getColor(context, R.color.epayText));
							iconView.setImageResource(R.mipmap.ic_epay);
							iconView.setImageColorResource(R.color.epayTheme_blue);
							iconView.setVisibility(View.VISIBLE);
						}
						break;

						case 7:
						{
							textView.setTextColor(ContextCompat.getColor(context, R.color.epayText));
							iconView.setImageResource(R.mipmap.ic_sent);
							iconView.setImageColorResource(R.color.epayText_warning);
							iconView.setVisibility(View.VISIBLE);
						}
						break;
					}

					// The shaded background for expired items applies whatever the type is.
					if (expired)
					{
						item.setBackgroundResource(R.color.epayLayout_shadow);
					}
					else
					{
						item.setBackgroundResource(R.color.epayTheme_transparent);
					}
				}
			}))
			:
			(new EpayWidgets.ListAdapter(context, list, R.layout.item_payins_preview, null, new EpayWidgets.Inflater<PaymentInstrument>(){
				@Override
				public void inflate(View item, PaymentInstrument data, int index, boolean selected)
				{
					EpayFragments.fillPayInsInfo(item, data, false, selected, true);
				}
			}))
		);

		spnrForm.setPadding(0, 0, 0, 0);
	}

	public static String wiki2Html(String string)
	{
		if (!Common.asBool(string))
		{
			return null;
		}

		// Each of the *, _, + and @ pairs wraps text that starts and ends with a non-space and
		// contains no marker of its own kind: "*a b*" becomes "<b>a b</b>", while "* a*" is left
		// unchanged.
		string = string.replaceAll("\\*(\\S(?:[^*]*\\S)?)\\*","<b>$1</b>");
		string = string.replaceAll("\\_(\\S(?:[^_]*\\S)?)\\_","<i>$1</i>");
		string = string.replaceAll("\\+(\\S(?:[^+]*\\S)?)\\+","<u>$1</u>");
		string = string.replaceAll("\\@(\\S(?:[^@]*\\S)?)\\@","<code>$1</code>");
		// Piped links [[url|text]] must be converted before bare [[url]] links; run the other way
		// round, "[[a|b]]" would become a link to "a|b". The escaped slash in the replacement
		// produces a plain "</a>".
		string = string.replaceAll("\\[\\[([^\\|]+)\\|([^\\]]+)\\]\\]","<a href=\"$1\" target=\"_blank\">$2<\\/a>");
		string = string.replaceAll("\\[\\[([^\\]]+)\\]\\]","<a href=\"$1\" target=\"_blank\">$1<\\/a>");
		// Newlines are converted last, after the inline tags have been matched.
		string = string.replaceAll("\\n", "<br>");

		return Common.Formatting.fixString(string);
	}

	public static int px2dp(Context context, int px)
	{
		try
		{
			// The value is multiplied by the display density and rounded up: 10 at density 1.5
			// gives 15, and 3 gives ceil(4.5) = 5. On any exception the error is logged and the
			// input is returned unchanged.
			return (int)Math.ceil(px * context.getResources().getDisplayMetrics().density);
		}
		catch (Exception e)
		{
			EpayLog.error(EpayLog.Head.SYS_FRAGMENT, "px2dp conversion fails - %s", e);
			return px;
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// OBJECT implementation

	private EpayForms()
	{
	}
}
