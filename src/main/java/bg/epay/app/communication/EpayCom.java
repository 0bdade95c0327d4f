/*
 * Sends HTTP requests through OkHttp and turns each reply into a typed result for per-request
 * listeners. A caller fills a Request (URL, params, method, media, base type, flags) and passes it
 * to a Queue. The queue's _buildRequestCall checks the status and the INTERNET permission, adds
 * common params, encodes the body as JSON, form or multipart, resolves the base URL and creates
 * the OkHttp Call. The Request is itself the OkHttp Callback: onResponse collects headers and
 * parses the body as JSONObject, Safe.Hash or Bitmap, while onFailure and onNoPermission record
 * the error, and listeners are then called, posted through the request's EpaySync when one is set.
 * A queue-wide GlobalListener may consume not-OK statuses and missing permissions before any
 * listener runs.
 */
package bg.epay.app.communication;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import bg.epay.app.communication.epay.TLSSocketFactoryCompat;
import bg.epay.app.data.EpayData;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.EpaySync;
import bg.epay.app.utils.Safe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Main class for network
 */
@SuppressWarnings({"wrapperinstantiation", "unused", "WeakerAccess"})
public final class EpayCom
{
    // Shared queue handed out by queue(); it stays null until the first call.
    private static Queue GLOBAL_QUEUE;

    private EpayCom() {}

    // Creates the shared queue with the two-minute default timeouts on the first call and returns
    // that same instance afterwards; send(Request) goes through it.
    public static Queue queue()
    {
        if (GLOBAL_QUEUE == null) {
            GLOBAL_QUEUE = Queue.create();
        }
        return GLOBAL_QUEUE;
    }

    public static void send(String url, Safe.Hash hash, Listener<Safe.Hash> l, EpaySync sync)
    {
        // Shortcut for requests whose parsed response is a Safe.Hash, so the reply body has to be
        // a JSON object.
        send(url, Safe.Hash.class, hash,l, sync);
    }

    public static <T> void send(String url, Class<T> generic, Safe.Hash hash, Listener<T> l, EpaySync sync)
    {
        // The byte 0 passed here is METHOD_POST, so this overload always posts.
        send(url, (byte) 0, generic, hash, l, sync);
    }

    public static <T> void send(String url, byte method, Class<T> generic, Safe.Hash hash, Listener<T> l, EpaySync sync)
    {
        // Settings not passed here keep the constructor defaults: JSON media, API base, authorized
        // and internal. The sent data therefore gets the app and user identifiers, and a relative
        // URL is prefixed with the API base.
        Request<T> rq = new Request<>(generic);
        rq.setUrl(url);
        rq.setMethod(method);
        rq.setData(hash);
        rq.setListener(l);
        rq.setSync(sync);
        send(rq);
    }

    public static void send(final Request request)
    {
        // Goes through execute, so the call is enqueued asynchronously; a request that fails to
        // build has its error listeners called from here, on the calling thread or through its
        // sync.
        queue().execute(request);
    }

    /* *********************************************************************************************
     * !!! ENDPOINT INTERFACES !!!
     * ********************************************************************************************/

    /**
     * For end callbacks you can use listener fully or partially - Adapter
     * @param <T> specify what will be body response java model
     */
    public interface Listener<T>
    {
        /**
         * Called after a successful parse, right before onFinish; the parsed value is available
         * from getResponse.
         */
        void onSuccess(Request<T> request);

        /**
         * Called for build, transport and parse failures and for a missing permission, right
         * before onFinish; getStatus tells FAIL from NO_PERM.
         */
        void onError(Request<T> request);

        /**
         * Runs after onSuccess or onError in the same runnable, so it sees the final status and
         * stamps.
         */
        void onFinish(Request<T> request);
    }

    @SuppressWarnings("unused")
    public static abstract class Adapter<T> implements Listener<T>
    {
        /**
         * Empty bodies let a caller override only the callbacks it needs.
         */
        @Override
        public void onSuccess(Request<T> request) {
        }

        @Override
        public void onError(Request<T> request) {
        }

        @Override
        public void onFinish(Request<T> request) {
        }
    }

    /**
     * For queue global callbacks
     */
    public interface GlobalListener {

        /**
         * Return true to consume so the individual request will not be called
         * @param status is the status as response body
         */
        boolean onNotOk(Request request, String status);

        /**
         * Return true to consume so the individual request will not be called
         */
        boolean onNoPermission(Request request, String[] permissions);
    }

    /**
     * Builds and executes requests through a shared http client
     */
    @SuppressWarnings( {"unchecked", "IOResourceOpenedButNotSafelyClosed"})
    public static final class Queue
    {
        // 2*60*1000 ms is 120000 ms, two minutes; create() uses it for both the read and the write
        // timeout.
        public static final int TIMEOUT_DEFAULT = 2*60*1000;

