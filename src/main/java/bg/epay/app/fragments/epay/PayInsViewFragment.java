/*
 * Shows one payment instrument of the signed-in user and runs the actions allowed on it. The
 * instrument id comes from the fragment arguments and is resolved once against EpayData.User.INFO;
 * its type picks the layout: type 2 (micro account), type 1 (card, with or without EPCard data) or
 * any other type. For cards with EPCard data a permissions request is sent, and its loaded state
 * drives the block switch, which in turn sends block or unblock requests. Every request raises
 * mIsLoading before it is sent and lowers it in onFinish on the UI thread, then calls
 * _visibilityRefresh; while the counter is above zero the spinner shows and input is dropped.
 * Action rows store a descriptor in mLastAction, and the PIN result sent back by the activity
 * through onEpayActivityRequest resumes the pending action.
 */
package bg.epay.app.fragments.epay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import bg.epay.app.R;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.PaymentInstrument;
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
 * Listens to its own action rows, the name edit button and the block switch; the switch listener
 * is attached only while the switch is enabled.
 */
public class PayInsViewFragment
    extends
        EpayFragment
    implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * The three request types are the third element of the action descriptors below; limits and
     * supply are forwarded to the activity as requestType, while the virtual card type is handled
     * inside this fragment.
     */
    public static final String TYPE_REQUEST_EPCARD_LIMITS = "payinsViewFragment.epcardLimits";

    public static final String TYPE_REQUEST_MICRO_SUPPLY = "payinsViewFragment.microSupply";

    public static final String TYPE_REQUEST_VCARD_INFO = "payinsViewFragment.vcardInfo";

    /**
     * The same key is written by keepArguments, so a rebuilt fragment finds the instrument by the
     * same id.
     */
    public static final String KEY_ARG_STRING_PAYINS_ID = "payinsViewFragment.payinsId";

    /**
     * Count of requests in flight, not a flag: a block request that reloads permissions from its
     * own success path raises it again, and the spinner stays until every request has finished.
     */
    private int mIsLoading;

    private View mLayoutLoading;
    private View mLayoutContainer;

    /**
     * Resolved in onEpayResume and not replaced afterwards; every refresh and request reads it, so
     * it must be set before _visibilityRefresh runs.
     */
    private PaymentInstrument mPayIns;
    /**
     * Null until a permissions response has been parsed, and set back to null when each reload
     * starts, so the switch shows its locked state while loading.
     */
    private PaymentInstrument.UserPermissions mPermissions;

    /**
     * Action descriptors shown as rows; filled only while empty, so the rows are inflated once and
     * later refreshes leave them alone.
     */
    private List<Object[]> mActions;

    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        // onCreate resets all state, so a new instance starts with no instrument, no pending
        // action and no cached card details.
        mIsLoading = 0;

        mPayIns = null;
        mPermissions = null;

        mActions = new ArrayList<>();

        mLastAction = null;
        mLastVCardInfoFlow = null;
    }

    @Override
    protected Bundle keepArguments() {
        // Returns no arguments until the instrument is resolved.
        if (mPayIns == null) return null;
        Bundle kept = new Bundle();
        kept.putString(KEY_ARG_STRING_PAYINS_ID, mPayIns.getId());
        return kept;
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
    {
        View viewHeadContainer = pInflater.inflate(R.layout.fragment_payins_view, pContainer, false);

        mLayoutLoading = viewHeadContainer.findViewById(R.id.layout_payins_view_loading);
        // The spinner starts hidden; _visibilityRefresh shows it when a load begins.
        mLayoutLoading.setVisibility(View.GONE);

        mLayoutContainer = viewHeadContainer.findViewById(R.id.layout_payins_view_container);
        // INVISIBLE rather than GONE, so the content keeps its place until the first refresh after
        // data fills it.
        mLayoutContainer.setVisibility(View.INVISIBLE);

        return viewHeadContainer;
    }

    @Override
    public void onEpayResume()
    {
        super.onEpayResume();
        // Resolution and the first load happen only once; later resumes only redraw.
        if (mPayIns == null)
        {
            Bundle bundleArguments = getArguments();
            // Without arguments there is no instrument to show, so the activity is asked to finish
            // instead of drawing an empty screen.
            if (bundleArguments == null || bundleArguments.isEmpty())
            {
                EpayLog.error(EpayLog.Head.ACTION, "payinsview called with not arguments!");

                sendEpayFragmentRequest("epayActivity.finish");

                return;
            }

            String inputPayinsId = bundleArguments.getString(KEY_ARG_STRING_PAYINS_ID);
            // The arguments are cleared once read; from here on the instrument lives in mPayIns
            // and keepArguments supplies the id.
            bundleArguments.clear();

            mPayIns = EpayData.User.INFO.findPaymentInstrument(inputPayinsId);
            if (mPayIns == null)
            {
                EpayLog.error(EpayLog.Head.ACTION, "payinsview cannot find payins [%s]", inputPayinsId);

                sendEpayFragmentRequest("epayActivity.finish");

                return;
            }

            // May start the permissions request, which raises mIsLoading, so the refresh below
            // shows the spinner rather than a half-loaded card.
            _loadData();
        }

        _visibilityRefresh();
    }

    @Override
    public void onEpayPause()
    {
        super.onEpayPause();
    }

    @Override
    public boolean onEpayActivityRequest(Safe.Hash pResponseData)
    {
        // The base class gets the request first; anything it handles stops here.
        if (super.onEpayActivityRequest(pResponseData)) return true;

        String inputType = pResponseData.R("epayActivity.requestType", String.class);
        if (inputType == null) return false;

        switch (inputType)
        {
            case "epayActivity.inputPin":
            {
                // A PIN result with no pending action is still consumed but ignored. A missing
                // result defaults to 0, the value of Activity.RESULT_CANCELED, so the confirm step
                // then drops the pending action.
                if (mLastAction != null)
                {
                    _input_PayinsAction_Confirm(
                        pResponseData.R("epayActivity.requestResult", Integer.class, 0).intValue()
                    );
                }
                return true;
            }
            default: return false;
        }
    }

    /**
     * While loading only the spinner is shown and the content is left as it was; every view is
     * rebuilt from mPayIns and mPermissions only when the counter is back to zero.
     */
    private void _visibilityRefresh()
    {
        if (mIsLoading > 0)
        {
            EpayWidgets.animateVisibility(
                mLayoutLoading, View.VISIBLE, 32, 300
            );
            return;
        }
        else
        {
            EpayWidgets.animateVisibility(
                mLayoutLoading, View.GONE, 32, 300
            );

            Context context = getActivity();

            View viewName = mLayoutContainer.findViewById(R.id.layout_payins_view_name);
            View viewAccount = mLayoutContainer.findViewById(R.id.layout_payins_view_account);
            View viewStatus = mLayoutContainer.findViewById(R.id.layout_payins_view_status);
            LinearLayout layoutActions = (LinearLayout)mLayoutContainer.findViewById(
                R.id.layout_payins_view_actions
            );

            View btnEditName = viewName.findViewById(R.id.btn_payins_view_name_edit);
            Switch switchBlock = (Switch)viewStatus.findViewById(R.id.switch_payins_view_blocked);
            // Type 2 shows name, IBAN and the supply action; type 1 shows the card layout; any
            // other type shows just the account block.
            switch (mPayIns.getType())
            {
                // micro account
                case 2:
                {
                    viewName.setVisibility(View.VISIBLE);
                    btnEditName.setOnClickListener(this);
                    _visibilityRefresh_EditName(
                        viewName,
                        mPayIns.getName(),
                        context.getString(R.string.payins_type_microaccount),
                        null, null
                    );

                    viewAccount.setVisibility(View.VISIBLE);
                    // The formatted IBAN is shown as the primary line, and the copy source is the
                    // IBAN with its spaces removed, so a long press copies the compact form.
                    _visibilityRefresh_Account(
                        viewAccount,
                        Common.Formatting.formatIban(mPayIns.getIBAN()),
                        null,
                        mPayIns.getCurrency(),
                        Common.Formatting.removeSpaces(mPayIns.getIBAN())
                    );

                    viewStatus.setVisibility(View.GONE);
                    // Each branch that hides the switch also removes its listener, so no stale
                    // callback can fire on a hidden switch.
                    switchBlock.setOnCheckedChangeListener(null);

                    layoutActions.setVisibility(View.VISIBLE);
                    if (mActions.isEmpty())
                    {
                        mActions.add(_ACTION_SUPPLY);

                        _visibilityRefresh_Actions(context, layoutActions, mActions, this);
                    }

                } break;
                // card
                case 1:
                {
                    viewName.setVisibility(View.VISIBLE);
                    btnEditName.setOnClickListener(this);

                    PaymentInstrument.EPCard epcard = mPayIns.getEPCardData();
                    // A card without EPCard data has no permissions loaded and no actions; only
                    // its name, expiry and, if it has one, currency are shown.
                    if (epcard == null)
                    {
                        _visibilityRefresh_EditName(
                            viewName,
                            mPayIns.getName(),
                            context.getString(R.string.payins_type_card),
                            null,
                            mPayIns.getExpires()
                        );

                        String cur = mPayIns.getCurrency();
                        if (cur == null) viewAccount.setVisibility(View.GONE);
                        else
                        {
                            viewAccount.setVisibility(View.VISIBLE);
                            _visibilityRefresh_Account(
                                viewAccount,
                                null, null,
                                cur, null
                            );
                        }

                        viewStatus.setVisibility(View.GONE);
                        switchBlock.setOnCheckedChangeListener(null);

                        layoutActions.setVisibility(View.GONE);

                        break;
                    }
                    else
                    {
                        _visibilityRefresh_EditName(
                            viewName,
                            mPayIns.getName(),
                            epcard.getTypeDescription(),
                            epcard.getDescription(),
                            mPayIns.getExpires()
                        );

                        // The account block shows the micro account that funds the card; when that
                        // id finds nothing, the card's own name, IBAN and currency are used
                        // instead.
                        PaymentInstrument fundingPayins = EpayData.User.INFO.findPaymentInstrument(
                            epcard.getMicroId()
                        );
                        if (fundingPayins == null) fundingPayins = mPayIns;

                        viewAccount.setVisibility(View.VISIBLE);
                        _visibilityRefresh_Account(
                            viewAccount,
                            fundingPayins.getName(),
                            Common.Formatting.formatIban(fundingPayins.getIBAN()),
                            fundingPayins.getCurrency(),
                            Common.Formatting.removeSpaces(fundingPayins.getIBAN())
                        );

                        viewStatus.setVisibility(View.VISIBLE);

                        // without loaded permissions or for an expired card the switch is locked
                        byte blockStatus = mPermissions != null && !mPayIns.isExpired() ?
                            mPermissions.getState() : 3
                        ;
                        // The listener is removed before setChecked, so redrawing the switch never
                        // fires onCheckedChanged and sends a block request; it is attached again
                        // only for states 0 and 1.
                        switchBlock.setOnCheckedChangeListener(null);
                        switch (blockStatus)
                        {
                            // unblocked
                            case 0:
                            {
                                switchBlock.setEnabled(true);
                                switchBlock.setChecked(false);
                                switchBlock.setOnCheckedChangeListener(this);
                            } break;
                            // blocked
                            case 1:
                            {
                                switchBlock.setEnabled(true);
                                switchBlock.setChecked(true);
                                switchBlock.setOnCheckedChangeListener(this);
                            } break;
                            default:
                            {
                                // Any state other than 0 or 1, including the forced 3, leaves the
                                // switch disabled and with no listener.
                                switchBlock.setEnabled(false);
                                switchBlock.setChecked(true);
                            }
                        }

                        layoutActions.setVisibility(View.VISIBLE);
                        if (mActions.isEmpty())
                        {
                            mActions.add(_ACTION_LIMITS);
                            // A virtual card gets two rows, limits and card details; any other
                            // card gets only limits.
                            if (epcard.isVirtual()) mActions.add(_ACTION_VCARD);

                            _visibilityRefresh_Actions(context, layoutActions, mActions, this);
                        }
                    }
                } break;
                default:
                {
                    viewName.setVisibility(View.GONE);
                    btnEditName.setOnClickListener(null);

                    viewAccount.setVisibility(View.VISIBLE);
                    _visibilityRefresh_Account(
                        viewAccount,
                        mPayIns.getName(),
                        mPayIns.getIBAN(),
                        mPayIns.getCurrency(),
                        mPayIns.getIBAN()
                    );

                    viewStatus.setVisibility(View.GONE);
                    switchBlock.setOnCheckedChangeListener(null);

                    layoutActions.setVisibility(View.GONE);
                }
            }

            // Runs at the end of every refresh that is not blocked by loading.
            EpayWidgets.accordionView((ViewGroup)mLayoutContainer, 300);
        }
    }

    /**
     * Descriptor layout: [0] icon resource, [1] title resource, [2] request type; the row builder
     * reads 0 and 1, the action handlers read 2. The arrays are static, so every instance of this
     * fragment shares the same objects.
     */
    private static final Object[] _ACTION_LIMITS
        = new Object[] { R.mipmap.ic_sent,
        R.string.label_epcard_limits_01,
        TYPE_REQUEST_EPCARD_LIMITS };
    private static final Object[] _ACTION_SUPPLY
        = new Object[] { R.mipmap.ic_request,
        R.string.nav_supply_micro,
        TYPE_REQUEST_MICRO_SUPPLY};
    private static final Object[] _ACTION_VCARD
        = new Object[] { R.mipmap.ic_secure,
        R.string.action_virtual_card_info_01,
        TYPE_REQUEST_VCARD_INFO };
    /**
     * Rebuilds all rows from the list. Each row's tag is its descriptor, which is how onClick
     * tells action rows from the name button.
     */
    private static void _visibilityRefresh_Actions(Context pContext,
                                                   LinearLayout pLayoutActions,
                                                   List<Object[]> pActions,
                                                   View.OnClickListener pCallbackClick)
    {
        pLayoutActions.removeAllViews();
        for (Object[] action : pActions)
        {
            int resImage = (Integer)action[0];
            Integer resTitle = (Integer)action[1];

            View actionItem = View.inflate(pContext, R.layout.item_profile_menu, null);
            EpayFragments.fillProfileMenuButton(
                actionItem, resImage, null, resTitle, null
            );
            actionItem.setTag(action);
            actionItem.setOnClickListener(pCallbackClick);

            View baseActionItem = View.inflate(pContext, R.layout.item_container_01, null);
            FrameLayout layoutContainer = (FrameLayout)baseActionItem.findViewById(R.id.layout_item_container);
            layoutContainer.addView(actionItem);
            // Lets the wrapper take on the pressed and focused states of the row inside it.
            layoutContainer.setAddStatesFromChildren(true);

            pLayoutActions.addView(baseActionItem);
        }
    }

    /**
     * Null subtitle, second subtitle or expiry each show the shared empty placeholder; the expiry
     * is a long passed to Common.Date.toString with format code 2.
     */
    private static void _visibilityRefresh_EditName(View pLayoutName,
                                                    String pName,
                                                    String pSubTitle,
                                                    String pSubTitleSub,
                                                    Long pExpires)
    {
        TextView lblName = (TextView)pLayoutName.findViewById(R.id.lbl_payins_view_name);
        TextView lblSubTitle = (TextView)pLayoutName.findViewById(R.id.lbl_payins_view_name_product);
        TextView lblSubTitleSub = (TextView)pLayoutName.findViewById(R.id.lbl_payins_view_name_ref);
        TextView lblExpires = (TextView)pLayoutName.findViewById(R.id.lbl_payins_view_name_expd);

        lblName.setText(pName);

        if (pSubTitle == null) lblSubTitle.setText(R.string.empty_value_01);
        else lblSubTitle.setText(pSubTitle);

        if (pSubTitleSub == null) lblSubTitleSub.setText(R.string.empty_value_01);
        else lblSubTitleSub.setText(pSubTitleSub);

        if (pExpires == null) lblExpires.setText(R.string.empty_value_01);
        else lblExpires.setText(Common.Date.toString(pExpires.longValue(), (byte)2));
    }

    /**
     * Fills the account block. For example, the micro account call passes no second line, so that
     * label is made INVISIBLE and keeps its space, while a null currency hides the currency block
     * with GONE.
     */
    private static void _visibilityRefresh_Account(View pLayoutAccount,
                                                   String pName,
                                                   String pIban,
                                                   String pCurrency,
                                                   String pCopySource)
    {
        final Context context = pLayoutAccount.getContext();

        TextView lblNamePrimary = (TextView)pLayoutAccount.findViewById(R.id.lbl_payins_view_account);
        TextView lblNameSecondary = (TextView)pLayoutAccount.findViewById(R.id.lbl_payins_view_account_sub);

        // Long press copies only when the copy source passes Common.asBool; otherwise long clicks
        // are turned off on both labels, so a listener left from an earlier refresh does not fire.
        if (Common.asBool(pCopySource))
        {
            View.OnLongClickListener copyListener = v -> {
                Common.copyToClipboard(context, pCopySource, "Account");
                Toast.makeText(
                    context,
                    context.getString(R.string.message_copied_to_clipboard_02, pCopySource),
                    Toast.LENGTH_SHORT
                ).show();
                return true;
            };
            lblNamePrimary.setOnLongClickListener(copyListener);
            lblNameSecondary.setOnLongClickListener(copyListener);
        }
        else
        {
            lblNamePrimary.setLongClickable(false);
            lblNameSecondary.setLongClickable(false);
        }

        if (pName == null) lblNamePrimary.setText(R.string.empty_value_01);
        else lblNamePrimary.setText(pName);

        if (pIban == null) lblNameSecondary.setVisibility(View.INVISIBLE);
        else
        {
            lblNameSecondary.setText(pIban);
            lblNameSecondary.setVisibility(View.VISIBLE);
        }

        View layoutCurrency = pLayoutAccount.findViewById(R.id.layout_payins_view_account_currency);
        if (pCurrency == null) layoutCurrency.setVisibility(View.GONE);
        else
        {
            layoutCurrency.setVisibility(View.VISIBLE);
            TextView lblCurrency = (TextView)layoutCurrency.findViewById(R.id.lbl_payins_view_currency);
            lblCurrency.setText(Common.Currency.toString(context, pCurrency));
        }
    }

    /**
     * The request is chosen from the loaded state, not from the switch position: state 0 sends a
     * block, states 2 to 4 are logged and ignored, and any other value, such as 1, sends an
     * unblock. Both send the instrument id with all set to 1.
     */
    private void _input_StatusBlock()
    {
        if (mPermissions == null)
        {
            // Without loaded permissions the state is unknown, so no request is sent; the caller's
            // refresh puts the switch back.
            return; // not loaded yet
        }

        byte desiredStatus = mPermissions.getState();
        String payinsId = mPayIns.getId();
        UserInfo.Permission permission;
        boolean isBlockRequest;
        Safe.Hash data;
        switch (desiredStatus)
        {
            // unblocked
            case 0:
            {
                EpayLog.debug(EpayLog.Head.ACTION, "calling block on payins %s", payinsId);

                permission = EpayData.User.INFO.getPermission("epcard_block");
                isBlockRequest = true;
                data = new Safe.Hash();
                data.W("id", payinsId);
                data.W("all", 1);
            } break;
            case 2:
            case 3:
            case 4:
            {
                EpayLog.error(EpayLog.Head.ACTION, "bogus state - block issued on payins in improper state %s", payinsId, desiredStatus);

                return;
            }
            default:
            {
                EpayLog.debug(EpayLog.Head.ACTION, "calling unblock on payins %s", payinsId);

                permission = EpayData.User.INFO.getPermission("epcard_unblock");
                isBlockRequest = false;
                data = new Safe.Hash();
                data.W("id", payinsId);
                data.W("all", 1);
            }
        }

        // When the permission is missing or denied, only an error dialog is shown and the caller's
        // refresh redraws the switch from the unchanged state.
        if (permission == null || !permission.isAllowed())
        {
            EpayFragments.showErrorDialog(
                getActivity(), R.string.error_permission_01
            );
            return;
        }

        mIsLoading++;
        EpayCom.send(
            permission.getUrl(),
            data,
            new EpayCom.Listener<Safe.Hash>() {
                @Override
                public void onSuccess(EpayCom.Request<Safe.Hash> pRequest) {
                    Safe.Hash response = pRequest.getResponse();
                    // On an error response no reload happens, so the refresh in onFinish puts the
                    // switch back to the state loaded before the toggle.
                    if (EpayFragments.showComResponseErrorDialog(getActivity(), response)) return;

                    runOnUiThread(() -> {
                        EpayFragments.showSuccessDialog(
                            getActivity(),
                            isBlockRequest ?
                                R.string.message_epcard_block_success_01 :
                                R.string.message_epcard_unblock_success_01);
                        // Reloading permissions clears mPermissions and raises the counter again,
                        // so the switch stays locked until the new state arrives.
                        _loadData_Permissions();
                    });
                }

                @Override
                public void onError(EpayCom.Request<Safe.Hash> pRequest) {
                    runOnUiThread(() -> EpayFragments.showErrorDialog(
                        getActivity(), R.string.error_comm_01
                    ));
                }

                @Override
                public void onFinish(EpayCom.Request<Safe.Hash> pRequest) {
                    runOnUiThread(() ->
                    {
                        mIsLoading--;
                        _visibilityRefresh();
                    });
                }
            },
            getEpaySync()
        );

    }

    private void _loadData()
    {
        // Skipped while any request runs.
        if (mIsLoading > 0) return;

        // Only cards with EPCard data have a block state, so other instruments need no request.
        if (mPayIns.getEPCardData() != null)
        {
            _loadData_Permissions();
        }
    }

    private void _loadData_Permissions()
    {
        UserInfo.Permission permission = EpayData.User.INFO.getPermission(
            "epcard_permissions"
        );
        if (permission == null || !permission.isAllowed())
        {
            EpayFragments.showErrorDialog(
                getActivity(), R.string.error_permission_01
            );
            return;
        }

        mIsLoading++;
        // Cleared before sending, so an error leaves the switch disabled rather than showing the
        // previous state.
        mPermissions = null;

        Safe.Hash dataParameters = new Safe.Hash();
        dataParameters.W("id", mPayIns.getId());

        // The request is built by hand so that method and media can be set, here both to code 1.
        EpayCom.Request<Safe.Hash> request = new EpayCom.Request<>(Safe.Hash.class);
        request.setUrl(permission.getUrl());
        request.setMethod((byte)1);
        request.setMedia((byte)1);
        request.setData(dataParameters);
        request.setSync(getEpaySync());
        request.setListener(new EpayCom.Listener<Safe.Hash>() {
            @Override public void onSuccess(EpayCom.Request<Safe.Hash> pRequest)
            {
                Safe.Hash response = pRequest.getResponse();
                if (EpayFragments.showComResponseErrorDialog(getActivity(), response)) return;

                // Only a response without error gets here; the state is read in the refresh that
                // onFinish runs.
                mPermissions = new PaymentInstrument.UserPermissions(response);
            }

            @Override public void onError(EpayCom.Request<Safe.Hash> pRequest)
            {
                runOnUiThread(() -> EpayFragments.showErrorDialog(getActivity(), R.string.error_comm_01));
            }

            @Override public void onFinish(EpayCom.Request<Safe.Hash> pRequest)
            {
                runOnUiThread(() ->
                {
                    mIsLoading--;
                    _visibilityRefresh();
                });
            }
        });
        EpayCom.send(request);
    }

    private void _input_PayinsAction(Object pInput)
    {
        // A tag that does not parse as an array is ignored.
        Object[] inputAction = Safe.parse(pInput, Object[].class);
        if (inputAction == null) return;

        // Kept before branching, so the PIN result handled in onEpayActivityRequest knows which
        // action it confirms.
        mLastAction = inputAction;

        String type = (String)inputAction[2];
        switch (type)
        {
            case TYPE_REQUEST_VCARD_INFO:
            {
                // the card details are fetched only after a pin confirmation
                if (mLastVCardInfoFlow == null) sendEpayFragmentRequest("epayActivity.inputPin");
                else _input_PayinsAction_VCardInfo_Show();
            } break;
            default:
            {
                // Actions that need no PIN go straight to confirmation with RESULT_OK.
                _input_PayinsAction_Confirm(Activity.RESULT_OK);
            }
        }
    }

    /**
     * pResult is the PIN screen result, or RESULT_OK passed directly for actions without a PIN.
     */
    private void _input_PayinsAction_Confirm(int pResult)
    {
        // A cancelled or failed PIN drops the pending action, so a later PIN result is ignored.
        if (pResult != Activity.RESULT_OK)
        {
            mLastAction = null;
            return;
        }

        String type = (String)mLastAction[2];
        // Cleared before dispatch, so each confirmation runs its action at most once.
        mLastAction = null;
        switch (type)
        {
            case TYPE_REQUEST_VCARD_INFO:
            {
                _input_PayinsAction_VCardInfo_Flow();
            } break;
            default:
            {
                // Other actions are handed to the activity as a request carrying the type and the
                // instrument id; for example the limits row sends TYPE_REQUEST_EPCARD_LIMITS with
                // the card id.
                Safe.Hash request = new Safe.Hash(new Object[] {
                    "epayActivity.requestType", type,
                    "epayActivity.requestData", mPayIns.getId()
                });
                sendEpayFragmentRequest(request);
            }
        }
    }

    /**
     * Fetches the virtual card number and CVC for the instrument id; it runs only after a
     * confirmed PIN.
     */
    private void _input_PayinsAction_VCardInfo_Flow()
    {
        UserInfo.Permission permission = EpayData.User.INFO.getPermission(
            "virtual_card_info"
        );
        if (permission == null || !permission.isAllowed())
        {
            EpayFragments.showErrorDialog(
                getActivity(), R.string.error_permission_01
            );
            return;
        }

        Safe.Hash dataAdmission = new Safe.Hash();
        dataAdmission.W("id", mPayIns.getId());

        mIsLoading++;
        EpayCom.send(
            permission.getUrl(),
            dataAdmission,
            new EpayCom.Listener<Safe.Hash>()
            {
                @Override
                public void onSuccess(EpayCom.Request<Safe.Hash> pRequest)
                {
                    runOnUiThread(() -> {
                        Safe.Hash response = pRequest.getResponse();
                        // Unlike the other handlers, the response check runs inside the UI thread
                        // block, and on an error response the cache stays null, so the next tap
                        // asks for the PIN again.
                        if (EpayFragments.showComResponseErrorDialog(getActivity(), response)) return;

                        // Either field may be null when the response lacks it; the show step
                        // replaces null or empty values with a placeholder.
                        mLastVCardInfoFlow = new String[2];
                        mLastVCardInfoFlow[0] = response.R("CARD_NO", String.class);
                        mLastVCardInfoFlow[1] = response.R("CVC", String.class);

                        _input_PayinsAction_VCardInfo_Show();
                    });
                }

                @Override
                public void onError(EpayCom.Request<Safe.Hash> pRequest) {
                    runOnUiThread(() ->
                    {
                        EpayFragments.showErrorDialog(
                            getActivity(), R.string.error_comm_01
                        );
                    });
                }

                @Override
                public void onFinish(EpayCom.Request<Safe.Hash> pRequest) {
                    runOnUiThread(() ->
                    {
                        mIsLoading--;
                        _visibilityRefresh();
                    });
                }
            },
            getEpaySync()
        );
    }

    /**
     * Index 0 holds the card number and index 1 the CVC; null until the first successful fetch,
     * and reset only in onCreate.
     */
    private String[] mLastVCardInfoFlow;

    private void _input_PayinsAction_VCardInfo_Show()
    {
        final Context context = getActivity();
        // A non-empty number is passed to Common.Formatting.formatSpaceN with 4 for display, while
        // a long press copies the raw value from the cache.
        final String cardNumber = mLastVCardInfoFlow[0] != null && !mLastVCardInfoFlow[0].isEmpty() ?
            Common.Formatting.formatSpaceN(mLastVCardInfoFlow[0], 4) : context.getString(R.string.empty_value_01);
        final String cvcNumber = mLastVCardInfoFlow[1] != null && !mLastVCardInfoFlow[1].isEmpty() ?
            mLastVCardInfoFlow[1] : context.getString(R.string.empty_value_01);

        EpayFragments.showMainDialog(
            context,
            pContext ->
            {
                View layout = View.inflate(pContext, R.layout.dialog_view_01, null);
                LinearLayout layoutContainer = (LinearLayout)layout.findViewById(
                    R.id.layout_dialog_view_container
                );
                layoutContainer.removeAllViews();

                View rowCardNo = View.inflate(pContext, R.layout.item_view_row_01, null);
                TextView lblCardNoTitle = (TextView)rowCardNo.findViewById(R.id.lbl_view_row_label);
                TextView lblCardNoValue = (TextView)rowCardNo.findViewById(R.id.lbl_view_row_value);

                lblCardNoTitle.setText(pContext.getString(R.string.label_cardno_01));
                lblCardNoValue.setText(cardNumber);

                // Only the card number row can be copied; the CVC row has no long press listener.
                rowCardNo.setOnLongClickListener(v -> {
                    Common.copyToClipboard(pContext, mLastVCardInfoFlow[0], "Card Number");
                    Toast.makeText(pContext, R.string.message_copied_to_clipboard_01, Toast.LENGTH_SHORT).show();
                    return true;
                });
                layoutContainer.addView(rowCardNo);

                View rowCVC = View.inflate(pContext, R.layout.item_view_row_01, null);
                TextView lblCVCTitle = (TextView)rowCVC.findViewById(R.id.lbl_view_row_label);
                TextView lblCVCValue = (TextView)rowCVC.findViewById(R.id.lbl_view_row_value);

                lblCVCTitle.setText(pContext.getString(R.string.label_cvc_01));
                lblCVCValue.setText(cvcNumber);

                layoutContainer.addView(rowCVC);

                return layout;
            },
            null,
            null,
            null,
            true
        );

    }

    /**
     * Opens a dialog with one text field prefilled with the current name; the adapter receives the
     * dialog as its first parameter, and the save action passes the field text on.
     */
    private void _input_NameEdit()
    {
        EpayFragments.showMainDialog(
            getActivity(),
            pContext -> {
                View layoutContent = View.inflate(pContext, R.layout.dialog_single_input_01, null);

                TextView lblInputTitle = (TextView)layoutContent.findViewById(R.id.lbl_dialog_input_title);
                EditText txfInputField = (EditText)layoutContent.findViewById(R.id.txf_dialog_input_field);

                lblInputTitle.setText(R.string.label_name_01);
                lblInputTitle.setSingleLine(false);
                txfInputField.setHint(R.string.label_name_01);
                txfInputField.setText(mPayIns.getName());
                // The whole name is selected on focus, so typing replaces it.
                txfInputField.setSelectAllOnFocus(true);

                return layoutContent;
            },
            R.string.action_save,
            R.string.action_cancel_01,
            new SimpleTask.Adapter() {
                @Override
                public void onStart(Object... pParameters) {
                    Dialog dialog = (Dialog)pParameters[0];
                    EditText txfInputName = (EditText)dialog.findViewById(R.id.txf_dialog_input_field);
                    // The keyboard is opened when the dialog starts, so the field can be typed
                    // into at once.
                    EpayWidgets.showSoftKeyboard(txfInputName, 300);
                }

                @Override
                public void onSuccess(Object... pParameters) {
                    Dialog dialog = (Dialog)pParameters[0];
                    EditText txfInputName = (EditText)dialog.findViewById(R.id.txf_dialog_input_field);
                    _input_NameEdit_continue(txfInputName.getText().toString());
                }
            },
            false
        );
    }

    /**
     * Checks run in order: an unchanged name is skipped without a message, then an empty name and
     * a name over 64 characters each show the invalid name error. For example, 64 characters pass
     * and 65 are rejected.
     */
    private void _input_NameEdit_continue(String pNewName)
    {
        String oldName = mPayIns.getName();
        if (Common.Validation.isSame(pNewName, oldName))
        {
            EpayLog.debug(EpayLog.Head.ACTION,
                "name edit with same name - skip - [%s] -> [%s]", oldName, pNewName
            );
            return;
        }

        Activity activity = getActivity();
        if (!Common.asBool(pNewName))
        {
            EpayFragments.showErrorDialog(
                activity,
                R.string.error_common_invalid_name_01
            );
            return;
        }

        if (pNewName.length() > 64)
        {
            EpayFragments.showErrorDialog(
                activity,
                R.string.error_common_invalid_name_01
            );
            return;
        }

        UserInfo.Permission permission = EpayData.User.INFO.getPermission(
            "epcard_name_save"
        );
        if (permission == null || !permission.isAllowed())
        {
            EpayFragments.showErrorDialog(
                getActivity(), R.string.error_permission_01
            );
            return;
        }

        Safe.Hash data = new Safe.Hash();
        data.W("id", mPayIns.getId());
        // The id and the new name are sent; the local copy of the name changes only after a
        // successful response.
        data.W("name", pNewName);

        mIsLoading++;
        EpayCom.send(
            permission.getUrl(),
            data,
            new EpayCom.Listener<Safe.Hash>(){
                @Override
                public void onSuccess(EpayCom.Request<Safe.Hash> pRequest) {
                    Safe.Hash response = pRequest.getResponse();
                    if (EpayFragments.showComResponseErrorDialog(getActivity(), response)) return;

                    runOnUiThread(() -> {
                        EpayFragments.showSuccessDialog(
                            getActivity(),
                            R.string.message_epcard_name_save_01
                        );
                        // The name is changed locally on success, and the onFinish refresh redraws
                        // the label.
                        mPayIns.setName(pNewName);
                    });
                }

                @Override
                public void onError(EpayCom.Request<Safe.Hash> pRequest) {
                    runOnUiThread(() -> EpayFragments.showErrorDialog(
                        getActivity(), R.string.error_comm_01
                    ));
                }

                @Override
                public void onFinish(EpayCom.Request<Safe.Hash> pRequest) {
                    runOnUiThread(() ->
                    {
                        mIsLoading--;
                        _visibilityRefresh();
                    });
                }
            },
            getEpaySync()
        );
    }

    /**
     * Descriptor of the action waiting for confirmation; null when none is pending.
     */
    private Object[] mLastAction;

    @Override
    public void onClick(View pView)
    {
        _onInput(pView, pView.getId(), pView.getTag());
    }

    private void _onInput(View pView, int pViewId, Object pViewTag)
    {
        // Taps are dropped while any request runs, so two requests are never started from one
        // screen at once.
        if (mIsLoading > 0)
        {
            EpayLog.warning(EpayLog.Head.ACTION, "input dropped while loading in %s", this);
            return;
        }

        // Only action rows carry a tag, so a tag means an action row and the name button is
        // matched by id.
        if (pViewTag != null)
        {
            _input_PayinsAction(pViewTag);
        }
        else if (pViewId == R.id.btn_payins_view_name_edit)
        {
            _input_NameEdit();
        }

        // Redraws after every accepted tap, so a request started here shows the spinner at once.
        _visibilityRefresh();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // isChecked is not used; the request depends on the loaded state and is not sent while
        // another request runs, and the refresh redraws the switch when no request was started.
        if (mIsLoading == 0) _input_StatusBlock();
        _visibilityRefresh();
    }
}
