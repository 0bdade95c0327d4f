/*
 * Shows a home screen of up to four shortcut cards, each tied to a navigation target, and on every
 * resume decides whether to redirect elsewhere before building it. A resume first checks the
 * special operator redirect and then the pending redirect values in EpayData.User.TEMP. Otherwise
 * it lays out the cards from the saved settings string, animates them in, fetches badge counts,
 * shows system messages and checks for pending approver confirmations. The NAV_DATA table ties
 * together the settings key, the badge count index and the Navigation target; parsing,
 * serialising, the customize dialog and badge assignment all depend on it. A long click opens a
 * dialog that rewrites the saved string and rebuilds the cards, and a click asks the hosting
 * activity to navigate.
 */
package bg.epay.app.fragments.epay;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import bg.epay.app.R;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.ApproverConfirm;
import bg.epay.app.data.epay.Paylogin;
import bg.epay.app.data.epay.SystemMessage;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayForms;
import bg.epay.app.widgets.EpayImageView;
import bg.epay.app.widgets.EpayWidgets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as both click and long-click listener for every card button, registered on each one in
 * _initCard.
 */
@SuppressWarnings("RedundantSuppression")
public class HomeFragment extends EpayFragment implements View.OnClickListener, View.OnLongClickListener {

  /**
   * Keys read from EpayData.User.TEMP on resume, tried in this order: 10-digit code, termpay5
   * reference, paylogin object; the first non-null value is sent as a redirect and ends the
   * resume.
   */
  public  static final String KEY_TEMP_STRING_10DIGIT_CODE = "homeFragment.redirect.code10d";
  public  static final String KEY_TEMP_STRING_TERMPAY5_REF = "homeFragment.redirect.termpay5";
  public  static final String KEY_TEMP_OBJECT_PAYLOGIN     = "homeFragment.redirect.paylogin";

  /** @noinspection DeprecatedIsStillUsed, MissingDeprecatedAnnotation*/
  @Deprecated
  public  static final String KEY_TEMP_BOOLEAN_APPROVER    = "homeFragment.redirect.approver";

  /**
   * Request types sent to the hosting activity under "epayActivity.requestType"; the approver
   * dialog type is sent as a bare string with no data.
   */
  public  static final String TYPE_REQUEST_SHOW_APPROVER_DIALOG = "homeFragment.showApproverDialog";
  public  static final String TYPE_REQUEST_REDIRECT_10DIGITS    = "homeFragment.redirectCode10d";
  public  static final String TYPE_REQUEST_REDIRECT_PAYLOGIN    = "homeFragment.redirectPaylogin";
  public  static final String TYPE_REQUEST_REDIRECT_TERMPAY5    = "homeFragment.redirectTermPay5";

  /** @noinspection DeprecatedIsStillUsed, MissingDeprecatedAnnotation*/
  @Deprecated
  public  static final String TYPE_REQUEST_REDIRECT_APPROVER    = "homeFragment.redirectApprover";


  /**
   * Placeholder written for an empty slot; since no NAV_DATA row has the key "null", parsing it
   * back takes the unknown-key path and leaves that slot empty.
   */
  public  static final String NAV_DATA_NULL                         = "null";
  public  static final String NAV_DATA_SEP                          = ",";
  /**
   * Each row is {settings key, index into mLastValues for the badge count or -1 for no badge,
   * Navigation}; row order also sets the order of choices in the customize spinners.
   */
  public  static final Object[][] NAV_DATA = new Object[][] {
    /** string id               int_data card id                Navigation  */
    {  "mterminal",             -1,         Constants.Navigation.MERCHANT_TERMINAL   },
    {  "sales",                 -1,         Constants.Navigation.SALE_EVENTS         },

    {  "pending",               0,          Constants.Navigation.PENDING_BILLS       },
    {  "sent",                  1,          Constants.Navigation.SENT_REQUESTS       },

    {  "payins",                -1,         Constants.Navigation.PAYMENT_INSTRUMENTS },
    {  "bills",                 -1,         Constants.Navigation.UTILITY_BILLS       },
    {  "vignette",              -1,         Constants.Navigation.VIGNETTE_FORM       },
    {  "favs",                  -1,         Constants.Navigation.FAVOURITES          },
    {  "history",               -1,         Constants.Navigation.HISTORY             },
    {  "10d",                   -1,         Constants.Navigation.CODE_10DIGITS       },
    {  "pay5",                  -1,         Constants.Navigation.PAY5_PAY            },

    {  "dpass",                 -1,         Constants.Navigation.DPASS               },
    {  "pay",                   -1,         Constants.Navigation.PAYMENT             },
    {  "request",               -1,         Constants.Navigation.REQUEST             },

    {  "bcorrs",                -1,         Constants.Navigation.BLOCKED_CORRS       },
    {  "profile",               -1,         Constants.Navigation.PROFILE             },
    {  "settings",              -1,         Constants.Navigation.SETTINGS            }
  };