        // Content type for MEDIA_JSON bodies.
        private static final MediaType OKHTTP_MEDIA_JSON;

        // Content type for MEDIA_HTTP POST bodies; a GET puts the same encoded string into the URL
        // instead.
        private static final MediaType OKHTTP_MEDIA_HTTP;

        // Used for each Bitmap part of a multipart body after it is compressed to PNG.
        private static final MediaType OKHTTP_MEDIA_PIC_PNG;

        static
        {
            OKHTTP_MEDIA_JSON = MediaType.parse("application/json; charset=utf-8");
            OKHTTP_MEDIA_HTTP = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
            OKHTTP_MEDIA_PIC_PNG = MediaType.parse("image/png");
        }

        // Built once in the constructor; every call, cancellation and dispatcher lookup of this
        // queue goes through it.
        private OkHttpClient mClient;

        // Consulted in Request.onNoPermission and Request.onResponse before the request's own
        // listeners.
        private GlobalListener mGlobalListener;

        // Sent as User-Agent on every call; a request header with the same name replaces it,
        // because request headers are applied afterwards.
        private String mUserAgent;

        /**
         * @param l will be asked first on no permission or not ok status of any request in queue
         */
        public void setGlobalListener(GlobalListener l)
        {
            mGlobalListener = l;
        }

        /**
         * Cancels queued and running calls with the given tag
         * @param tag - the tag is defined either your request url or your tag from request
         */
        @Deprecated
        public void cancel(String tag)
        {
            List<Call> calls;
            Call call;

            // The tag compared here is the one _buildRequestCall passed to builder.tag: the tag
            // given to execute, else the request's tag, else its URL as given, before trimming.
            calls = mClient.dispatcher().queuedCalls();
            for(Iterator<Call> itr = calls.iterator() ; itr.hasNext(); ) {
                call = itr.next();
                if (call != null &&
                    call.request() != null &&
                    call.request().tag() != null &&
                    call.request().tag().equals(tag))
                {
                    call.cancel();
                }
            }

            // Running calls are cancelled too; OkHttp then reports them to the request's
            // onFailure, so their error listeners run.
            calls = mClient.dispatcher().runningCalls();
            for(Iterator<Call> itr = calls.iterator() ; itr.hasNext(); ) {
                call = itr.next();
                if (call != null &&
                    call.request() != null &&
                    call.request().tag() != null &&
                    call.request().tag().equals(tag))
                {
                    call.cancel();
                }
            }
        }

        /**
         * Cancel all requests in query
         */
        public void cancel()
        {
            EpayLog.debug(EpayLog.Head.SYS_COMM, "cancel all requests for this query [%s]", mClient);
            // cancelAll on the dispatcher stops every queued and running call of this client; for
            // the shared queue that means every request sent through EpayCom.send.
            mClient.dispatcher().cancelAll();
        }

        /**
         * Enqueues the request for asynchronous execution
         */
        public void execute(Request request)
        {
            execute(request, null);
        }

        public void execute(Request request, String tag)
        {
            Call call;

            /* check if queue can do the request */
            call = _buildRequestCall(request, tag);
            // A null call means the request was rejected; in the permission and build-error cases
            // its listeners have already been told, and a wrong status or null URL is only logged.
            if (call == null) {
                return;
            }

            EpayLog.debug(EpayLog.Head.SYS_COMM, "core request [%s] will execute in queue - async", request.mUrl);
            // The Request itself is the Callback, so OkHttp calls its onResponse or onFailure on a
            // dispatcher thread.
            call.enqueue(request);
        }

        /**
         * BEWARE: executes on the calling thread
         */
        public void executeSync(Request request)
        {
            executeSync(request, null);
        }

        /**
         * Executes the call on the calling thread, the listeners are still dispatched
         * through the request sync if one is set.
         */
        public void executeSync(Request request, String tag)
        {
            Call call;

            // Same building and rejection rules as the asynchronous path; only the way the call
            // runs differs.
            call = _buildRequestCall(request, tag);
            if (call == null) {
                return;
            }

            EpayLog.debug(EpayLog.Head.SYS_COMM, "core request [%s] will execute now - sync", request.mUrl);
            try {
                Response response;

                // execute blocks until the response arrives, and onResponse parses on this thread.
                // Listeners also run here unless the request has a sync to post to.
                response = call.execute();
                request.onResponse(call, response);
            }
            catch (IOException e) {
                // IO errors and cancellation reach the same onFailure as asynchronous failures.
                request.onFailure(call, e);
            }
        }

