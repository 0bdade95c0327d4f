/*
 * Obtains and refreshes the Firebase Cloud Messaging token and receives pushed messages. register
 * first checks Google Play services availability and caches the result in a static field. If the
 * check fails, it shows a dialog. If the token is already current for this app version, it reports
 * success. Otherwise it requests a token asynchronously and stores it through
 * EpayNotificationsClient. The nested service stores rotated tokens, turns incoming data payloads
 * into a Safe.Hash and passes them to EpayNotificationsClient.sendNotification.
 */
package bg.epay.app.notifications;

import android.app.Activity;
import android.app.Dialog;

import bg.epay.app.R;
import bg.epay.app.communication.EpayJsonParser;
import bg.epay.app.data.EpayData;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class FCMNotificationsClient extends EpayNotificationsClient {

  /**
   * Holds the cached Play services check result, shared across calls because it is static; null
   * means the next register call queries availability again.
   */
  private static Integer LAST_CHECK = null;

  /**
   * onStart is called synchronously first. Each branch then calls onFail or onSuccess followed by
   * onFinish, either directly or later from a dialog dismiss or the token callback, so the result
   * may arrive after this method returns.
   */
  @Override
  public void register(Activity activity, boolean force, SimpleTask.Listener listener) {
    final GoogleApiAvailability instance = GoogleApiAvailability.getInstance();

    listener.onStart();

    // The availability query runs again only when nothing is cached or the caller forces it;
    // otherwise an earlier failure is reused.
    if (FCMNotificationsClient.LAST_CHECK == null || force) {
      FCMNotificationsClient.LAST_CHECK = instance.isGooglePlayServicesAvailable(activity);
    }

    if (FCMNotificationsClient.LAST_CHECK != ConnectionResult.SUCCESS) {
      if (instance.isUserResolvableError(FCMNotificationsClient.LAST_CHECK)) {
        final Dialog dialog = instance.getErrorDialog(activity, FCMNotificationsClient.LAST_CHECK, 0);
        // force CHECK each time
        FCMNotificationsClient.LAST_CHECK = null;
        // getErrorDialog may return null
        if (dialog == null) {
          listener.onFail();
          listener.onFinish();
          return;
        }
        // Dismissing the dialog counts as failure even if the user fixed the problem. Because the
        // cache was cleared, the caller's next register call checks availability again.
        dialog.setOnDismissListener((dlg) -> {
          listener.onFail();
          listener.onFinish();
        });

        dialog.show();
      } else {
        // Problems the user cannot resolve show the generic error text with code "-7", and failure
        // is reported once that dialog finishes.
        EpayFragments.showErrorDialog(activity, activity.getString(R.string.error_generic_03, "-7"), new SimpleTask.Adapter() {
          @Override
          public void onFinish(Object... args) {
            listener.onFail();
            listener.onFinish();
          }
        });
      }
      return;
    }

    // A token stored under the current app version code makes a non-forced call succeed without
    // contacting Firebase. For example, with both codes equal to 42 and force false, it reports
    // success immediately.
    if (EpayData.Device.GCM_APP_VERSION_CODE == EpayData.Device.APP_VERSION_CODE && !force) {
      EpayLog.debug(EpayLog.Head.SYS_SERVICE, "fcm refresh is unneeded [%s] as of [%s]", EpayData.Device.GCM_ID, EpayData.Device.GCM_APP_VERSION_CODE);
      listener.onSuccess();
      listener.onFinish();
      return;
    }

    // Получаване на инстанция
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener((task) -> {
      // check if task is a  success
      if (!task.isSuccessful()) {
        final Exception error = task.getException();
        // A failed task with no exception still produces a message, so setToken_Error always
        // receives a non-null string.
        final String string = error == null ? "EFIREBASE: FAIL, but error is null." : "EFIREBASE: " + error.toString();
        EpayLog.error(EpayLog.Head.SYS_SERVICE, "fcm refresh fails %s", string);
        EpayNotificationsClient.setToken_Error(string);
        listener.onFail();
        listener.onFinish();
        return;
      }

      // Получаване на регистрационния токен за нотификации
      final String token = task.getResult();
      // Проверяване и изписване
      EpayLog.debug(EpayLog.Head.SYS_SERVICE, "fcm refresh will execute; forced [%s]", force);
      EpayNotificationsClient.setToken(token);
      listener.onSuccess();
      listener.onFinish();
    });
  }

  /**
   * Runs as a Firebase messaging service. Token rotations and data messages arrive here
   * independently of register.
   */
  public final static class NotificationService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
      // приема новия токен от системата

      EpayLog.debug(EpayLog.Head.SYS_SERVICE, "fcm token refresh - service [%s]", token);

      EpayNotificationsClient.setToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
      final String mid = message.getFrom();
      final Map<String, String> data = message.getData();
      // Messages that carry no data payload are logged and dropped, so sendNotification is not
      // called for them.
      if (data.isEmpty()) {
        EpayLog.debug(EpayLog.Head.SYS_SERVICE, "fcm bogus data [%s][%s]", mid, data);
        return;
      }

      final Safe.Hash dataJSON = new Safe.Hash();
      for (Map.Entry<String,String> entry : data.entrySet()) {
        final String key = entry.getKey();
        final String val = entry.getValue();
        // Only values that start with "{" and end with "}" are tried as JSON objects. "{bad}"
        // fails to parse and is stored as the raw string, and "[1]" is never parsed.
        if (val != null && val.startsWith("{") && val.endsWith("}")) {
          // assume JSON
          try {
            final Safe.Hash jsVal = EpayJsonParser.parseHash(new JSONObject(val));
            dataJSON.W(key, jsVal);
          } catch (JSONException ex) {
            dataJSON.W(key, val); // as string
          }
        } else {
          // just leave whatever was sent as de-marshaled
          dataJSON.W(key, val);
        }
      }

      // The sender from getFrom and the converted map are forwarded with this service as the
      // context.
      EpayNotificationsClient.sendNotification(this, mid, dataJSON);
    }
  }
}