  /**
   * Milliseconds during which badge counts are reused; e.g. a request started at 10000 makes any
   * call before 15000 redisplay mLastValues without a new request.
   */
  public  static final int CHECK_DIFF = 5000;


  /**
   * True until the first resume, which fetches system messages from the server; later resumes only
   * redisplay the cached ones.
   */
  private boolean mIsFirstResume;
  /**
   * Set on create, on a new intent and after a customize save; tells _onEpayResume_UI to re-read
   * the card settings.
   */
  private boolean mDoInitCards;
  private boolean mDoCheckApprover;

  /**
   * True while the pending confirmations request runs; onClick and onLongClick ignore input while
   * it is set.
   */
  private boolean mIsLoading;
  /**
   * Prevents overlapping badge count requests and makes _notify4CardValues return early until the
   * request finishes.
   */
  private boolean mIsLoadingValues;
  /**
   * Null until the first "OK" badge response; index 0 holds the pending count and index 1 the sent
   * count, matching the indexes in NAV_DATA.
   */
  private int[] mLastValues;
  /**
   * Time the last badge request started, checked against CHECK_DIFF.
   */
  private long mLastCheck;
  /**
   * True while the intro animation of the fourth card runs; badge display is then left to that
   * animation's end listener.
   */
  private boolean mIsInitAnim;

  private View mLayoutLoading;
  /**
   * Card views and their Navigation targets are parallel four-slot arrays; a null target means the
   * slot is hidden.
   */
  private View[] mCard;
  private Constants.Navigation[] mCardDef;


  /**
   * Sets the starting state so that the first resume builds the cards and checks for pending
   * approvals.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mIsLoading        = false;
    mIsLoadingValues  = false;
    mLastCheck        = 0;
    mLastValues       = null;
    mIsInitAnim       = false;

    mIsFirstResume    = true;
    mDoInitCards      = true;
    mDoCheckApprover  = true;
  }

  /**
   * Cards start invisible so animateVisibility can slide them in on resume; mCardDef is filled
   * from settings in _onEpayResume_UI.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View root = inflater.inflate(R.layout.fragment_home_screen_4, container, false);


    mCard   = new View[4];
    mCard[0] = root.findViewById(R.id.layout_home_card_1);
    mCard[1] = root.findViewById(R.id.layout_home_card_2);
    mCard[2] = root.findViewById(R.id.layout_home_card_3);
    mCard[3] = root.findViewById(R.id.layout_home_card_4);
    // Stops at the first card view the layout lacks.
    for (int i = 0; i < 4; i++) {
      if (mCard[i] == null) break;

      mCard[i].setVisibility(View.INVISIBLE);
    }

    mCardDef  = new Constants.Navigation[4];
    mCardDef[0] = null;
    mCardDef[1] = null;
    mCardDef[2] = null;
    mCardDef[3] = null;


    // Hidden until _initPendingApprover shows it as a loading overlay.
    mLayoutLoading = root.findViewById(R.id.layout_home_loading);
    mLayoutLoading.setVisibility(View.INVISIBLE);

    return root;
  }


  /**
   * A new intent makes the next resume re-read the card settings and check for pending approvals
   * again.
   */
  @Override
  public void onEpayNewIntent(Intent intent) {
    super.onEpayNewIntent(intent);

    mDoInitCards      = true;
    mDoCheckApprover  = true;
  }