        // Turns a waiting request into an OkHttp call, or returns null after rejecting it. Any
        // build exception is wrapped in an IOException and reported through onFailure with a null
        // call. The status becomes SENDING only once a call exists.
        private Call _buildRequestCall(final Request request, String tag)
        {
            okhttp3.Request.Builder builder;
            okhttp3.Request ask;

            // Only a fresh request passes; after one build the status is SENDING or final, so the
            // same object cannot be sent twice. A rejection here is only logged and no listener is
            // called.
            if (request.getStatus() != Request.STATUS_WAITING) {
                EpayLog.debug(EpayLog.Head.SYS_COMM, "core request [%s] cannot execute - wrong status [%d]", request.mUrl, request.mStatus);
                return null;
            }

            // Set before the permission check so onNoPermission can reach this queue's global
            // listener.
            request.mQueue = this;

            /* check required permissions */
            EpaySync sync = request.getSync();
            // The check needs a Context from the sync, so a request without a sync skips it.
            if (sync != null &&
                !Common.validatePermissions(sync.getContext(), "android.permission.INTERNET"))
            {
                request.onNoPermission(new String[]{"android.permission.INTERNET"});
                return null;
            }

            /* process with request params */
            String url;
            Safe.Hash data;
            Safe.Hash headers;
            byte method;
            byte  media;
            byte baseType;
            Call call;
            RequestBody body;

            url = request.getUrl();
            // A null URL is only logged; no listener hears about it.
            if (url == null) {
                EpayLog.debug(EpayLog.Head.SYS_COMM, "core request to null url");
                return null;
            }
            url = url.trim();

            data = request.getData();
            headers = request.getRequestHeader();
            method = request.getMethod();
            media = request.getMedia();
            baseType = request.getBaseType();

            // Without an explicit tag, the request's own tag or else its untrimmed URL becomes the
            // OkHttp tag that cancel(String) matches against.
            if (tag == null)
                tag = request.getEffectiveTag();

            /* copy params so the request data stays untouched */
            if (data == null) {
                data = new Safe.Hash();
            }
            else {
                data = new Safe.Hash(data);
            }

            // Every request gets the device language under "lang"; authorized ones also get app
            // and device ids, plus user id and token only when EpayData.User.DATA is loaded.
            data.W("lang", EpayData.Device.LANG);

            if (request.isAuthorized())
            {
                data.W("appid", EpayData.App.ID);
                data.W("deviceid", EpayData.Device.ID);

                if (EpayData.User.DATA != null)
                {
                    data.W("userid", EpayData.User.DATA.getUserKIN());
                    data.W("token", EpayData.User.DATA.getToken());
                }
            }

            try
            {
                // The body encoding depends on the media byte; an unknown value throws, and the
                // catch below turns that into onFailure.
                if (media == Request.MEDIA_HTTP)
                {
                    String sHttp;

                    sHttp = EpayHttpParser.parseHash(data);
                    // An empty encoded string is treated like a failed parse.
                    if (sHttp == null || sHttp.isEmpty()) {
                        throw new RuntimeException("null http params");
                    }

                    if (method == Request.METHOD_POST) {
                        // The first character of the encoded string is dropped here: if it were
                        // "&a=1&b=2", the form body would be "a=1&b=2", while the GET branch
                        // appends the whole string to the URL.
                        body = RequestBody.create(OKHTTP_MEDIA_HTTP, sHttp.substring(1));
                    }
                    else {
                        url = url + sHttp;
                        // When the URL has no query yet, the first '&' becomes '?', so "list" plus
                        // "&a=1&b=2" gives "list?a=1&b=2", while "list?x=0" plus the same string
                        // keeps every '&'.
                        if(url.indexOf('?') == -1) {
                            url = url.replaceFirst("&", "?");
                        }
                        // A GET must carry no body, since OkHttp's builder.method rejects a body
                        // for GET.
                        body = null;
                    }
                }
                else if (media == Request.MEDIA_JSON)
                {
                    JSONObject json;

                    json = EpayJsonParser.parseHash(data);
                    // A null parse result is reported as a failure instead of sending an empty
                    // object.
                    if (json == null) {
                        throw new RuntimeException("null json params");
                    }

                    body = RequestBody.create(OKHTTP_MEDIA_JSON, json.toString());
                }
                else if (media == Request.MEDIA_MULTIPART)
                {
                    /* in case of multipart if param contains file pointer */
                    final MultipartBody.Builder mpb;

                    mpb = new MultipartBody.Builder();
                    mpb.setType(MultipartBody.FORM);
                    // Each non-null entry becomes one form field: a Bitmap becomes a PNG file
                    // part, anything else is sent as its toString text.
                    data.forEach(new Safe.MapIterator<String, Object>() {
                        @Override public void run() {
                            /* null values are skipped */
                            if (value != null) {
                                /* support for image bitmap */
                                if (value instanceof  Bitmap) {
                                    ByteArrayOutputStream os;

                                    os = new ByteArrayOutputStream();
                                    ((Bitmap)value).compress(Bitmap.CompressFormat.PNG, 100, os);

                                    // The key serves as both field name and file name; PNG is
                                    // lossless, so Android ignores the quality value 100.
                                    mpb.addFormDataPart(key, key, RequestBody.create(OKHTTP_MEDIA_PIC_PNG, os.toByteArray()));
                                }
                                else {
                                    mpb.addFormDataPart(key, value.toString());
                                }
                            }
                        }
                    });
                    body = mpb.build();
                }
                else {
                    throw new RuntimeException("unsupported media " + media);
                }

                /* prepare request */
                final String finalUrl;
                String base;
                String finalMethod;

                // Any method byte other than METHOD_POST, including unknown values, is sent as
                // GET.
                finalMethod = (method == Request.METHOD_POST)? "POST" : "GET";

                // External requests never get a base, whatever their base type.
                if (!request.isInternal()) {
                    baseType = Request.BASE_TYPE_NONE;
                }

                // An unknown base type behaves like BASE_TYPE_NONE, so the URL is used as given.
                switch (baseType) {
                    case Request.BASE_TYPE_NONE:
                        base = null;
                        break;

                    case Request.BASE_TYPE_API:
                        base = bg.epay.app.utils.Constants.ENV.apiBase;
                        break;

                    case Request.BASE_TYPE_MOBILE:
                        base = Constants.ENV.apiMobile;
                        break;

                    default:
                        base = null;
                        break;
                }

                // A URL that already starts with the base is kept, and any other URL starting with
                // "http" is refused by throwing. A relative path is appended, so "user/info"
                // becomes the base followed by "user/info".
                if (base != null) {
                    if (url.startsWith(base)) {
                        EpayLog.debug(EpayLog.Head.SYS_COMM, "core request [%s] already has a base", url);
                    }
                    else if (url.startsWith("http")) {
                        throw new RuntimeException("request has external or wrong base set");
                    }
                    else {
                        url = base + url;
                    }
                }

                finalUrl = url;

                builder = new okhttp3.Request.Builder();
                builder.tag(tag);
                // new URL throws MalformedURLException for malformed strings, which lands in the
                // catch below like every other build error.
                builder.url(new URL(finalUrl));
                builder.method(finalMethod, body);
                // Set before the custom headers so that a custom header with the same name
                // overrides it.
                builder.header("User-Agent", mUserAgent);

                if (headers != null)
                {
                    // A scalar value replaces any header of that name. A Safe.Array replaces it
                    // with one header line per non-null element, so an array of two values sends
                    // the name twice.
                    headers.forEach(new Safe.MapIterator<String, Object>() {
                        @Override
                        public void run() {
                            if (value != null) {
                                if (!(value instanceof Safe.Array)) {
                                    builder.header(key, value.toString());
                                }
                                else {
                                    builder.removeHeader(key);
                                    Safe.Array arr = (Safe.Array)value;
                                    for(int i = 0, z = arr.size(); i < z; i++) {
                                        Object e = arr.R(i);
                                        if (e == null) {
                                            continue;
                                        }
                                        builder.addHeader(key, e.toString());
                                    }
                                }
                            }
                        }
                    });
                }

                ask = builder.build();
            }
            catch (Exception e) {
                // No call exists yet, so the failure gets null; the status becomes FAIL and the
                // error listeners run on this thread or through the sync.
                request.onFailure(null, new IOException(e));
                return null;
            }

            // These fields change only once the OkHttp request exists. mId goes back to null and
            // mTag keeps the tag actually used, which may be the URL.
            request.mId = null;
            request.mTag = tag;
            request.mStatus = Request.STATUS_SENDING;
            // Start time of the exchange; mResponseStamp is set later when a result or error is
            // recorded.
            request.mRequestStamp = Common.Date.now();

            EpayLog.debug(EpayLog.Head.SYS_COMM, "core request call [%s] will be built with params: %s", ask, data);
            // The call is kept on the request so Request.cancel can reach it.
            call = mClient.newCall(ask);
            request.mCall = call;
            return call;
        }

