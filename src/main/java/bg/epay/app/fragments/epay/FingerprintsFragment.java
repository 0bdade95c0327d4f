/*
 * Runs the fingerprint settings screen: a master switch, sub-switches for payment confirmation and
 * login, a switch that picks the biometric implementation, and a test panel that shows the sensor
 * status. onEpayResume copies the stored user settings and device flag bit 1 into the switches,
 * then _dynamicViewsRefresh shows or hides the test panel and redraws the hardware status through
 * __updateFingerprintUI. Tapping the test icon starts a listening session whose callbacks are
 * posted back to the UI thread. Turning the login switch on sends an activity request whose reply
 * comes back through onEpayActivityRequest. onEpayPause writes the switches back, drops the stored
 * fingerprint token when login is off, stops any test and raises save bits only when something
 * changed.
 */
package bg.epay.app.fragments.epay;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import bg.epay.app.R;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.UserData;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.hardware.EpayFingerprint;
import bg.epay.app.hardware.EpayHardware;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;

import javax.crypto.Cipher;

/**
 * Receives events from its own test icon and switches, and tells them apart by view id in onClick
 * and onCheckedChanged.
 */
public class FingerprintsFragment extends EpayFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
  /**
   * Sent by _setFingerprintLoginKey and matched again in onEpayActivityRequest, so both places
   * must use this same value.
   */
  public static final String TYPE_REQUEST_SET_LOGIN_FP   = "settingsFragment.loginFp";

  /**
   * Device flag bit 1 as read at resume; onEpayPause compares the current bit with it to decide
   * whether to mark device data for saving.
   */
  private boolean                                          _origFingerprintVer;
  /**
   * Set to the master switch state on each refresh, so a master switch left on with both
   * sub-switches off still shows as on at the next resume.
   */
  private boolean                                          _userDisplayTest;

  /**
   * True while a test listening session runs; it stops a second start and lets
   * _endListenForFingerprints stop only a running session.
   */
  private boolean                                          mIsTestOn;
  /**
   * True while a login key request is pending, so a resume during the request keeps the master
   * switch on.
   */
  private boolean                                          mIsKeyRequest;

  @Override
  public void onCreate( Bundle state )
  {
    super.onCreate( state );

    // Both flags start cleared for each new fragment instance.
    mIsTestOn = false;
    mIsKeyRequest = false;
  }// onCreate


  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle state )
  {
    return inflater.inflate( R.layout.fragment_fingerprint_settings, container, false );
  }// onCreateView


  @Override
  public void onEpayResume()
  {
    super.onEpayResume();

    final View layout = getView();
    if( layout == null ) return;

    final UserData.Settings us = EpayData.User.getSettings();
    // The master switch is shown on if either stored setting is on, or if a key request or a
    // visible test panel is in progress. For example, both settings off with _userDisplayTest true
    // still gives true.
    final boolean fp = ( us.useFingerprint || us.useFingerprintLogin || mIsKeyRequest || _userDisplayTest );

    final Switch switchFP = layout.findViewById( R.id.switch_settings_fingerprints );
    // The listener is detached while the state is set from code, so onCheckedChanged does not
    // treat it as a user action and start a refresh or key request.
    switchFP.setOnCheckedChangeListener( null );
    switchFP.setChecked( fp );
    switchFP.setOnCheckedChangeListener( FingerprintsFragment.this );

    final Switch switchFPC = layout.findViewById( R.id.switch_settings_fingerprints_confirm );
    // Set with its listener left attached, since onCheckedChanged has no branch for this switch's
    // id.
    switchFPC.setChecked( us.useFingerprint );

    final Switch switchFPL = layout.findViewById( R.id.switch_settings_fingerprints_login );
    switchFPL.setOnCheckedChangeListener( null );
    switchFPL.setChecked( us.useFingerprintLogin );
    switchFPL.setOnCheckedChangeListener( FingerprintsFragment.this );

    // device flag bit 1: use the biometric implementation
    final Switch switchFPB = layout.findViewById( R.id.switch_settings_fingerprints_biometric );
    switchFPB.setOnCheckedChangeListener( null );
    switchFPB.setChecked( ( EpayData.Device.FLAGS & 1 ) != 0 );
    switchFPB.setOnCheckedChangeListener( FingerprintsFragment.this );

    // Taken after the switch is set, so the comparison in onEpayPause sees only changes the user
    // made through this screen.
    _origFingerprintVer = ( ( EpayData.Device.FLAGS & 1 ) != 0 );

    // Runs last because it reads the master switch that was just set.
    _dynamicViewsRefresh();
  }// onEpayResume


  @Override
  public void onEpayPause()
  {
    super.onEpayPause();

    final View layout = getView();
    if( layout == null ) return;

    final UserData.Settings us = EpayData.User.getSettings();
    // Old values are kept so that, after the overwrite below, the code can tell whether anything
    // changed.
    final boolean useFP  = us.useFingerprint;
    final boolean useFPL = us.useFingerprintLogin;

    // With the master switch off, both settings are forced off whatever the sub-switches show.
    if( ( ( Switch ) layout.findViewById( R.id.switch_settings_fingerprints ) ).isChecked() )
    {
      us.useFingerprint      = ( ( Switch ) layout.findViewById( R.id.switch_settings_fingerprints_confirm ) ).isChecked();
      us.useFingerprintLogin = ( ( Switch ) layout.findViewById( R.id.switch_settings_fingerprints_login   ) ).isChecked();
    }
    else
    {
      us.useFingerprint      = false;
      us.useFingerprintLogin = false;
    }

    final String token = EpayData.User.DATA.getEncryptedToken( UserData.TokenType.FINGERPRINT );

    // Login stays on only if a fingerprint token is stored. With login off, any stored token is
    // cleared and user data is marked for saving.
    if( us.useFingerprintLogin )
    {
      if( token == null ) us.useFingerprintLogin = false;
    }
    else
    {
      if( token != null )
      {
        EpayLog.debug( EpayLog.Head.ACTION, "fingerprint settings nullify token - save" );

        EpayData.User.DATA.setEncryptedToken( UserData.TokenType.FINGERPRINT, null, null );
        EpayData.App.save |= 4;
      }
    }

    // Any test session is stopped whenever the screen pauses.
    _endListenForFingerprints();

    // The save bit is set only when a setting differs from its value at the start of this method.
    // The token branch above may already have set the same bit.
    if( ( useFP != us.useFingerprint ) || ( useFPL != us.useFingerprintLogin ) )
    {
      EpayLog.debug( EpayLog.Head.ACTION, "fingerprint settings changed - save" );
      EpayData.App.save |= 4;
    }
    else
    {
      EpayLog.debug( EpayLog.Head.ACTION, "fingerprint settings did not change - no save" );
    }

    final boolean biometricOn = ( ( EpayData.Device.FLAGS & 1 ) != 0 );

    // The device flag has its own save bit, separate from the user data bit.
    if( _origFingerprintVer != biometricOn )
    {
      EpayLog.debug( EpayLog.Head.ACTION, "fingerprint DEVICE settings changed - save" );
      EpayData.Device.save |= 8;
    }
    else
    {
      EpayLog.debug( EpayLog.Head.ACTION, "fingerprint DEVICE settings did not change - no save" );
    }
  }// onEpayPause


  @Override
  public boolean onEpayActivityRequest( Safe.Hash data )
  {
    // The parent class gets the request first, and a true from it ends handling here.
    if( super.onEpayActivityRequest( data ) ) return true;

    // A missing type, or any type other than the login key request, returns false so the request
    // is left unhandled here.
    final String requestType = data.R( "epayActivity.requestType", String.class );
    if( requestType == null ) return false;

    switch( requestType )
    {
      case TYPE_REQUEST_SET_LOGIN_FP:
        _setFingerprintLoginKey_Result( data );
        return true;

      default:
        return false;
    }
  }// onEpayActivityRequest


  private void _dynamicViewsRefresh()
  {
    final View layout = getView();
    if( layout == null ) return;

    final Switch   switchFP = ( Switch ) layout.findViewById( R.id.switch_settings_fingerprints );
    final View     testView = layout.findViewById( R.id.layout_settings_fingerprints_test );

    // The panel visibility and _userDisplayTest both follow the master switch.
    _userDisplayTest = switchFP.isChecked();

    if( switchFP.isChecked() )
    {
      // Each time the panel is shown, the hardware status is read again.
      _initFingerprints();

      testView.setVisibility( View.VISIBLE );
    }
    else
    {
      // Hiding the panel also stops a test that is still listening.
      _endListenForFingerprints();

      testView.setVisibility( View.GONE );
    }
  }// _dynamicViewsRefresh