  @Override
  public void onEpayResume() {
    super.onEpayResume();

    // A fired redirect also asks the activity to finish, so the home screen is never built for
    // these users.
    if (_redirectForSpecialOpers()) {
      sendEpayFragmentRequest("epayActivity.finish");
      return;
    }


    // TEMP is cleared only when none of the redirect values is present; each redirect branch
    // returns before reaching that line.
    if (EpayData.User.TEMP != null) {
      // if some sort of redirect is needed after home load use temp values

      String strTemp10DigCode = EpayData.User.TEMP.D(KEY_TEMP_STRING_10DIGIT_CODE, String.class);
      if (strTemp10DigCode != null) {
        sendEpayFragmentRequest(new Safe.Hash(
          "epayActivity.requestType", TYPE_REQUEST_REDIRECT_10DIGITS,
          "epayActivity.requestData", strTemp10DigCode));
        return;
      }

      strTemp10DigCode = EpayData.User.TEMP.D(KEY_TEMP_STRING_TERMPAY5_REF, String.class);
      if (strTemp10DigCode != null) {
        sendEpayFragmentRequest(new Safe.Hash(
          "epayActivity.requestType", TYPE_REQUEST_REDIRECT_TERMPAY5,
          "epayActivity.requestData", strTemp10DigCode));
        return;
      }

      Paylogin justPayData  = EpayData.User.TEMP.D(KEY_TEMP_OBJECT_PAYLOGIN, Paylogin.class);
      if (justPayData != null) {
        sendEpayFragmentRequest(new Safe.Hash(
          "epayActivity.requestType", TYPE_REQUEST_REDIRECT_PAYLOGIN,
          "epayActivity.requestData", justPayData));
        return;
      }

      // Defaults to false when the key is absent; true forces an approver check even when none is
      // pending from create or a new intent.
      final Boolean doPendingApprover = EpayData.User.TEMP.D(KEY_TEMP_BOOLEAN_APPROVER,
        Boolean.class, false);
      if (doPendingApprover) {
        mDoCheckApprover = true;
      }


      EpayData.User.TEMP = null;
    }

    _onEpayResume_UI();
  }

  /**
   * Rebuilds the cards if needed, starts the badge request, animates visible cards in, then
   * handles notifications, system messages and the approver check.
   */
  private void _onEpayResume_UI() {
    if (mDoInitCards) {
      mDoInitCards  = false;
      // Fills mCardDef from the saved comma-separated keys, or from the defaults when the string
      // is null.
      _parseString2NavKeys(EpayData.User.DATA.getSettings().homeNavLinks, mCardDef);

      // ensure that first row in home cards is always filled
      if (    (mCardDef[0] == null)
          &&  (mCardDef[1] == null)) {

        // Moves slot 2 up if it is set, otherwise slot 3, which may itself be null; e.g.
        // "null,null,null,history" gives [HISTORY, null, null, null].
        if (mCardDef[2] == null) {
          mCardDef[0] = mCardDef[3];
          mCardDef[3] = null;
        }
        else {
          mCardDef[0] = mCardDef[2];
          mCardDef[2] = null;
        }
      }


      // Empty slots become GONE so the layout collapses them, and the animation loop below skips
      // them; filled slots are reset to INVISIBLE before being rebound.
      for (int i = 0; i < 4; i++) {
        if (mCardDef[i] == null) {
          mCard[i].setVisibility(View.GONE);
          continue;
        }

        mCard[i].setVisibility(View.INVISIBLE);
        _initCard(mCard[i], mCardDef[i], this, this);
      }
    }

    // Started before the animations so counts can arrive while cards slide in; with fresh values
    // the badges are set at once on the still-hidden cards.
    _getCardValues();

    // The first visible card starts after 300 ms and each later one 150 ms after it; three visible
    // cards start at 300, 450 and 600 ms.
    final int ROW_DELAY_NXT = 150;
    int rowDelay = 300;

    for (int i = 0; i < 4; i++) {
      if (mCard[i].getVisibility() == View.GONE) continue;

      // alternate the slide direction for left / right column cards
      final int cardDir = (i % 2 == 0 ? 8 : 4) | 0x40;
      EpayWidgets.AnimationAdapter animListener = null;

      // Only when the fourth slot is visible does mIsInitAnim get set and a listener show the
      // badges at animation end; otherwise the badge request's onFinish shows them.
      if (i == 3) {
        mIsInitAnim = true;
        animListener  = new EpayWidgets.AnimationAdapter() {
          @Override
          public void onAnimationEnd(Animation animation) {
            _notify4CardValues();
            mIsInitAnim = false;
          }
        };
      }

      EpayWidgets.animateVisibility(mCard[i],
        View.VISIBLE, cardDir, 300, rowDelay, animListener);
      rowDelay += ROW_DELAY_NXT;
    }


    if (mIsFirstResume) {
      mIsFirstResume  = false;

      // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
      // request.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // request POST_NOTIFICATION permission immediately
        isEpayMissingPermissions(
          Manifest.permission.POST_NOTIFICATIONS);
      }
      _retrieveSystemMessages();
    }
    else {
      _displaySystemMessages();
    }


