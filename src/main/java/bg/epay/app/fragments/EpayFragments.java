/*
 * Static UI helpers: a per-context queue of modal dialogs, plus fill methods that bind data
 * objects onto already inflated rows and detail layouts. Every method that produces a dialog,
 * except the deprecated toast helpers, ends in the inflater-based showMainDialog, which keeps one
 * AlertDialog at a time per Context in DIALOG_MAP and chains later requests behind it. The host
 * turns a context on and off with refreshMainDialog: true lets dialogs appear, false hides them
 * without losing them, and null drops the queue. Requests made while a context is inactive wait
 * for it to be reactivated. Listener callbacks come in order: onStart when shown, onSuccess or
 * onFail on a button, and onFinish when the dialog closes for good. The fill methods keep no
 * state, find their views by id and so need the matching layout.
 */
package bg.epay.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import bg.epay.app.R;
import bg.epay.app.activities.EpayActivity;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.Correspondent;
import bg.epay.app.data.epay.DetailStatement;
import bg.epay.app.data.epay.DpassData;
import bg.epay.app.data.epay.Favourite;
import bg.epay.app.data.epay.IncasoInt;
import bg.epay.app.data.epay.PayloginPay5;
import bg.epay.app.data.epay.PaymentInstrument;
import bg.epay.app.data.epay.PendingPayment;
import bg.epay.app.data.epay.RegBill;
import bg.epay.app.data.epay.SaleEvent;
import bg.epay.app.data.epay.Transfer;
import bg.epay.app.data.epay.UserData;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.data.epay.VignetteCategory;
import bg.epay.app.data.epay.VignetteDeposit;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.Dpass;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayForms;
import bg.epay.app.widgets.EpayImageView;
import bg.epay.app.widgets.EpayWidgets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class EpayFragments {
    
    /**
     * Icon styles for the typed showMainDialog. DIALOG_INFO has no case of its own there, so it
     * falls to the default question-mark style, as does any value outside these four.
     */
    public static final byte DIALOG_INFO = 0;
    public static final byte DIALOG_ERROR = 1;
    public static final byte DIALOG_WARNING = 2;
    public static final byte DIALOG_SUCCESS = 3;
    
    /**
     * One dialog request, which is also the head of its context's queue. The head's fields say
     * what to show and _next chains later requests. _isActive is the context's readiness flag, and
     * _isDone marks a close by a button or by dismissMainDialog, as opposed to the context going
     * inactive.
     */
    private static final class DialogRequest {
        
        /**
         * A null inflater marks an empty slot: the head then only carries the active flag, and the
         * next showMainDialog fills it in place instead of queueing.
         */
        SimpleTask.Inflater inflater;
        /**
         * Button labels, resolved through Common.resolveString when the dialog is built, so each
         * may be a string resource id or text. A null label leaves that button out.
         */
        Object pos, neg; 
        SimpleTask.Listener listener;
        /**
         * When true the window always gets FLAG_SECURE; when false the user's screenshot setting
         * decides in _buildDialog.
         */
        boolean secure;
        
        /**
         * Fills an empty head in place, so its _dialog, _next and the two flags stay as they were.
         * showMainDialog relies on this to keep the active flag that a placeholder head already
         * records.
         */
        void establish(SimpleTask.Inflater inflater, Object pos, Object neg, SimpleTask.Listener listener, boolean secure) {
            this.inflater = inflater; this.pos = pos; this.neg = neg; this.listener = listener; this.secure = secure;
        }
        
        /**
         * Set by _buildDialog and cleared only by a silent dismissal, so a non-null value means
         * this head owns a built dialog that is on screen or being closed.
         */
        Dialog _dialog;
        DialogRequest _next;
        /**
         * The dismiss listener reads these two flags. If either is true the queue advances and
         * onFinish runs. If both are false the request is kept so it can be shown again.
         */
        boolean _isActive, _isDone;

        /**
         * Empty placeholder head that only records whether the context accepts dialogs. Callers
         * pass the previous flag when a head is replaced, so readiness survives the swap.
         */
        DialogRequest(boolean active) {
            this(null, null, null, null, false);
            _isActive = active;
        }

        /**
         * Full request. It starts active, but while it waits in the chain the flag is unused, and
         * the dismiss listener overwrites it with the outgoing head's flag when the request moves
         * to the front.
         */
        DialogRequest(SimpleTask.Inflater inflater, Object positive, Object negative, SimpleTask.Listener listener, boolean secure) {
            establish(inflater, positive, negative, listener, secure);
            _dialog = null; _next = null; _isActive = true; _isDone = false;
        }
    }
    
    /**
     * Queue heads keyed by the Context instance, so each activity has its own queue. An entry is
     * added the first time a context is used, even by showMainDialog on a context that was never
     * activated, and is removed only by refreshMainDialog(context, null).
     */
    private static Map<Context, DialogRequest> DIALOG_MAP = new HashMap<Context, DialogRequest>();
    
    private EpayFragments() {
    }
    
    /**
     * Offers three receipt types as icon-and-label rows. The six-element array is split into pairs
     * by the span-2 overload, so positions 0, 1 and 2 map in order to the codes passed to
     * listener.onSuccess. Closing the dialog without a tap reports nothing, because only the item
     * click calls the chooser.
     */
    public static void showRcptTypeSelectDialog(Context context, final SimpleTask.Listener listener) {
        if (context == null || listener == null) return;
        
        showComplexChoiceDialog(context, new Object[] {
                R.mipmap.ic_epay, R.string.label_kin_01,
                R.mipmap.ic_mail, R.string.label_email_01,
                R.mipmap.ic_phone, R.string.label_gsm_01
        }, new SimpleTask.Chooser() {
            @Override
            public void onChoice(int choice) {
                // The position follows the pair order in the array above; the default branch keeps
                // r defined for any other index.
                String r;
                switch (choice) {
                    case 0:
                        r = "KIN";
                        break;
                    case 1:
                        r = "EMAIL";
                        break;
                    case 2:
                        r = "GSM";
                        break;
                    default:
                        r = null;
                        break;
                }
                listener.onSuccess(r);
            }
        });
    }
    
    /**
     * Inverse of the codes produced by showRcptTypeSelectDialog: each known code gets its icon in
     * the primary text colour. A null or unrecognised code gets the warning icon in the pending
     * status colour, so an unset receipt type stands out in the row.
     */
    public static void fillRcptType(EpayImageView img, String rcptType) {
        if (img == null) return;
        if (rcptType == null) {
            img.setImageResource(R.mipmap.ic_warning);
            img.setImageColorResource(R.color.epayStatus_pending);
            return;
        }
        
        switch (rcptType) {
            case "GSM":
                img.setImageResource(R.mipmap.ic_phone);
                img.setImageColorResource(R.color.epayText_primary);
                break;
            case "KIN":
                img.setImageResource(R.mipmap.ic_epay);
                img.setImageColorResource(R.color.epayText_primary);
                break;
            case "EMAIL":
                img.setImageResource(R.mipmap.ic_mail);
                img.setImageColorResource(R.color.epayText_primary);
                break;
            default:
                img.setImageResource(R.mipmap.ic_warning);
                img.setImageColorResource(R.color.epayStatus_pending);
                break;
        }
    }
    
    /**
     * Shows read-only label/value rows with no buttons, so it closes by back or an outside touch
     * while active, or through dismissMainDialog. The listener still gets onStart and onFinish.
     * data alternates label, value: 5 entries give size / 2 = 2 rows from indices 0 to 3, and the
     * last entry is ignored.
     */
    public static void showViewDialog(Context context, final List<String> data, SimpleTask.Listener listener) {
        if (context == null) return;
        
        showMainDialog(context, new SimpleTask.Inflater() {
            @Override
            public View inflate(Context context) {
                View root = View.inflate(context, R.layout.dialog_view_01, null);
                LinearLayout dialogContainer = (LinearLayout) root.findViewById(R.id.layout_dialog_view_container);
                
                // Removes any children the layout declares inside the container, so only the data
                // rows remain.
                dialogContainer.removeAllViews();
                
                int size = data.size();
                // Integer division drops an odd trailing label that has no value, so no index past
                // size - 1 is read.
                for (int i = 0, rowi = size / 2; i < rowi; i++) {
                    int indexLabel = i * 2, indexValue = indexLabel + 1;
                    String label = data.get(indexLabel);
                    String value = data.get(indexValue);
                    
                    View row = View.inflate(context, R.layout.item_view_row_01, null);
                    TextView lbl = (TextView) row.findViewById(R.id.lbl_view_row_label);
                    TextView val = (TextView) row.findViewById(R.id.lbl_view_row_value);
                    
                    lbl.setText(label);
                    val.setText(value);
                    
                    dialogContainer.addView(row);
                }
                
                return root;
            }
        }, null, null, listener, false);
    }
    
    /**
     * Dialog for a card CVC. It passes secure = true, so the window gets FLAG_SECURE whatever the
     * screenshot setting. The value is read in onFinish, which runs after the OK button or the
     * keyboard action closes the dialog, and also after back or an outside touch while active.
     * result gets the text only if Common.Validation.isCVC accepts it, otherwise null.
     */
    public static void showCvcInputDialog(final Context context, final SimpleTask.Result<String> result) {
        if (context == null || result == null) return;
        
        showMainDialog(context, new SimpleTask.Inflater() {
            @Override
            public View inflate(Context context) {
                View root = View.inflate(context, R.layout.dialog_cvc_input_01, null);
                TextView fldCvc = (TextView)
                        root.findViewById(R.id.txf_cvc_input_field);
                
                // Any keyboard action closes the dialog through dismissMainDialog. That marks the
                // request done, so the close is not treated as silent and onFinish still reads and
                // reports the field.
                fldCvc.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        dismissMainDialog(context);
                        return true;
                    }
                });
                
                return root;
            }
        }, R.string.action_ok_01, null, new SimpleTask.Adapter() {
            @Override
            public void onStart(Object... args) {
                // _buildDialog passes the shown Dialog as the first argument. onStart runs after
                // show(), so the field can be found through the dialog and given the soft
                // keyboard.
                Dialog dialog = (Dialog) args[0];
                TextView fldCvc = (TextView)
                        dialog.findViewById(R.id.txf_cvc_input_field);

                EpayWidgets.showSoftKeyboard(fldCvc, 300);
            }

            @Override
            public void onFinish(Object... args) {
                Dialog dialog = (Dialog) args[0];
                // Reads the field from the dialog that has just closed. A null argument is
                // ignored, and then result is not called at all.
                if (dialog == null) return;

                String cvc = ((TextView) dialog.findViewById(R.id.txf_cvc_input_field)).getText().toString();

                // An invalid or empty entry is reported as null rather than skipped, so the caller
                // always hears back once the dialog closes with a non-null dialog argument.
                if (Common.Validation.isCVC(cvc)) {
                    result.onResult(cvc);
                } else {
                    result.onResult(null);
                }
            }
        }, true);
    }
    
    /**
     * Free-text input prefilled with decl. It works like showCvcInputDialog but without the secure
     * flag, and accepts text that passes Common.Validation.isValidString with the limit 4000;
     * anything else is reported as null from onFinish.
     */
    public static void showDeclInputDialog(final Context context, final String decl, final SimpleTask.Result<String> result) {
        if (context == null || result == null) return;
        
        showMainDialog(context, new SimpleTask.Inflater() {
            @Override
            public View inflate(Context context) {
                View root = View.inflate(context, R.layout.dialog_decl_input_01, null);
                TextView fldDecl = (TextView)
                        root.findViewById(R.id.txf_decl_input_field);
                
                // The field is prefilled only when a previous value exists; otherwise it keeps
                // what the layout gives it.
                if (decl != null) fldDecl.setText(decl);
                fldDecl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        dismissMainDialog(context);
                        return true;
                    }
                });
                
                return root;
            }
        }, R.string.action_ok_01, null, new SimpleTask.Adapter() {
            @Override
            public void onStart(Object... args) {
                Dialog dialog = (Dialog) args[0];
                TextView fldDecl = (TextView)
                        dialog.findViewById(R.id.txf_decl_input_field);

                EpayWidgets.showSoftKeyboard(fldDecl, 300);
            }

            @Override
            public void onFinish(Object... args) {
                Dialog dialog = (Dialog) args[0];
                if (dialog == null) return;

                String decl = ((TextView) dialog.findViewById(R.id.txf_decl_input_field)).getText().toString();
                if (Common.Validation.isValidString(decl, 4000)) {
                    result.onResult(decl);
                } else {
                    result.onResult(null);
                }
            }
        }, false);
    }
    
    /**
     * Lets the user switch promo use on and edit an amount, with no buttons. Nothing is read back
     * here: the listener's callbacks receive the Dialog, from which the switch and the amount
     * field can be reached. The amount field starts at promoSum.
     */
    public static void showPromoSumUseDialog(final Context context,
                                             final PaymentInstrument payIns,
                                             final int promoSum,
                                             final SimpleTask.Listener listener) {
        if (context == null || payIns == null || listener == null) return;
        
        showMainDialog(context, new SimpleTask.Inflater() {
            @Override
            public View inflate(Context context) {
                View root = View.inflate(context, R.layout.dialog_promo_settings, null);
                // The preview row is drawn by fillPayInsInfo as unselected, instant and in payment
                // mode.
                EpayFragments.fillPayInsInfo(root.findViewById(R.id.layout_promo_settings_preview), payIns, false, true, true);
                EpayForms.initField_Amount((EditText) root.findViewById(R.id.txf_promo_settings_input), promoSum);
                
                // The currency label comes from Common.Currency.toString with a null currency
                // code.
                String ccy = Common.Currency.toString(context, null);
                TextView lblInputCcy = (TextView) root.findViewById(R.id.lbl_promo_settings_input_curr);
                lblInputCcy.setText(ccy);
                
                Switch usePromoSwitch = (Switch) root.findViewById(R.id.switch_promo_settings);
                // The switch starts from the stored usePromoPayIns setting. Toggling it here only
                // shows or hides the amount input and writes nothing back to the settings.
                usePromoSwitch.setChecked(EpayData.User.DATA.getSettings().usePromoPayIns);
                usePromoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        View inputLayout = root.findViewById(R.id.layout_promo_settings_input);
                        if (inputLayout == null) return;
                        
                        if (isChecked) inputLayout.setVisibility(View.VISIBLE);
                        else inputLayout.setVisibility(View.GONE);
                    }
                });
                
                // The same visibility rule is applied once for the start state, because setChecked
                // above ran before the change listener was attached and so did not trigger it.
                View inputLayout = root.findViewById(R.id.layout_promo_settings_input);
                if (inputLayout == null) return root;
                
                if (usePromoSwitch.isChecked()) inputLayout.setVisibility(View.VISIBLE);
                else inputLayout.setVisibility(View.GONE);
                
                return root;
            }
        }, null, null, listener, false);
    }
    
    /**
     * Plain list whose rows show each choice's toString through ArrayAdapter. With no buttons and
     * no listener, only a tap reports a choice. Unlike the complex variants, the chooser runs
     * before the dialog is dismissed.
     */
    public static void showSimpleChoiceDialog(final Context context, final Object[] choices, final SimpleTask.Chooser chooser) {
        if (context == null) return;
        if (choices == null || choices.length == 0) return;
        if (chooser == null) return;
        
        showMainDialog(context, new SimpleTask.Inflater() {
            @Override
            public View inflate(Context context) {
                ListView list = new ListView(context);
                list.setAdapter(new ArrayAdapter<Object>(context, R.layout.item_simple_list_01, choices));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The chooser runs first, so a dialog it requests is queued behind this
                        // one, which is then closed as done and lets the queue advance to it.
                        chooser.onChoice(position);
                        dismissMainDialog(context);
                    }
                });
                return list;
            }
        }, null, null, null, false);
    }
    
    /**
     * Flat array of icon and label pairs, shown with the profile menu row layout. The pairing is
     * done by the span overload below.
     */
    public static void showComplexChoiceDialog(final Context context, final Object[] choices, final SimpleTask.Chooser chooser) {
        if (context == null) return;
        if (choices == null || choices.length == 0) return;
        if (chooser == null) return;
        
        showComplexChoiceDialog(context, choices, 2, R.layout.item_profile_menu, 
                new EpayWidgets.Inflater<Object[]>() {
                    @Override
                    public void inflate(View view, Object[] data, int position, boolean selected) {
                        // A non-Integer icon falls back to ic_plus through Safe.cast's default.
                        // The label may be any value that Common.resolveString accepts.
                        int icon = Safe.cast(data[0], Integer.class, R.mipmap.ic_plus);
                        String name = Common.resolveString(view.getContext(), data[1]);
                        
                        ImageView imgIcon = (ImageView) view.findViewById(R.id.img_profile_menu_icon);
                        TextView lblName = (TextView) view.findViewById(R.id.lbl_profile_menu_name);
                        
                        imgIcon.setImageResource(icon);
                        lblName.setText(name);
                    }
                }, 
                chooser);
    }
    
    /**
     * Splits o into consecutive groups of span elements and hands the list to the generic
     * overload. A span below 1 or a layout of 0 returns without showing anything.
     */
    public static void showComplexChoiceDialog(final Context context, 
                                               final Object[] o, final int span, final int layout,
                                               final EpayWidgets.Inflater<Object[]> formatter,
                                               final SimpleTask.Chooser chooser) {
        if (context == null) return;
        if (o == null || o.length == 0) return;
        if (span < 1 || layout == 0) return;
        if (chooser == null) return;
        
        List<Object[]> data = new ArrayList<Object[]>();
        // The condition stops before a partial group: 7 elements with span 2 give groups starting
        // at 0, 2 and 4, and the seventh element is dropped.
        for (int i = 0; (i + span - 1) < o.length; i += span) {
            Object[] item = new Object[span];
            System.arraycopy(o, i, item, 0, span);
            data.add(item);
        }
        
        showComplexChoiceDialog(context, data, layout, formatter, chooser);
    }
    
    /**
     * The adapter is created once, outside the inflater, so a dialog rebuilt after a silent
     * dismissal reuses the same adapter and data. A null data, formatter or chooser shows nothing.
     */
    public static <T> void showComplexChoiceDialog(final Context context, 
                                                   List<T> data, final int layout,
                                                   final EpayWidgets.Inflater<T> formatter,
                                                   final SimpleTask.Chooser chooser) {
        if (context == null) return;
        if (data == null) return;
        if (formatter == null) return;
        if (chooser == null) return;
        
        final EpayWidgets.ListAdapter<T> adapter = new EpayWidgets.ListAdapter<T>(
                context, data, layout, null, formatter);
        
        showMainDialog(context, new SimpleTask.Inflater() {
            @Override
            public View inflate(Context context) {
                ListView list = new ListView(context);
                list.setAdapter(adapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int choice, long id) {
                        // The dialog is closed as done before the chooser runs. A dialog the
                        // chooser opens lands either behind this one in the queue or in the fresh
                        // head, and shows either way while the context is active.
                        dismissMainDialog(view.getContext());
                        chooser.onChoice(choice);
                    }
                });
                return list;
            }
        }, null, null, null, false);
    }
    
    /**
     * Uses span 1, so each language constant becomes its own one-element row. The tapped position
     * indexes Constants.Language.values() again, which has the same declaration order, and its
     * isoLang goes to listener.onSuccess.
     */
    public static void showLangSelectDialog(final Context context, final SimpleTask.Listener listener) {
        if (context == null || listener == null) return;
        
        EpayFragments.showComplexChoiceDialog(context, Constants.Language.values(), 
                1, R.layout.item_language_pick, new EpayWidgets.Inflater<Object[]>() {
                    @Override
                    public void inflate(View view, Object[] data, int position, boolean selected) {
                        Constants.Language lang = (Constants.Language) data[0];
                        
                        String isoLang = lang.isoLang,
                               nativeName = lang.nativeName;
                        int icon = lang.iconFlag;
                        EpayLog.debug(EpayLog.Head.SYS_FRAGMENT,
                                "lang dialog build lang - [%s|%s]", isoLang, nativeName);

                        // A language missing either string keeps whatever the row layout shows by
                        // default.
                        if (isoLang != null && nativeName != null) {
                            TextView lblName = (TextView) view.findViewById(R.id.lbl_language_pick_name);
                            ImageView imgIcon = (ImageView) view.findViewById(R.id.img_language_pick_flag);

                            lblName.setText(nativeName);
                            imgIcon.setImageResource(icon);
                        }
                    }
                }, new SimpleTask.Chooser() {
                    @Override
                    public void onChoice(int choice) {
                        listener.onSuccess(Constants.Language.values()[choice].isoLang);
                    }
                });
    }
    
    /**
     * Builds a standard message body whose icon style follows type, and passes everything else to
     * the inflater overload with secure false. message, positive and negative may each be a string
     * resource id or text, since callers in this class pass both.
     */
    public static void showMainDialog(Context context, final byte type, final Object message,
                                      final Object positive, final Object negative, SimpleTask.Listener listener) {
        showMainDialog(context, new SimpleTask.Inflater() {
            @Override
            public View inflate(Context context) {
                View msgView = View.inflate(context, R.layout.include_alert_message, null);
                EpayImageView imgAlertIcon = (EpayImageView) msgView.findViewById(R.id.img_alert_icon);
                TextView lblAlertMessage = (TextView) msgView.findViewById(R.id.lbl_alert_message);
                
                // ERROR, WARNING and SUCCESS each get their own background and icon. Every other
                // value, DIALOG_INFO included, gets the processing background with a question
                // mark.
                switch (type) {
                    case EpayFragments.DIALOG_ERROR:
                        imgAlertIcon.setBackgroundResource(R.drawable.background_label_failed);
                        imgAlertIcon.setImageResource(R.mipmap.ic_cross);
                        break;
                    case EpayFragments.DIALOG_WARNING:
                        imgAlertIcon.setBackgroundResource(R.drawable.background_label_pending);
                        imgAlertIcon.setImageResource(R.mipmap.ic_exclaim);
                        break;
                    case EpayFragments.DIALOG_SUCCESS:
                        imgAlertIcon.setBackgroundResource(R.drawable.background_label_success);
                        imgAlertIcon.setImageResource(R.mipmap.ic_tick);
                        break;
                    default:
                        imgAlertIcon.setBackgroundResource(R.drawable.background_label_processing);
                        imgAlertIcon.setImageResource(R.mipmap.ic_question);
                        break;
                }
                
                lblAlertMessage.setText(Common.resolveString(context, message));
                
                return msgView;
            }
        }, positive, negative, listener, false);
    }
    
    /**
     * Error dialog with one OK button and no listener, so closing it only advances the queue.
     */
    public static void showErrorDialog(Context context, Object message) {
        showErrorDialog(context, message, null);
    }
    
    /**
     * OK calls listener.onSuccess and then onFinish once the dialog has closed.
     */
    public static void showErrorDialog(Context context, Object message, SimpleTask.Listener listener) {
        showMainDialog(context, DIALOG_ERROR, message, R.string.action_ok_01, null, listener);
    }
    
    /**
     * Shows a long Toast instead of a queued dialog, so it bypasses DIALOG_MAP and appears
     * whatever the context's active state.
     */
    @Deprecated
    public static void showSuccessDialog(Context context, Object message) {
        Toast.makeText(context, Common.resolveString(context, message), Toast.LENGTH_LONG).show();
    }
    
    /**
     * Success-styled dialog with one OK button; it is queued like any other.
     */
    public static void showSuccessDialog(Context context, Object message, SimpleTask.Listener listener) {
        showMainDialog(context, DIALOG_SUCCESS, message, R.string.action_ok_01, null, listener);
    }
    
    /**
     * OK reports onSuccess and Cancel reports onFail, each followed by onFinish. Back or an
     * outside touch while active gives onFinish with neither of the other two, so callers must not
     * treat onFinish alone as consent.
     */
    public static void showQuestionDialog(Context context, Object message, SimpleTask.Listener listener) {
        showMainDialog(context, DIALOG_WARNING, message, R.string.action_ok_01, R.string.action_cancel_01, listener);
    }
    
    /**
     * Toast variant with the same queue bypass as the deprecated showSuccessDialog.
     */
    @Deprecated
    public static void showInfoDialog(Context context, Object message) {
        Toast.makeText(context, Common.resolveString(context, message), Toast.LENGTH_LONG).show();
    }
    
    /**
     * Returns the dialog of the context's current head, or null when none is built or the context
     * is unknown. Once the dismiss listener has replaced the head, the closed dialog is no longer
     * returned.
     */
    public static Dialog getMainDialog(Context context) {
        DialogRequest request = DIALOG_MAP.get(context);
        return (request == null) ? null : request._dialog;
    }
    
    /**
     * Closes the current dialog as completed. Does nothing when no dialog is built, so a request
     * still waiting for activation is not touched.
     */
    public static void dismissMainDialog(Context context) {
        if (context == null) return;
        
        DialogRequest request = DIALOG_MAP.get(context);
        if (request == null) return;
        
        Dialog dialog = request._dialog;
        if (dialog == null) return;
        
        // Setting _isDone before dismissing makes the dismiss listener call onFinish and advance
        // the queue even if the context has meanwhile been marked inactive.
        request._isDone = true;
        _dismissDialog(dialog);
    }
    
    /**
     * Lifecycle hook for a context. null clears the queue and forgets the context. false marks the
     * head inactive and dismisses its dialog, which the dismiss listener treats as silent, so the
     * request is kept. true marks the head active and rebuilds its dialog when it has content but
     * no dialog. On an unknown context, true creates an empty active head and false does nothing.
     */
    public static void refreshMainDialog(Context context, Boolean active) {
        if (context == null) return;
        
        EpayLog.debug(EpayLog.Head.SYS_FRAGMENT, "dialog context [%s] marked active [%s]", context, active);
        
        if (active == null) {
            clearMainDialog(context);
            // clearMainDialog has just put a fresh head for this context; removing it here is what
            // actually forgets the context.
            DIALOG_MAP.remove(context);
        } else {
            DialogRequest request = DIALOG_MAP.get(context);
            if (request == null) {
                if (active) DIALOG_MAP.put(context, new DialogRequest(true));
            } else if (!active) {
                // _isActive is cleared before dismissing; with _isDone still false, the listener
                // only nulls _dialog and keeps the request for later.
                request._isActive = false;
                _dismissDialog(request._dialog);
            } else {
                // Reactivation shows again the request that was hidden by the false call. If the
                // head is empty or its dialog is still set, nothing new is built.
                request._isActive = true;
                if (request._dialog == null && request.inflater != null) {
                    _buildDialog(context, request);
                }
            }
        }
    }
    
    /**
     * Drops every queued request of the context but keeps its active flag.
     */
    public static void clearMainDialog(Context context) {
        if (context == null) return;
        
        DialogRequest request = DIALOG_MAP.get(context);
        if (request == null) return;
        
        // The head is marked inactive before its dialog is dismissed, so the dismiss listener
        // takes the silent branch: no onFinish, and no next entry is shown from the discarded
        // chain.
        boolean active = request._isActive;
        request._isActive = false;
        _dismissDialog(request._dialog);
        
        EpayLog.debug(EpayLog.Head.SYS_FRAGMENT, "dialog context [%s] cleared", context);
        
        // The fresh empty head carries the saved flag, so an active context can show its next
        // dialog at once.
        DIALOG_MAP.put(context, new DialogRequest(active));
    }
    
    /**
     * Entry point for every queued dialog. An empty head is filled in place; otherwise the request
     * goes to the tail of the _next chain. It is built at once only when the context is active and
     * no dialog is showing. Otherwise it waits for refreshMainDialog(true) or for the dialog ahead
     * of it to close. A null inflater is ignored.
     */
    public static void showMainDialog(Context context, SimpleTask.Inflater inflater,
                                      Object positive, Object negative, SimpleTask.Listener listener,
                                      boolean secure) {
        if (inflater == null) return;
        
        DialogRequest request = DIALOG_MAP.get(context);
        // A context seen for the first time is registered as inactive, so its first dialog waits
        // until refreshMainDialog(context, true) is called.
        if (request == null) {
            request = new DialogRequest(false);
            DIALOG_MAP.put(context, request);
            EpayLog.error(EpayLog.Head.SYS_FRAGMENT, "dialog context [%s] is not active to display dialog", context);
        }
        
        if (request.inflater == null) {
            request.establish(inflater, positive, negative, listener, secure);
            
            // An inactive context keeps the filled head and returns; the request shows on
            // reactivation.
            if (!request._isActive) {
                EpayLog.debug(EpayLog.Head.SYS_FRAGMENT, "dialog context [%s] is not active - queue and return", context);
                return;
            } else {
                EpayLog.debug(EpayLog.Head.SYS_FRAGMENT, "dialog context [%s] current dialog is off - show dialog", context);
            }
        } else {
            // Walking to the tail keeps requests in the order they were made: with A showing and B
            // queued, C goes after B.
            DialogRequest newRequest = new DialogRequest(inflater, positive, negative, listener, secure);
            DialogRequest next = request;
            while (next._next != null) next = next._next;
            next._next = newRequest;
            
            // A visible dialog will pass control down the chain when it closes, and an inactive
            // context waits, so the new request is only appended in both cases.
            if (request._dialog != null || !request._isActive) {
                EpayLog.debug(EpayLog.Head.SYS_FRAGMENT, "dialog context [%s] current dialog is on or context is not active - queue and return", context);
                return;
            } else {
                // The head has content and the context is active but no dialog exists, so the head
                // itself is built below. The new request keeps its place further down the chain.
                EpayLog.error(EpayLog.Head.SYS_FRAGMENT, "dialog context [%s] dialog in queue but not shown? - show dialog", context);
            }
        }
        
        _buildDialog(context, request);
    }
    
    /**
     * Creates the AlertDialog for a request, wires its buttons and dismiss listener, and shows it.
     * Called by showMainDialog, by refreshMainDialog on reactivation and by the dismiss listener
     * for the next request.
     */
    private static void _buildDialog(final Context context, final DialogRequest request) {
        if (context == null || request == null || request.inflater == null) {
            EpayLog.error(EpayLog.Head.SYS_FRAGMENT, "dialog context [%s] _buildDialog called with bogus parameters [%s,%s]",
                          context, request, request.inflater);
            return;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The inflater runs on every build, so a request rebuilt after a silent dismissal gets
        // fresh views.
        View root = request.inflater.inflate(context);
        builder.setView(root);

        // Each button marks the request done before notifying. The dismissal that follows a button
        // press therefore advances the queue, even if the context was marked inactive in between.
        if (request.pos != null) builder.setPositiveButton(Common.resolveString(context, request.pos), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request._isDone = true;
                if (request.listener != null) request.listener.onSuccess(dialog);
            }
        });
        if (request.neg != null) builder.setNegativeButton(Common.resolveString(context, request.neg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request._isDone = true;
                if (request.listener != null) request.listener.onFail(dialog);
            }
        });

        // The dialog is stored on the request before it is shown, so dismissMainDialog and
        // getMainDialog can reach it as soon as this method returns.
        request._dialog = builder.create();

        // Decides between advancing the queue and keeping the request. A close counts as final
        // when the request is done or the context is still active, which covers buttons,
        // dismissMainDialog, back and an outside touch. In that case onFinish runs and the next
        // request replaces this one. Otherwise the context went inactive, so only _dialog is
        // cleared.
        request._dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DialogRequest nextRequest;
                if (request._isDone || request._isActive) {
                    if (request.listener != null) request.listener.onFinish(dialog);
                    if (request._next == null) {
                        // With nothing queued, an empty head keeps the active flag so that the
                        // next showMainDialog shows at once.
                        nextRequest = new DialogRequest(request._isActive);
                        EpayLog.debug(EpayLog.Head.SYS_FRAGMENT, "dialog context [%s] dismiss is not silent - only mark active", context);
                    } else {
                        nextRequest = request._next;
                        // The promoted request takes the context's flag in place of the true set
                        // by its constructor.
                        nextRequest._isActive = request._isActive;
                        EpayLog.debug(EpayLog.Head.SYS_FRAGMENT, "dialog context [%s] dismiss is not silent - move in queue", context);
                    }
                    // The head in DIALOG_MAP is replaced before the next dialog is built, so calls
                    // made from onFinish above already saw the old head and queued behind it.
                    DIALOG_MAP.put(context, nextRequest);

                    if (nextRequest._isActive && nextRequest.inflater != null) {
                        _buildDialog(context, nextRequest);
                    }
                } else {
                    // With _dialog cleared, refreshMainDialog(context, true) rebuilds this same
                    // request, and the caller's listener gets no onFinish for the hidden copy.
                    request._dialog = null;
                    EpayLog.debug(EpayLog.Head.SYS_FRAGMENT, "dialog context [%s] dismiss is silent - dialog will appear again", context);
                }
            }
        });

        // Shows the dialog first, then sets FLAG_SECURE on its window, then calls onStart with the
        // dialog, so listeners can find views inside it.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                request._dialog.show();

                // Secure requests always block screen capture. Others follow the user's
                // _allowScreenshots setting, clearing the flag when it is allowed and setting it
                // otherwise.
                if (request.secure) {
                    request._dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    if (EpayData.User.getSettings()._allowScreenshots)
                        request._dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    else
                        request._dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }

                if (request.listener != null) request.listener.onStart(request._dialog);
            }
        };
        
        // An activity runs the body on its UI thread. Any other context runs it directly on the
        // caller's thread after logging an assertion.
        Activity activity = (context instanceof Activity) ? (Activity) context : null;
        
        if (activity == null) {
            EpayLog.ASSERT(EpayLog.Head.SYS_FRAGMENT, "main dialog called without activity [%s]", context);
            runnable.run();
        } else {
            activity.runOnUiThread(runnable);
        }
    }
    
    /**
     * Dismiss failures are logged and swallowed, so callers can dismiss without checking the
     * window's state first. A null dialog is ignored.
     */
    private static void _dismissDialog(Dialog dialog) {
        if (dialog == null) return;
        
        try {
            dialog.dismiss();
        } catch (Exception e) {
            EpayLog.error(EpayLog.Head.SYS_FRAGMENT, "main dialog probably leaked - ignoring [%s]", e.getMessage());
        }
    }
    
    /**
     * Overload that reads category, type, start time and amount from the deposit.
     */
    public static void fillVignetteDepositInfo(View container, VignetteDeposit deposit) {
        if (container == null || deposit == null) return;
        
        fillVignetteDepositInfo(container, 
                deposit.getCategory(), deposit.getType(), deposit.getValidFrom(), deposit.getAmount());
    }
    
    /**
     * Fills a history-style row for a vignette deposit. The title is a fixed string, the picture
     * is always the vignette placeholder, and the amount goes to the debit label with a null
     * currency while the credit label is hidden.
     */
    public static void fillVignetteDepositInfo(View container, 
                                               String catID, String typeID, 
                                               long dat, int amt) {
        if (container == null) return;
        
        ImageView imgPic = (ImageView) container.findViewById(R.id.img_history_pic);
        TextView lblCorrespondent = (TextView) container.findViewById(R.id.lbl_history_correspondent);
        TextView lblDescription = (TextView) container.findViewById(R.id.lbl_history_description);
        TextView lblExtra = (TextView) container.findViewById(R.id.lbl_history_extra);
        TextView lblDate = (TextView) container.findViewById(R.id.lbl_history_date);
        TextView lblCredit = (TextView) container.findViewById(R.id.lbl_history_credit);
        TextView lblDebit = (TextView) container.findViewById(R.id.lbl_history_debit);
        
        Context context = container.getContext();
        
        String corrPlainName = context.getString(R.string.nav_vignette_form);
        String desc = null;
        String ccy = null;
        
        long now = dat;
        int amount = amt;
        
        // The description is the name of typeID within the cached category catID, and stays null
        // when either lookup finds nothing.
        VignetteCategory category = EpayData.User.CACHE.VIGNETTE_CATEGORIES.get(catID);
        if (category != null) {
            VignetteCategory.Type type = category.getType(typeID);
            if (type != null) {
                desc = type.getName();
            }
        }
        
        EpayWidgets.asyncImageViewLoad(imgPic, null, R.mipmap.ic_vignette_big);
        
        lblCorrespondent.setText(corrPlainName);
        lblDescription.setText(desc);
        lblExtra.setText(null);
        // dat is formatted with format flag 0, unlike the other history rows here, which pass 1.
        lblDate.setText(Common.Date.toString(now, (byte) 0));
        lblDebit.setText(Common.Currency.toFormatEx(context, ccy, amount));
        lblCredit.setVisibility(View.GONE);
    }
    
    /**
     * History-style row for a promo payment: the merchant name is the title, the promo name the
     * description and the invoice the extra text. The date uses flag 1 and the amount goes to the
     * debit label with a null currency.
     */
    public static void fillPayloginPay5Info(View container, PayloginPay5 data) {
        if (container == null || data == null) return;
        
        ImageView imgPic = (ImageView) container.findViewById(R.id.img_history_pic);
        TextView lblCorrespondent = (TextView) container.findViewById(R.id.lbl_history_correspondent);
        TextView lblDescription = (TextView) container.findViewById(R.id.lbl_history_description);
        TextView lblExtra = (TextView) container.findViewById(R.id.lbl_history_extra);
        TextView lblDate = (TextView) container.findViewById(R.id.lbl_history_date);
        TextView lblCredit = (TextView) container.findViewById(R.id.lbl_history_credit);
        TextView lblDebit = (TextView) container.findViewById(R.id.lbl_history_debit);
        
        Context context = container.getContext();
        
        String corrPlainName = data.getPromoName();
        String desc = data.getInvoice();
        String ccy = null;
        long dat = data.getDate();
        data.getAmountGet();
        int amount = data.getAmount();
        
        EpayWidgets.asyncImageViewLoad(imgPic, null, R.mipmap.default_user_icon);
        
        lblCorrespondent.setText(data.getMerchantName());
        lblDescription.setText(corrPlainName);
        lblExtra.setText(desc);
        lblDate.setText(Common.Date.toString(dat, (byte) 1));
        lblDebit.setText(Common.Currency.toFormatEx(context, ccy, amount));
        lblCredit.setVisibility(View.GONE);
        // A positive amount is drawn in the error colour; zero or negative amounts use the normal
        // text colour.
        if (amount > 0) lblDebit.setTextColor(ContextCompat.getColor(context, R.color.epayText_error));
        else lblDebit.setTextColor(ContextCompat.getColor(context, R.color.epayText));
    }
    
    /**
     * Fills the code dialog with the formatted code, its expiry time and a bar for the share of
     * the validity window still left.
     */
    public static void fillDpassDataDialog(View root, DpassData data, Dpass.Code code) {
        Context context = root.getContext();
        
        final long NOW = Common.Date.now();
        
        TextView lblIssuer = (TextView) root.findViewById(R.id.lbl_dpass_dialog_name);
        TextView lblName = (TextView) root.findViewById(R.id.lbl_dpass_dialog_issuer);
        TextView lblCode = (TextView) root.findViewById(R.id.lbl_dpass_dialog_code);
        TextView lblExp = (TextView) root.findViewById(R.id.lbl_dpass_dialog_expires);
        ProgressBar prgRemaining = (ProgressBar) root.findViewById(R.id.pgb_dpass_dialog_remaining);
        
        String issuer = data.getName();
        String name = data.getIssuer();
        String codeStr = Common.Formatting.formatDpass(code.toString());
        
        long validAt = code.getValidAt(), validTo = code.getValidTo();
        long remaining = validTo - NOW;
        // Left share = (validTo - now) / (validTo - validAt). Example: validAt 1000, validTo 31000
        // and now 16000 give 15000 / 30000 = 0.5.
        float remainingPercent = (float) remaining / (float) (validTo - validAt);
        // Clamping keeps the bar in range: a code already past validTo gives a negative share and
        // shows 0, and a window not yet started shows 100.
        remainingPercent = Common.clamp(remainingPercent, 0.0F, 1.0F);
        int remainingProgress = (int) (remainingPercent * 100);
        
        EpayLog.debug(EpayLog.Head.ACTION, "dpass %s [%.2f as %d > %d > %d]", code, remainingPercent, validAt, NOW, validTo);

        lblIssuer.setText(issuer);
        lblName.setText(name);
        lblCode.setText(codeStr);
        lblExp.setText(context.getString(R.string.label_expires_at, 
                Common.Date.toString(validTo, (byte) 1)));
        
        if (remainingProgress <= 100) {
            prgRemaining.setIndeterminate(false);
            prgRemaining.setMax(100);
            prgRemaining.setProgress(remainingProgress);
        } else {
            prgRemaining.setIndeterminate(true);
        }
    }
    
    /**
     * Invoice row inside a pending payment. The amount uses the parent payment's currency, or null
     * when the invoice has no parent. The selection mark is set at once when instant is true and
     * animated otherwise; it is made invisible rather than gone, so the row keeps its layout.
     */
    public static void fillBillInvoice(View view, PendingPayment.Invoice invoice, boolean selected, boolean instant) {
        TextView lblRcpt = (TextView) view.findViewById(R.id.lbl_payment_invoice_reciever);
        TextView lblAmnt = (TextView) view.findViewById(R.id.lbl_payment_invoice_amount);
        ImageView imgPic = (ImageView) view.findViewById(R.id.img_payment_invoice_pic);
        ImageView imgSelected = (ImageView) view.findViewById(R.id.img_payment_invoice_selected);
        
        Context context = view.getContext();
        
        PendingPayment parent = invoice.getPendingPayment();
        String ccy = (parent != null) ? parent.getCurrency() : null;
        
        int amount = invoice.getAmount();
        
        lblRcpt.setText(invoice.getName());
        lblAmnt.setText(Common.Currency.toFormatEx(context, ccy, amount));
        
        if (instant) {
            imgSelected.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        } else {
            EpayWidgets.animateVisibility(imgSelected, selected ? View.VISIBLE : View.INVISIBLE, 16, 100);
        }
    }
    
    /**
     * User profile tile. It shows the saved bitmap, or the default icon when there is none.
     * selected toggles the check mark and switches between the active and disabled border.
     */
    public static void fillUserProfile(View layout, UserData user, boolean selected) {
        TextView txtName = (TextView) layout.findViewById(R.id.lbl_user_name);
        ImageView imgUserPic = (ImageView) layout.findViewById(R.id.img_user_pic);
        ImageView imgUserSelected = (ImageView) layout.findViewById(R.id.img_user_selected);
                
        txtName.setText(user.getUserName());
        
        Bitmap userBitmap = user.getUserSavedImage();
        if (userBitmap != null) {
            imgUserPic.setImageBitmap(userBitmap);
        } else {
            imgUserPic.setImageResource(R.mipmap.default_user_icon);
        }
        
        if (selected) {
            imgUserSelected.setVisibility(View.VISIBLE);
            imgUserPic.setBackgroundResource(R.drawable.border_preview_img);
        } else {
            imgUserSelected.setVisibility(View.GONE);
            imgUserPic.setBackgroundResource(R.drawable.border_preview_img_disabled);
        }
        
    }
    
    /**
     * Compact preview: one icon row per payment instrument, plus amount, tax and total labels.
     * payins, amounts and taxes are parallel lists matched by index, and a missing or null amount
     * or tax counts as 0. null payins or amounts hide the rows and put a dash in each label.
     */
    public static void fillPaymentPreview_Simple(ViewGroup root,
                                                 List<PaymentInstrument> payins, List<Integer> amounts, List<Integer> taxes,
                                                 String ccy) {
        if (root == null) return;
        
        ViewGroup pinContainer = (ViewGroup) root.findViewById(R.id.layout_payment_preview_simple_pin);
        TextView lblAmnt = (TextView) root.findViewById(R.id.lbl_payment_preview_simple_amount);
        TextView lblTax = (TextView) root.findViewById(R.id.lbl_payment_preview_simple_tax);
        TextView lblTotal = (TextView) root.findViewById(R.id.lbl_payment_preview_simple_total);
        
        pinContainer.removeAllViews();
        
        if (payins == null || amounts == null) {
            pinContainer.setVisibility(View.GONE);
            lblAmnt.setText("-");
            lblTax.setText("-");
            lblTotal.setText("-");
            return;
        }
        
        Context context = root.getContext();
        
        // acountDef counts null entries in payins, which are left out of the rows.
        int amntAmount = 0, amntTax = 0, acountDef = 0;
        int pinsCount = payins.size(), amountsCount = amounts.size(), taxesCount = (taxes == null) ? 0 : taxes.size();
        
        for (int i = 0; i < pinsCount; i++) {
            PaymentInstrument payIns = payins.get(i);
            // If every entry turns out to be null, the totals are taken directly from the first
            // list entries further down.
            if (payIns == null) {
                acountDef++;
                continue;
            }
            
            Integer amnt = (i < amountsCount) ? amounts.get(i) : null;
            Integer tax = (i < taxesCount) ? taxes.get(i) : null;
            amnt = (amnt != null) ? amnt : 0;
            tax = (tax != null) ? tax : 0;
            
            byte payInsType = payIns.getType();
            String payInsName = payIns.getName();
            
            // Only non-negative amounts add to the totals, each with its own tax. Example: payins
            // [A, B], amounts [1000, -200] and taxes [50] give amount 1000, tax 50 and total 1050.
            if (amnt >= 0) {
                amntAmount += amnt;
                amntTax += tax;
            }
            
            // display info
            View pinRowView = View.inflate(context, R.layout.include_payment_preview_simple_pin, null);
            
            EpayImageView imgPayinsIcon = (EpayImageView) pinRowView.findViewById(R.id.img_payment_preview_simple_pin_icon);
            TextView lblPayinsName = (TextView) pinRowView.findViewById(R.id.lbl_payment_preview_simple_pin_label);
            
            // Types 7 and -1 supply a default name when the instrument has none. Types 1 and 2
            // keep their own name in the normal colour, and any other type keeps its name in the
            // help colour.
            switch (payInsType) {
                case 7:
                    if (payInsName == null) payInsName = context.getString(R.string.label_promo_amount_get_01);
                    imgPayinsIcon.setImageResource(R.mipmap.ic_sent);
                    imgPayinsIcon.setImageColorResource(R.color.epayText_warning);
                    lblPayinsName.setTextColor(ContextCompat.getColor(context, R.color.epayText));
                    break;
                case 1:
                    imgPayinsIcon.setImageResource(R.mipmap.ic_payins);
                    imgPayinsIcon.setImageColorResource(R.color.epayTheme_blue);
                    lblPayinsName.setTextColor(ContextCompat.getColor(context, R.color.epayText));
                    break;
                case 2:
                    imgPayinsIcon.setImageResource(R.mipmap.ic_epay);
                    imgPayinsIcon.setImageColorResource(R.color.epayTheme_blue);
                    lblPayinsName.setTextColor(ContextCompat.getColor(context, R.color.epayText));
                    break;
                case -1:
                    if (payInsName == null) payInsName = context.getString(R.string.payins_type_other);
                    imgPayinsIcon.setImageResource(R.mipmap.ic_question);
                    imgPayinsIcon.setImageColorResource(R.color.epayText_help);
                    lblPayinsName.setTextColor(ContextCompat.getColor(context, R.color.epayText_help));
                    break;
                default:
                    imgPayinsIcon.setImageResource(R.mipmap.ic_question);
                    imgPayinsIcon.setImageColorResource(R.color.epayText_help);
                    lblPayinsName.setTextColor(ContextCompat.getColor(context, R.color.epayText_help));
                    break;
            }
            lblPayinsName.setText(payInsName);
            
            // A negative amount, left out of the totals above, is still listed but on a veiled
            // row.
            if (amnt < 0) pinRowView.setBackgroundColor(ContextCompat.getColor(context, R.color.epayLayout_veil));
            
            pinContainer.addView(pinRowView);
        }
        
        // Also true for an empty payins list, where 0 equals 0. The container is then hidden but
        // keeps its space, and the totals come from the first entries: payins [null], amounts
        // [700] and taxes [30] show 700, 30 and 730.
        if (pinsCount == acountDef) {
            pinContainer.setVisibility(View.INVISIBLE);
            amntAmount = 0; amntTax = 0;
            if (amountsCount > 0) {
                Integer amnt = amounts.get(0);
                if (amnt != null) amntAmount = amnt;
            }
            if (taxesCount > 0) {
                Integer tax = taxes.get(0);
                if (tax != null) amntTax = tax;
            }
        } else {
            pinContainer.setVisibility(View.VISIBLE);
        }
        
        lblAmnt.setText(Common.Currency.toFormatEx(context, ccy, amntAmount));
        // Zero or negative tax shows "--" while the total still adds it, so a tax of -10 on 100
        // shows a total of 90.
        if (amntTax <= 0) lblTax.setText("--");
        else lblTax.setText(Common.Currency.toFormatEx(context, ccy, amntTax));
        lblTotal.setText(Common.Currency.toFormatEx(context, ccy, amntAmount + amntTax));
    }
    
    /**
     * Detailed preview: clears root, then adds a header, one row per instrument with its own
     * amount and tax, and a totals row. Accumulation and the all-null rule match
     * fillPaymentPreview_Simple. null payins or amounts leave root empty, with no dashes.
     */
    public static void fillPaymentPreview(ViewGroup root,
                                          List<PaymentInstrument> payins, List<Integer> amounts, List<Integer> taxes,
                                          String ccy) {
        if (root == null) return;
        
        root.removeAllViews();
        
        if (payins == null || amounts == null) return;
        
        Context context = root.getContext();
        
        // The header's instruments caption is hidden further down when no real instrument is
        // listed.
        View head = View.inflate(context, R.layout.include_payment_preview_head, null);
        View lblPayins = head.findViewById(R.id.lbl_payment_preview_head_payins);
        root.addView(head);
        
        int amntAmount = 0, amntTax = 0, acountDef = 0;
        int pinsCount = payins.size(), amountsCount = amounts.size(), taxesCount = (taxes == null) ? 0 : taxes.size();
        
        for (int i = 0; i < pinsCount; i++) {
            PaymentInstrument payIns = payins.get(i);
            if (payIns == null) {
                acountDef++;
                continue;
            }
            
            Integer amnt = (i < amountsCount) ? amounts.get(i) : null;
            Integer tax = (i < taxesCount) ? taxes.get(i) : null;
            amnt = (amnt != null) ? amnt : 0;
            tax = (tax != null) ? tax : 0;
            
            byte payInsType = payIns.getType();
            String payInsName = payIns.getName();
            
            if (amnt >= 0) {
                amntAmount += amnt;
                amntTax += tax;
            }
            
            // display info
            View pinRowView = View.inflate(context, R.layout.include_payment_preview_pin, null);
            
            EpayImageView imgPayinsIcon = (EpayImageView) pinRowView.findViewById(R.id.img_payment_preview_pin_icon);
            TextView lblPayinsName = (TextView) pinRowView.findViewById(R.id.lbl_payment_preview_pin_label);
            TextView lblTax = (TextView) pinRowView.findViewById(R.id.lbl_payment_preview_pin_tax);
            TextView lblAmount = (TextView) pinRowView.findViewById(R.id.lbl_payment_preview_pin_amount);
            TextView lblTaxAlt = (TextView) pinRowView.findViewById(R.id.lbl_payment_preview_pin_tax_alt);
            TextView lblAmountAlt = (TextView) pinRowView.findViewById(R.id.lbl_payment_preview_pin_amount_alt);
            
            switch (payInsType) {
                case 7:
                    if (payInsName == null) payInsName = context.getString(R.string.label_promo_amount_get_01);
                    imgPayinsIcon.setImageResource(R.mipmap.ic_sent);
                    imgPayinsIcon.setImageColorResource(R.color.epayText_warning);
                    lblPayinsName.setTextColor(ContextCompat.getColor(context, R.color.epayText));
                    break;
                case 1:
                    imgPayinsIcon.setImageResource(R.mipmap.ic_payins);
                    imgPayinsIcon.setImageColorResource(R.color.epayTheme_blue);
                    lblPayinsName.setTextColor(ContextCompat.getColor(context, R.color.epayText));
                    break;
                case 2:
                    imgPayinsIcon.setImageResource(R.mipmap.ic_epay);
                    imgPayinsIcon.setImageColorResource(R.color.epayTheme_blue);
                    lblPayinsName.setTextColor(ContextCompat.getColor(context, R.color.epayText));
                    break;
                case -1:
                    if (payInsName == null) payInsName = context.getString(R.string.payins_type_other);
                    imgPayinsIcon.setImageResource(R.mipmap.ic_question);
                    imgPayinsIcon.setImageColorResource(R.color.epayText_help);
                    lblPayinsName.setTextColor(ContextCompat.getColor(context, R.color.epayText_help));
                    break;
                default:
                    imgPayinsIcon.setImageResource(R.mipmap.ic_question);
                    imgPayinsIcon.setImageColorResource(R.color.epayText_help);
                    lblPayinsName.setTextColor(ContextCompat.getColor(context, R.color.epayText_help));
                    break;
            }
            lblPayinsName.setText(payInsName);
            
            if (amnt < 0) pinRowView.setBackgroundColor(ContextCompat.getColor(context, R.color.epayLayout_veil));
            
            // The row shows the amount without its tax. A negative amount is shown with a plus
            // sign in the success colour.
            _fillPaymentPreview_pinRow_Amount(context, ccy, amnt, tax, lblAmount, lblTax);
            // For BGN each row also shows the EUR figures from Common.Currency.bgn2eur; for any
            // other currency the extra labels are gone.
            if (Common.Currency.equals(ccy, "BGN")) {
                _fillPaymentPreview_pinRow_Amount(context, "EUR", 
                        Common.Currency.bgn2eur(amnt), Common.Currency.bgn2eur(tax), 
                        lblAmountAlt, lblTaxAlt);
                lblTaxAlt.setVisibility(View.VISIBLE);
                lblAmountAlt.setVisibility(View.VISIBLE);
            } else {
                lblTaxAlt.setVisibility(View.GONE);
                lblAmountAlt.setVisibility(View.GONE);
            }
            
            root.addView(pinRowView);
        }
        
        // Same rule as the compact preview: with no real instrument, the caption is hidden and the
        // totals come from the first list entries.
        if (pinsCount == acountDef) {
            lblPayins.setVisibility(View.INVISIBLE);
            amntAmount = 0; amntTax = 0;
            if (amountsCount > 0) {
                Integer amnt = amounts.get(0);
                if (amnt != null) amntAmount = amnt;
            }
            if (taxesCount > 0) {
                Integer tax = taxes.get(0);
                if (tax != null) amntTax = tax;
            }
        } else {
            lblPayins.setVisibility(View.VISIBLE);
        }
        
        View totalView = View.inflate(context, R.layout.include_payment_preview_total, null);
        
        TextView lblTaxTotal = (TextView) totalView.findViewById(R.id.lbl_payment_preview_total_tax);
        TextView lblAmountTotal = (TextView) totalView.findViewById(R.id.lbl_payment_preview_total_amount);
        TextView lblTaxAltTotal = (TextView) totalView.findViewById(R.id.lbl_payment_preview_total_tax_alt);
        TextView lblAmountAltTotal = (TextView) totalView.findViewById(R.id.lbl_payment_preview_total_amount_alt);
        
        // The total's amount field holds amount plus tax: 1000 and 50 show 1050, with 50 in the
        // tax field.
        int amountTotal = amntAmount + amntTax;
        _fillPaymentPreview_pinRow_Amount(context, ccy, amountTotal, amntTax, lblAmountTotal, lblTaxTotal);
        if (Common.Currency.equals(ccy, "BGN")) {
            _fillPaymentPreview_pinRow_Amount(context, "EUR", 
                    Common.Currency.bgn2eur(amountTotal), Common.Currency.bgn2eur(amntTax),
                    lblAmountAltTotal, lblTaxAltTotal);
            lblTaxAltTotal.setVisibility(View.VISIBLE);
            lblAmountAltTotal.setVisibility(View.VISIBLE);
        } else {
            lblTaxAltTotal.setVisibility(View.GONE);
            lblAmountAltTotal.setVisibility(View.GONE);
        }
        
        root.addView(totalView);
    }
    
    /**
     * Formats one amount and tax pair into two labels. Tax of zero or less becomes "--", and any
     * other tax is formatted without the currency. The amount is formatted from its absolute value
     * with the currency.
     */
    private static void _fillPaymentPreview_pinRow_Amount(Context context, String ccy, 
                                                          int amnt, int tax,
                                                          TextView lblAmountTotal, TextView lblTaxTotal) {
        String fmtTax = (tax <= 0) ? "--" : Common.Amount.toString(tax);
        String fmtAmount = Common.Amount.toString(Math.abs(amnt));
        fmtAmount = Common.Currency.toFormat(context, ccy, fmtAmount);
        
        // A negative amount gets a leading plus and the success colour, so -250 shows as a plus
        // followed by 250's formatting. The colour is set in both branches.
        if (amnt < 0) { // allow for negative payins amounts
            fmtAmount = "+" + fmtAmount;
            lblAmountTotal.setTextColor(ContextCompat.getColor(context, R.color.epayText_success));
        } else {
            lblAmountTotal.setTextColor(ContextCompat.getColor(context, R.color.epayText));
        }
        
        lblTaxTotal.setText(fmtTax);
        lblAmountTotal.setText(fmtAmount);
    }
    
    /**
     * Pending payment row with picture, names, amount, status icon or progress bar, and selection
     * mark.
     */
    public static void fillBillInfo(View view, PendingPayment bill, boolean selected, boolean instant,
                                    boolean selectable) {
        if (view == null || bill == null) return;
        
        RelativeLayout layoutBillSelect = (RelativeLayout) view.findViewById(R.id.layout_payment_select);
        LinearLayout layoutBillView = (LinearLayout) view.findViewById(R.id.layout_payment_view);

        ImageView imgBillPic = (ImageView) layoutBillSelect.findViewById(R.id.img_payment_pic);
        ImageView imgBillSelected = (ImageView) layoutBillSelect.findViewById(R.id.img_payment_selected);

        TextView lblBillReciever = (TextView) layoutBillView.findViewById(R.id.lbl_payment_reciever);
        TextView lblBillSender = (TextView) layoutBillView.findViewById(R.id.lbl_payment_sender);
        TextView lblBillDescription = (TextView) layoutBillView.findViewById(R.id.lbl_payment_description);
        TextView lblBillAmount = (TextView) layoutBillView.findViewById(R.id.lbl_payment_amount);
        TextView lblBillStatus = (TextView) layoutBillView.findViewById(R.id.lbl_payment_status);
        TextView lblBillAmountTotal = (TextView) layoutBillView.findViewById(R.id.lbl_payment_amount_total);
        ProgressBar pgbBillTransition = (ProgressBar) layoutBillView.findViewById(R.id.pgb_payment_progress);
        EpayImageView imgBillStatus = (EpayImageView) layoutBillView.findViewById(R.id.img_payment_status);
        
        Context context = view.getContext();
        
        Correspondent merchant = bill.getCorrespondent();
        
        String picImg = null, merchantName = null;
        if (merchant != null) {
            picImg = merchant.getPic();
            merchantName = merchant.getName();
        }
        
        String sender = bill.getReason();
        String description = bill.getName();
        String ccy = bill.getCurrency();
        byte status = bill.getState();
        
        boolean totalPayment = bill.isTotalPayment();
        
        // Visibilities are reset before the switch so every state starts from the same base. The
        // amount-total label is always hidden here.
        lblBillStatus.setVisibility(View.GONE);
        pgbBillTransition.setVisibility(View.INVISIBLE);
        imgBillStatus.setVisibility(View.VISIBLE);
        
        lblBillAmountTotal.setVisibility(View.GONE);
        
        // Status 0 and 2 show a progress bar on selectable rows and hide the icon. 1 shows a
        // settings icon unless the bill is a total payment, which shows nothing. 3 shows a tick, 4
        // a cross, and any other value a question mark.
        switch (status) {
            case 0:
            case 2:
                if (selectable) pgbBillTransition.setVisibility(View.VISIBLE);
                imgBillStatus.setVisibility(View.GONE);
                break;
            case 1:
                if (!totalPayment) {
                    imgBillStatus.setImageResource(R.mipmap.ic_settings);
                    imgBillStatus.setBackgroundResource(R.drawable.background_label_pending);
                } else {
                    imgBillStatus.setVisibility(View.GONE);
                }
                break;
            case 3:
                imgBillStatus.setImageResource(R.mipmap.ic_tick);
                imgBillStatus.setBackgroundResource(R.drawable.background_label_success);
                break;
            case 4:
                imgBillStatus.setImageResource(R.mipmap.ic_cross);
                imgBillStatus.setBackgroundResource(R.drawable.background_label_failed);
                break;
            default:
                imgBillStatus.setImageResource(R.mipmap.ic_question);
                imgBillStatus.setBackgroundResource(R.drawable.background_label_unknown);
                break;
        }
        
        EpayWidgets.asyncImageViewLoad(imgBillPic, picImg, R.mipmap.default_user_icon);
        
        lblBillReciever.setText(merchantName);
        lblBillSender.setText(sender);
        lblBillDescription.setText(description);
        
        lblBillAmount.setText(Common.Currency.toFormatEx(context, ccy, bill.getAmount()));
        
        // The selection mark's background is blue for total payments and the warning style
        // otherwise.
        if (totalPayment) {
            imgBillSelected.setBackgroundResource(R.drawable.background_oval_blue);
        } else {
            imgBillSelected.setBackgroundResource(R.drawable.background_oval_warn);
        }
        
        // Non-selectable rows keep the mark invisible whatever selected says.
        if (selectable) {
            if (instant) {
                imgBillSelected.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            } else {
                EpayWidgets.animateVisibility(imgBillSelected, selected ? View.VISIBLE : View.INVISIBLE, 16, 100);
            }
        } else {
            imgBillSelected.setVisibility(View.INVISIBLE);
        }
        
    }
    
    /**
     * Registered bill row: merchant picture and name, IDN and alias, and a notification icon that
     * is visible when hasNtf is true.
     */
    public static void fillRegBillInfo(View container, RegBill regBill, boolean selected, boolean instant) {
        if (container == null || regBill == null) return;
        
        RelativeLayout layoutRegBillSelect = (RelativeLayout) container.findViewById(R.id.layout_reg_bill_select);
        LinearLayout layoutRegBillView = (LinearLayout) container.findViewById(R.id.layout_reg_bill_view);

        ImageView imgRegBillPic = (ImageView) layoutRegBillSelect.findViewById(R.id.img_reg_bill_pic);
        ImageView imgRegBillSelected = (ImageView) layoutRegBillSelect.findViewById(R.id.img_reg_bill_selected);

        TextView txtMerc = (TextView) layoutRegBillView.findViewById(R.id.lbl_reg_bill_merc);
        TextView lblRegBillIDN = (TextView) layoutRegBillView.findViewById(R.id.lbl_reg_bill_idn);
        TextView lblRegBillDescription = (TextView) layoutRegBillView.findViewById(R.id.lbl_reg_bill_desc);
        ImageView imgRegBillNTF = (ImageView) layoutRegBillView.findViewById(R.id.img_reg_bill_ntf);
        
        container.getContext();
        
        Correspondent merchant = regBill.getMerchant();
        
        String picImg = null, merchantName = null;
        if (merchant != null) {
            picImg = merchant.getPic();
            merchantName = merchant.getName();
        }
        
        String idn = regBill.getIDN();
        String desc = regBill.getAlias();
        
        boolean ntf = regBill.hasNtf();
        
        EpayWidgets.asyncImageViewLoad(imgRegBillPic, picImg, R.mipmap.default_user_icon);
        
        txtMerc.setText(merchantName);
        lblRegBillIDN.setText(idn);
        lblRegBillDescription.setText(desc);
        
        // Both markers are either set at once or animated; the notification icon passes its own
        // timing arguments to animateVisibility.
        if (instant) {
            imgRegBillSelected.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            imgRegBillNTF.setVisibility(ntf ? View.VISIBLE : View.INVISIBLE);
        } else {
            EpayWidgets.animateVisibility(imgRegBillSelected, selected ? View.VISIBLE : View.INVISIBLE, 16, 100);
            EpayWidgets.animateVisibility(imgRegBillNTF, ntf ? View.VISIBLE : View.INVISIBLE, 96, 100);
        }
    }
    
    /**
     * Quick-payment tile for one instrument, with name, balance or expiry, tax and selection
     * state.
     */
    public static void fillPayInsInfo_Quick(View payinsView, PaymentInstrument payins, 
                                            PaymentInstrument.Preview preview,
                                            Boolean isPromo, boolean selected, boolean instant) {
        Context context = payinsView.getContext();
        
        ImageView imgPic = (ImageView) payinsView.findViewById(R.id.img_quick_payment_payins_pic);
        ImageView imgSelected = (ImageView) payinsView.findViewById(R.id.img_quick_payment_payins_selected);
        TextView lblName = (TextView) payinsView.findViewById(R.id.lbl_quick_payment_payins_name);
        TextView lblAmount = (TextView) payinsView.findViewById(R.id.lbl_quick_payment_payins_amount);
        TextView lblTax = (TextView) payinsView.findViewById(R.id.lbl_quick_payment_payins_tax);
        
        String name = payins.getName();
        String image = payins.getImage();
        String ccy = payins.getCurrency();
        Integer balance = payins.getBalance();
        
        PaymentInstrument.Preview.Value value;
        // A null isPromo counts as false. When it is true, the full promo preview value is used,
        // falling back to the normal one if it is absent, and its tax fills the tax label.
        if (isPromo == null || !isPromo) {
            value = preview.getValue();
        } else {
            value = preview.getValuePromoFull();
            if (value == null) value = preview.getValue();
        }
        
        lblName.setText(name);
        // The amount label shows a non-negative balance, otherwise a positive expiry time
        // formatted with flag 2, otherwise it is hidden.
        if (balance != null && balance >= 0) {
            lblAmount.setVisibility(View.VISIBLE);
            lblAmount.setText(Common.Currency.toFormatEx(context, ccy, balance));
        } else {
            long expire = payins.getExpires();
            if (expire > 0) {
                lblAmount.setVisibility(View.VISIBLE);
                lblAmount.setText(Common.Date.toString(expire, (byte) 2));
            } else {
                lblAmount.setVisibility(View.GONE);
            }
        }
        lblTax.setText(context.getString(R.string.label_tax_02, Common.Currency.toFormatEx(context, ccy, value.getTax())));
        
        EpayWidgets.asyncImageViewLoad(imgPic, image, R.mipmap.default_payins_icon);

        if (instant) {
            imgSelected.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        } else {
            EpayWidgets.animateVisibility(imgSelected, selected ? View.VISIBLE : View.INVISIBLE, 
                    16, 300);
        }

        // Selection swaps the background and the name and tax colours; the amount label keeps its
        // colour.
        if (selected) {
            payinsView.setBackgroundResource(R.drawable.background_list_item_container_01_selected);
            lblName.setTextColor(ContextCompat.getColor(context, R.color.epayText_inverse));
            lblTax.setTextColor(ContextCompat.getColor(context, R.color.epayText_inverse));
        } else {
            payinsView.setBackgroundResource(R.drawable.background_list_item_container_01);
            lblName.setTextColor(ContextCompat.getColor(context, R.color.epayText));
            lblTax.setTextColor(ContextCompat.getColor(context, R.color.epayText));
        }
    }
    
    /**
     * Full instrument row. The type switch decides which type, expiry and status areas are visible
     * and whether a balance may be shown. The saldo block then shows either the saldo's state text
     * or its balance.
     */
    public static void fillPayInsInfo(View payinsView, PaymentInstrument payins, boolean selected, boolean instant,
                                      boolean isPayment) {
        if (payinsView == null) return;
        
        RelativeLayout layoutPayInsSelect = (RelativeLayout) payinsView.findViewById(R.id.layout_payins_select);
        LinearLayout layoutPayInsView = (LinearLayout) payinsView.findViewById(R.id.layout_payins_view);
        LinearLayout layoutPayInsStatus = (LinearLayout) payinsView.findViewById(R.id.layout_payins_status);

        ImageView imgPayInsLogo = (ImageView) layoutPayInsSelect.findViewById(R.id.img_payins_pic);
        ImageView imgSelected = (ImageView) layoutPayInsSelect.findViewById(R.id.img_payins_selected);

        TextView lblPayInsName = (TextView) layoutPayInsView.findViewById(R.id.lbl_payins_name);
        TextView lblPayInsType = (TextView) layoutPayInsView.findViewById(R.id.lbl_payins_type);
        TextView lblPayInsEXPD = (TextView) layoutPayInsView.findViewById(R.id.lbl_payins_expd);
        
        TextView lblPayinsStatus = (TextView) layoutPayInsStatus.findViewById(R.id.lbl_payins_status);
        TextView lblPayInsAmount = (TextView) layoutPayInsStatus.findViewById(R.id.lbl_payins_amount);
        TextView lblPayInsAmountAlt = (TextView) layoutPayInsStatus.findViewById(R.id.lbl_payins_amount_alt);
        ProgressBar pgbPayinsTransition = (ProgressBar) layoutPayInsStatus.findViewById(R.id.pgb_payins_progress);
        EpayImageView imgPayinsStatus = (EpayImageView) layoutPayInsStatus.findViewById(R.id.img_payins_status);
        
        Context context = payinsView.getContext();
        
        String picImg = null, name = null;
        boolean verified = false, expired = true;
        byte type = 0;
        PaymentInstrument.Check saldo = null;
        long expd = 0;
        // With a null payins the row gets the label_all_payins_01 name, type 0 and no saldo.
        // expired keeps its start value of true, so the row also gets the shadow background.
        if (payins == null) { // 'All payins' 
            name = context.getString(R.string.label_all_payins_01);
        } else {
            picImg = payins.getImage();
            name = payins.getName();
            verified = payins.isVerified();
            expired = payins.isExpired();
            type = payins.getType();
            saldo = payins.getSaldo();
            expd = payins.getExpires();
        }
        
        boolean checkInProgress, saldoVisible = false;
        // A saldo state of 2 counts as a balance check still running.
        checkInProgress = (saldo != null) && (saldo.getState() == 2);
        
        pgbPayinsTransition.setVisibility(View.INVISIBLE);
        
        lblPayinsStatus.setVisibility(View.GONE);
        imgPayinsStatus.setVisibility(View.GONE);
        
        switch (type) {
            case 1:
                lblPayInsType.setVisibility(View.VISIBLE);
                lblPayInsEXPD.setVisibility(View.VISIBLE);
                
                lblPayInsType.setText(R.string.payins_type_card);
                lblPayInsType.setTextColor(ContextCompat.getColor(context, R.color.epayText_info));
                
                lblPayInsEXPD.setText(Common.Date.toString(expd, (byte) 2));
                
                // In payment mode the card's status area is hidden but keeps its space. Otherwise
                // the first matching condition wins: running check, then expired, then unverified.
                // Only a verified, unexpired card with no check running shows its balance.
                if (isPayment) {
                    layoutPayInsStatus.setVisibility(View.INVISIBLE);
                } else {
                    layoutPayInsStatus.setVisibility(View.VISIBLE);
                    if (checkInProgress) {
                        pgbPayinsTransition.setVisibility(View.VISIBLE);
                    } else if (expired) {
                        imgPayinsStatus.setVisibility(View.VISIBLE);
                        imgPayinsStatus.setImageResource(R.mipmap.ic_cross);
                        imgPayinsStatus.setBackgroundResource(R.drawable.background_label_failed);
                    } else if (!verified) {
                        imgPayinsStatus.setVisibility(View.VISIBLE);
                        imgPayinsStatus.setImageResource(R.mipmap.ic_question);
                        imgPayinsStatus.setBackgroundResource(R.drawable.background_label_pending);
                    } else {
                        saldoVisible = true;
                    }
                }
                break;
            case 2:
                // Types 2 and 7 always allow the balance. A running check adds the progress bar
                // outside payment mode, and the balance block below still runs.
                saldoVisible = true;
                
                lblPayInsType.setVisibility(View.VISIBLE);
                lblPayInsEXPD.setVisibility(View.GONE);
                
                lblPayInsType.setText(R.string.payins_type_microaccount);
                lblPayInsType.setTextColor(ContextCompat.getColor(context, R.color.epayText_info));
                
                layoutPayInsStatus.setVisibility(View.VISIBLE);
                
                if (!isPayment && checkInProgress)
                    pgbPayinsTransition.setVisibility(View.VISIBLE);

                break;
            case 7:
                saldoVisible = true;
                if (name == null) name = context.getString(R.string.label_promo_amount_get_01);
                
                lblPayInsType.setVisibility(View.VISIBLE);
                lblPayInsEXPD.setVisibility(View.GONE);
                
                lblPayInsType.setText(R.string.payins_type_promo);
                lblPayInsType.setTextColor(ContextCompat.getColor(context, R.color.epayText_warning));
                
                layoutPayInsStatus.setVisibility(View.VISIBLE);
                
                if (!isPayment && checkInProgress)
                    pgbPayinsTransition.setVisibility(View.VISIBLE);

                break;
            // Type -1 and unknown types hide the type label and status area but keep their space;
            // only -1 supplies a fallback name.
            case -1:
                if (name == null) name = context.getString(R.string.payins_type_other);

                lblPayInsType.setVisibility(View.INVISIBLE);
                lblPayInsEXPD.setVisibility(View.GONE);
                layoutPayInsStatus.setVisibility(View.INVISIBLE);
                break;
            default:
                lblPayInsType.setVisibility(View.INVISIBLE);
                lblPayInsEXPD.setVisibility(View.GONE);
                layoutPayInsStatus.setVisibility(View.INVISIBLE);
                break;
        }
        
        // The alternate amount is invisible in payment mode, keeping room for a EUR figure, and
        // gone otherwise.
        lblPayInsAmount.setVisibility(View.INVISIBLE);
        if (isPayment) lblPayInsAmountAlt.setVisibility(View.INVISIBLE);
        else lblPayInsAmountAlt.setVisibility(View.GONE);
        
        if (saldoVisible && saldo != null) {
            String ccy, balanceDescription, balanceDescriptionAlt;
            
            byte saldoState = saldo.getState();
            Integer balance = null;
            
            // States 0 and 4 show the saldo's own text, or error_generic_01 when it has none.
            // Every other state shows a non-negative balance and leaves the label hidden for a
            // null or negative one.
            switch (saldoState) {
                case 0:
                case 4: {
                    Object stateDescription = saldo.getStateText();
                    if (stateDescription == null) stateDescription = R.string.error_generic_01;
                    
                    lblPayInsAmount.setVisibility(View.VISIBLE);
                    lblPayInsAmount.setText(Common.resolveString(context, stateDescription));
                    break;
                }
                default:
                    balance = saldo.getBalance();
                    ccy = saldo.getCurrency();
                    
                    if (balance != null && balance >= 0) {
                         // Payment mode formats the balance with toFormat and, for BGN, adds the
                         // EUR amount in parentheses on the alternate label. Other modes use
                         // toFormatEx and show no EUR figure.
                         if (isPayment) {
                            balanceDescription = Common.Currency.toFormat(context, ccy, Common.Amount.toString(balance));
                            lblPayInsAmount.setVisibility(View.VISIBLE);
                            lblPayInsAmount.setText(balanceDescription);
                            
                            if (Common.Currency.equals(ccy, "BGN")) {
                                balanceDescriptionAlt = Common.Currency.toFormat(context, "EUR", 
                                        Common.Amount.toString(Common.Currency.bgn2eur(balance)));
                                balanceDescriptionAlt = String.format("(%s)", balanceDescriptionAlt);
                                lblPayInsAmountAlt.setVisibility(View.VISIBLE);
                                lblPayInsAmountAlt.setText(balanceDescriptionAlt);
                            }
                            
                        } else {
                            balanceDescription = Common.Currency.toFormatEx(context, ccy, balance);
                            lblPayInsAmount.setVisibility(View.VISIBLE);
                            lblPayInsAmount.setText(balanceDescription);
                        }
                    }
                    break;
                        
            }
            
        }
        
        EpayWidgets.asyncImageViewLoad(imgPayInsLogo, picImg, R.mipmap.default_payins_icon);
        lblPayInsName.setText(name);
        
        // Expired instruments, and the null entry, get the shadow background; all others get a
        // transparent one.
        if (expired) payinsView.setBackgroundResource(R.color.epayLayout_shadow);
        else payinsView.setBackgroundResource(R.color.epayTheme_transparent);
        
        if (instant) {
            imgSelected.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        } else {
            EpayWidgets.animateVisibility(imgSelected, selected ? View.VISIBLE : View.INVISIBLE, 16, 100);
        }
    }
    
    /**
     * Statement row. The signed amount goes to the debit label alone, and the credit label is
     * hidden.
     */
    public static void fillHistoryInfo(View historyView, DetailStatement info) {
        if (historyView == null || info == null) return;
        
        ImageView imgPic = (ImageView) historyView.findViewById(R.id.img_history_pic);
        TextView lblCorrespondent = (TextView) historyView.findViewById(R.id.lbl_history_correspondent);
        TextView lblDescription = (TextView) historyView.findViewById(R.id.lbl_history_description);
        TextView lblExtra = (TextView) historyView.findViewById(R.id.lbl_history_extra);
        TextView lblDate = (TextView) historyView.findViewById(R.id.lbl_history_date);
        TextView lblCredit = (TextView) historyView.findViewById(R.id.lbl_history_credit);
        TextView lblDebit = (TextView) historyView.findViewById(R.id.lbl_history_debit);
        
        Context context = historyView.getContext();
        
        String desc = info.getDesc();
        info.getAcode();
        long dat = info.getDat();
        int sumC = info.getSumC();
        int sumD = info.getSumD();
        String ccy = info.getCurrency();
        
        Correspondent corr = info.getCorr();
        String corrPlainName = null, pic = null;
        if (corr != null) {
            corrPlainName = corr.getName();
            pic = corr.getPic();
        }
        
        // no merchant data - fill with data from statement
        if (corrPlainName == null || corrPlainName.trim().isEmpty()) {
            // The correspondent's name is replaced whenever it is null or blank, even if a picture
            // was found.
            corrPlainName = info.getCorrPreview();
        }
        
        EpayWidgets.asyncImageViewLoad(imgPic, pic, R.mipmap.default_user_icon);
        
        lblCorrespondent.setText(corrPlainName);
        lblDescription.setText(desc);
        lblExtra.setText(null);
        lblDate.setText(Common.Date.toString(dat, (byte) 1));
        
        // Example: sumC 0 and sumD 1500 give -1500, shown in the error colour. Zero is also drawn
        // in the error colour, because only a positive amount counts as incoming.
        int amount = sumC - sumD;
        
        lblCredit.setVisibility(View.GONE);
        
        // money in is in green, money out is in red
        if (amount > 0) {
            lblDebit.setTextColor(ContextCompat.getColor(context, R.color.epayText_success));
        } else {
            lblDebit.setTextColor(ContextCompat.getColor(context, R.color.epayText_error));
        }
        lblDebit.setText(Common.Currency.toFormatEx(context, ccy, amount));
    }
    
    /**
     * Collection request row with sender, reason, sent date, amount and a status marker.
     */
    public static void fillIncasoInfo(View incasoView, IncasoInt incaso) {
        if (incasoView == null || incaso == null) return;
        
        ImageView imgPic = (ImageView) incasoView.findViewById(R.id.img_incaso_pic);
        TextView lblTarget = (TextView) incasoView.findViewById(R.id.lbl_incaso_target);
        TextView lblReason = (TextView) incasoView.findViewById(R.id.lbl_incaso_reason);
        TextView lblDate = (TextView) incasoView.findViewById(R.id.lbl_incaso_date);
        TextView lblAmount = (TextView) incasoView.findViewById(R.id.lbl_incaso_amount);
        TextView lblStatus = (TextView) incasoView.findViewById(R.id.lbl_incaso_status);
        ProgressBar pgbStatus = (ProgressBar) incasoView.findViewById(R.id.pgb_incaso_progress);
        EpayImageView imgStatus = (EpayImageView) incasoView.findViewById(R.id.img_incaso_status);
        
        Context context = incasoView.getContext();
        
        String targetName = incaso.getFrom();
        String incasoReason = incaso.getReason();
        long dat = incaso.getDatSent();
        int amount = incaso.getAmount();
        String ccy = incaso.getCurrency();
        byte incasoStatus = incaso.getState();
        
        lblStatus.setVisibility(View.GONE);
        pgbStatus.setVisibility(View.INVISIBLE);
        imgStatus.setVisibility(View.GONE);
        
        // States 0, 1 and 2 show the progress bar, 3 a tick, 4 a cross, and any other value a
        // question mark.
        switch (incasoStatus) {
            case 3:
                imgStatus.setVisibility(View.VISIBLE);
                imgStatus.setImageResource(R.mipmap.ic_tick);
                imgStatus.setBackgroundResource(R.drawable.background_label_success);
                break;
            case 0:
            case 1:
            case 2:
                imgStatus.setVisibility(View.GONE);
                pgbStatus.setVisibility(View.VISIBLE);
                break;
            case 4:
                imgStatus.setVisibility(View.VISIBLE);
                imgStatus.setImageResource(R.mipmap.ic_cross);
                imgStatus.setBackgroundResource(R.drawable.background_label_failed);
                break;
            default:
                imgStatus.setVisibility(View.VISIBLE);
                imgStatus.setImageResource(R.mipmap.ic_question);
                imgStatus.setBackgroundResource(R.drawable.background_label_unknown);
                break;
        }
        
        // No URL is passed, so the picture is always the default user icon.
        EpayWidgets.asyncImageViewLoad(imgPic, null, R.mipmap.default_user_icon);
        
        lblTarget.setText(targetName);
        lblReason.setText(incasoReason);
        lblDate.setText(Common.Date.toString(dat, (byte) 1));
        lblAmount.setText(Common.Currency.toFormatEx(context, ccy, amount));
    }
    
    /**
     * Blocked correspondent row: picture, name, KIN and reason, plus a selection mark set at once
     * or animated.
     */
    public static void fillBlockedCorrInfo(View view, Correspondent.Permission info, boolean selected, boolean instant) {
        if (view == null || info == null) return;
        
        RelativeLayout layoutCorrespondentSelect = (RelativeLayout) view.findViewById(R.id.layout_blocked_corr_select);
        LinearLayout layoutCorrespondentView = (LinearLayout) view.findViewById(R.id.layout_blocked_corr_view);

        ImageView imgCorrespondentPic = (ImageView) layoutCorrespondentSelect.findViewById(R.id.img_blocked_corr_pic);
        ImageView imgCorrespondentSelected = (ImageView) layoutCorrespondentSelect.findViewById(R.id.img_blocked_corr_selected);

        TextView lblBlockedCorrName = (TextView) layoutCorrespondentView.findViewById(R.id.lbl_blocked_corr_name);
        TextView lblBlockedCorrKIN = (TextView) layoutCorrespondentView.findViewById(R.id.lbl_blocked_corr_kin);
        TextView lblBlockedCorrDesc = (TextView) layoutCorrespondentView.findViewById(R.id.lbl_blocked_corr_desc);
        
        String pic = info.getPic();
        String name = info.getName();
        String kin = info.getKIN();
        String reason = info.getReason();
        
        EpayWidgets.asyncImageViewLoad(imgCorrespondentPic, pic, R.mipmap.default_user_icon);
        
        lblBlockedCorrName.setText(name);
        lblBlockedCorrKIN.setText(kin);
        lblBlockedCorrDesc.setText(reason);
        
        if (instant) {
            imgCorrespondentSelected.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        } else {
            EpayWidgets.animateVisibility(imgCorrespondentSelected, selected ? View.VISIBLE : View.INVISIBLE, 16, 100);
        }
    }
    
    /**
     * Favourite row with picture, name, recipient, recipient data and an optional amount area.
     */
    public static void fillFavouriteInfo(View view, Favourite info, Boolean showAmount, boolean instant) {
        if (view == null || info == null) return;
        
        ImageView imgPic = (ImageView) view.findViewById(R.id.img_favourites_pic);
        TextView lblName = (TextView) view.findViewById(R.id.lbl_favourites_name);
        TextView lblRcpt = (TextView) view.findViewById(R.id.lbl_favourites_rcpt);
        TextView lblData = (TextView) view.findViewById(R.id.lbl_favourites_data);
        TextView lblAmnt = (TextView) view.findViewById(R.id.lbl_favourites_amount);
        View layoutAmount = view.findViewById(R.id.layout_favourites_amount);
        
        Context context = view.getContext();
        
        String pic = info.getRcptPic();
        String name = info.getName();
        String rcpt = info.getRcpt();
        String data = info.getRcptData();
        int amount = info.getAmount();
        String ccy = info.getCurrency();
        
        EpayWidgets.asyncImageViewLoad(imgPic, pic, R.mipmap.default_user_icon);
        
        lblName.setText(name);
        lblRcpt.setText(rcpt);
        lblData.setText(data);
        
        // instant sets the animation duration to 0 instead of 300, so the same animateVisibility
        // call serves both cases.
        int animationDuration = (instant) ? (0) : (300);
        // A null showAmount leaves the amount area as it was; true fills the amount and animates
        // the area in, false animates it out.
        if (showAmount != null) {
            if (showAmount) {
                lblAmnt.setText(Common.Currency.toFormatEx(context, ccy, amount));
                
                EpayWidgets.animateVisibility(layoutAmount, View.VISIBLE, 
                        96, animationDuration);
            } else {
                EpayWidgets.animateVisibility(layoutAmount, View.GONE, 
                        96, animationDuration);
            }
        }
    }
    
    /**
     * Ticket event row. The picture is always the default instrument icon, and the event name,
     * date (formatted with flag 1) and place fill the labels.
     */
    public static void fillSaleEventInfo(View view, SaleEvent event, boolean selected, boolean instant) {
        if (view == null || event == null) return;
        
        RelativeLayout layoutTicketsSelect = (RelativeLayout) view.findViewById(R.id.layout_sale_event_select);
        LinearLayout layoutTicketsView = (LinearLayout) view.findViewById(R.id.layout_sale_event_view);

        ImageView imgTicketsPic = (ImageView) layoutTicketsSelect.findViewById(R.id.img_sale_event_pic);
        ImageView imgSelected = (ImageView) layoutTicketsSelect.findViewById(R.id.img_sale_event_selected);

        TextView lblTicketsName = (TextView) layoutTicketsView.findViewById(R.id.lbl_sale_event_name);
        TextView lblTicketsDate = (TextView) layoutTicketsView.findViewById(R.id.lbl_sale_event_date);
        TextView lblTicketsAddr = (TextView) layoutTicketsView.findViewById(R.id.lbl_sale_event_addr);
        
        event.getHostPic();
        event.getEventPic();
        String eventName = event.getEventName();
        String eventPlace = event.getEventPlaceName();
        long eventDate = event.getEventDate();
        
        String eventDateString = Common.Date.toString(eventDate, (byte) 1);
        
        lblTicketsName.setText(eventName);
        lblTicketsDate.setText(eventDateString);
        lblTicketsAddr.setText(eventPlace);
        
        imgTicketsPic.setImageResource(R.mipmap.default_payins_icon);
        
        if (instant) {
            imgSelected.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        } else {
            EpayWidgets.animateVisibility(imgSelected, selected ? View.VISIBLE : View.INVISIBLE, 16, 100);
        }
    }
    
    /**
     * Dpass entry row with issuer, name and a selection mark set at once or animated.
     */
    public static void fillDpassDataInfo(View container, DpassData data, boolean selected, boolean instant) {
        if (container == null || data == null) return;
        
        RelativeLayout layoutDpassSelect = (RelativeLayout) container.findViewById(R.id.layout_dpass_data_select);
        LinearLayout layoutDpassView = (LinearLayout) container.findViewById(R.id.layout_dpass_data_view);

        ImageView imgPic = (ImageView) layoutDpassSelect.findViewById(R.id.img_dpass_data_pic);
        ImageView imgSelected = (ImageView) layoutDpassSelect.findViewById(R.id.img_dpass_data_selected);

        TextView lblIssuer = (TextView) layoutDpassView.findViewById(R.id.lbl_dpass_data_issuer);
        TextView lblName = (TextView) layoutDpassView.findViewById(R.id.lbl_dpass_data_name);
        
        String issuer = data.getIssuer();
        String name = data.getName();
        
        lblIssuer.setText(issuer);
        lblName.setText(name);
        
        if (instant) {
            imgSelected.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        } else {
            EpayWidgets.animateVisibility(imgSelected, selected ? View.VISIBLE : View.INVISIBLE, 16, 100);
        }
    }
    
    /**
     * Passes instant as false, so the change cross-fades whenever the main overload allows it.
     */
    public static void fillStatusInfo(View statusView, Transfer transfer) {
        fillStatusInfo(statusView, transfer.getState(), transfer.getStateText(), transfer.getRedirectUrl(), false);
    }
    
    /**
     * Switches a status panel between a processing layout for state 2 and a result layout for
     * every other state.
     */
    public static void fillStatusInfo(View view, byte state, String stateText, String redirectUrl, boolean instant) {
        if (view == null) return;
        
        View layoutStatusStatus = view.findViewById(R.id.layout_payment_status_status);
        View layoutStatusProcessing = view.findViewById(R.id.layout_payment_status_processing);
        
        boolean statusStatusWasVisible = (layoutStatusStatus.getVisibility() == View.VISIBLE);
        boolean statusProcessingWasVisible = (layoutStatusProcessing.getVisibility() == View.VISIBLE);
        // A cross-fade is used only when instant is false, the panel is visible and exactly one of
        // the two layouts is visible now. Otherwise the visibilities are set directly.
        boolean mustAnimate = (!instant) && (view.getVisibility() == View.VISIBLE) && (statusStatusWasVisible ^ statusProcessingWasVisible);
        
        // Animations left on both layouts are cleared before their new visibility is decided.
        EpayWidgets.dropAnimations(layoutStatusStatus);
        EpayWidgets.dropAnimations(layoutStatusProcessing);
        
        if (state == 2) {
            TextView lblPaymentStatusProcessing = (TextView) view.findViewById(R.id.lbl_payment_status_processing);
            
            // Any value Common.asBool counts as set selects the 3dsec text; otherwise the plain
            // processing text is shown.
            if (Common.asBool(redirectUrl)) {
                lblPaymentStatusProcessing.setText(R.string.status_payment_3dsec);
            } else {
                lblPaymentStatusProcessing.setText(R.string.status_payment_processing);
            }
            
            // The status layout fades out first, and the processing layout fades in from the end
            // callback, so the two never overlap.
            if (mustAnimate) {
                EpayWidgets.animateVisibility(layoutStatusStatus, View.INVISIBLE, 96, 300, 0, new EpayWidgets.AnimationAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        EpayWidgets.animateVisibility(layoutStatusProcessing, View.VISIBLE, 96, 300);
                    }
                });
            } else {
                layoutStatusStatus.setVisibility(View.INVISIBLE);
                layoutStatusProcessing.setVisibility(View.VISIBLE);
            }
            return;
        }
        
        Context context = view.getContext();
        
        View layoutStatusIcon = view.findViewById(R.id.layout_payment_status_icon);
        ImageView imgStatusIcon = (ImageView) layoutStatusIcon.findViewById(R.id.img_payment_status_icon);
        TextView lblStatusCode = (TextView) layoutStatusIcon.findViewById(R.id.lbl_payment_status_code);
        
        TextView lblStatusText = (TextView) view.findViewById(R.id.lbl_payment_status_text);
        
        // State 0 shows a refresh icon on the unknown background with the timeout message, and no
        // code.
        if (state == 0) {
            layoutStatusIcon.setVisibility(View.VISIBLE);
            imgStatusIcon.setVisibility(View.VISIBLE);
            lblStatusCode.setVisibility(View.GONE);
            
            layoutStatusIcon.setBackgroundResource(R.drawable.background_label_unknown);
            imgStatusIcon.setImageResource(R.mipmap.ic_refresh);
            
            lblStatusText.setText(R.string.message_payment_check_timeout_02);
        } else {
            String stateCode = null;
            int codeLen;
            
            // Example: for "Declined (51)", lastIndexOf('(') is 9 and the next ')' is at 12.
            // sbIndex becomes 10, substring(10, 12) is "51", which matches, and codeLen is 2.
            if (Common.asBool(stateText)) {
                // status code is the number in the last parentheses of the state text
                stateText = stateText.trim();
                int sbIndex = stateText.lastIndexOf('('), eBrIndex = stateText.indexOf(')', sbIndex);
                // The increment comes last, so it runs only when a '(' is followed by a ')', and
                // moves sbIndex past the '('. For "()" this gives an empty substring, which the
                // pattern rejects.
                if (sbIndex >= 0 && eBrIndex >= 0 && eBrIndex >= sbIndex && eBrIndex >= ++sbIndex) {
                    String tStateCode = stateText.substring(sbIndex, eBrIndex).trim();
                    if (Pattern.matches("^-?\\d+$", tStateCode)) {
                        stateCode = tStateCode;
                    }
                }
                // codeLen is the length of the text between the parentheses before trimming, so
                // "(12345)" gives 5. It is replaced below whenever no code was found.
                codeLen = eBrIndex - sbIndex;
            } else {
                // State text is not set. Map it vs predefined state codes
                switch (state) {
                    // Without server text, states 1, 3 and 4 get a fixed message; any other state
                    // leaves stateText null.
                    case 1:
                        stateText = context.getString(R.string.status_payment_initial);
                        break;
                    case 3:
                        stateText = context.getString(R.string.status_payment_success);
                        break;
                    case 4:
                        stateText = context.getString(R.string.status_payment_failed);
                        break;
                    default:
                        break;
                }
                codeLen = 0;
            }
            
            // With no parsed code, state 3 falls back to "00" and state 4 to "96", both two
            // characters long; any other state has no code and length 0.
            if (stateCode == null) {
                switch (state) {
                    case 3:
                        stateCode = "00"; codeLen = 2;
                        break;
                    case 4:
                        stateCode = "96"; codeLen = 2;
                        break;
                    default:
                        codeLen = 0;
                        break;
                }
            }
            
            // The icon is also hidden when the code text was longer than 4 characters.
            if (stateCode == null || codeLen > 4) { // no code is found - hide the whole thingy
                layoutStatusIcon.setVisibility(View.GONE);
            } else { // we have a code - display it
                layoutStatusIcon.setVisibility(View.VISIBLE);
                
                // The failed look is the default. Only the two-character codes "95" and "00"
                // switch to the success background and tick, so a code such as "123" stays failed.
                int backgroundResource = R.drawable.background_label_failed, iconResource = R.mipmap.ic_cross;
                if ((stateCode.indexOf('-') > 0) || (codeLen > 2)) {
                    // internal error code is here
                } else {
                    switch (stateCode) {
                        case "95":
                        case "00":
                            backgroundResource = R.drawable.background_label_success;
                            iconResource = R.mipmap.ic_tick;
                            break;
                        default:
                            break;
                    }
                }
                layoutStatusIcon.setBackgroundResource(backgroundResource);
                imgStatusIcon.setVisibility(View.VISIBLE);
                imgStatusIcon.setImageResource(iconResource);
                
                lblStatusCode.setVisibility(View.GONE);
                lblStatusCode.setText(stateCode);
            }
            
            lblStatusText.setText(stateText);
        }
        
        // Mirror of the processing switch: the processing layout fades out, and the status layout
        // fades in from its end callback.
        if (mustAnimate) {
            EpayWidgets.animateVisibility(layoutStatusProcessing, View.INVISIBLE, 96, 300, 0,
                    new EpayWidgets.AnimationAdapter() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            EpayWidgets.animateVisibility(layoutStatusStatus, View.VISIBLE, 96, 300);
                        }
                    });
        } else {
            layoutStatusStatus.setVisibility(View.VISIBLE);
            layoutStatusProcessing.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Profile header with KIN, name, email, phone and picture. A UserInfo without data leaves the
     * views untouched.
     */
    public static void fillUserInfo(View userInfoView, UserInfo info, UserData full) {
        if (userInfoView == null || info == null) return;
        
        UserInfo.Data data = info.getInfo();
        if (data == null) return;
        
        String kin = data.getKIN();
        String name = data.getName();
        String email = data.getEmail();
        String phone = data.getPhone();
        String pic = data.getPic();
        
        TextView lblUserKin = (TextView) userInfoView.findViewById(R.id.lbl_user_kin);
        TextView lblUserName = (TextView) userInfoView.findViewById(R.id.lbl_user_name);
        TextView lblUserEmail = (TextView) userInfoView.findViewById(R.id.lbl_user_email);
        TextView lblUserPhone = (TextView) userInfoView.findViewById(R.id.lbl_user_gsm);
        ImageView imgUserPic = (ImageView) userInfoView.findViewById(R.id.img_user_pic);
        
        Context context = userInfoView.getContext();
        
        // Null fields become empty text, and a present KIN is wrapped by the label_kin_02 format.
        lblUserKin.setText((kin == null) ? "" : context.getString(R.string.label_kin_02, kin));
        lblUserName.setText((name == null) ? "" : name);
        lblUserEmail.setText((email == null) ? "" : email);
        lblUserPhone.setText((phone == null) ? "" : phone);
        
        // When full is given, a loaded bitmap is also passed to full.setUserImage together with
        // the epayProfileIcon pixel size. Without full no callback is attached.
        EpayWidgets.asyncImageViewLoad(imgUserPic, pic, R.mipmap.default_user_icon,
                (full == null) ? (null) : (new SimpleTask.Adapter() {
                    @Override
                    public void onSuccess(Object... data) {
                        Bitmap bitmap = (data == null) ? (null) : ((Bitmap) data[0]);
                        if (bitmap == null) return;
                        
                        full.setUserImage(bitmap, context.getResources().getDimensionPixelSize(R.dimen.epayProfileIcon));
                    }
                }));
    }
    
    /**
     * Single placeholder item; the -1 id gives it no id and no click listener.
     */
    public static void fillDataEmpty_Default(View view) {
        EpayFragments.fillDataEmpty(view, new Object[] {
                R.layout.item_gridded_action_01, -1, R.mipmap.ic_exclaim, R.string.label_no_data
        }, null);
    }
    
    /**
     * Placeholder item that carries the c_act_refresh id, so refreshClick can tell it apart by id.
     */
    public static void fillDataEmpty_Refresh(View view, View.OnClickListener refreshClick) {
        EpayFragments.fillDataEmpty(view, new Object[] {
                R.layout.item_gridded_action_02, R.id.c_act_refresh, R.mipmap.ic_refresh, R.string.label_no_data
        }, refreshClick);
    }
    
    /**
     * Fills view with placeholder items described by groups of four entries: layout, view id, icon
     * and title. Views that are not a ViewGroup, and arrays shorter than 4, are ignored.
     */
    public static void fillDataEmpty(View view, Object[] actionData, View.OnClickListener viewClickListener) {
        if (actionData == null || actionData.length < 4) return;
        
        if (!(view instanceof ViewGroup)) return;
        Context context = view.getContext();
        ViewGroup con = (ViewGroup) view;
        
        con.removeAllViews();
        
        int len = actionData.length;
        // Only whole groups count: 6 entries give one item, and the last two are skipped.
        for (int i = 0, step = 4; (i + step - 1) < len; i += step) {
            // A group whose layout is not an Integer is skipped. A non-Integer id counts as -1,
            // and a non-Integer icon falls back to ic_plus.
            Integer itemLayout = Safe.cast(actionData[i], Integer.class);
            if (itemLayout == null) continue;
            
            int viewID = Safe.cast(actionData[i + 1], Integer.class, -1);
            int icon = Safe.cast(actionData[i + 2], Integer.class, R.mipmap.ic_plus);
            String title = Common.resolveString(context, actionData[i + 3]);
                     
            View item = View.inflate(context, itemLayout, null);
            ImageView imgLeft = (ImageView) item.findViewById(R.id.btn_gridded_action);
            TextView lblTitle = (TextView) item.findViewById(R.id.lbl_gridded_action);
            imgLeft.setImageResource(icon);
            lblTitle.setText(title);

            // Only items with an id become clickable, and all of them share viewClickListener.
            if (viewID != -1) {
                item.setId(viewID);
                item.setOnClickListener(viewClickListener);
            }

            con.addView(item);
        }
    }
    
    /**
     * Builds the call and mail items with the fixed ids that updateContacts looks up, so this must
     * run on the container first. The items start without click listeners.
     */
    public static void initContacts(ViewGroup contactsContainer) {
        if (contactsContainer == null) return;
        
        Context context = contactsContainer.getContext();
        
        contactsContainer.removeAllViews();
        
        View actCall = View.inflate(context, R.layout.item_user_contact, null);
        View actMail = View.inflate(context, R.layout.item_user_contact, null);
        
        ImageView imgCall = (ImageView) actCall.findViewById(R.id.img_contact_pic);
        ImageView imgMail = (ImageView) actMail.findViewById(R.id.img_contact_pic);
        imgCall.setImageResource(R.mipmap.ic_call_big);
        imgMail.setImageResource(R.mipmap.ic_mail_big);
        
        TextView lblCall = (TextView) actCall.findViewById(R.id.lbl_contact_name);
        TextView lblMail = (TextView) actMail.findViewById(R.id.lbl_contact_name);
        lblCall.setText(R.string.action_contact_call);
        lblMail.setText(R.string.action_contact_mail);
        
        actCall.setId(R.id.c_act_contact_call);
        actMail.setId(R.id.c_act_contact_mail);
        
        contactsContainer.addView(actCall);
        contactsContainer.addView(actMail);
    }
    
    /**
     * Enables each contact action only when corr has a non-blank phone or email. Items missing
     * from the container are skipped, and a null corr disables both.
     */
    public static void updateContacts(ViewGroup contacts, Correspondent corr, View.OnClickListener listener) {
        if (contacts == null) return;
        
        View actCallView = contacts.findViewById(R.id.c_act_contact_call);
        View actMailView = contacts.findViewById(R.id.c_act_contact_mail);
        
        EpayImageView actCallImg = (actCallView != null) ? ((EpayImageView) actCallView.findViewById(R.id.img_contact_pic)) : (null);
        ImageView actCallImgSelected = (actCallView != null) ? ((ImageView) actCallView.findViewById(R.id.img_contact_selected)) : (null);
        EpayImageView actMailImg = (actMailView != null) ? ((EpayImageView) actMailView.findViewById(R.id.img_contact_pic)) : (null);
        ImageView actMailImgSelected = (actMailView != null) ? ((ImageView) actMailView.findViewById(R.id.img_contact_selected)) : (null);
        
        boolean canCall = false, canMail = false;
        if (corr != null) {
            String phone = corr.getPhone(), email = corr.getEmail();
            canCall = (actCallView != null) && (phone != null) && (!phone.trim().isEmpty());
            canMail = (actMailView != null) && (email != null) && (!email.trim().isEmpty());
            
            // The value is stored as the item's tag, so the shared listener can read the number or
            // address from the clicked view along with its id.
            if (canCall) actCallView.setTag(phone);
            if (canMail) actMailView.setTag(email);
        }
        
        // Enabled items get the check mark, active border, blue tint and listener. Disabled ones
        // get the gray look and lose any listener set earlier.
        if (actCallView != null) {
            if (canCall) {
                actCallImgSelected.setVisibility(View.VISIBLE);
                actCallImg.setBackgroundResource(R.drawable.border_preview_img);
                actCallImg.setImageColorResource(R.color.epayTheme_blue);
                actCallView.setOnClickListener(listener);
            } else {
                actCallImgSelected.setVisibility(View.INVISIBLE);
                actCallImg.setBackgroundResource(R.drawable.border_preview_img_disabled);
                actCallImg.setImageColorResource(R.color.epayTheme_gray);
                actCallView.setOnClickListener(null);
            }
        }
        
        if (actMailView != null) {
            if (canMail) {
                actMailImgSelected.setVisibility(View.VISIBLE);
                actMailImg.setBackgroundResource(R.drawable.border_preview_img);
                actMailImg.setImageColorResource(R.color.epayTheme_blue);
                actMailView.setOnClickListener(listener);
            } else {
                actMailImgSelected.setVisibility(View.INVISIBLE);
                actMailImg.setBackgroundResource(R.drawable.border_preview_img_disabled);
                actMailImg.setImageColorResource(R.color.epayTheme_gray);
                actMailView.setOnClickListener(null);
            }
        }
    }
    
    /**
     * Menu row with icon and label; a null colour keeps the layout's default.
     */
    public static void fillProfileMenuButton(View view, int icon, Integer iconColor, Object name, Integer nameColor) {
        if (view == null) return;
        
        Context context = view.getContext();
        
        EpayImageView imgIcon = (EpayImageView) view.findViewById(R.id.img_profile_menu_icon);
        TextView lblName = (TextView) view.findViewById(R.id.lbl_profile_menu_name);
        
        imgIcon.setImageResource(icon);
        if (iconColor != null) imgIcon.setImageColorResource(iconColor);
        lblName.setText(Common.resolveString(context, name));
        if (nameColor != null) lblName.setTextColor(ContextCompat.getColor(context, nameColor));
    }
    
    /**
     * Uses no custom error map and keeps the EBADT handling on.
     */
    public static boolean showComResponseErrorDialog(Context context, Safe.Hash resp) {
        return showComResponseErrorDialog(context, resp, null, true);
    }
    
    public static boolean showComResponseErrorDialog(Context context, Safe.Hash resp, 
                                                    Safe.Hash errMap) {
        return showComResponseErrorDialog(context, resp, errMap, true);
    }
    
    public static boolean showComResponseErrorDialog(Context context, Safe.Hash resp, 
                                                     Safe.Hash errMap, boolean useDefMap) {
        return showComResponseErrorDialog(context, resp, errMap, useDefMap, null);
    }
    
    /**
     * Returns false when context is null or the status is "OK"; every other case shows an error
     * dialog and returns true. Callers can therefore stop on true and go on with the data on
     * false.
     */
    public static boolean showComResponseErrorDialog(Context context, Safe.Hash resp, 
                                                     Safe.Hash errMap, boolean useDefMap, 
                                                     SimpleTask.Listener listener) {
        if (context == null) return false;
        
        String status, err, errm;
        
        // A missing response or an empty status is reported as a generic communication error.
        if (resp == null) {
            EpayFragments.showErrorDialog(context, R.string.error_comm_01, listener);
            return true;
        }
        
        status = resp.R("status", String.class);
        if (!Common.asBool(status)) {
            EpayFragments.showErrorDialog(context, R.string.error_comm_01, listener);
            return true;
        }
        
        if (status.contentEquals("OK")) { // comm response is valid
            return false;
        }
        
        err = resp.R("err", String.class);
        errm = resp.R("errm", String.class);
        
        // EBADT is handled only when useDefMap is set and the context is an EpayActivity; any
        // other context falls through to the normal handling.
        if (Common.asBool(err)) {
            if (useDefMap && err.contentEquals("EBADT")) { // logout on EBADT
                // The logout request runs from onFinish, so closing the dialog by back or an
                // outside touch while active also logs out. The caller's listener is not used in
                // this branch.
                final EpayActivity activity = Safe.cast(context, EpayActivity.class);
                if (activity != null) {
                    EpayFragments.showErrorDialog(context, R.string.error_comm_ver_01, 
                            new SimpleTask.Adapter() {
                                @Override
                                public void onFinish(Object... data) {
                                    activity.onEpayFragmentRequest("epayActivity.logout");
                                }
                            });
                    return true;
                }
            }
            
            if (errMap != null) {
                // The mapped value may be a resource id or text and replaces the server's errm. An
                // err with no entry in the map keeps errm as it is.
                Object err_desc = errMap.R(err);
                if (err_desc != null) {
                    errm = Common.resolveString(context, err_desc);
                }
            }
        }
        
        // A non-empty message, mapped or from the server, is shown as is.
        if (Common.asBool(errm)) {
            EpayFragments.showErrorDialog(context, errm, listener);
            return true;
        }

        // Reached when the status is not OK but no message could be found; this is logged and
        // shown as a generic communication error.
        EpayLog.error(EpayLog.Head.DEFAULT, "odd status in comm valid check [%s,%s,%s]", status, err, errm);
        EpayFragments.showErrorDialog(context, R.string.error_comm_01, listener);
        
        return true;
    }
    
}