// Fingerprints

  private void _initFingerprints()
  {
    final EpayFingerprint fingerprint = EpayHardware.getFingerprintImpl( getActivity() );
    EpayFingerprint.Status s = fingerprint.getStatus();

    // Only the ECONFIG and ESECURE states get a new initialize() call, and its returned status
    // replaces the old one. All other states are drawn as they are.
    if( ( s == EpayFingerprint.Status.ECONFIG ) || ( s == EpayFingerprint.Status.ESECURE ) )
    {
      s = fingerprint.initialize();
    }

    __updateFingerprintUI( fingerprint, s );
  }// _initFingerprints


  private void __updateFingerprintUI( EpayFingerprint fingerprint, EpayFingerprint.Status s )
  {
    final View layout = getView();
    if( layout == null ) return;

    final TextView lblStatus = ( TextView ) layout.findViewById( R.id.lbl_settings_fingerprints_status );
    final TextView lblDescr  = ( TextView ) layout.findViewById( R.id.lbl_settings_fingerprints_descr  );
    final ImageView iconTest = ( ImageView ) layout.findViewById( R.id.btn_settings_fingerprints_test );

    // A baseline is set first: labels are visible, the test icon is hidden and not clickable, all
    // three sub-switches are disabled and the login help text is the default. Each case then turns
    // on only what it needs.
    lblStatus.setVisibility( View.VISIBLE );
    lblDescr.setVisibility( View.VISIBLE );

    iconTest.setVisibility( View.GONE );
    iconTest.setOnClickListener( null );

    final Switch switchFPC = ( Switch ) layout.findViewById( R.id.switch_settings_fingerprints_confirm );
    final Switch switchFPL = ( Switch ) layout.findViewById( R.id.switch_settings_fingerprints_login );
    final Switch switchFPB = ( Switch ) layout.findViewById( R.id.switch_settings_fingerprints_biometric );
    final TextView descFPL = ( TextView ) layout.findViewById( R.id.lbl_settings_fingerprints_login_desc );

    switchFPC.setEnabled( false );
    switchFPL.setEnabled( false );
    switchFPB.setEnabled( false );

    descFPL.setText( R.string.set_help_use_fingerprint_login );

    // The switches stay disabled in every case except OK.
    switch( s )
    {
      case OK:
        lblStatus.setText( fingerprint.getName() );
        lblStatus.setBackgroundResource( R.drawable.background_label_success );

        lblDescr.setText( R.string.message_fingerprint_settings_test );

        iconTest.setImageResource( R.mipmap.ic_finger );
        iconTest.setBackgroundResource( R.drawable.button_icon_blue );
        iconTest.setVisibility( View.VISIBLE );
        iconTest.setOnClickListener( this );

        switchFPC.setEnabled( true );

        // Below API 23 the login switch stays disabled and its help text is replaced. The
        // biometric switch is enabled only from API 29.
        if( Build.VERSION.SDK_INT >= 23 )
        {
          switchFPL.setEnabled( true );
        }
        else
        {
          descFPL.setText( R.string.message_fingerprint_nosign );
        }

        if( Build.VERSION.SDK_INT >= 29 )
        {
          switchFPB.setEnabled( true );
        }

        break;

      case EHARDWARE:
        lblStatus.setText( R.string.status_fingerprint_error );
        lblStatus.setBackgroundResource( R.drawable.background_label_failed );

        lblDescr.setText( R.string.message_fingerprint_ehardware );

        iconTest.setImageResource( R.mipmap.ic_cross );
        iconTest.setBackgroundResource( R.drawable.button_icon_red );
        iconTest.setVisibility( View.VISIBLE );
        break;

      case ESECURE:
        lblStatus.setText( R.string.status_fingerprint_error );
        lblStatus.setBackgroundResource( R.drawable.background_label_pending );

        lblDescr.setText( R.string.message_fingerprint_esecure );

        iconTest.setImageResource( R.mipmap.ic_cancel );
        iconTest.setBackgroundResource( R.drawable.button_icon_warn );
        iconTest.setVisibility( View.VISIBLE );
        break;

      case ECRYPTO:
        lblStatus.setText( R.string.status_fingerprint_error );
        lblStatus.setBackgroundResource( R.drawable.background_label_failed );

        lblDescr.setText( R.string.message_fingerprint_ecrypto );

        iconTest.setImageResource( R.mipmap.ic_cross );
        iconTest.setBackgroundResource( R.drawable.button_icon_red );
        iconTest.setVisibility( View.VISIBLE );
        break;

      // Every status not listed above, including ECONFIG, gets the configuration message and a
      // warning style. The icon is shown without a click listener.
      default:
        lblStatus.setText( R.string.status_fingerprint_error );
        lblStatus.setBackgroundResource( R.drawable.background_label_pending );

        lblDescr.setText( R.string.message_fingerprint_econf );

        iconTest.setImageResource( R.mipmap.ic_cancel );
        iconTest.setBackgroundResource( R.drawable.button_icon_warn );
        iconTest.setVisibility( View.VISIBLE );
        break;
    }
  }// __updateFingerprintUI


  private void _startListenForFingerprints()
  {
    // A second tap during a running test does nothing.
    if( mIsTestOn ) return;

    final View layout = getView();
    if( layout == null ) return;

    final TextView lblStatus = ( TextView ) layout.findViewById( R.id.lbl_settings_fingerprints_status );
    final TextView lblDescr  = ( TextView ) layout.findViewById( R.id.lbl_settings_fingerprints_descr  );
    final ImageView iconTest = ( ImageView ) layout.findViewById( R.id.btn_settings_fingerprints_test );

    lblStatus.setText( R.string.status_fingerprint_waiting );
    lblStatus.setBackgroundResource( R.drawable.background_label_processing );

    lblDescr.setVisibility( View.GONE );

    iconTest.setBackgroundResource( R.drawable.button_icon_gray );

    // The flag is set before startListening, so a repeated tap is already blocked while the
    // session starts.
    mIsTestOn = true;

    final EpayFingerprint fingerprint = EpayHardware.getFingerprintImpl( getActivity() );

    fingerprint.startListening( null, new EpayFingerprint.Listener()
    {
      @Override
      public void onStart()
      {
        // onStart, onSuccess and onFail post their UI work through runOnUiThread. Each posted task
        // fetches the view again, since the view may be gone by then.
        runOnUiThread( new Runnable()
        {
          @Override
          public void run()
          {
            View layout = getView();
            if( layout == null ) return;

            ImageView iconTest = ( ImageView ) layout.findViewById( R.id.btn_settings_fingerprints_test );
            // The icon switches from the gray waiting background to blue once listening has
            // started.
            iconTest.setBackgroundResource( R.drawable.button_icon_blue );
          }// run
        } );
      }// onStart

      @Override
      public void onSuccess( EpayFingerprint.Result r, Cipher c )
      {
        runOnUiThread( new Runnable()
        {
          @Override
          public void run()
          {
            _startListenForFingerprints_Success( r, c );
          }// run
        } );
      }// onSuccess

      @Override
      public void onFail( EpayFingerprint.Result r, int c, CharSequence m )
      {
        runOnUiThread( new Runnable()
        {
          @Override
          public void run()
          {
            _startListenForFingerprints_Fail( r, c, m );
          }// run
        } );
      }// onFail

      // onFinish ends the session directly, which clears mIsTestOn so the next tap can start a new
      // test.
      @Override
      public void onFinish( EpayFingerprint.Result r )
      {
        _endListenForFingerprints();
      }// onFinish
    } );
  }// _startListenForFingerprints


  private void _startListenForFingerprints_Success( EpayFingerprint.Result r, Cipher c )
  {
    final View layout = getView();
    if( layout == null ) return;

    final TextView lblStatus = ( TextView ) layout.findViewById( R.id.lbl_settings_fingerprints_status );
    final TextView lblDescr  = ( TextView ) layout.findViewById( R.id.lbl_settings_fingerprints_descr  );

    lblStatus.setText( R.string.status_fingerprint_success );
    lblStatus.setBackgroundResource( R.drawable.background_label_success );

    lblDescr.setVisibility( View.GONE );
  }// _startListenForFingerprints_Success


  private void _startListenForFingerprints_Fail( EpayFingerprint.Result r, int code, CharSequence msg )
  {
    final View layout = getView();
    if( layout == null ) return;

    final String msgText = ( msg == null ) ? null : msg.toString();

    final TextView lblStatus = ( TextView ) layout.findViewById( R.id.lbl_settings_fingerprints_status );
    final TextView lblDescr  = ( TextView ) layout.findViewById( R.id.lbl_settings_fingerprints_descr  );

    lblDescr.setVisibility( View.VISIBLE );

    // ERROR and WARNING show the message from the listener and differ only in label style. The
    // default case shows a fixed generic message.
    switch( r )
    {
      case ERROR:
        lblStatus.setText( R.string.status_fingerprint_error );
        lblStatus.setBackgroundResource( R.drawable.background_label_failed );

        lblDescr.setText( msgText );

        break;

      case WARNING:
        lblStatus.setText( R.string.status_fingerprint_error );
        lblStatus.setBackgroundResource( R.drawable.background_label_pending );

        lblDescr.setText( msgText );

        break;

      // A fatal result reads the hardware status again and redraws the whole panel, which can
      // disable the switches and the test icon.
      case FATAL:
      {
        final EpayFingerprint fingerprint = EpayHardware.getFingerprintImpl( getActivity() );
        __updateFingerprintUI( fingerprint, fingerprint.getStatus() );

        break;
      }

      default:
        lblStatus.setText( R.string.status_fingerprint_error );
        lblStatus.setBackgroundResource( R.drawable.background_label_failed );

        lblDescr.setText( R.string.message_fingerprint_error );

        break;
    }
  }// _startListenForFingerprints_Fail


  private void _endListenForFingerprints()
  {
    // If no test is running, no stopListening call is made.
    if( !mIsTestOn ) return;

    // The flag is cleared before stopping, so a nested call through onFinish returns at once.
    mIsTestOn = false;

    final EpayFingerprint fingerprint = EpayHardware.getFingerprintImpl( getActivity() );
    fingerprint.stopListening();
  }// _endListenForFingerprints


  private void _setFingerprintLoginKey()
  {
    final View layout = getView();
    if( layout == null ) return;

    // Marks a pending request so a resume before the reply keeps the master switch on.
    mIsKeyRequest = true;

    final CompoundButton switchFPL = ( CompoundButton ) layout.findViewById( R.id.switch_settings_fingerprints_login );
    // The login switch is turned back off without firing the listener, and turned on only by a
    // successful reply. If the screen pauses during the request, login is stored as off and any
    // existing token is cleared.
    switchFPL.setOnCheckedChangeListener( null );
    switchFPL.setChecked( false );
    switchFPL.setOnCheckedChangeListener( this );

    sendEpayFragmentRequest( TYPE_REQUEST_SET_LOGIN_FP );
  }// _setFingerprintLoginKey


  private void _setFingerprintLoginKey_Result( Safe.Hash data )
  {
    // A missing result reads as 0, which is not Activity.RESULT_OK (-1), so a reply without a
    // result counts as a failure.
    final int result = data.R( "epayActivity.requestResult", Integer.class, 0 );
    final String requestData = data.R( "epayActivity.requestData", String.class );

    if( result != Activity.RESULT_OK )
    {
      // On failure the login switch stays off, as set in _setFingerprintLoginKey.
      mIsKeyRequest = false;
      EpayFragments.showErrorDialog( getActivity(), R.string.message_fingerprint_create_error );
      return;
    }

    final View layout = getView();
    if( layout == null ) return;

    final CompoundButton switchFPL = ( CompoundButton ) layout.findViewById( R.id.switch_settings_fingerprints_login );
    switchFPL.setOnCheckedChangeListener( null );
    switchFPL.setChecked( true );
    switchFPL.setOnCheckedChangeListener( this );

    // The pending-request mark is cleared here on success, and above on failure.
    mIsKeyRequest = false;

    EpayFragments.showSuccessDialog( getActivity(), R.string.message_fingerprint_create_success );
  }// _setFingerprintLoginKey_Result


  private void _switchFingerprintBiometric( boolean v )
  {
    // Only bit 1 of the device flags is changed, and the other bits are kept.
    if( v )
      EpayData.Device.FLAGS |= 1;
    else
      EpayData.Device.FLAGS &= ~1;

    // Deselection runs after the flag change. Saving the changed flag is left to onEpayPause.
    EpayHardware.deselectFingerprintImpl();
  }// _switchFingerprintBiometric

