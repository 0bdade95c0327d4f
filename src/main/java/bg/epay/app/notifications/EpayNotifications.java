/*
 * Builds and posts Android notifications. Channel lists the notification channels with an
 * importance level and a name resource, and initChannels registers them on Android O and later.
 * Type maps a payload type name to a deep-link target, a channel and a fixed notification id, for
 * use by EpayNotificationsClient. Posting with an id that is already shown replaces that
 * notification, so each Type keeps a single slot.
 */
package bg.epay.app.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import bg.epay.app.R;
import bg.epay.app.utils.EpayLog;

import static bg.epay.app.utils.EpayLog.Head.SYS_SERVICE;

public final class EpayNotifications
{
    /**
     * Notification ids passed to NotificationManager.notify. Types sharing an id replace each
     * other's notification.
     */
    public static final int ID_NTF_PENDING = 100;
    public static final int ID_NTF_VIGNETTE = 102;
    public static final int ID_NTF_HISTORY = 200;
    public static final int ID_NTF_PAYINS = 300;
    public static final int ID_NTF_APPROVER = 701;
    public static final int ID_NTF_SYSTEM = 900;

    /**
     * Shared client instance, null until assigned.
     */
    public static EpayNotificationsClient CLIENT = null;

    /**
     * The importance field is a relative level mapped in initChannels: 0 gives default, 1 high and
     * above 1 max, while -1 gives low and below -1 min.
     */
    public enum Channel
    {
        DEFAULT("EpayNotifications.Default", 0, R.string.ntf_channel_app),
        PENDING("EpayNotifications.Pending", 0, R.string.ntf_channel_pending),
        SERVICE("EpayNotifications.Service", 0, R.string.ntf_channel_service),
        RECEIVE("EpayNotifications.Receive", 0, R.string.ntf_channel_receive),
        APPROVER("EpayNotifications.Approver", 1, R.string.ntf_channel_approver);

        public final String channelId;
        public final int importance;
        public final int nameRes;

        Channel(String channelId, int importance, int nameRes)
        {
            this.channelId = channelId;
            this.importance = importance;
            this.nameRes = nameRes;
        }

        /**
         * Exact, case-sensitive match on channelId. It returns null when nothing matches, and the
         * caller falls back to DEFAULT.
         */
        public static Channel find(String channelId)
        {
            for(Channel c : values())
            {
                if(c.channelId.contentEquals(channelId)) return c;
            }
            return null;
        }
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public enum Type
    {
        PENDING("Pending", "pending", Channel.PENDING, ID_NTF_PENDING),
        VIGNETTE("Vignette", "vignette", Channel.SERVICE, ID_NTF_VIGNETTE),
        HISTORY("History", "history", Channel.RECEIVE, ID_NTF_HISTORY),
        INSTRUMENT("Instrument", "instruments", Channel.SERVICE, ID_NTF_PAYINS),
        APPROVER("Approver", "approver", Channel.APPROVER, ID_NTF_APPROVER),;

        public final String type;
        public final String target;
        public final Channel channel;
        public final int ntfId;

        Type(String type, String target, Channel channel, int ntfId)
        {
            this.type = type;
            this.target = target;
            this.channel = channel;
            this.ntfId = ntfId;
        }

        // Exact, case-sensitive match on the type name, so "history" does not find HISTORY. It
        // returns null for unknown names.
        public static Type find(String type)
        {
            for(Type t : values())
            {
                if(t.type.contentEquals(type)) return t;
            }
            return null;
        }
    }


    private EpayNotifications()
    {
        // static class
    }


    /**
     * Without a manager, nothing is registered. Below Android O the channels are skipped because
     * the platform has no channel API.
     */
    public static void initChannels(Context context)
    {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager == null)
        {
            EpayLog.error(SYS_SERVICE, "missing notification manager in channel init - return");
            return;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            android.app.NotificationChannel nchnl;
            int importance;

            for(Channel c : Channel.values())
            {
                if(c.importance > 0)
                {
                    // For example, APPROVER has 1, so it gets IMPORTANCE_HIGH, and the others have
                    // 0, so they get IMPORTANCE_DEFAULT.
                    importance = c.importance > 1 ? android.app.NotificationManager.IMPORTANCE_MAX
                               : android.app.NotificationManager.IMPORTANCE_HIGH;
                }
                else if(c.importance < 0)
                {
                    importance = c.importance < -1 ? android.app.NotificationManager.IMPORTANCE_MIN
                               : android.app.NotificationManager.IMPORTANCE_LOW;
                }
                else
                {
                    importance = android.app.NotificationManager.IMPORTANCE_DEFAULT;
                }
                nchnl = new android.app.NotificationChannel(c.channelId, context.getString(c.nameRes), importance);
                // Every channel is re-registered on each call.
                manager.createNotificationChannel(nchnl);
            }
        }
    }


    public static void cancelAll(Context context)
    {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager == null)
        {
            EpayLog.error(SYS_SERVICE, "missing notification manager in cancel all - return");
            return;
        }
        manager.cancelAll();
    }


    public static void cancel(Context context, int ntfId)
    {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager == null)
        {
            EpayLog.error(SYS_SERVICE, "missing notification manager in cancel [%s] - return", ntfId);
            return;
        }
        manager.cancel(ntfId);
    }


    @SuppressWarnings("deprecation")
    @Deprecated
    public static void send(Context context, int ntfId, String ntfText, Intent ntfIntent)
    {
        // Uses the app name as title and the DEFAULT channel, without a progress bar.
        Notification ntf = build(context, ntfText, ntfIntent);
        send(context, ntfId, ntf);
    }


    public static void send(Context context, int ntfId, Notification notification)
    {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager == null)
        {
            EpayLog.error(SYS_SERVICE, "missing notification manager in send [%s] - return", ntfId);
            return;
        }
        manager.notify(ntfId, notification);
    }


    public static Notification build(Context context, String ntfText, Intent ntfIntent)
    {
        return build(context, context.getString(R.string.app_name), ntfText, ntfIntent, false, Channel.DEFAULT);
    }


    public static Notification build(Context context,
                                     String ntfTitle,
                                     String ntfText,
                                     Intent ntfIntent,
                                     boolean hasProgress,
                                     Channel channel)
    {
        Notification notification;
        String lines[];

        // The channel is set separately below, and only on Android O and later.
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.mipmap.ic_epay);
        builder.setContentTitle(ntfTitle);
        // With more than two lines the collapsed text shows the first two joined by a space plus
        // an ellipsis. For example "a\nb\nc" shows "a b…", and the full text goes to BigTextStyle.
        // Two lines or fewer are shown as given.
        lines = ntfText.split("\\n");
        if(lines.length > 2)
        {
            builder.setContentText(lines[0] + " " + lines[1] + "…");
            builder.setStyle(new Notification.BigTextStyle().bigText(ntfText));
        }
        else builder.setContentText(ntfText);
        // Request code 0 is used for every notification. FLAG_IMMUTABLE is requested only from
        // Android M on, where the flag exists.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, ntfIntent,
                                                           Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // A null channel falls back to DEFAULT. On older versions the channel argument has no
            // effect.
            if(channel == null) channel = Channel.DEFAULT;
            builder.setChannelId(channel.channelId);
        }
        builder.setTicker(ntfText); // accessibility

        // Max 0 with indeterminate true shows a spinning bar with no progress value.
        if(hasProgress) builder.setProgress(0, 0, true);
        notification = builder.build();

        return notification;
    }
}
