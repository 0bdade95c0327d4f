package bg.epay.app.activities.epay.phone;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import bg.epay.app.R;
import bg.epay.app.activities.EpayActivities;
import bg.epay.app.activities.EpayActivity;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayWidgets;

/**
 * New terms, shown after login in place of the home screen. Accept marks them seen on the server
 * and goes on to the next unseen terms or home. Deny logs out and opens the deny page, if any. It
 * has no toolbar or drawer, so nothing else can be reached from it.
 */
public class TermsAgreementActivity extends EpayActivity implements View.OnClickListener {

    public static final String KEY_ARG_STRING_ID = "termsAgreementActivity.id";
    public static final String KEY_ARG_STRING_URL = "termsAgreementActivity.url";
    public static final String KEY_ARG_STRING_URL_DENY = "termsAgreementActivity.urlDeny";

    private View mLayoutLoading;
    private boolean mIsLoading;

    @Override
    protected int getEpayActivityLayout() {
        return R.layout.fragment_terms_agreement;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsLoading = false;

        mLayoutLoading = findViewById(R.id.layout_terms_loading);
        mLayoutLoading.setVisibility(View.INVISIBLE);

        findViewById(R.id.btn_terms_accept).setOnClickListener(this);
        findViewById(R.id.btn_terms_deny).setOnClickListener(this);

        final WebView body = findViewById(R.id.layout_terms_body);
        final String url = getArguments().getString(KEY_ARG_STRING_URL);
        if (url != null) {
            runAfterEpayVerify(() -> body.loadUrl(url));
        }
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while the terms are being marked.
        if (mIsLoading) {
            return;
        }

        if (v.getId() == R.id.btn_terms_accept) {
            _accept();
        } else if (v.getId() == R.id.btn_terms_deny) {
            _deny();
        }
    }

    private void _accept() {
        final String termsId = getArguments().getString(KEY_ARG_STRING_ID);

        final UserInfo.Permission perm = EpayData.User.INFO.getPermission("sys_terms_mark");
        if (perm == null || !perm.isAllowed()) {
            EpayFragments.showErrorDialog(this, R.string.error_permission_01);
            return;
        }

        mIsLoading = true;
        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);

        final Safe.Hash reqData = new Safe.Hash();
        reqData.W(UserInfo.Terms.KEY_SHOW_TERMS_ID, termsId);

        EpayCom.send(perm.getUrl(), reqData, new EpayCom.Listener<Safe.Hash>() {
            @Override
            public void onSuccess(EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(() -> _accept_Success(termsId, request.getResponse()));
            }

            @Override
            public void onError(EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(() -> EpayFragments.showErrorDialog(TermsAgreementActivity.this,
                        getString(R.string.error_comm_02, "02")));
            }

            @Override
            public void onFinish(EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(() -> {
                    mIsLoading = false;
                    EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
                });
            }
        }, getEpaySync());
    }

    private void _accept_Success(String termsId, Safe.Hash response) {
        if (EpayFragments.showComResponseErrorDialog(this, response)) {
            return;
        }

        // Nothing else marks terms seen, and navigate2HomeAfterLogin shows the first unseen ones.
        final UserInfo.Terms terms = EpayData.User.INFO.getTerms().get(termsId);
        if (terms != null) {
            terms.setSeen(true);
        }

        EpayActivities.navigate2HomeAfterLogin(this);
    }

    private void _deny() {
        final String urlDeny = getArguments().getString(KEY_ARG_STRING_URL_DENY);

        // The logout clears the task first, so the deny page opens on top of the login screen.
        onEpayFragmentRequest(TYPE_REQUEST_LOGOUT);

        if (Common.asBool(urlDeny)) {
            onEpayFragmentRequest(new Safe.Hash("epayActivity.requestType", TYPE_REQUEST_EXT_LINK,
                    "epayActivity.requestData", urlDeny));
        }
    }
}