// View.OnClickListener implementation

  @Override
  public void onClick( View v )
  {
    if( v == null ) return;

    final int vID = v.getId();

    if( vID == R.id.btn_settings_fingerprints_test )
    {
      // The click listener is attached only when the status is OK, so taps on an error icon never
      // get here.
      _startListenForFingerprints();
    }
  }// onClick

// CompoundButton.OnCheckedChangeListener implementation

  @Override
  public void onCheckedChanged( CompoundButton v, boolean isChecked )
  {
    if( v == null ) return;

    final int vID = v.getId();

    if( vID == R.id.switch_settings_fingerprints )
    {
      // Turning the master switch off always refreshes. Turning it on refreshes only when
      // isEpayMissingPermissions reports nothing missing: below API 28 it checks USE_FINGERPRINT
      // only, and from 28 it also checks USE_BIOMETRIC. If permissions are missing, the switch
      // stays checked but the panel is not refreshed.
      if( !isChecked || ( ( Build.VERSION.SDK_INT < 28 ) ?
          !isEpayMissingPermissions( Manifest.permission.USE_FINGERPRINT ) :
          !isEpayMissingPermissions( Manifest.permission.USE_FINGERPRINT, Manifest.permission.USE_BIOMETRIC ) ) )
      {
        _dynamicViewsRefresh();
      }
    }
    else if( vID == R.id.switch_settings_fingerprints_biometric )
    {
      _switchFingerprintBiometric( isChecked );
    }
    else if( vID == R.id.switch_settings_fingerprints_login )
    {
      // Turning login off does nothing here. The token is cleared later in onEpayPause.
      if( isChecked )
      {
        _setFingerprintLoginKey();
      }
    }
  }// onCheckedChanged
}// FingerprintsFragment
