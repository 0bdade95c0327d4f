/*
 * Shows one incaso item, found in the shared cache by the id passed in the fragment arguments.
 * While the item's state is 0, 1 or 2 it shows the QR and 10-digit code with state and cancel
 * buttons; any other state shows header and status panels instead. On resume it asks the host to
 * add a payment check and listens on EpayBackgrounds.PAYMENT_CHECK. On pause it asks for that
 * check to be removed, resets an open state to 0 and stops listening. A background result for the
 * same id redraws the view. Cancelling asks for confirmation, sends the id to the "request_cancel"
 * permission URL and, on success, sets the state to 4.
 */
package bg.epay.app.fragments.epay;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import bg.epay.app.R;
import bg.epay.app.background.EpayBackground;
import bg.epay.app.background.EpayBackgrounds;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.IncasoInt;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayWidgets;

@SuppressWarnings("unused")
public class IncasoViewFragment extends EpayFragment implements View.OnClickListener,
        EpayBackground.Listener {

    //region --- Types ---------------------------------------------------------------------------

    public static final String TYPE_REQUEST_CHECK_ADD           = "incasoViewFragment.checkAdd";
    /**
     * Sent to the host from _checkPaid_stop, with the item as data, when the fragment pauses while
     * the item is in state 0, 1 or 2.
     */
    public static final String TYPE_REQUEST_CHECK_REMOVE        = "incasoViewFragment.checkRemove";
    public static final String TYPE_REQUEST_MENU_PROCESSING     = "incasoViewFragment.menuProcessing";
    public static final String TYPE_REQUEST_MENU_DONE           = "incasoViewFragment.menuDone";
    public static final String TYPE_REQUEST_CODE_SHARE          = "incasoViewFragment.codeShare";

    //endregion


    //region --- Fields --------------------------------------------------------------------------

    public static final String KEY_ARG_STRING_INCASO_DATA       = "incasoViewFragment.data";

    //endregion


    //region --- Attributes ----------------------------------------------------------------------

    private View                    mLayoutLoading;
    private View                    mLayoutContainer;
    private View                    mLayoutActions;

    /**
     * Loaded again from the cache on every resume; all the state logic reads and writes its state
     * byte.
     */
    private IncasoInt               mIncaso;

    //endregion


    //region --- Inherited methods ---------------------------------------------------------------

    @Override
    public void onCreate( Bundle xSavedState )
    {
        super.onCreate( xSavedState );
    }

    @Override
    public View onCreateView( LayoutInflater xInflater, ViewGroup xContainer, Bundle xSavedState ) {

        final View xView = xInflater.inflate( R.layout.fragment_incaso_view, xContainer, false );

        mLayoutLoading = xView.findViewById( R.id.layout_incaso_view_loading );
        mLayoutContainer = xView.findViewById( R.id.layout_incaso_view_container );
        mLayoutActions = xView.findViewById( R.id.layout_incaso_view_actions );

        // Everything starts hidden; _visibilityRefresh decides which panels to show once the item
        // is known.
        mLayoutLoading.setVisibility( View.INVISIBLE );
        mLayoutContainer.setVisibility( View.INVISIBLE );
        mLayoutActions.setVisibility( View.INVISIBLE );

        mLayoutActions.findViewById( R.id.btn_incaso_view_act_state ).setOnClickListener( this );
        mLayoutActions.findViewById( R.id.btn_incaso_view_act_cancel ).setOnClickListener( this );

        return xView;
    }

    @Override
    public void onEpayResume() {
        super.onEpayResume();

        // Without arguments there is no id to look up, so the host is asked to finish.
        final Bundle xBundle = getArguments();
        if (xBundle == null) {

            EpayLog.error( EpayLog.Head.DEFAULT, "no arguments for incaso view" );
            sendEpayFragmentRequest( "epayActivity.finish" );
            return;
        }

        // The argument holds the item id that the list fragment sent with its view request.
        mIncaso = EpayData.User.CACHE.INCASO_INTS.get(
                xBundle.getString( KEY_ARG_STRING_INCASO_DATA )
        );

        // An id missing from the cache shows an error dialog, and the host is asked to finish only
        // once that dialog ends.
        if (mIncaso == null) {

            EpayLog.error( EpayLog.Head.DEFAULT, "wrong incaso data [%s]"
                    , xBundle.getString( KEY_ARG_STRING_INCASO_DATA ) );

            EpayFragments.showErrorDialog(
                    getActivity(),
                    R.string.error_common_no_data_01,
                    new SimpleTask.Adapter() {

                        @Override
                        public void onFinish( Object... xResults ) {

                            sendEpayFragmentRequest( "epayActivity.finish" );
                        }
                    }
            );
            return;
        }

        // The check is requested before drawing, so a state of 0 is already raised to 1 and the
        // button shows the pending text.
        _checkPaid();
        _visibilityRefresh();

        // Listening starts only after a successful lookup, so onEpayBackgroundEnd compares against
        // a loaded item.
        EpayBackgrounds.PAYMENT_CHECK.addListener( this );
    }

    @Override
    public void onEpayPause() {
        super.onEpayPause();

        // Stopping the check resets an open state to 0; a later resume moves it back to 1 in
        // _checkPaid.
        _checkPaid_stop();
        EpayBackgrounds.PAYMENT_CHECK.removeListener( this );
    }

    @Override
    public boolean onEpayActivityRequest( Safe.Hash xActivityArgs ) {

        if (super.onEpayActivityRequest( xActivityArgs ))
            return true;

        final String xRequestType = xActivityArgs.R( "epayActivity.requestType", String.class );
        if (xRequestType == null)
            return false;

        switch (xRequestType) {

            // A share request from the host is sent through the same path as the share action.
            case TYPE_REQUEST_CODE_SHARE:
                _onInput( null, R.id.action_share );
                return true;
        }

        return false;
    }

    //endregion


    //region --- Methods --------------------------------------------------------------------------

    private void _visibilityRefresh() {

        // Looks up each child on every call, because the method runs on resume, after a cancel and
        // after background results.
        final View xCode = mLayoutContainer.findViewById( R.id.layout_incaso_view_code );
        final View xHeader = mLayoutContainer.findViewById( R.id.layout_incaso_view_header );
        final View xStatus = mLayoutContainer.findViewById( R.id.layout_incaso_view_status );

        final ImageView xCodeQr = (ImageView)mLayoutContainer.findViewById( R.id.img_incaso_view_qr );
        final TextView xCode10d = (TextView)mLayoutContainer.findViewById( R.id.lbl_incaso_view_10d );
        final TextView xRefNo = (TextView)mLayoutContainer.findViewById( R.id.lbl_incaso_view_ref_no );
        final TextView xLongDesc = (TextView)mLayoutContainer.findViewById( R.id.lbl_incaso_view_long_desc );
        final Button xAction = (Button)mLayoutActions.findViewById( R.id.btn_incaso_view_act_state );

        final Activity xActivity = getActivity();
        // States 0, 1 and 2 take the code branch; every other value takes the status branch.
        final byte xState = mIncaso.getState();

        // When the reference number or description is empty, evalString gets the default string
        // resource to use in its place.
        xRefNo.setText( Common.evalString(
                xActivity
                , mIncaso.getFactNo()
                , R.string.default_incaso_factno
        ) );
        xLongDesc.setText( Common.evalString(
                xActivity
                , mIncaso.getDescription()
                , R.string.default_incaso_longdesc
        ) );

        // states 0..2 are still open: show the code, otherwise show the final status
        switch (xState) {

            // States 0, 1 and 2 keep the code visible and the actions available.
            case 0:
            case 1:
            case 2: {

                // State 0 gets the refresh label and "unknown" background; states 1 and 2 get the
                // pending label and background.
                if (xState == 0) {

                    xAction.setText( R.string.action_refresh_01 );
                    xAction.setBackgroundResource( R.drawable.button_status_unknown );
                }
                else {

                    xAction.setText( R.string.status_payment_initial );
                    xAction.setBackgroundResource( R.drawable.button_status_pending );
                }

                // The QR bitmap is sized to the image view's layout width, so the width set in the
                // layout decides the bitmap size.
                final int xQrSize = xCodeQr.getLayoutParams().width;

                xCodeQr.setImageBitmap( mIncaso.getCodeQR( xQrSize ) );
                xCode10d.setText( Common.Formatting.format10d( mIncaso.getCode() ) );

                // Panels are animated only once the container is visible; on the first draw they
                // are set at once, without animating.
                if (mLayoutContainer.getVisibility() == View.VISIBLE) {

                    EpayWidgets.animateVisibility( xCode, View.VISIBLE, 96, 300 );
                    EpayWidgets.animateVisibility( xHeader, View.GONE, 96, 300 );
                    EpayWidgets.animateVisibility( xStatus, View.GONE, 96, 300 );
                }
                else {

                    xCode.setVisibility( View.VISIBLE );
                    xHeader.setVisibility( View.GONE );
                    xStatus.setVisibility( View.GONE );
                }

                // The actions bar is shown and the host is told to switch its menu to the
                // processing state.
                EpayWidgets.animateVisibility( mLayoutActions, View.VISIBLE, 2, 300 );
                sendEpayFragmentRequest( TYPE_REQUEST_MENU_PROCESSING );
                break;
            }

            // Any other state, such as 4 after a cancel, hides the code and shows the item and
            // status details.
            default: {

                EpayFragments.fillIncasoInfo( xHeader, mIncaso );
                EpayFragments.fillStatusInfo( xStatus, mIncaso );

                if (mLayoutContainer.getVisibility() == View.VISIBLE) {

                    EpayWidgets.animateVisibility( xCode, View.GONE, 96, 300 );
                    EpayWidgets.animateVisibility( xHeader, View.VISIBLE, 96, 300 );
                    EpayWidgets.animateVisibility( xStatus, View.VISIBLE, 96, 300 );
                }
                else {

                    xCode.setVisibility( View.GONE );
                    xHeader.setVisibility( View.VISIBLE );
                    xStatus.setVisibility( View.VISIBLE );
                }

                // Actions are hidden, so refresh and cancel are not offered once the item has left
                // states 0 to 2.
                EpayWidgets.animateVisibility( mLayoutActions, View.GONE, 1, 300 );
                sendEpayFragmentRequest( TYPE_REQUEST_MENU_DONE );
                break;
            }
        }

        // Runs after both branches, so the container's height follows whichever panels were shown.
        EpayWidgets.accordionView( (ViewGroup)mLayoutContainer, 300 );
    }

    private void _checkPaid_stop() {

        // It can run on pause before an item was loaded, so a null item is skipped.
        if (mIncaso == null)
            return;

        final byte xState = mIncaso.getState();
        // Only open states (0 to 2) need their check removed; other states return with nothing
        // sent.
        switch (xState) {

            case 0:
            case 1:
            case 2: {

                break;
            }

            default: {

                return;
            }
        }

        // Resetting to 0 makes the next resume's _checkPaid move the item to 1 and request the
        // check again.
        mIncaso.setState( (byte) 0 );

        EpayLog.debug( EpayLog.Head.DEFAULT, "remove check for incaso [%s]", mIncaso.getId() );
        sendEpayFragmentRequest( new Safe.Hash( "epayActivity.requestType", TYPE_REQUEST_CHECK_REMOVE
                , "epayActivity.requestData", mIncaso ) );
    }

    private void _checkPaid() {

        // Example: state 0 becomes 1 and a check is sent; state 2 stays 2 and a check is still
        // sent; state 4 returns with nothing sent.
        final byte xState = mIncaso.getState();
        switch (xState) {

            case 0:
            case 1: {

                // States 0 and 1 both end up at 1.
                mIncaso.setState( (byte) 1 );
                break;
            }

            // State 2 is kept as it is, but the check is still requested below.
            case 2: {

                break;
            }

            // Any state outside 0 to 2 needs no check.
            default: {

                return;
            }
        }

        EpayLog.debug( EpayLog.Head.DEFAULT, "sent check for incaso [%s]", mIncaso.getId() );
        sendEpayFragmentRequest( new Safe.Hash( "epayActivity.requestType", TYPE_REQUEST_CHECK_ADD
                , "epayActivity.requestData", mIncaso ) );
    }

    private void _refreshPaid() {

        // The button does something only in state 0; in states 1 and 2 a check is already
        // requested.
        final byte xState = mIncaso.getState();
        if (xState != 0)
            return;

        // Example: state 0 becomes 1 here and the redraw then shows the pending label and
        // background.
        _checkPaid();
        _visibilityRefresh();
    }

    private void _requestCancel() {

        // The cancel request is sent only after the user confirms the question dialog.
        EpayFragments.showQuestionDialog(
                getActivity(),
                R.string.message_incaso_cancel_01,
                new SimpleTask.Adapter() {

                    @Override
                    public void onSuccess( Object... xResults ) {

                        _requestCancel_Accept();
                    }
                }
        );
    }

    private void _requestCancel_Accept() {

        EpayFragments.dismissMainDialog( getActivity() );

        // The cancel URL comes from the "request_cancel" permission; without it the user sees a
        // permission error and nothing is sent.
        final UserInfo.Permission xPermission = EpayData.User.INFO.getPermission( "request_cancel" );
        if (xPermission == null || !xPermission.isAllowed()) {

            EpayFragments.showErrorDialog(
                    getActivity(),
                    R.string.error_permission_01
            );
            return;
        }

        final Safe.Hash xParams = new Safe.Hash();
        xParams.W( "id", mIncaso.getId() );

        // The loading layout stays visible until onFinish, which runs after success and after
        // error.
        EpayWidgets.animateVisibility( mLayoutLoading, View.VISIBLE, 32, 300 );

        EpayCom.send( xPermission.getUrl(), xParams, new EpayCom.Listener<Safe.Hash>() {

            @Override
            public void onSuccess( EpayCom.Request<Safe.Hash> xRequest ) {

                // The response is read here but handled on the UI thread, because
                // _requestCancel_Success changes the item.
                final Safe.Hash res = xRequest.getResponse();

                runOnUiThread( new Runnable() {

                    @Override
                    public void run() {

                        _requestCancel_Success( res );
                    }
                } );
            }

            @Override
            public void onError( EpayCom.Request<Safe.Hash> xRequest ) {

                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {

                        EpayFragments.showErrorDialog(
                                getActivity(),
                                getString( R.string.error_comm_02, "01" )
                        );
                    }
                } );
            }

            // The view is redrawn after every outcome; only a successful cancel changes the state,
            // and so the branch.
            @Override
            public void onFinish( EpayCom.Request<Safe.Hash> xRequest ) {

                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {

                        EpayWidgets.animateVisibility( mLayoutLoading, View.INVISIBLE, 32, 300 );
                        _visibilityRefresh();
                    }
                } );
            }
        }, getEpaySync() );
    }

    private void _requestCancel_Success( Safe.Hash xResponse ) {

        // A server error in the response shows a dialog and keeps the current state.
        if (EpayFragments.showComResponseErrorDialog( getActivity(), xResponse ))
            return;

        //success
        mIncaso.setState( (byte) 4 );
        // Clears the state text along with the state change to 4, so the status panel is not
        // filled from the old text.
        mIncaso.setStateText( null );
    }

    private void _codeShare() {

        // The whole item goes to the host, which receives the code to share.
        sendEpayFragmentRequest(
                new Safe.Hash( "epayActivity.requestType", TYPE_REQUEST_CODE_SHARE
                        , "epayActivity.requestData", mIncaso )
        );
    }

    //endregion


    //region --- Events ---------------------------------------------------------------------------

    @Override
    public void onClick( View v ) {
        _onInput( v, v.getId() );
    }

    private void _onInput( View xSender, int xViewId ) {

        // Click handling is by view id: state button, then cancel button, then the share action.
        if (xViewId == R.id.btn_incaso_view_act_state) {

            _refreshPaid();
            return;
        }

        if (xViewId == R.id.btn_incaso_view_act_cancel) {

            _requestCancel();
            return;
        }

        if (xViewId == R.id.action_share) {

            _codeShare();
        }
    }

    @Override
    public void onEpayBackgroundEnd( Object... xBackgroundEndArgs ) {

        // The first argument must be an IncasoInt; results for other ids, or arriving before an
        // item is loaded, are ignored.
        final IncasoInt xIncaso = Safe.parse( xBackgroundEndArgs[0], IncasoInt.class );
        if (xIncaso == null || mIncaso == null || Common.Validation.isDifferent( xIncaso.getId(), mIncaso.getId() ))
            return;

        // Background results arrive through a listener, so the redraw is posted to the UI thread.
        runOnUiThread( new Runnable() {
            @Override
            public void run() {

                _visibilityRefresh();
            }
        } );
    }

    //endregion
}