        /**
         * @return Be sure that the queue is final instance.
         */
        public static Queue create() {
            // Both timeouts get the two-minute default.
            return create(TIMEOUT_DEFAULT);
        }

        public static Queue create(int timeout) {
            return create(timeout, timeout);
        }

        public static Queue create(int read, int write) {
            // Each call builds a separate OkHttpClient with its own dispatcher, so cancel() on one
            // queue does not touch calls of another.
            return new Queue(read, write);
        }

        // Joins app version, platform, OS, model and device name into one line, then removes every
        // character outside 0x00-0x7f, because OkHttp refuses such characters in header values; a
        // model name with an accented letter just loses that letter.
        public static String buildDefaultUserAgent()
        {
            /* EpayMobile/1.0.0 (100) android/6.0.1 (23) LENOVO Lenovo K50a48 (k50a48_row) release google */
            String userAgent = String.format(
                Locale.ENGLISH,
                "EpayMobile/%s (%d) %s/%s (%s) %s (%s) %s/%s",
                EpayData.Device.APP_VERSION,
                EpayData.Device.APP_VERSION_CODE,
                EpayData.Device.PLATFORM,
                EpayData.Device.OS_VERSION,
                EpayData.Device.OS_LEVEL,
                EpayData.Device.MODEL,
                EpayData.Device.DEVICE_NAME,
                "release",
                "google"
            );
            //noinspection SpellCheckingInspection
            return userAgent.replaceAll("[^\\x00-\\x7f]", "");
        }

