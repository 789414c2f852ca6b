/*
 * Sends command URLs to the DVR as HTTP GET requests through one Volley queue shared by all
 * instances, and reports each result to the instance's callback together with the caller's action
 * code. createQueueBeforeConstructor must have run with a non-null Context before request() is
 * used; otherwise request() only logs an error. Each request() or requestDVRState() call starts a
 * short thread that builds a StringRequest and adds it to the queue, and Volley later calls
 * requestFinish or requestFail. requestDVRState also drops responses that arrive after a newer
 * one. The static helpers build playback and download addresses from directory indexes and file
 * names.
 */
package com.privomex.jetcam2.HttpApi;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.privomex.jetcam2.DVRStatus.DVRDatabaseManager;
import com.privomex.jetcam2.DVRStatus.DVRInitialCommunication;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.NewView.MultiPbDVRFileInfo;

public class HttpRequestManager {

    public static final String TAG = "HttpRequestManager";

    /**
     * Both methods get back the action value that was passed in with the request, so one callback
     * can tell its calls apart.
     */
    public interface requestCallback {
        void requestFinish(int action, String urlReturn);
        void requestFail(int action, String message);
    }

    public final static int ACTION_UNSPECIFIC = 0;

    /**
     * Static, so it is created once and shared by every instance. destroy() cancels requests on it
     * but never clears it.
     */
    private static RequestQueue QUEUE;

    private Context mContext;
    private requestCallback mCallback;
    /**
     * Static counter shared by all instances. It wraps from 1000 back to 1, so ids run 1..1000 and
     * only label log lines.
     */
    private static int REQUEST_INDEX = 0;

    /**
     * Seq of the newest DVR-state request whose response has been passed on; requestDVRState
     * checks each response against it.
     */
    private long lastResponseDVRStateSeq = 0;

    private long dvrStateRequestSeq = 0;

    /**
     * A second call, or a call with a null context, keeps the existing queue.
     */
    public static void createQueueBeforeConstructor(Context context){
        Log.d(TAG, "createQueueBeforeConstructor");
        if(context != null && QUEUE == null) {
            Log.d(TAG, "createQueueBeforeConstructor, new QUEUE");
            QUEUE = Volley.newRequestQueue(context);
        }
    }

    public HttpRequestManager(requestCallback callback){
        mCallback = callback;
    }

    public static String getRtspUrlFromFileName(int dirIndex, String fileName){
        return "rtsp://" + HttpRequest.DVR_ADDRESS + "/" + DVRDatabaseManager.getDirPath(dirIndex) + fileName;
    }

    /**
     * Names containing either rear-video marker go to subfolder "B/", and all others to "A/". The
     * result is the FTP playback base, then the RY24 directory path, then the subfolder and file
     * name.
     */
    public static String getRY24RtspUrlFromFileName(int dirIndex, String fileName){
        Log.d(TAG, "getRY24RtspUrlFromFileName, fileName = " + fileName);
        String dir = DVRDatabaseManager.getRY24DirPath(dirIndex);
        if(fileName.contains(DVRService.DVR_RY24_NORMAL_VIDEO_REAR) || fileName.contains(DVRService.DVR_RY24_PARKING_VIDEO_REAR))
            dir += "B/";
        else
            dir += "A/";

        return DVRInitialCommunication.DVR_PLAYBACK_FTP_RY24_URL + dir + fileName;
    }

    /**
     * Same folder choice as above, except that the rear image marker also selects "B/". Returns
     * only the relative path, with no base URL.
     */
    public static String getRY24Dir(int dirIndex, String fileName){
        Log.d(TAG, "getRY24RtspUrlFromFileName, fileName = " + fileName);
        String dir = DVRDatabaseManager.getRY24DirPath(dirIndex);
        if(fileName.contains(DVRService.DVR_RY24_NORMAL_VIDEO_REAR) ||
                fileName.contains(DVRService.DVR_RY24_NORMAL_IMAGE_REAR) ||
                fileName.contains(DVRService.DVR_RY24_PARKING_VIDEO_REAR))
            dir += "B/";
        else
            dir += "A/";

        return dir + fileName;
    }

    /**
     * Chooses the subfolder from folderType instead of the file name: DVR_RY24_REAR_FOLDER_TYPE
     * gives "B/", any other type gives "A/".
     */
    public static String getRY24Dir(MultiPbDVRFileInfo dvrFileInfo){
        Log.d(TAG, "getRY24RtspUrlFromFileName, fileName = " + dvrFileInfo.fileName);
        Log.d(TAG, "getRY24RtspUrlFromFileName, folderType = " + dvrFileInfo.folderType);
        String dir = DVRDatabaseManager.getRY24DirPath(dvrFileInfo.dir);

        if(dvrFileInfo.folderType == DVRService.DVR_RY24_REAR_FOLDER_TYPE)
            dir += "B/";
        else
            dir += "A/";

        return dir + dvrFileInfo.fileName;
    }

