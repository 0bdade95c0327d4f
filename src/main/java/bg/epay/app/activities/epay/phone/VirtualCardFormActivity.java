package bg.epay.app.activities.epay.phone;

import android.content.Intent;

import bg.epay.app.R;
import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.VirtualCardFormFragment;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.Safe;

/**
 * Screen for issuing a virtual card. It opens the terms page on the fragment's request and, once
 * the card is issued, replaces itself with the new card's view.
 */
public class VirtualCardFormActivity extends EpayNavigationActivity {

    @Override
    protected EpayFragment initEpayFragment() {
        return new VirtualCardFormFragment();
    }

    @Override
    public boolean onEpayFragmentRequest(final Safe.Hash hRequest) {
        if (super.onEpayFragmentRequest(hRequest)) {
            return true;
        }

        final String requestType = hRequest.R("epayActivity.requestType", String.class);
        if (null == requestType) {
            return false;
        }

        switch (requestType) {
            case VirtualCardFormFragment.TYPE_REQUEST_VIEW_TERMS: {
                // The terms are a page of the mobile help, shown like the other help pages.
                final Intent intent = new Intent(this, WebPageActivity.class);
                intent.putExtra("webPageActivity.title", getString(R.string.terms_vcard_issue_part2));
                intent.putExtra("webPageActivity.url", Constants.ENV.apiMobile + "/help");
                intent.putExtra("webPageActivity.params", new String[]{"page", "vcard"});
                intent.putExtra("webPageActivity.hasApp", true);
                startActivity(intent);
                return true;
            }
            case VirtualCardFormFragment.TYPE_REQUEST_VIEW_ISSUE: {
                // The request data is the new card's id. Back from its view does not return here.
                final Intent intent = new Intent(this, PayInsViewActivity.class);
                intent.putExtra("payinsViewFragment.payinsId", hRequest.R("epayActivity.requestData", String.class));
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                finish();
                return true;
            }
            default:
                return false;
        }
    }
}