    // Cleared before the call, so an approver check runs at most once per trigger even when it is
    // skipped for missing permissions.
    if (mDoCheckApprover) {
      mDoCheckApprover = false;

      _initPendingApprover();
    }
  }

  /**
   * Clears the cache first, so stale messages are dropped even when the permission is missing or
   * the request fails.
   */
  private void _retrieveSystemMessages() {
    EpayData.User.CACHE.SYSTEM_MESSAGES.clear();

    final UserInfo.Permission perm  = EpayData.User.INFO.getPermission("sys_msgs");
    if (    (perm == null)
        ||  (!perm.isAllowed())) {

      EpayLog.error(EpayLog.Head.ACTION, "no permission to check for system messages ...");
      return;
    }

    // A response counts only with status "OK"; each data entry that is a hash and has message text
    // is cached under its id, and the cached set is then shown on the UI thread.
    EpayCom.send(perm.getUrl(), null,
      new EpayCom.Listener<Safe.Hash>() {
        @Override
        public void onSuccess(EpayCom.Request<Safe.Hash> request) {
          final Safe.Hash response = request.getResponse();

          final String respStatus  = response.R("status", String.class);
          if (    (respStatus == null)
              ||  (!respStatus.contentEquals("OK"))) {

            EpayLog.error(EpayLog.Head.ACTION,
              "sys messages error - status not ok [%s] - skip the rest", respStatus);
            return;
          }

          final Safe.Array respData = response.R("data", Safe.Array.class);
          // A missing data array means no messages; the cache stays empty.
          if (respData == null) {
            // no messages
            return;
          }


          for (final Object messageData : respData) {
            final Safe.Hash messageHash
              = Safe.cast(messageData, Safe.Hash.class);
            if (messageHash == null) continue;


            final SystemMessage message = new SystemMessage(messageHash);
            final String msgId          = message.getId();

            // Messages whose text Common.asBool rejects are dropped and never shown.
            if (!Common.asBool(message.getMsgText())) {
              EpayLog.warning(EpayLog.Head.ACTION,
                "sys message [%s] discarded - no text ...", msgId);
              continue;
            }

            EpayData.User.CACHE.SYSTEM_MESSAGES.add(msgId, message);
          }


          HomeFragment.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              _displaySystemMessages();
            }
          });
        }

        @Override
        public void onError(EpayCom.Request<Safe.Hash> request) {
          EpayLog.error(EpayLog.Head.ACTION,
            "sys messages error - %s", request.getErrorMessage());
        }

        @Override
        public void onFinish(EpayCom.Request<Safe.Hash> request) { }
      },
      getEpaySync());
  }

  /**
   * Opens one dialog per cached message; a message leaves the cache only when its dialog is
   * confirmed, so unconfirmed ones appear again on the next resume.
   */
  private void _displaySystemMessages() {
    if (EpayData.User.CACHE.SYSTEM_MESSAGES.isEmpty()) {
      return;
    }


    final Activity activity = getActivity();

    for (final SystemMessage m : EpayData.User.CACHE.SYSTEM_MESSAGES) {
      final String sysMsgId   = m.getId();
      final String sysMsgText = m.getMsgText();

      EpayFragments.showMainDialog(activity,
        new SimpleTask.Inflater() {
          @Override
          public View inflate(Context context) {
            // Message text passes through EpayForms.wiki2Html and is wrapped in a page with white
            // background and padding.
            final String sysMsgHtml = "<html><head><style>" +
              "body {padding: 10px;background: #FFF;}" +
              "</style></head><body>" + EpayForms.wiki2Html(sysMsgText) + "</body></html>";

            final View root = View.inflate(context, R.layout.dialog_system_message, null);

            WebView webView = root.findViewById(R.id.layout_sysmsg_html);
            webView.setWebViewClient(null);
            webView.loadDataWithBaseURL(null, sysMsgHtml, "text/html; charset=utf-8", "UTF-8", null);

            return root;
          }
        },
        R.string.action_ok_02,
        null,
        new SimpleTask.Adapter() {
          @Override
          public void onSuccess(Object... data) {
            // Only the OK action marks the message as seen.
            _displaySystemMessages_MarkSeen(sysMsgId);
          }
        },
        false);
    }
  }

  /**
   * Removes the message from the cache before any check; an id that is no longer cached sends
   * nothing, so each message is reported at most once.
   */
  private void _displaySystemMessages_MarkSeen(String messageId) {
    final SystemMessage message = EpayData.User.CACHE.SYSTEM_MESSAGES.remove(messageId);
    if (message == null) return;

    // Without the mark permission an error dialog is shown, and the message stays removed from the
    // local cache.
    final UserInfo.Permission perm  = EpayData.User.INFO.getPermission("sys_msgs_mark");
    if (    (perm == null)
        ||  (!perm.isAllowed())) {

      final Activity activity = getActivity();
      EpayFragments.showErrorDialog(activity, R.string.error_permission_01);
      return;
    }


    // The body carries only the message ID, and no listener is passed because the result is not
    // used.
    final Safe.Hash reqData = new Safe.Hash();
    reqData.W("ID", messageId);

    // do not need result
    EpayCom.send(perm.getUrl(), reqData, null,
      getEpaySync());
  }

  /**
   * Redirects users of special operator groups to sale events.
   * Returns true if redirect is fired.
   */
  private boolean _redirectForSpecialOpers() {
    // Navigation is requested with SALE_EVENTS as data; the caller then finishes the activity.
    if (EpayData.User.INFO.hasGroups(false, 104, 106)) {
      sendEpayFragmentRequest(new Safe.Hash(
        "epayActivity.requestType", "epayNavigationActivity.requestNav",
        "epayActivity.requestData", Constants.Navigation.SALE_EVENTS));
      return true;
    }

    return false;
  }


  /**
   * Sets the card view's id and tag from navDef; onClick reads the tag from the button's parent,
   * so the button must be a direct child of the card view.
   */
  private static void _initCard(final View cardView, final Constants.Navigation navDef,
                                final View.OnClickListener clickL, final View.OnLongClickListener longClickL) {

    final TextView  cardLabel   = cardView.findViewById(R.id.lbl_home_card_label);
    final TextView  cardValue   = cardView.findViewById(R.id.lbl_home_card_value);
    final ImageView cardIcon    = cardView.findViewById(R.id.img_home_card_icon);
    final View      cardButton  = cardView.findViewById(R.id.btn_home_card);

    cardView.setId( navDef.id);
    cardView.setTag(navDef);

    cardLabel.setText(navDef.nameRes);
    // The count badge stays hidden until _setCardValue gets a non-zero value.
    cardValue.setVisibility(View.INVISIBLE);
    cardIcon.setImageResource(navDef.iconBig);

    cardButton.setOnClickListener(clickL);
    cardButton.setOnLongClickListener(longClickL);
  }


  /**
   * Skips the request when one is already running or the last one started within CHECK_DIFF;
   * otherwise records the start time and fetches counts if the permission allows.
   */
  private void _getCardValues() {
    if (mIsLoadingValues) return;


    final long current  = System.currentTimeMillis();
    if (mLastCheck + CHECK_DIFF > current) {
      // reuse last loaded values
      _notify4CardValues();
      return;
    }
    // Stored before the permission check and the request, so a denied or failed attempt also waits
    // CHECK_DIFF before the next try.
    mLastCheck  = current;


    final UserInfo.Permission perm = EpayData.User.INFO.getPermission("home_preview");
    if (    (perm == null)
        ||  (!perm.isAllowed())) {

      EpayLog.error(EpayLog.Head.DEFAULT, "home preview permission not granted %s", perm);
      return;
    }

    mIsLoadingValues = true;
    EpayCom.send(perm.getUrl(), null,
      new EpayCom.Adapter<Safe.Hash>() {
        @Override
        public void onSuccess(EpayCom.Request<Safe.Hash> request) {
          final Safe.Hash response = request.getResponse();

          final String respStatus = response.R("status", String.class);
          if (    (respStatus == null)
              ||  (!respStatus.contentEquals("OK"))) {
            return;
          }

          // A new array is built only for an "OK" response; otherwise the earlier values, or null,
          // remain.
          mLastValues = new int[2];
          // A missing count defaults to 0, which hides that badge.
          mLastValues[0] = response.P("pending", Integer.class, 0);
          mLastValues[1] = response.P("sent", Integer.class, 0);
        }

        @Override
        public void onFinish(EpayCom.Request<Safe.Hash> request) {
          // Runs after both success and error; the flag is cleared first because
          // _notify4CardValues does nothing while it is set.
          mIsLoadingValues = false;

          // During the intro animation, display is left to the end listener of the fourth card.
          if (mIsInitAnim) return;

          HomeFragment.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              _notify4CardValues();
            }
          });
        }
      },
      getEpaySync());
  }

  /**
   * Zero hides the badge; any other value is shown with the failed-style background through a
   * fade-in, e.g. 3 shows "3".
   */
  private void _setCardValue(View cardView, int value) {
    if (cardView == null) {
      return;
    }

    final TextView cardLabel = cardView.findViewById(R.id.lbl_home_card_value);

    cardLabel.setText("" + value);
    if (value == 0) {
      cardLabel.setBackgroundResource(R.drawable.background_label_processing);
      cardLabel.setVisibility(View.INVISIBLE);
      return;
    }

    cardLabel.setBackgroundResource(R.drawable.background_label_failed);
    EpayWidgets.animateVisibility(cardLabel, View.VISIBLE,
      16, 150);
  }

  /**
   * For each slot, finds the NAV_DATA row whose Navigation is the slot's target; only rows with an
   * index of 0 or more (pending and sent) get a badge, and null slots match no row.
   */
  private void _notify4CardValues() {
    if (    (mIsLoadingValues)
        ||  (mLastValues == null)) {
      return;
    }

    for (int i = 0; i < 4; i++) {
      Object[] navItem  = null;

      for (Object[] navData : NAV_DATA) {
        // Rows are matched by reference, which works for enum-like constants.
        if ((Constants.Navigation) navData[2] != mCardDef[i]) continue;

        navItem = navData;
        break;
      }
      if (navItem == null) continue;

      int intDataIdx = (int) navItem[1];
      // int dataIdx   = -1 -> card has no value returned
      // int dataIdx  >= 0  -> card has custom read value in buffer
      if (intDataIdx < 0) continue;

      _setCardValue(mCard[i], mLastValues[intDataIdx]);
    }
  }


  /**
   * Prefills four spinners with the current targets; saving reads the four selections back, stores
   * them as the settings string and rebuilds the cards.
   */
  private void _showCustomizeDialog() {
    final Activity activity = getActivity();
    EpayFragments.showMainDialog( activity,
      new SimpleTask.Inflater() {
        @Override
        public View inflate(Context context) {
          final View root = View.inflate(context, R.layout.dialog_home_customize, null);

          Spinner spinner;

          spinner = root.findViewById(R.id.sel_home_custom_card_1);
          __showCustomizeDialog_Spinner( spinner, mCardDef[0]);

          spinner = root.findViewById(R.id.sel_home_custom_card_2);
          __showCustomizeDialog_Spinner(spinner, mCardDef[1]);

          spinner = root.findViewById(R.id.sel_home_custom_card_3);
          __showCustomizeDialog_Spinner( spinner, mCardDef[2]);

          spinner = root.findViewById(R.id.sel_home_custom_card_4);
          __showCustomizeDialog_Spinner(spinner, mCardDef[3]);

          return root;
        }
      },
      R.string.action_save,
      null,
      new SimpleTask.Adapter() {
        @Override
        public void onSuccess(Object... data) {
          // The dialog itself arrives as the first data element and holds the spinners.
          final Dialog dialog = (Dialog) data[0];

          Spinner spinner;

          spinner = dialog.findViewById(R.id.sel_home_custom_card_1);
          mCardDef[0] = (Constants.Navigation) spinner.getSelectedItem();

          spinner = dialog.findViewById(R.id.sel_home_custom_card_2);
          mCardDef[1] = (Constants.Navigation) spinner.getSelectedItem();

          spinner = dialog.findViewById(R.id.sel_home_custom_card_3);
          mCardDef[2] = (Constants.Navigation) spinner.getSelectedItem();

          spinner = dialog.findViewById(R.id.sel_home_custom_card_4);
          mCardDef[3] = (Constants.Navigation) spinner.getSelectedItem();


          // On rebuild the string is parsed again, so the permission filter and the first-row rule
          // apply to the saved choices as well.
          EpayData.User.getSettings().homeNavLinks  =
            _parseNavKeys2String(mCardDef);
          // ORs in flag value 4, keeping any other flags already set in EpayData.App.save.
          EpayData.App.save |= 4;


          mDoInitCards  = true;
          // Reruns the whole resume UI, which also redisplays cached system messages and refreshes
          // badges when CHECK_DIFF has passed.
          _onEpayResume_UI();
        }
      }, false);
  }

  /**
   * Position 0 is always a null "no data" entry, followed by the permitted targets in NAV_DATA
   * order; the spinner selects currDef's position, or 0 when currDef is null or not permitted.
   */
  private void __showCustomizeDialog_Spinner(Spinner spinner, Constants.Navigation currDef) {
    final Activity activity = getActivity();

    final List<Constants.Navigation> values = new ArrayList<>();
    values.add(null /* noValue */);

    int selVal = 0;
    int currId = 1;

    for (Object[] data : NAV_DATA) {
      final Constants.Navigation nav = (Constants.Navigation) data[2];
      if (    (nav == null)
          ||  (!EpayData.User.INFO.checkNavigation(nav))) {
        continue;
      }

      // currId tracks the position the next entry will take, so the first permitted target
      // matching currDef gives selVal 1.
      if (nav == currDef) selVal = currId;

      values.add(nav);
      currId++;
    }

    final EpayWidgets.Inflater inflater = new EpayWidgets.Inflater<Constants.Navigation>() {
      @Override
      public void inflate(View convertView, Constants.Navigation nav, int position, boolean isDropDown) {
        final Context       context   = convertView.getContext();
        final EpayImageView navIcon   = convertView.findViewById(android.R.id.icon1);
        final TextView      navText   = convertView.findViewById(android.R.id.text1);
        final int           textRes;
        final int           iconRes;
        final int           iconType;

        // The null entry is drawn with a cross icon and help colour, so an empty slot looks
        // different from real targets.
        if (nav == null) {
          iconType  = -1;
          textRes   = R.string.label_no_data;
          iconRes   = R.mipmap.ic_cross;
        }
        else {
          iconType  = nav.id;
          textRes   = nav.nameRes;
          iconRes   = nav.icon;
        }

        navIcon.setImageResource(iconRes);
        navText.setText(textRes);

        if (iconType == -1) {
          navIcon.setImageColorResource(R.color.epayText_help);
          navText.setTextColor(ContextCompat.getColor(context, R.color.epayText_help));
        }
        else {
          navIcon.setImageColorResource(R.color.epayTheme_blue);
          navText.setTextColor(ContextCompat.getColor(context, R.color.epayText));
        }
      }
    };

    final EpayWidgets.ListAdapter<Constants.Navigation> adapter = new EpayWidgets.ListAdapter<>(activity,
      values,
      R.layout.item_simple_list_02, null,
      inflater);

    spinner.setAdapter(adapter);
    spinner.setSelection(selVal);
    spinner.setPadding(0, 0, 0, 0);
  }

  /**
   * A null buffer fills four defaults, and only when the array has at least four slots; otherwise
   * each comma-separated key takes the next slot in turn.
   */
  private static void _parseString2NavKeys(String buffer, Constants.Navigation[] result) {
    if (result == null) return;

    final int maxItems  = result.length;
    int currId  = 0;
    int foundCount = 0;

    if (buffer == null) {
      if (result.length < 4) return;

      result[0] = Constants.Navigation.PENDING_BILLS;
      result[1] = Constants.Navigation.FAVOURITES;
      result[2] = Constants.Navigation.PAYMENT_INSTRUMENTS;
      result[3] = Constants.Navigation.UTILITY_BILLS;
      return;
    }


    // Clears every slot, so any slot not reached by a key stays empty.
    Arrays.fill(result, null);

    final String[]  keysList  = buffer.split(NAV_DATA_SEP);
    for (String key : keysList) {
      boolean isFound = false;

      for (Object[] data : NAV_DATA) {
        if (!key.contentEquals((String) data[0])) continue;

        Constants.Navigation    def         =   (Constants.Navigation) data[2];
        // A known key the user may not open still uses up its slot and counts as found, but the
        // slot is left null.
        if (!EpayData.User.INFO.checkNavigation(def)) def = null;

        result[currId] = def;


        currId++;
        foundCount++;
        // Stops once all slots are filled, ignoring extra keys; e.g. "favs,null,xyz,history" gives
        // [FAVOURITES, null, null, HISTORY] and returns here.
        if (currId >= maxItems) return;
        isFound = true;
        break;
      }

      // unknown key - leave its slot empty
      if (!isFound && ++currId >= maxItems) break;
    }

    // When no known key appears, e.g. for an empty string, slot 0 falls back to PENDING_BILLS so
    // at least one card shows.
    if (foundCount == 0) {
      result[0] = Constants.Navigation.PENDING_BILLS;
    }
  }

  /**
   * Writes one key per slot and "null" for empty slots, keeping positions; e.g. [PENDING_BILLS,
   * null, FAVOURITES, null] gives "pending,null,favs,null".
   */
  private static String _parseNavKeys2String(Constants.Navigation[] card) {
    if (card == null) return null;

    final List<String>  result  = new ArrayList<>();

    for (int i = 0; i < card.length; i++) {
      Object[] navItem = null;

      for (Object[] navData : NAV_DATA) {
        if ((Constants.Navigation) navData[2] != card[i]) continue;

        navItem = navData;
        break;
      }

      if (navItem == null) {
        // not found - so add null data placeholder
        result.add(NAV_DATA_NULL);
      }
      else {
        result.add((String) navItem[0]);
      }
    }

    // Only an empty array reaches this with an empty list; it returns null.
    if (result.isEmpty()) return null;
    return Common.join(NAV_DATA_SEP, result);
  }


  /**
   * Needs all three confirmation permissions; it shows the loading overlay and blocks input until
   * the request ends.
   */
  private void _initPendingApprover() {
    if (mIsLoading) {
      // already loading
      return;
    }

    final UserInfo.Permission confirmationsPending  = EpayData.User.INFO.getPermission("confirmation_pending");
    final UserInfo.Permission confirmationsApprove  = EpayData.User.INFO.getPermission("confirmation_approve");
    final UserInfo.Permission confirmationsDeny     = EpayData.User.INFO.getPermission("confirmation_deny");

    if (    (confirmationsPending == null)
        ||  (!confirmationsPending.isAllowed())
        ||  (confirmationsApprove == null)
        ||  (!confirmationsApprove.isAllowed())
        ||  (confirmationsDeny == null)
        ||  (!confirmationsDeny.isAllowed())) {

      EpayLog.warning(EpayLog.Head.ACTION,
        "user has no permissions for approver - %s / %s / %s",
        confirmationsPending, confirmationsApprove, confirmationsDeny);
      return;
    }


    // show loading animation and block card clicks while loading pending confirmations
    mIsLoading  = true;
    EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE,
      32, 300);
    EpayCom.send(confirmationsPending.getUrl(), null,
      new EpayCom.Listener<Safe.Hash>() {
        @Override
        public void onSuccess(EpayCom.Request<Safe.Hash> request) {
          // The response is handled on the UI thread because it may open dialogs and ask the
          // activity to act.
          HomeFragment.this.runOnUiThread(() -> _initPendingApprover_Success(request.getResponse()));
        }

        @Override
        public void onError(EpayCom.Request<Safe.Hash> request) {
          // The code "01" is formatted into the communication error text.
          HomeFragment.this.runOnUiThread(() -> EpayFragments.showErrorDialog(HomeFragment.this.getActivity(),
            HomeFragment.this.getString(R.string.error_comm_02, "01")));
        }

        @Override
        public void onFinish(EpayCom.Request<Safe.Hash> request) {
          // Runs after both success and error; it hides the overlay and unblocks input on the UI
          // thread.
          HomeFragment.this.runOnUiThread(() -> {
            EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE,
                32, 300);
            mIsLoading = false;
          });
        }
      },
      getEpaySync());
  }

  /**
   * A true result from the response error check ends processing before the cache is touched.
   */
  private void _initPendingApprover_Success(Safe.Hash response) {
    if (EpayFragments.showComResponseErrorDialog(getActivity(), response, null, false)) {
      return;
    }


    // Cleared before parsing, so confirmations from an earlier check do not survive.
    EpayData.User.CACHE.APPROVER_CONFIRMS.clear();

    final Safe.Array respData = response.R("pending", Safe.Array.class);
    if (    (respData == null)
        ||  (respData.isEmpty())) {
      // no approvals pending
      return;
    }

    for (final Object confirmPOJO : respData) {
      final Safe.Hash confirmData  = Safe.cast(confirmPOJO, Safe.Hash.class);
      if (confirmData == null) {
        EpayLog.warning(EpayLog.Head.ACTION,
          "approver pending discarded on cast - %s", confirmData);
        continue;
      }

      final ApproverConfirm confirm = new ApproverConfirm(confirmData);
      // Entries whose id Common.asBool rejects are dropped rather than cached under an unusable
      // key.
      if (!Common.asBool(confirm.getId())) {
        EpayLog.warning(EpayLog.Head.ACTION,
          "approver pending discarded on parse - %s", confirmData);
        continue;
      }

      EpayData.User.CACHE.APPROVER_CONFIRMS.add(confirm.getId(), confirm);
    }


    // The approver dialog request is sent only when at least one confirmation was cached.
    if (!EpayData.User.CACHE.APPROVER_CONFIRMS.isEmpty()) {
      // user has pending confirm requests - show approver dialog
      sendEpayFragmentRequest(TYPE_REQUEST_SHOW_APPROVER_DIALOG);
    }
  }


  /**
   * The view passed in is the card button; its parent carries the Navigation tag set in _initCard,
   * which goes to the activity as the navigation target.
   */
  @Override
  public void onClick(View v) {
    if (mIsLoading) return;

    v = Safe.cast(v.getParent(), View.class   );
    if (v == null)  return;

    final Constants.Navigation navTag = Safe.cast(
      v.getTag(), Constants.Navigation.class);
    sendEpayFragmentRequest(new Safe.Hash(
      "epayActivity.requestType", "epayNavigationActivity.requestNav",
      "epayActivity.requestData", navTag));
  }

  /**
   * Returns true even while loading, so the long press is consumed and no click follows.
   */
  @Override
  public boolean onLongClick(View v) {
    if (mIsLoading) return true;

    _showCustomizeDialog();
    return true;
  }
}