        /*
         * base queue constructor
         */
        private Queue(int read, int write)
        {
            OkHttpClient.Builder builder;

            builder = new OkHttpClient.Builder();

            /* timeouts must be adjusted on your network */
            builder.readTimeout(read, TimeUnit.MILLISECONDS);
            builder.writeTimeout(write, TimeUnit.MILLISECONDS);

            if (Build.VERSION.SDK_INT < 22) { /* older Android versions need a compat socket factory for newer TLS */
                EpayLog.debug(EpayLog.Head.SYS_COMM, "COMPAT: api version [%s] enable ssl socket factory compat...", Build.VERSION.SDK_INT);
                try {
                    // If the compat factory cannot be built, the error is logged and the client
                    // keeps OkHttp's default socket factory.
                    builder.sslSocketFactory(new TLSSocketFactoryCompat());
                }
                catch (Exception e) {
                    EpayLog.error(EpayLog.Head.SYS_COMM, "unable to init compat socket factory: [%s]", e);
                }
            }

            // A network interceptor runs once per actual network exchange, after OkHttp adds its
            // own headers, so the logged request headers are the ones sent.
            builder.addNetworkInterceptor(new LogInterceptor());


            mClient = builder.build();
            // Built once per queue from the device data present at this moment; later changes to
            // that data are not picked up.
            mUserAgent = buildDefaultUserAgent();
        }
    }


    /**
     * A single request with its params, listeners, state and parsed response
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public static final class Request<T> implements Callback
    {
        // Body encodings handled in _buildRequestCall; any other value makes the build fail.
        public static final byte MEDIA_JSON    = 0;
        public static final byte MEDIA_HTTP    = 1;
        public static final byte MEDIA_MULTIPART = 2;

        // Chooses which environment base prefixes a relative URL; honored only for internal
        // requests.
        public static final byte BASE_TYPE_API = 0;
        public static final byte BASE_TYPE_MOBILE = 1;
        public static final byte BASE_TYPE_NONE = 2;

        // Only POST is tested for, so every non-POST value is sent as GET.
        public static final byte METHOD_POST = 0;
        public static final byte METHOD_GET  = 1;

        // WAITING until a call is built, SENDING until a result or error is recorded, then OK,
        // FAIL or NO_PERM; only WAITING can be executed.
        public static final byte STATUS_WAITING = 0; /* init state */
        public static final byte STATUS_SENDING = 1; /* executing */
        public static final byte STATUS_OK = 2;
        public static final byte STATUS_FAIL = 3;
        public static final byte STATUS_NO_PERM = 4;

        // Target type of the parsed body; onResponse handles JSONObject, Safe.Hash and Bitmap and
        // fails for any other type.
        private Class<T> mGeneric;

        // Supplies the Context for the permission check and the place listeners are posted to;
        // without it listeners run on whichever thread finishes the request.
        private EpaySync  mSync;

        /**
         * First class fields
         */
        private String mUrl;
        // Caller's params; the queue sends a copy with the common fields added, so this hash is
        // left as it was.
        private Safe.Hash mParams;
        // Only stored and returned by this class; it is not sent.
        private Safe.Hash mExtras;
        private String mTag;

        /**
         * Control fields
         */
        private byte mMethod;
        private byte  mMedia;
        private byte mBaseType;
        // When true, the queue adds app, device and user identifiers to the sent data.
        private boolean mAuthorize;
        // When true, the URL may get a base, and JSON replies have their status field checked
        // against "OK".
        private boolean mInternal;

        /**
         * Listeners and request headers
         */
        private List<Listener<T>> mListeners;
        // Created on the first addHeaderParam; values may be scalars or a Safe.Array for a
        // repeated name.
        private Safe.Hash mRequestHeader;

        /**
         * The response
         */
        private Call mCall;
        // Queue that last built a call for this request; used to reach its global listener.
        private Queue mQueue;

        // Response headers by name: a String for a single occurrence, a Safe.Array when the name
        // repeats.
        private Safe.Hash mResponseHeader;

        // Both come from Common.Date.now(): the request stamp when the call is built, the response
        // stamp when the outcome is recorded.
        private long mRequestStamp;
        private long mResponseStamp;

