/*
 * An EditText that, when the isSelectionDisabled styled attribute is true, pulls any cursor move
 * or selection back to a caret after the last character, so text can only be edited at its end;
 * with the attribute false or absent it behaves as a plain EditText.
 */
package bg.epay.app.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import bg.epay.app.R;

public final class EpayEditText extends EditText
{
	////////////////////////////////////////////////////////////////////////////////
	// OBJECT implementation

	private boolean mIsSelectionDisabled;

	@Override
	protected void onSelectionChanged(int selStart, int selEnd)
	{
		if (mIsSelectionDisabled)
		{
			CharSequence text = getText();

			if (text != null)
			{
				int len = text.length();

				// Keep the cursor at the end of the text
				if (selStart != len || selEnd != len)
				{
					// A selection of (len, len) passes the check above, so the change this call
					// causes reaches super; returning here keeps the rejected range from being
					// reported.
					setSelection(len, len);
					return;
				}
			}
		}

		super.onSelectionChanged(selStart, selEnd);
	}

	public EpayEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		Resources.Theme theme = context.getTheme();
		TypedArray attrsData = theme.obtainStyledAttributes(attrs, R.styleable.EpayEditText, 0, 0);

		mIsSelectionDisabled = attrsData.getBoolean(R.styleable.EpayEditText_isSelectionDisabled, false);

		attrsData.recycle();
	}
}
