/*
 * Models a sale event read from a Safe.Hash: organizer, host picture, event name, description, a
 * start time, pictures, page, video and streaming links, and venue details. The constructor fills
 * every event field once, and only the ticket-check history changes later, through addTicketCheck.
 * Each TicketCheck holds the result of checking one ticket, with seat data, check time, who
 * checked it, a status string, status text and a checkout flag. The event keeps only the newest
 * 100 checks.
 */
package bg.epay.app.data.epay;

import bg.epay.app.utils.Common;
import bg.epay.app.utils.Safe;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;

public final class SaleEvent {
    public static final String KEY_ID = "ID";
    public static final String KEY_PUBLIC_ID = "PUBLIC_ID";
    public static final String KEY_ORG_NAME = "ORG_NAME";
    public static final String KEY_HOST_PIC = "HOST_PIC";
    public static final String KEY_EVENT_NAME = "EVENT_NAME";
    public static final String KEY_EVENT_DESCR = "EVENT_DESCR";
    public static final String KEY_EVENT_DATE = "EVENT_DATE";
    public static final String KEY_EVENT_TIME = "EVENT_TIME";
    public static final String KEY_EVENT_PIC = "EVENT_PIC";
    public static final String KEY_EVENT_PIC_W = "EVENT_PIC_W";
    public static final String KEY_EVENT_PAGE = "EVENT_PAGE";
    public static final String KEY_EVENT_FB = "EVENT_FB";
    public static final String KEY_EVENT_VIDEO = "EVENT_VIDEO";
    public static final String KEY_EVENT_STREAMING = "EVENT_STREAMING";
    public static final String KEY_EVENT_STREAMING_VIDEO = "EVENT_STREAMING_VIDEO";
    public static final String KEY_EVENT_PLACE_LINK = "EVENT_PLACE_LINK";
    public static final String KEY_EVENT_PLACE_NAME = "EVENT_PLACE_NAME";
    public static final String KEY_EVENT_PLACE_ADDR = "EVENT_PLACE_ADDR";

    private String mId;
    private String mPublicId;
    private String mOrgName;
    private String mHostPic;

    private String mEventName;
    private String mEventDescr;
    private long mEventDate;
    private String mEventPic;
    private String mEventPicWide;
    private String mEventPage;
    private String mEventFB;
    private String mEventVideo;
    private String mEventStreaming;
    private String mEventStreamingVideo;
    private String mEventPlaceLink;
    private String mEventPlaceName;
    private String mEventPlaceAddr;

    /**
     * Null until the first addTicketCheck; the newest entry sits at the head.
     */
    private Deque<TicketCheck> mTicketChecks;


    public String getId() {
        return mId;
    }

    public String getPublicId() {
        return mPublicId;
    }

    public String getOrgName() {
        return mOrgName;
    }

    public String getHostPic() {
        return mHostPic;
    }

    public String getEventName() {
        return mEventName;
    }

    public String getEventDescr() {
        return mEventDescr;
    }

    public long getEventDate() {
        return mEventDate;
    }

    public String getEventPic() {
        return mEventPic;
    }

    public String getEventPicWide() {
        return mEventPicWide;
    }

    public String getEventPage() {
        return mEventPage;
    }

    public String getEventFB() {
        return mEventFB;
    }

    public String getEventVideo() {
        return mEventVideo;
    }

    public String getEventStreaming() {
        return mEventStreaming;
    }

    public String getEventStreamingVideo() {
        return mEventStreamingVideo;
    }

    public String getEventPlaceLink() {
        return mEventPlaceLink;
    }

    public String getEventPlaceName() {
        return mEventPlaceName;
    }

    public String getEventPlaceAddr() {
        return mEventPlaceAddr;
    }

    /**
     * Returns the live deque itself, and null while no check has been added, so callers must
     * handle null.
     */
    public Collection<TicketCheck> getTicketChecks() {
        return mTicketChecks;
    }

    /**
     * Null is ignored. Each new check is pushed to the front, and once the deque holds more than
     * 100 the oldest one at the tail is dropped: adding the 101st check leaves 100 with the first
     * one gone. Iteration therefore runs from newest to oldest.
     */
    public void addTicketCheck(TicketCheck ticketCheck) {
        if (ticketCheck != null) {
            if (mTicketChecks == null)
                mTicketChecks = new ArrayDeque<TicketCheck>();
            mTicketChecks.offerFirst(ticketCheck);
            if (mTicketChecks.size() > 100)
                mTicketChecks.pollLast();
        }
    }