        // Exception message of the last failure; set to null on a missing permission.
        private String mErrorMessage;

        /**
         * State fields
         */
        private byte mStatus;

        // Cleared to null whenever a call is built.
        private String mId;
        // Parsed body, set only on success.
        private T mResponse;

        /**
         * @see Call#cancel()
         */
        public void cancel()
        {
            // Only a SENDING request has a live call; before the build or after completion this
            // only logs.
            if (mStatus != STATUS_SENDING) {
                EpayLog.debug(EpayLog.Head.SYS_COMM, "core request [%s] cannot cancel - wrong status [%d]", mUrl, mStatus);
                return;
            }

            Call call;
            call = mCall;
            if (call == null) {
                EpayLog.error(EpayLog.Head.SYS_COMM, "core request [%s] cannot cancel - no call", mUrl);
                return;
            }
            // OkHttp reports a cancelled call through onFailure, so the error listeners run.
            call.cancel();
        }

        public String getId() {
            return mId;
        }

        public String getUrl() {
            return mUrl;
        }

        public Safe.Hash getData() {
            return mParams;
        }

        public Safe.Hash getExtras() {
            return mExtras;
        }

        public Safe.Hash getRequestHeader() {
            return mRequestHeader;
        }

        public Safe.Hash getResponseHeader() {
            return mResponseHeader;
        }

        public String getTag() {
            return mTag;
        }

        public byte getMethod() {
            return mMethod;
        }

        public byte getMedia() {
            return mMedia;
        }

        public byte getBaseType() {
            return mBaseType;
        }

        public byte getStatus() {
            return mStatus;
        }

        public boolean isAuthorized() {
            return mAuthorize;
        }

        public boolean isInternal() {
            return mInternal;
        }

        public long getRequestStamp() {
            return mRequestStamp;
        }

        public long getResponseStamp() {
            return mResponseStamp;
        }

        public String getErrorMessage() {
            return mErrorMessage;
        }

        public T getResponse() {
            return mResponse;
        }

        public EpaySync getSync() {
            return mSync;
        }

        public void setUrl(String url) {
            mUrl = url;
        }

        public void setData(Safe.Hash data) {
            mParams = data;
        }

        public void setExtras(Safe.Hash extras) {
            mExtras = extras;
        }

        public void setTag(String tag) {
            mTag = tag;
        }

        // Replaces all current listeners with l; a null listener leaves the existing ones
        // untouched.
        public void setListener(Listener<T> l)
        {
            if (l == null) {
                return;
            }

            _initListeners();
            mListeners.clear();
            mListeners.add(l);
        }

        public void addListener(Listener<T> l)
        {
            if (l == null) {
                return;
            }

            _initListeners();
            // Appends without a duplicate check, so adding the same listener twice calls it twice.
            mListeners.add(l);
        }

        public void addHeaderParam(String key, Object val)
        {
            // Null keys or values are ignored; headers added here are applied after User-Agent and
            // can replace it.
            if (key == null || val == null) {
                return;
            }

            _initHeaders();
            mRequestHeader.W(key, val);
        }

        public void setMethod(byte method) {
            mMethod = method;
        }

        public void setMedia(byte media) {
            mMedia = media;
        }

        public void setBaseType(byte type) {
            mBaseType = type;
        }

        public void setAuthorize(boolean authorize) {
            mAuthorize = authorize;
        }

        public void setInternal(boolean isInternal) {
            mInternal = isInternal;
        }

        public void setSync(EpaySync sync) {
            mSync = sync;
        }

        public String getEffectiveTag()
        {
            // Explicit tag when set, otherwise the URL; used as the OkHttp tag when execute gets
            // no tag.
            if (mTag != null) {
                return mTag;
            }
            return mUrl;
        }

        private void _initListeners()
        {
            if (mListeners == null) {
                mListeners = new ArrayList<>();
            }
        }

        private void _initHeaders()
        {
            if (mRequestHeader == null) {
                mRequestHeader = new Safe.Hash();
            }
        }

        /**
         * Creates the copy of request and doesn't copy id
         */
        public Request(Request<T> req)
        {
            // The params and header hashes are the same objects as in the original, not copies,
            // while listeners, sync, extras and results start empty. The status is WAITING, so the
            // copy can be executed even after the original finished.
            mGeneric = req.mGeneric;
            mUrl = req.mUrl;
            mParams = req.mParams;
            mTag = req.mTag;
            mListeners = null;
            mMethod = req.mMethod;
            mMedia = req.mMedia;
            mBaseType = req.mBaseType;
            mAuthorize = req.mAuthorize;
            mInternal = req.mInternal;
            mStatus = STATUS_WAITING;
            mRequestHeader = req.mRequestHeader;
        }

