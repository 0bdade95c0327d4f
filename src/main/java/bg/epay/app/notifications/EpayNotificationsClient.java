/*
 * Base for push-notification clients. Subclasses implement register, while the static helpers
 * record the push token state in EpayData.Device and turn an incoming payload into a posted
 * notification. Each token change ORs 4 into EpayData.Device.save. sendNotification resolves a
 * target, channel and id from the payload, then builds a notification that opens an epaybg URI
 * through EpayNotifications.
 */
package bg.epay.app.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import bg.epay.app.data.EpayData;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.EpayUtils;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;

import static bg.epay.app.utils.EpayLog.Head.SYS_SERVICE;

@SuppressWarnings("UnnecessaryInterfaceModifier")
public abstract class EpayNotificationsClient
{
    abstract public void register(final Activity activity, final boolean isUserFlow, SimpleTask.Listener listener);


    /**
     * A null token clears the stored id and its app version. A non-null token is stored together
     * with the current APP_VERSION_CODE. Both paths OR 4 into EpayData.Device.save.
     */
    public static void setToken(String token)
    {
        if(token == null)
        {
            EpayLog.debug(SYS_SERVICE, "notifications token nullify - old was [%s] of [%d]", EpayData.Device.GCM_ID, EpayData.Device.GCM_APP_VERSION_CODE);
            EpayData.Device.GCM_ID = null;
            EpayData.Device.GCM_APP_VERSION_CODE = 0;
            EpayData.Device.save |= 4;
        }
        else
        {
            EpayLog.debug(SYS_SERVICE, "notifications token refresh - save [%s] of [%d]", token, EpayData.Device.APP_VERSION_CODE);
            EpayData.Device.GCM_ID = token;
            EpayData.Device.GCM_APP_VERSION_CODE = EpayData.Device.APP_VERSION_CODE;
            EpayData.Device.save |= 4;
        }
    }


    /**
     * Clears the token exactly as a null setToken does and also records the error text in
     * GCM_Error.
     */
    public static void setToken_Error(String error)
    {
        EpayLog.debug(SYS_SERVICE, "notifications token refresh - error - %s", error);
        EpayData.Device.GCM_ID = null;
        EpayData.Device.GCM_APP_VERSION_CODE = 0;
        EpayData.Device.GCM_Error = error;
        EpayData.Device.save |= 4;
    }


    /**
     * A payload without a non-empty "message" is logged and dropped. Title and params are optional
     * and passed through as read.
     */
    public static void sendNotification(Context appContext, String from, Safe.Hash payload)
    {
        String message, title, typename;
        Safe.Hash params;
        String target;
        EpayNotifications.Channel channel;
        Integer ntfid;

        // Raw message.
        message = payload.R("message", String.class);
        if(message == null || message.isEmpty())
        {
            EpayLog.error(SYS_SERVICE, "notifications send bogus message: %s %s", from, payload);
            return;
        }

        // Standard parts.
        title = payload.R("title", String.class);
        typename = payload.R("type", String.class);
        params = payload.R("params", Safe.Hash.class);

        // Standard message mapped per known type.
        if(typename == null)
        {
            // Check simple target. If not, just pending.
            target = payload.R("target", String.class);
            if(target != null)
            {
                // Notification segment.
                typename = payload.R("channel", String.class);
                if(typename == null) channel = EpayNotifications.Channel.DEFAULT;
                else
                {
                    channel = EpayNotifications.Channel.find(typename);
                    if(channel == null) channel = EpayNotifications.Channel.DEFAULT;
                }

                // Notification id.
                ntfid = payload.P("ntfid", Integer.class);
                // 900 is the same value as ID_NTF_SYSTEM, so untyped targeted messages without an
                // id replace each other.
                if(ntfid == null) ntfid = 900;
            }
            else
            {
                target = "pending";
                channel = EpayNotifications.Channel.PENDING;
                // Same values as the PENDING type: target "pending", the PENDING channel and id
                // 100 (ID_NTF_PENDING).
                ntfid = 100;
            }
        }
        else
        {
            // For example, type "History" gives target "history", the RECEIVE channel and id 200.
            // An unrecognised type is shown as pending.
            EpayNotifications.Type type = EpayNotifications.Type.find(typename);
            if(type == null)
            {
                target = "pending";
                channel = EpayNotifications.Channel.PENDING;
                ntfid = 100;
            }
            else
            {
                target = type.target;
                channel = type.channel;
                ntfid = type.ntfId;
            }
        }

        // Send notification
        EpayLog.debug(SYS_SERVICE, "notifications send prepare: %s %s", from, payload);
        // Tapping the notification fires ACTION_VIEW on the URI built by encodeUri from the
        // "epaybg" scheme, the target and params. No progress bar is shown.
        EpayNotifications.send(appContext, ntfid, EpayNotifications.build(appContext,
                                                                          title,
                                                                          message,
                                                                          new Intent(Intent.ACTION_VIEW,
                                                                                     Uri.parse(EpayUtils.encodeUri("epaybg",
                                                                                                                   target,
                                                                                                                   params))),
                                                                          false,
                                                                          channel));
    }
}
