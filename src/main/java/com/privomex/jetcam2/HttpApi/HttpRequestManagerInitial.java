/*
 * Sends HTTP GET requests to the DVR through a Volley queue owned by each instance, and reports
 * every result to the current callback with the action code given to request(). The constructor
 * creates the queue, request() hands each URL to a new thread that wraps it in a tagged
 * StringRequest and queues it, and Volley then calls requestFinish or requestFail. clear() cancels
 * the tagged requests still pending and stops the queue.
 */
package com.privomex.jetcam2.HttpApi;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class HttpRequestManagerInitial{

    /**
     * Log tag, also set on each request so that cancelAll in clear() finds them. cancelAll only
     * touches this instance's own queue.
     */
    public static final String TAG = "HttpRequestManagerInitial";
    /**
     * Created per instance in the constructor, so stopping it in clear() affects only this
     * instance.
     */
    private RequestQueue QUEUE;

    private Context mContext;
    private requestCallback mCallback;
    /**
     * Separate from the Boot class's counter. Ids run 1..1000.
     */
    private static int REQUEST_INDEX = 0;

    public interface requestCallback {
        void requestFinish(int action, String urlReturn);
        void requestFail(int action, String message);
    }

    public HttpRequestManagerInitial(Context context, requestCallback callback){
        mContext = context;
        QUEUE = Volley.newRequestQueue(context);
        mCallback = callback;
    }

    public void setCallback(requestCallback callback){
        mCallback = callback;
    }

    /**
     * Returns at once. A new thread builds the GET request with Volley's default timeout, retries
     * and priority, tags it with TAG and adds it to the queue.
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
                                // A null callback drops the response. setCallback can swap the
                                // receiver while requests are still in flight.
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
                        });
                stringRequest.setTag(TAG);
                QUEUE.add(stringRequest);
            }
        }).start();
    }

    /**
     * Cancels every request still queued under TAG, then stops the queue's dispatcher threads.
     */
    public void clear(){
        if(QUEUE != null) {
            Log.d(TAG, "destroy, cancelAll QUEUE");
            QUEUE.cancelAll(TAG);
            QUEUE.stop();
        }
    }
}