        public Request(Class<T> generic)
        {
            mGeneric = generic;
            mUrl = null;
            mParams = null;
            mTag = null;

            mListeners = null;
            // Defaults: POST, JSON body, API base, authorized and internal; URL, params, tag and
            // listeners start null.
            mMethod = METHOD_POST;
            mMedia = MEDIA_JSON;
            mBaseType = BASE_TYPE_API;
            mAuthorize = true;
            mInternal = true;

            mStatus = STATUS_WAITING;
            mRequestHeader = null;
        }

        @SuppressWarnings("Convert2Lambda")
        private void _dispatchSuccess()
        {
            // Each listener gets its own runnable calling onSuccess then onFinish. With a sync it
            // is posted there; otherwise it runs on the current thread, which for enqueued calls
            // is an OkHttp dispatcher thread.
            if (mListeners != null)
            {
                for(final Listener<T> l: mListeners)
                {
                    if (l == null) {
                        continue;
                    }

                    Runnable runnable;

                    runnable = new Runnable()
                    {
                        @Override
                        public void run() {
                            l.onSuccess(Request.this);
                            l.onFinish(Request.this);
                        }
                    };

                    EpaySync sync = mSync;
                    if (sync != null) {
                        sync.post(runnable);
                    }
                    else {
                        runnable.run();
                    }
                }
            }
        }

        @SuppressWarnings("Convert2Lambda")
        private void _dispatchError()
        {
            // Same dispatch as _dispatchSuccess, with onError before onFinish.
            if (mListeners != null)
            {
                for(final Listener<T> l: mListeners)
                {
                    if (l == null) {
                        continue;
                    }

                    Runnable runnable;

                    runnable = new Runnable()
                    {
                        @Override
                        public void run() {
                            l.onError(Request.this);
                            l.onFinish(Request.this);
                        }
                    };

                    EpaySync sync = mSync;
                    if (sync != null) {
                        sync.post(runnable);
                    }
                    else {
                        runnable.run();
                    }
                }
            }
        }

        private void _dispatchIfRequestDone()
        {
            // Maps a final status to the matching dispatch; WAITING and SENDING dispatch nothing.
            switch (mStatus) {
                case STATUS_NO_PERM:
                case STATUS_FAIL:
                    _dispatchError();
                    break;

                case STATUS_OK:
                    _dispatchSuccess();
                    break;

                default:
                    break;
            }
        }

        /* *********************************************************************************************
         * !!! CALLBACK FOR OK HTTP !!!
         * ********************************************************************************************/

        public final void onNoPermission(String[] permissions)
        {
            EpayLog.debug(EpayLog.Head.SYS_COMM, "core request [%s] has no permission: %s", mUrl, permissions);

            Queue queue;
            queue = mQueue;
            // The global listener is asked only with a non-empty permission list. Returning true
            // consumes the event and leaves the status unchanged, so the request's listeners are
            // not called.
            if (queue != null
                && queue.mGlobalListener != null
                && permissions != null &&
                permissions.length != 0)
            {
                if (queue.mGlobalListener.onNoPermission(this, permissions)) {
                    return;
                }
            }

            // Recorded before dispatch so listeners see NO_PERM and a response time.
            mStatus = STATUS_NO_PERM;
            mResponseStamp = Common.Date.now();
            mErrorMessage = null;

            _dispatchError();
        }

        @Override
        public final void onFailure(Call call, IOException e)
        {
            String sError;
            // Used for the log line and stored as the error message, which is null for exceptions
            // without a message.
            sError = e.getMessage();
            EpayLog.debug(EpayLog.Head.SYS_COMM, "core request [%s] has failed returning: %s", mUrl, sError);
            if (Constants.isDebug) {
                e.printStackTrace();
            }
            // Build errors, network errors, cancellation and parse errors all end here with status
            // FAIL.
            mStatus = STATUS_FAIL;

            mResponseStamp = Common.Date.now();
            mErrorMessage = e.getMessage();

            _dispatchError();
        }

