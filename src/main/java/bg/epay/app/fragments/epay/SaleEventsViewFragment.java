/*
 * Runs the ticket check screen for one sale event. On the first resume it loads the event from the
 * user cache, using the argument string as the key. It then shows the event header and a list of
 * its past ticket checks, and lets the user check tickets in or out by typing or scanning a code.
 * Typed and scanned codes both reach __onCodeIssueCheck, which picks a permission by the current
 * mode, posts the event id and code to that permission's URL and, on success, adds a new
 * TicketCheck to the event. mTicketInputType holds the mode, mIsDataLoading blocks all input while
 * a request runs, and mDoAnimateLast makes the row at index 0 animate once after a new check
 * arrives.
 */
package bg.epay.app.fragments.epay;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bg.epay.app.R;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.SaleEvent;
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
import java.util.Collection;
import java.util.List;

/**
 * SALE EVENTS VIEW FRAGMENT
 */
@SuppressWarnings("unused")
public class SaleEventsViewFragment extends EpayFragment
  implements View.OnClickListener
{
  /**
   * Keys of the outgoing request hash; the success callback reads the code back under the "ticket"
   * key.
   */
  public static final String KEY_SEND_TC_EVENTID = "eventid";
  public static final String KEY_SEND_TC_TICKET  = "ticket";

  /**
   * The argument's string value is not the event itself but the key looked up in
   * EpayData.User.CACHE.SALE_EVENTS.
   */
  public static final String KEY_ARG_STRING_EVENT_DATA = "saleEventsViewFragment.eventData";

  private LinearLayout mLayoutContainer;
  private LinearLayout mLayoutActions;
  private View mLayoutNoDataTicketChecks;
  private View mLayoutLoading;

  private ListView mListTicketChecks;

  /**
   * Backing list given to the list view adapter in onCreateView; _visibilityRefresh clears and
   * refills this same instance rather than replacing it, so the adapter keeps seeing the current
   * data.
   */
  private List<SaleEvent.TicketCheck> mTicketChecks;

  /**
   * Resolved only while still null, so later resumes keep the event found the first time.
   */
  private SaleEvent mSaleEvent;

  /**
   * True from sending a check request until its onFinish runnable runs on the UI thread; while
   * true, _onInput ignores every button and field action.
   */
  private boolean mIsDataLoading;
  /**
   * Holds TICKET_TYPE_CHECKIN or TICKET_TYPE_CHECKOUT and decides both the permission used and
   * which action button is highlighted.
   */
  private byte    mTicketInputType;
  /**
   * Set after each successful check and cleared by the first row bound at index 0, so at most one
   * row animates per result.
   */
  private boolean mDoAnimateLast;

  private static final byte TICKET_TYPE_CHECKIN  = 1;
  private static final byte TICKET_TYPE_CHECKOUT = 2;



  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Each new fragment instance starts idle and in check-in mode.
    mIsDataLoading = false;
    mTicketInputType = TICKET_TYPE_CHECKIN;
  }

  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  @Override
  public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup container,
                           final Bundle savedInstanceState)
  {
    final View view;
    EditText textField;

    view = layoutInflater.inflate(R.layout.fragment_sale_events_view, container, false);

    mLayoutContainer = view.findViewById(R.id.layout_sale_events_view_container);
    mLayoutActions   = view.findViewById(R.id.layout_sale_events_view_actions);
    mLayoutLoading   = view.findViewById(R.id.layout_sale_events_view_loading);

    // Content and actions stay hidden until _visibilityRefresh animates them in, and the loading
    // overlay shows only while a request runs.
    mLayoutContainer.setVisibility(View.INVISIBLE);
    mLayoutActions.setVisibility(View.INVISIBLE);
    mLayoutLoading.setVisibility(View.INVISIBLE);
    mLayoutNoDataTicketChecks  = view.findViewById(R.id.layout_sale_events_view_no_data);

    mTicketChecks = new ArrayList<>();
    mListTicketChecks = mLayoutContainer.findViewById(R.id.list_sale_events_view_last_checks);
    // The inflater is called per row with its index; the index is what lets
    // _visibilityTicketCheckRefresh animate only the row at position 0.
    EpayWidgets.dynamicListViewLoad(mListTicketChecks, mTicketChecks, R.layout.item_sale_event_ticket_check,
      new EpayWidgets.Inflater<SaleEvent.TicketCheck>()
    {
      @Override
      public void inflate(final View view, final SaleEvent.TicketCheck item,
                          final int index, final boolean isLast)
      {
        _visibilityTicketCheckRefresh(view, item, index);
      }
    });
    view.findViewById(R.id.layout_sale_events_view_last_checks).setVisibility(View.INVISIBLE);

    // Числово поле за кода на билета; етикетът на action-а се задава в _visibilityRefresh().
    textField = view.findViewById(R.id.txf_sale_events_view_ticket_input);
    EpayForms.initField_Number(textField, 32 + 32, null);
    // Any editor action is treated as submit, whatever the actionId or key event, and returning
    // true consumes it. Passing the field's own id sends it down the text-field branch of
    // _onInput, so typed submits are also blocked while loading.
    textField.setOnEditorActionListener((TextView textView, int actionId, KeyEvent keyEvent) ->
    {
      SaleEventsViewFragment.this._onInput(textView, textView.getId());
      return true;
    });

    // Only the scan button is wired here; the check-in and check-out buttons get their listener in
    // _visibilityRefresh.
    view.findViewById(R.id.btn_sale_events_view_ticket_scan).setOnClickListener(this);

    return view;
  }


  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  @Override
  public void onEpayResume()
  {
    final Bundle data;
    String dataBefore;

    super.onEpayResume();

    // The event is resolved once; if the key is missing or the cache has no entry for it,
    // mSaleEvent stays null and the error path below runs.
    if(mSaleEvent == null)
    {
      // Проверяваме прихванатите аргументи (ако има такива).
      data = this.getArguments();
      if((data != null) && !data.isEmpty())
      {
        if(data.containsKey(KEY_ARG_STRING_EVENT_DATA))
        {
          dataBefore = data.getString(KEY_ARG_STRING_EVENT_DATA);
          mSaleEvent = EpayData.User.CACHE.SALE_EVENTS.get(dataBefore);
        }
      }

      if(mSaleEvent == null)
      {
        // Logs the whole argument bundle, which may be null, then shows an error whose dismissal
        // asks the activity to finish. The early return skips the refresh, so the content never
        // becomes visible.
        EpayLog.error(EpayLog.Head.ACTION, "wrong sale event data [%s]", data);
        EpayFragments.showErrorDialog(getActivity(), R.string.error_common_no_data_01, new SimpleTask.Adapter()
        {
          @Override
          public void onFinish(final Object... args)
          {
            SaleEventsViewFragment.this.sendEpayFragmentRequest("epayActivity.finish");
          }
        });
        return;
      }
    }

    // Runs on every resume so the header, list and mode buttons reflect the event's current
    // checks.
    this._visibilityRefresh();
  }

  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  @Override
  public boolean onEpayActivityRequest(final Safe.Hash data)
  {
    boolean isMultiTab;
    String  requestType;

    // The base class gets the request first; if it reports it handled, this fragment does nothing
    // more.
    isMultiTab = super.onEpayActivityRequest(data);
    if(isMultiTab)
    {
      return true;
    }

    requestType = data.R("epayActivity.requestType", String.class);
    if(requestType == null)
    {
      return false;
    }

    switch(requestType)
    {
      // Answer to the scan started by _scanTicketCode; the scanned text comes under requestData
      // and empty results are dropped in _onScanTicketResult.
      case "epayActivity.qrScan":
        final String qrData = data.R("epayActivity.requestData", String.class);
        this._onScanTicketResult(qrData);
        return true;

      default:
        return false;
    }
  }

  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  private void _visibilityRefresh()
  {
    View actionsCheckin, actionsCheckout;
    Context fragmentContext;
    EditText textField;
    int     actionId;

    EpayFragments.fillSaleEventInfo(mLayoutContainer.findViewById(R.id.layout_sale_events_view_header),
      mSaleEvent, false, true);

    // Списъкът с последностите изпратени/въведени кодове.
    final Collection<SaleEvent.TicketCheck> ticketChecks;
    // When the event has no checks, the old entries in mTicketChecks are left as they are but the
    // list is hidden and the empty placeholder shown instead.
    ticketChecks = mSaleEvent.getTicketChecks();
    if((ticketChecks != null) && !ticketChecks.isEmpty())
    {
      mTicketChecks.clear();
      mTicketChecks.addAll(ticketChecks);

      EpayWidgets.refreshListView(mListTicketChecks);
      mListTicketChecks.setVisibility(View.VISIBLE);
      mLayoutNoDataTicketChecks.setVisibility(View.GONE);
    }
    else
    {
      EpayFragments.fillDataEmpty_Default(mLayoutNoDataTicketChecks);

      mListTicketChecks.setVisibility(View.GONE);
      mLayoutNoDataTicketChecks.setVisibility(View.VISIBLE);
    }

    fragmentContext = mLayoutActions.getContext();

    actionsCheckin  = mLayoutActions.findViewById(R.id.btn_sale_events_view_ticket_checkin);
    actionsCheckout = mLayoutActions.findViewById(R.id.btn_sale_events_view_ticket_checkout);
    textField       = mLayoutActions.findViewById(R.id.txf_sale_events_view_ticket_input);
    // Listeners are set again on every refresh; setting the same listener again only replaces it.
    actionsCheckin.setOnClickListener(this);
    actionsCheckout.setOnClickListener(this);

    // Any mode other than checkout counts as check-in. The active mode's button gets button_anchor
    // and the other gets button_status_processing, while the keyboard action label names the
    // active mode. The actionId differs, but the editor listener ignores it.
    if(mTicketInputType != TICKET_TYPE_CHECKOUT)
    {
      actionId = EditorInfo.IME_ACTION_NONE;
      textField.setImeActionLabel(fragmentContext.getString(R.string.label_checkin_01), actionId);

      actionsCheckin.setBackgroundResource(R.drawable.button_anchor);
      actionsCheckout.setBackgroundResource(R.drawable.button_status_processing);
    }
    else
    {
      actionId = EditorInfo.IME_ACTION_GO;
      textField.setImeActionLabel(fragmentContext.getString(R.string.label_checkout_01), actionId);

      actionsCheckin.setBackgroundResource(R.drawable.button_status_processing);
      actionsCheckout.setBackgroundResource(R.drawable.button_anchor);
    }

    // Накрая показваме контейнера и действията с анимация.
    EpayWidgets.accordionView(mLayoutContainer, 300);
    EpayWidgets.animateVisibility(mLayoutActions, View.VISIBLE, 0x42, 300, 200);
  }

  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  private void _visibilityTicketCheckRefresh(final View view, final SaleEvent.TicketCheck item,
                                             final int index)
  {
    // Rows with no view or no item are left unbound.
    if((view == null) || (item == null))
    {
      return;
    }

    final View          viewContainer, viewHeader, viewSeat;
    final ImageView     icon;
    final TextView      labelCheckType, labelCode, labelDate, labelInfo, labelRow, labelSeat, labelEntry;
    final Context       context;
    final String        checkStatus, checkInfo, sevtRow, sevtSeat, sevtEntry;
    String              statusLabel;
    final boolean       isRow, isSeat, isEntry, isCheckout;
    final int           backgroundResId, iconResId;
    long                checkedTime;

    viewContainer   = view.findViewById(R.id.layout_item_sale_event_ticket_check_container);
    icon            = view.findViewById(R.id.img_item_sale_event_ticket_check_icon);
    labelCode       = view.findViewById(R.id.lbl_item_sale_event_ticket_check_code);
    labelCheckType  = view.findViewById(R.id.lbl_item_sale_event_ticket_check_type);
    viewHeader      = view.findViewById(R.id.layout_item_sale_event_ticket_check_date);
    labelDate       = view.findViewById(R.id.lbl_item_sale_event_ticket_check_date);
    labelInfo       = view.findViewById(R.id.lbl_item_sale_event_ticket_check_info);
    viewSeat        = view.findViewById(R.id.layout_item_sale_event_ticket_check_seat);
    labelRow        = view.findViewById(R.id.lbl_item_sale_event_ticket_check_row);
    labelSeat       = view.findViewById(R.id.lbl_item_sale_event_ticket_check_seat);
    labelEntry      = view.findViewById(R.id.lbl_item_sale_event_ticket_check_entry);

    context         = view.getContext();
    checkStatus     = item.getStatus();
    checkInfo       = item.getStatusInfo();
    sevtRow         = item.getRow();
    sevtSeat        = item.getSeat();
    sevtEntry       = item.getEntry();

    // The checker's name is the default info text, replaced below by the status info whenever that
    // is non-empty.
    statusLabel     = item.getCheckedBy();
    checkedTime     = item.getCheckedTime();
    isCheckout      = item.isCheckout();

    labelCode.setText(item.getCode());

    // Информацията за статуса има предимство пред проверилия.
    if(Common.asBool(checkInfo))
    {
      statusLabel = checkInfo;
    }

    // Без дата на проверка се показва текущото време.
    if(checkedTime == 0)
    {
      checkedTime = Common.Date.now();
    }

    // The header block is shown when either the date or the info text has something to show, and
    // each label inside is hidden on its own when empty.
    if((checkedTime > 0) || Common.asBool(statusLabel))
    {
      if(checkedTime > 0)
      {
        labelDate.setText(Common.Date.toString(checkedTime, (byte) 1));
        labelDate.setVisibility(View.VISIBLE);
      }
      else
      {
        labelDate.setVisibility(View.GONE);
      }

      if(Common.asBool(statusLabel))
      {
        labelInfo.setText(statusLabel);
        labelInfo.setVisibility(View.VISIBLE);
      }
      else
      {
        labelInfo.setVisibility(View.GONE);
      }

      viewHeader.setVisibility(View.VISIBLE);
    }
    else
    {
      viewHeader.setVisibility(View.GONE);
    }

    // Row, seat and entry are each shown only when non-empty, and the whole seat block is hidden
    // when all three are empty.
    isRow   = Common.asBool(sevtRow);
    isSeat  = Common.asBool(sevtSeat);
    isEntry = Common.asBool(sevtEntry);
    if(isRow || isSeat || isEntry)
    {
      if(isRow)
      {
        labelRow.setText(context.getString(R.string.label_event_row_01, sevtRow));
        labelRow.setVisibility(View.VISIBLE);
      }
      else
      {
        labelRow.setVisibility(View.GONE);
      }

      if(isSeat)
      {
        labelSeat.setText(context.getString(R.string.label_event_seat_01, sevtSeat));
        labelSeat.setVisibility(View.VISIBLE);
      }
      else
      {
        labelSeat.setVisibility(View.GONE);
      }

      if(isEntry)
      {
        labelEntry.setText(context.getString(R.string.label_event_entry_01, sevtEntry));
        labelEntry.setVisibility(View.VISIBLE);
      }
      else
      {
        labelEntry.setVisibility(View.GONE);
      }

      viewSeat.setVisibility(View.VISIBLE);
    }
    else
    {
      viewSeat.setVisibility(View.GONE);
    }


    // Фон и икона според статуса на проверката.
    switch(checkStatus)
    {
      case "OK":
        backgroundResId = R.drawable.button_status_success;
        iconResId       = R.mipmap.ic_tick;
        break;

      case "PROCESSING":
        backgroundResId = R.drawable.button_status_processing;
        iconResId       = R.mipmap.ic_refresh;
        break;

      case "NOTCHECKEDIN":
        backgroundResId = R.drawable.button_status_pending;
        iconResId       = R.mipmap.ic_user_change;
        break;

      case "USED":
        backgroundResId = R.drawable.button_status_pending;
        iconResId       = R.mipmap.ic_user_change;
        break;

      case "VALID_EXPIRE":
        backgroundResId = R.drawable.button_status_pending;
        iconResId       = R.mipmap.ic_secure;
        break;

      case "NOTPAID":
        backgroundResId = R.drawable.button_status_failed;
        iconResId       = R.mipmap.ic_cancel;
        break;

      case "VALID_FUTURE":
        backgroundResId = R.drawable.button_status_processing;
        iconResId       = R.mipmap.ic_secure;
        break;

      default:
        backgroundResId = R.drawable.button_status_failed;
        iconResId       = R.mipmap.ic_cross;
        break;
    }
    viewContainer.setBackgroundResource(backgroundResId);
    icon.setImageResource(iconResId);

    // The label comes from the item's own flag, fixed when the check was made, not from the mode
    // currently selected.
    if(isCheckout)
    {
      labelCheckType.setText(R.string.label_checkout_01);
    }
    else
    {
      labelCheckType.setText(R.string.label_checkin_01);
    }

    // Анимираме последно добавената проверка.
    if(mDoAnimateLast && (index == 0))
    {
      // The flag is cleared before animating so re-bound rows at index 0 do not animate again. The
      // view is made invisible first so the fade starts from hidden.
      mDoAnimateLast = false;

      view.setVisibility(View.INVISIBLE);
      EpayWidgets.animateVisibility(view, View.VISIBLE, 68, 300, 200);
    }
  }

  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  private void _onInputTicketResult(final String code)
  {
    // A typed empty code gets an error dialog, while an empty scanned code is ignored silently in
    // _onScanTicketResult.
    if(!Common.asBool(code))
    {
      EpayFragments.showErrorDialog(getActivity(), R.string.error_common_no_data_01);
      return;
    }

    // Typed codes go through removeSpaces before the check; scanned codes are passed on unchanged.
    this.__onCodeIssueCheck(Common.Formatting.removeSpaces(code));
  }

  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  private void _scanTicketCode()
  {
    // Key/value pairs for the activity request; its result comes back asynchronously through
    // onEpayActivityRequest as "epayActivity.qrScan".
    Object[] data = {"epayActivity.requestType", "epayActivity.qrScan",
                     "epayActivity.requestData", (byte) 2};
    this.sendEpayFragmentRequest(new Safe.Hash(data));
  }

  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  private void _onScanTicketResult(final String code)
  {
    if(!Common.asBool(code))
    {
      return;
    }

    this.__onCodeIssueCheck(code);
  }

  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  private void __onCodeIssueCheck(final String code)
  {
    final UserInfo.Permission permission;
    final Safe.Hash           dataOut;
    boolean                   isCheckout;

    // The mode at send time chooses the permission name and the isCheckout flag. The callbacks
    // keep that flag, and the mode cannot change mid-request because input is blocked while
    // loading.
    if(mTicketInputType == TICKET_TYPE_CHECKOUT)
    {
      permission = EpayData.User.INFO.getPermission("checkout_event_ticket");
      isCheckout = true;
    }
    else
    {
      permission = EpayData.User.INFO.getPermission("check_event_ticket");
      isCheckout = false;
    }
    // With no permission or a disallowed one, no request is sent and mIsDataLoading is left
    // unchanged.
    if((permission == null) || !permission.isAllowed())
    {
      EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
      EpayLog.error(EpayLog.Head.ACTION, "insufficient permissions to check tickets [%s]", permission);
      return;
    }

    dataOut = new Safe.Hash();
    dataOut.W(KEY_SEND_TC_EVENTID, mSaleEvent.getPublicId());
    dataOut.W(KEY_SEND_TC_TICKET, code);


    // The overlay and the loading flag are both set on the calling thread before the request
    // starts, so a second tap is rejected at once.
    EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);

    mIsDataLoading = true;

    // The endpoint comes from the permission, so check-in and check-out may post to different
    // URLs.
    final String url = permission.getUrl();
    EpayCom.send(url, dataOut, new EpayCom.Listener<Safe.Hash>()
    {
      @Override
      public void onSuccess(final EpayCom.Request<Safe.Hash> communication)
      {
        final Safe.Hash resultData;

        // The code is read back from the request data under the "ticket" key. It is written into
        // the response as "TICKET" so the TicketCheck built from that response carries the code.
        final String code = communication.getData().R("ticket", String.class);

        resultData = communication.getResponse();
        resultData.W("TICKET", code);

        SaleEventsViewFragment.this.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            SaleEventsViewFragment.this.__onCodeIssueCheck_Result(resultData, isCheckout);
          }
        });
      }

      @Override
      public void onError(final EpayCom.Request<Safe.Hash> communication)
      {
        SaleEventsViewFragment.this.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            // A failed request adds no check; the loading state is cleared in onFinish.
            EpayFragments.showErrorDialog(SaleEventsViewFragment.this.getActivity(), SaleEventsViewFragment.this.getString(
              R.string.error_comm_02, "01"));
          }
        });
      }

      @Override
      public void onFinish(final EpayCom.Request<Safe.Hash> communication)
      {
        // The refresh here is what puts a check added by __onCodeIssueCheck_Result on screen, so
        // the success runnable must run before this one.
        SaleEventsViewFragment.this.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
            mIsDataLoading = false;
            SaleEventsViewFragment.this._visibilityRefresh();
          }
        });
      }
    }, this.getEpaySync());
  }

  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  private void __onCodeIssueCheck_Result(final Safe.Hash data, final boolean isCheckout)
  {
    final SaleEvent.TicketCheck ticketCheck;

    // Only updates the event model and the animation flag; the list is redrawn later by the
    // refresh in onFinish.
    ticketCheck = new SaleEvent.TicketCheck(data, isCheckout);
    mSaleEvent.addTicketCheck(ticketCheck);
    mDoAnimateLast = true;
  }

  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  @Override
  public void onClick(final View view)
  {
    // Every click listener in this class routes here by view id, so all of them pass through the
    // loading guard in _onInput.
    this._onInput(view, view.getId());
  }

  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  //---------------------------------------------------------------------
  private void _onInput(final View view, final int idView)
  {
    final EditText textField;
    final String   ticketCode;

    // While a request is pending, even switching between check-in and check-out is ignored.
    if(mIsDataLoading)
    {
      EpayLog.debug(EpayLog.Head.ACTION, "skip input while loading");
      return;
    }

    if(idView == R.id.btn_sale_events_view_ticket_checkin)
    {
      mTicketInputType = TICKET_TYPE_CHECKIN;
      this._visibilityRefresh();
    }
    else if(idView == R.id.btn_sale_events_view_ticket_checkout)
    {
      mTicketInputType = TICKET_TYPE_CHECKOUT;
      this._visibilityRefresh();
    }
    else if(idView == R.id.txf_sale_events_view_ticket_input)
    {
      EpayLog.debug(EpayLog.Head.ACTION, "sale event ticket input called [%s]", view);

      textField  = (EditText)view;
      ticketCode = textField.getText().toString();
      // The field is cleared before validation, so an empty or rejected code still leaves it
      // blank.
      textField.setText("");

      this._onInputTicketResult(ticketCode);
    }
    else if(idView == R.id.btn_sale_events_view_ticket_scan)
    {
      EpayLog.debug(EpayLog.Head.ACTION, "sale event ticket scan called [%s]", view);

      this._scanTicketCode();
    }
  }

}