    /**
     * Here only the substring "RS." selects "B/", and the path is appended to DVR_RY24_URL.
     */
    public static String getRY24HttpDownloadFromFileName(int dirIndex, String fileName){
        Log.d(TAG, "getRY24RtspUrlFromFileName, fileName = " + fileName);
        String dir = DVRDatabaseManager.getRY24DirPath(dirIndex);
        if(fileName.contains("RS."))
            dir += "B/";
        else
            dir += "A/";

        return DVRInitialCommunication.DVR_RY24_URL + dir + fileName;
    }

    public void setCallback(requestCallback callback){
        mCallback = callback;
    }

    /**
     * Returns at once, because building and queueing happen on a new thread; results arrive only
     * through mCallback. With no queue, the call is dropped and no callback fires.
     */
    public void request(final int action, final String httpRequest){
        if(QUEUE == null) {
            Log.e(TAG, "QUEUE is null, request fail!");
            return;
        }

        if(REQUEST_INDEX>=1000)
            REQUEST_INDEX = 0;

        REQUEST_INDEX++;

        final int index = REQUEST_INDEX;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "[" + index + "]httpGet start, httpRequest:" + httpRequest);
                StringRequest stringRequest = new StringRequest(httpRequest,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d(TAG, "[" + index + "]request response:" + response);
                                // mCallback is read when the response arrives, so a callback set
                                // later through setCallback receives it, and a null callback drops
                                // it.
                                if(mCallback!=null)
                                    mCallback.requestFinish(action, response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                String errorStr = "error(VolleyError) is null";
                                if(error!=null)
                                    errorStr = error.getMessage();
                                Log.e(TAG, "[" + index + "]onErrorResponse, request failing: " + errorStr);
                                if(mCallback!=null)
                                    mCallback.requestFail(action, errorStr);
                            }
                        }){
                    @Override
                    public Priority getPriority() {
                        return Priority.HIGH;
                    }
                };

                stringRequest.setTag(TAG);
                // A 20 second timeout with zero retries, so a failing GET is reported once through
                // requestFail instead of being repeated.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                        20 * 1000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                QUEUE.add(stringRequest);
            }
        }).start();
    }

    /**
     * Unlike request(), no tag or retry policy is set here, and the priority is IMMEDIATE. Volley
     * serves IMMEDIATE ahead of HIGH, so state polls overtake queued commands.
     */
    public void requestDVRState(final int action, final String httpRequest) {

        if(REQUEST_INDEX>=1000)
            REQUEST_INDEX = 0;

        REQUEST_INDEX++;

        final int index = REQUEST_INDEX;
        final long seq = ++dvrStateRequestSeq;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "[" + index + "]httpGet start, requestDVRState:" + httpRequest);
                StringRequest stringRequest = new StringRequest(httpRequest,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d(TAG, "[" + index + "]requestDVRState response:" + response);

                                // Filters by request order on this instance. A response is passed
                                // on only if its request was sent after the request of the last
                                // one passed on; older responses arriving later are dropped.
                                // Errors are never filtered.
                                if(seq > lastResponseDVRStateSeq) {
                                    // Example: requests 1 and 2 are sent and the response to 2
                                    // arrives first, setting this field to 2. When the response to
                                    // 1 arrives, it fails the check above and is dropped.
                                    lastResponseDVRStateSeq = seq;
                                    if (mCallback != null)
                                        mCallback.requestFinish(action, response);
                                }
                                else
                                    Log.e(TAG, "[" + index + "]requestDVRState, this is a late response, skip it.");
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                String errorStr = "error(VolleyError) is null";
                                if(error!=null)
                                    errorStr = error.getMessage();
                                Log.e(TAG, "[" + index + "]onErrorResponse, request failing: " + errorStr);
                                if(mCallback!=null)
                                    mCallback.requestFail(action, errorStr);
                            }
                        }){
                    @Override
                    public Priority getPriority() {
                        return Priority.IMMEDIATE;
                    }
                };

                QUEUE.add(stringRequest);
            }
        }).start();
    }

    /**
     * Cancels only requests tagged TAG, which are the ones built by request(). The shared queue
     * itself keeps running.
     */
    public void destroy(){
        if(QUEUE != null) {
            Log.d(TAG, "destroy, cancelAll QUEUE");
            QUEUE.cancelAll(TAG);
        }
    }

    /**
     * Queues a fixed command string through request() with ACTION_UNSPECIFIC; its result reaches
     * mCallback like any other request.
     */
    public void testRequest(){
        String Request;
        Log.d(TAG, "testHttpGet, start");
        try {
            Request = "83080B00001e445566770300001e";
            request(ACTION_UNSPECIFIC, Request);

        } catch (Exception e) {
        }
    }
}