        @Override
        public final void onResponse(Call call, Response res)
        {
            Object result;

            try
            {
                Safe.Hash mh;
                // Collected before parsing, so the headers are kept even if parsing later fails.
                mh = new Safe.Hash();

                /* collect the headers, repeated names are packed in an array */
                Headers headers;
                Object ex;
                headers = res.headers();
                for(int i = 0, z = headers.size(); i < z; i++) {
                    String name;
                    String value;

                    name = headers.name(i);
                    value = headers.value(i);
                    if (name == null || value == null) {
                        continue;
                    }

                    // A repeated name turns the stored String into a Safe.Array holding both
                    // values, and later repeats are appended to it: three Set-Cookie lines give an
                    // array of three.
                    ex = mh.R(name);
                    if (ex != null) {
                        if (ex instanceof String) {
                            Safe.Array a;
                            a = new Safe.Array();
                            a.W(ex);
                            a.W(value);
                            mh.W(name, a);
                        }
                        else if (ex instanceof  Safe.Array) {
                            Safe.Array a;
                            a = (Safe.Array)ex;
                            a.W(value);
                        }
                    }
                    else {
                        mh.W(name, value);
                    }
                }

                mResponseHeader = mh;

                if (mGeneric == JSONObject.class || mGeneric == Safe.Hash.class) {
                    JSONObject json;
                    String plain;

                    // Both JSON targets read the whole body as text and parse it as one JSON
                    // object; a body that is not an object throws and becomes a failure.
                    plain = res.body().string();
                    json = new JSONObject(plain);

                    EpayLog.debug(EpayLog.Head.SYS_COMM, "core request [%s] plain JSON response [%s]", mUrl, json);

                    if (mInternal) {
                        String sStatus, sErr, sErrm;

                        // optString gives the field's text, or an empty string when the field is
                        // missing.
                        sStatus = json.optString("status");
                        sErr = json.optString("err");
                        sErrm = json.optString("errm");

                        if (sStatus == null) {
                            throw new RuntimeException("missing status in response");
                        }

                        // A status other than "OK" goes to the global listener. For "ERR" the err
                        // field is passed instead, so {"status":"ERR","err":"X"} gives
                        // onNotOk(this, "X").
                        if (!sStatus.contentEquals("OK")) {
                            Queue q;

                            q = mQueue;
                            if (q != null && q.mGlobalListener != null) {
                                if(sStatus.contentEquals("ERR")) {
                                    sStatus = sErr;
                                }

                                // If the global listener consumes it, the method returns with no
                                // status change and no listener call, though the finally block
                                // still closes the body. Otherwise the not-OK reply is parsed and
                                // delivered as a success.
                                if (sStatus != null && q.mGlobalListener.onNotOk(this, sStatus)) {
                                    return;
                                }
                            }
                        }
                    }

                    if (mGeneric == Safe.Hash.class) {
                        // Safe.Hash targets convert the parsed JSON through EpayJsonParser;
                        // JSONObject targets get the object as it is.
                        result = mGeneric.cast(EpayJsonParser.parseHash(json));
                    }
                    else {
                        result = mGeneric.cast(json);
                    }
                }
                else if (mGeneric == Bitmap.class) {
                    /* slow way to parse request in bitmap, no caching action */
                    result = mGeneric.cast(BitmapFactory.decodeStream(res.body().byteStream()));
                }
                else {
                    /* other types have no parser */
                    throw new RuntimeException("no parser available for type " + mGeneric);
                }

                // A null parse result, such as BitmapFactory returning null for undecodable data,
                // is treated as a failure rather than a success with no value.
                if (result == null) {
                    EpayLog.error(EpayLog.Head.SYS_COMM, "core request [%s] parse null - message [%s]; body [%s]", mUrl, res.message(), res.body().string());
                    throw new RuntimeException("after parsing res is null " + mGeneric);
                }
            }
            catch (Exception e) {
                // Any exception thrown above becomes an IOException and goes through the common
                // failure path, so listeners get onError.
                onFailure(call, new IOException(e));
                return;
            }
            finally {
                // Runs on every exit path, including the early return for a consumed status, so
                // the response body is released.
                res.body().close();
            }

            EpayLog.debug(EpayLog.Head.SYS_COMM, "core request [%s] is success returning: %s", mUrl, result);

            // Status and stamp are set before the success dispatch so listeners can read them.
            mStatus = STATUS_OK;

            mResponseStamp = Common.Date.now();
            mResponse = (T) result;

            _dispatchSuccess();
        }
    }



    /**
     * Simple network logger, for headers or for debug - request & response
     */
    private static final class LogInterceptor implements Interceptor
    {
        /**
         * Passes the request through unchanged. In debug builds only, it logs URL, headers, status
         * code and, for TLS connections, the negotiated version and cipher; bodies are never read.
         */
        @Override
        public Response intercept(Chain chain) throws IOException {
            /* we didn't log the data here - for not use outside netop and for security */
            okhttp3.Request request;
            Response response;

            request = chain.request();
            response = chain.proceed(request);

            if (Constants.isDebug)
            {
                Safe.Hash h;

                /* pack as map and print */
                h = new Safe.Hash();
                h.W("req-headers", request.headers());
                h.W("req-url", request.url());
                h.W("res-headers", response.headers());
                h.W("res-status", response.code());

                // handshake is null for plain HTTP connections.
                if (response.handshake() != null) {
                    h.W("res-handshake-tls", response.handshake().tlsVersion().javaName());
                    h.W("res-handshake-cipher", response.handshake().cipherSuite().javaName());
                }

                EpayLog.debug(EpayLog.Head.SYS_COMM, "core request [-] NETWORK: %s", h);
            }

            return response;
        }
    }

}
