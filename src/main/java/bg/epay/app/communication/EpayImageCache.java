/*
 * Keeps a process-wide map from trimmed image URL to a Record that holds the bitmap request, and
 * runs every download on one shared EpayCom queue. getImage serves a caller from a fresh record,
 * or attaches the caller to a request still in flight. When the URL has no record, or its record
 * has expired, getImage creates or re-issues a request. Listeners built by _buildListener pass
 * results on to the caller and, on success, reset the record's lifetime from the response's
 * Expires header.
 */
package bg.epay.app.communication;

import android.graphics.Bitmap;

import bg.epay.app.utils.Common;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.internal.http.HttpDate;

public final class EpayImageCache {

    /**
     * Lifetime given to new records, and used when Expires gives no usable future value; it is
     * added to request stamps, so it is in the same units as those stamps.
     */
    public static final int EXPIRE_TIME_DEFAULT = 60;

    private static EpayCom.Queue GLOBAL_IMAGE_QUEUE;
    private static Map<String, Record> CACHE;

    private EpayImageCache(){}

    /**
     * The queue is created on the first call and reused for every later image request.
     */
    public static EpayCom.Queue queue(){
        if(GLOBAL_IMAGE_QUEUE == null) GLOBAL_IMAGE_QUEUE = EpayCom.Queue.create();
        return GLOBAL_IMAGE_QUEUE;
    }

    public static Map<String, Record> cache(){
        if(CACHE == null) CACHE = new HashMap<>();
        return CACHE;
    }

    /**
     * Removes the record so the next getImage starts a new request, and returns the response the
     * removed record held.
     */
    public static Bitmap dropImage(String url){
        Record r = cache().remove(url);
        if(r != null){
            EpayLog.debug(EpayLog.Head.SYS_IMGS, "dropping cache record [%s]", url);
            return r.getBitmap();
        }
        return null;
    }

    public static Bitmap getImage(String url){
        Record r = cache().get(url);
        return r == null? null : r.getBitmap();
    }

    public static void getImage(String url, SimpleTask.Listener sl){
        getImage(url, false, sl);
    }

    public static void getImage(String url, boolean withAuth, SimpleTask.Listener sl){

        // onStart comes before any other callback on every path, including an empty URL.
        if(sl != null) sl.onStart();

        if(url != null && !url.isEmpty()){

            // 0) build real url
            url = url.trim();

            // check auth
            boolean isInternal = url.startsWith(Constants.ENV.apiBase);
            // URLs under the API base always get auth and the internal flag, whatever the caller
            // passed.
            if(!withAuth && isInternal) withAuth = true;

            // 1) check if there is a cached record
            Record record = cache().get(url);
            if(record == null){

                // new request
                EpayLog.debug(EpayLog.Head.SYS_IMGS, "no record for [%s] - make new request", url);
                EpayCom.Request<Bitmap> httpReq = new EpayCom.Request<>(Bitmap.class);
                record = new Record();
                record.request = httpReq;
                record.lifeTime = EXPIRE_TIME_DEFAULT;

                httpReq.setUrl(url);
                httpReq.setInternal(withAuth);
                httpReq.setAuthorize(withAuth);
                httpReq.setMedia((byte) 1);
                httpReq.setMethod((byte) 1);
                httpReq.setBaseType((byte) 2);
                httpReq.setListener(_buildListener(record, sl));

                // prepare record
                cache().put(url, record);
                // The record was put in the map before execution, so a second call for the same
                // URL finds it pending and joins it instead of downloading again.
                queue().execute(httpReq);

            } else {

                EpayLog.debug(EpayLog.Head.SYS_IMGS, "record is found for [%s]", url);
                long ts = Common.Date.now();
                // The record is expired once its request stamp plus lifeTime has reached now; for
                // example, stamp 1000 with lifeTime 60 is expired from 1060 on. The record stays
                // in the map, and its request is replaced by a copy that runs again.
                if(record.request.getRequestStamp() + record.lifeTime <= ts){
                    // expired
                    EpayLog.debug(EpayLog.Head.SYS_IMGS, "record has expired for [%s] - refresh", url);
                    record.request = new EpayCom.Request<>(record.request);
                    record.request.setListener(_buildListener(record, sl));
                    queue().execute(record.request);

                } else if(sl != null){

                    byte status = record.request.getStatus();
                    // Statuses 0 and 1 are treated as not finished, 2 as success, and any other
                    // value as failure.
                    if(status == 0 || status == 1){
                        // still pending - add new listener
                        record.request.addListener(_buildListener(record, sl));
                    } else if(status == 2){
                        // completed successfully
                        Bitmap img = record.request.getResponse();
                        // false marks a result served from the record; listeners from
                        // _buildListener pass true for a fresh download.
                        sl.onSuccess(img, false);
                        sl.onFinish();
                    } else {
                        sl.onFail();
                        sl.onFinish();
                    }
                }
            }
        } else {
            EpayLog.debug(EpayLog.Head.SYS_IMGS, "empty image request");
            if(sl != null){
                sl.onFail();
                sl.onFinish();
            }
        }
    }

    private static EpayCom.Listener<Bitmap> _buildListener(Record record, SimpleTask.Listener sl) {

        // With no caller listener the request gets no listener, so the record's lifetime is never
        // updated from Expires and stays at the default.
        if(sl == null) return null;

        return new EpayCom.Adapter<Bitmap>() {
            @Override
            public void onSuccess(EpayCom.Request<Bitmap> task) {
                // process headers for caching
                Safe.Hash headers = task.getResponseHeader();
                String url = task.getUrl();
                String expire = headers.R("Expires", String.class);
                String etag = headers.R("ETag", String.class);
                EpayLog.debug(EpayLog.Head.SYS_IMGS, "image got [%s] with ETag %s Expires %s", url, etag, expire);
                if(expire != null){
                    // HttpDate.parse returns null for a header it cannot parse, which leaves
                    // lifeTime unchanged.
                    Date date = HttpDate.parse(expire);
                    if(date != null){
                        long d = date.getTime();
                        // The remaining life is the Expires time, converted by Common.Date.utime,
                        // minus the response stamp. An Expires 300 units after the response gives
                        // 300. A past date, or one beyond int range, falls back to the default.
                        d = Common.Date.utime(d) - task.getResponseStamp();
                        if(d > 0 && d < Integer.MAX_VALUE) record.lifeTime = (int)d;
                        else record.lifeTime = EXPIRE_TIME_DEFAULT;
                        EpayLog.debug(EpayLog.Head.SYS_IMGS, "image [%s] life time set to %d", url, record.lifeTime);
                    }
                }
                // resend
                sl.onSuccess(task.getResponse(), true);
                sl.onFinish();
            }

            @Override
            public void onError(EpayCom.Request<Bitmap> task) {
                // resend
                sl.onFail();
                sl.onFinish();
            }
        };
    }

    /**
     * The private constructor means records come only from getImage, and they live in the shared
     * map until dropImage removes them.
     */
    public static final class Record {

        private EpayCom.Request<Bitmap> request;
        private int lifeTime;

        private Record(){
        }

        public Bitmap getBitmap(){
            // Reads whichever request the record holds now, so after a refresh it returns the new
            // request's response.
            return request.getResponse();
        }

        public EpayCom.Request<Bitmap> getRequest() {
            return request;
        }

        public int getLifeTime() {
            return lifeTime;
        }

        public void setLifeTime(int lifeTime) {
            this.lifeTime = lifeTime;
        }
    }

}