    public SaleEvent(Safe.Hash item) {
        // All lookups below use upper-case constants, so the item first goes through
        // Safe.Hash.uc_keys and the result replaces the parameter.
        item = Safe.Hash.uc_keys(item);
        mId = item.R(KEY_ID, String.class);
        mPublicId = item.R(KEY_PUBLIC_ID, String.class);
        mOrgName = item.R(KEY_ORG_NAME, String.class);
        mHostPic = item.R(KEY_HOST_PIC, String.class);
        mEventName = item.R(KEY_EVENT_NAME, String.class);
        mEventDescr = item.R(KEY_EVENT_DESCR, String.class);

        final String date = item.P(KEY_EVENT_DATE, String.class);
        // Date and time arrive as separate strings. If Common.asBool rejects the date, the event
        // time is 0 and the time key is not read. Otherwise a time that asBool also accepts is
        // appended after one space, so date "D" and time "T" become "D T" before
        // Common.Date.toValue turns the text into a number; without an accepted time the date
        // alone is converted.
        if (Common.asBool(date)) {
            final String time = item.P(KEY_EVENT_TIME, String.class);
            mEventDate =
                    Common.Date.toValue(
                            Common.asBool(time) ?
                                    String.format("%s %s", date, time)
                                    : date
                    );
        } else
            mEventDate = 0;

        mEventPic = item.R(KEY_EVENT_PIC, String.class);
        mEventPicWide = item.R(KEY_EVENT_PIC_W, String.class);
        mEventPage = item.R(KEY_EVENT_PAGE, String.class);
        mEventFB = item.R(KEY_EVENT_FB, String.class);
        mEventVideo = item.R(KEY_EVENT_VIDEO, String.class);
        mEventStreaming = item.R(KEY_EVENT_STREAMING, String.class);
        mEventStreamingVideo = item.R(KEY_EVENT_STREAMING_VIDEO, String.class);
        mEventPlaceLink = item.R(KEY_EVENT_PLACE_LINK, String.class);
        mEventPlaceName = item.R(KEY_EVENT_PLACE_NAME, String.class);
        mEventPlaceAddr = item.R(KEY_EVENT_PLACE_ADDR, String.class);
    }


    /**
     * Result of one ticket check, filled once from a Safe.Hash plus a checkout flag that the
     * caller supplies; it has getters only.
     */
    public static final class TicketCheck {
        public static final String KEY_ENTRY = "ENTRY";
        public static final String KEY_ROW = "ROW";
        public static final String KEY_SEAT = "SEAT";
        public static final String KEY_TICKET = "TICKET";
        public static final String KEY_CTIME = "CTIME";
        public static final String KEY_CHECKEDBY = "CHECKEDBY";
        public static final String STATUS_OK = "OK";
        public static final String STATUS_UNUSED = "NOTCHECKEDIN";
        public static final String STATUS_USED = "USED";
        public static final String STATUS_FUTURE = "VALID_FUTURE";
        public static final String STATUS_EXPIRED = "VALID_EXPIRE";
        public static final String STATUS_NOT_PAID = "NOTPAID";
        public static final String STATUS_PROCESSING = "PROCESSING";

        /**
         * Older key for the status text, tried only when KEY_STATE_NAME gives nothing.
         */
        @Deprecated
        public static final String KEY_STATE_NAME2 = "msg";
        @Deprecated
        public static final String KEY_STATE_NAME = "STATE.NAME";

        private String mCode;
        private String mSeat;
        private String mRow;
        private String mEntry;
        private long mCheckedTime;
        private String mCheckedBy;
        private String mStatus;
        private String mStatusInfo;
        private boolean mIsCheckout;


        public String getCode() {
            return mCode;
        }

        public String getSeat() {
            return mSeat;
        }

        public String getRow() {
            return mRow;
        }

        public String getEntry() {
            return mEntry;
        }

        public long getCheckedTime() {
            return mCheckedTime;
        }

        public String getCheckedBy() {
            return mCheckedBy;
        }

        public String getStatus() {
            return mStatus;
        }

        public String getStatusInfo() {
            return mStatusInfo;
        }

        public boolean isCheckout() {
            return mIsCheckout;
        }


        /**
         * Unlike in SaleEvent, the item is not passed through uc_keys here, so keys must match
         * exactly as written, including the lower-case "status" key and the deprecated "msg" key.
         */
        public TicketCheck(Safe.Hash item, boolean checkout) {
            mCode = item.R(KEY_TICKET, String.class);
            mSeat = item.R(KEY_SEAT, String.class);
            mRow = item.R(KEY_ROW, String.class);
            mEntry = item.R(KEY_ENTRY, String.class);
            mCheckedTime = item.P(KEY_CTIME, Long.class, (long) 0);
            mCheckedBy = item.R(KEY_CHECKEDBY, String.class);
            mStatus = item.R("status", String.class);
            final String statusInfo = item.R(KEY_STATE_NAME, String.class);
            // Status text comes from KEY_STATE_NAME when present, otherwise from KEY_STATE_NAME2,
            // and otherwise it stays null.
            mStatusInfo = statusInfo != null ? statusInfo : item.R(KEY_STATE_NAME2, String.class);
            // The checkout flag is not read from the item; it only records what the caller passed.
            mIsCheckout = checkout;
        }
    }
}
