/*
 * Shows one history statement entry. On resume it looks up the entry by the id in the fragment
 * arguments, first in the detail-statement cache and then in the filtered cache. It then fills the
 * header, long description and correspondent contacts, and reveals the container with an accordion
 * animation. The resolved entry is kept in a field so later resumes skip the lookup, and
 * keepArguments returns only its id. Contact rows call back into onClick, which sends a call or
 * email request carrying the row's tag.
 */
package bg.epay.app.fragments.epay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import bg.epay.app.R;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.DetailStatement;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayWidgets;

public class HistoryViewFragment extends EpayFragment implements View.OnClickListener {

  private LinearLayout mLayoutContainer;
  /**
   * Null until the first successful resume; once it is set, the arguments are no longer read.
   */
  private DetailStatement mHist;

  public static final String KEY_ARG_STRING_HIST_DATA = "historyViewFragment.histData";

  @Override
  protected Bundle keepArguments() {
    // With no resolved entry there is nothing to restore, so no bundle is returned.
    if (mHist == null) return null;
    Bundle kept = new Bundle();
    kept.putString(KEY_ARG_STRING_HIST_DATA, mHist.getId());
    return kept;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View fragView = inflater.inflate(R.layout.fragment_history_view, container, false);
    mLayoutContainer = (LinearLayout) fragView.findViewById(R.id.layout_history_view_container);
    // Stays hidden until the data is filled; onEpayResume reveals it through accordionView.
    mLayoutContainer.setVisibility(View.INVISIBLE);
    EpayFragments.initContacts((LinearLayout) fragView.findViewById(R.id.list_history_contacts));
    return fragView;
  }

  @Override
  public void onEpayResume() {
    super.onEpayResume();

    if (mHist == null) {
      Bundle bun = getArguments();
      if (bun == null || bun.isEmpty()) {
        EpayLog.debug(EpayLog.Head.ACTION, "no arguments for hist view");
        sendEpayFragmentRequest("epayActivity.finish");
        return;
      }

      String histKey = bun.getString(KEY_ARG_STRING_HIST_DATA);
      // Because the arguments are cleared here, a later resume with mHist still null finds them
      // empty and finishes the activity instead of looking the entry up again.
      bun.clear(); // force clear arguments after aquired.
      mHist = EpayData.User.CACHE.DETAIL_STATEMENTS.get(histKey);
      if (mHist == null) {
        // Used only when the id is missing from the main cache.
        mHist = EpayData.User.CACHE.DETAIL_STATEMENTS_FILTER.get(histKey);
      }

      if (mHist == null) {
        EpayLog.debug(EpayLog.Head.ACTION, "wrong hist data [%s]", histKey);
        // The activity finishes only after the error dialog reports that it has finished.
        EpayFragments.showErrorDialog(getActivity(), R.string.error_common_no_data_01, new SimpleTask.Adapter() {

          @Override
          public void onFinish(Object... results) {
            sendEpayFragmentRequest("epayActivity.finish");
          }

        });
        return;
      }

    }

    _setHistData(mHist);
    EpayWidgets.accordionView(mLayoutContainer, 300);
  }

  private void _setHistData(DetailStatement hist) {

    View fragView = getView();
    // Without a created view there is nothing to fill, so the method returns without changes.
    if (fragView == null) {
      return;
    }

    EpayFragments.fillHistoryInfo(fragView.findViewById(R.id.layout_history_view_header), hist);

    TextView lbLDesc = (TextView) fragView.findViewById(R.id.lbl_history_view_long_description);
    String tLongDesc = hist.getLongDesc();
    // When Common.asBool rejects the description, the default wire text is shown instead.
    if (Common.asBool(tLongDesc)) {
      lbLDesc.setText(tLongDesc);
    } else {
      lbLDesc.setText(R.string.default_wire_longdesc);
    }

    EpayFragments.updateContacts((LinearLayout) fragView.findViewById(R.id.list_history_contacts), mHist.getCorr(),
        this);
  }

  @Override
  public void onClick(View view) {

    final int tId = view.getId();
    // The tag becomes the request data; when it comes back null the click is only logged.
    final String tTag = Safe.cast(view.getTag(), String.class);

    if (tTag == null) {
      EpayLog.debug(EpayLog.Head.ACTION, "contact action tag is null [%s]", view);
      return;
    }

    if (tId == R.id.c_act_contact_call) {
      sendEpayFragmentRequest(new Safe.Hash( //
          "epayActivity.requestType", "epayActivity.phoneCall", //
          "epayActivity.requestData", tTag //
          ));
      return;
    }

    if (tId == R.id.c_act_contact_mail) {
      sendEpayFragmentRequest(new Safe.Hash( //
          "epayActivity.requestType", "epayActivity.emailSend", //
          "epayActivity.requestData", tTag //
          ));
      return;
    }

  }

}
