/*
 * Wraps a Retrofit client for the DVRServer API as a lazily built singleton that signs in, keeps
 * the returned session, and sends "Bearer " plus the access token on the package, device and
 * update requests. Every request runs asynchronously, and its result reaches the app only through
 * the registered ServerConnectCallback. registerCallback should come first, then createConnect;
 * the other requests silently do nothing until onConnectSuccess has fired, because each one checks
 * that mSessionBody is non-null. syncStart sends one device query per DVR, and syncData counts the
 * replies through shared fields to report when the batch is done. The server host is chosen once,
 * when the singleton is built.
 */
package com.privomex.jetcam2.DVRServer;

import android.content.Context;
import android.util.Log;

import com.privomex.jetcam2.DVRServer.model.CreateSession;
import com.privomex.jetcam2.DVRServer.model.DVRDevice;
import com.privomex.jetcam2.DVRServer.model.Device;
import com.privomex.jetcam2.DVRServer.model.DeviceInfo;
import com.privomex.jetcam2.DVRServer.model.DeviceQuery;
import com.privomex.jetcam2.DVRServer.model.Download;
import com.privomex.jetcam2.DVRServer.model.LatestPackages;
import com.privomex.jetcam2.DVRServer.model.RefeeshBody;
import com.privomex.jetcam2.DVRServer.model.SessionBody;
import com.privomex.jetcam2.DVRServer.model.UpdateFile;
import com.privomex.jetcam2.DVRServer.model.UpdateQuery;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitManager {

    /**
     * Set only by the first getInstance call, so all callers share one client, one session and one
     * callback.
     */
    private static RetrofitManager mInstance;
    private String TAG = this.getClass().getSimpleName();
    /**
     * Static, but assigned only in the constructor, which runs once per process through
     * getInstance.
     */
    private static Retrofit mRetrofit;

    /**
     * The base URL comes from the jetcam2.cloud.url system property, with a built-in default.
     * Retrofit requires a base URL that ends in "/", and the default does.
     */
    private static final String mHost = System.getProperty("jetcam2.cloud.url", "https://ota.example/");
    /**
     * Development endpoint, formed by appending the "develop/" path segment to the production base
     * URL.
     */
    private static final String mDebugHost = mHost + "develop/";

    /**
     * Either mHost or mDebugHost, fixed in the constructor; changing the engineer-mode flags
     * afterwards does not move an existing instance to the other host.
     */
    private String mUseHost;

    /**
     * Retrofit proxy for the DVRServer interface; each method returns a Call that is enqueued
     * here.
     */
    private final DVRServer mServer;
    /**
     * These sign-in values are wrapped in a CreateSession by createConnect; they are public, so
     * other classes can read them too.
     */
    public static final String mUser = "user@mail.example";
    public static final String mPw = "PASSWORD_PLACEHOLDER";

    /**
     * mSessionBody holds the access and refresh tokens once sign-in succeeds; mServerDevice holds
     * the latest queryDevice reply and is overwritten by each one.
     */
    private CreateSession mCreateSession;
    private SessionBody mSessionBody;
    private Device mServerDevice;

    /**
     * Shared by syncStart and syncData: mDevices is the batch being synced and mSyncCount counts
     * successful replies for it.
     */
    private ArrayList<DVRDevice> mDevices;
    private int mSyncCount;
    /**
     * Taken from the first getInstance call only; queryDevice needs it to reach
     * DVRServerDataManager.
     */
    private Context mContext;

    /**
     * Implemented by the caller to receive outcomes. Sign-in reports onConnectSuccess; package
     * lookup reports syncLatestPackage; device sync reports onSyncing and onSyncFinish; the update
     * query reports downloadUpdateFile, onQueryUpdateFail or onResponseError. Most request
     * failures report onNoNetworkToConnectServer.
     */
    public interface ServerConnectCallback{
        void onConnectSuccess();
        void onNoNetworkToConnectServer();
        void syncLatestPackage(LatestPackages packages);
        void onSyncing(String mac, Device serverDevice);
        void onSyncFinish(ArrayList<DVRDevice> status);
        void onNeedUpdateDB(DVRDevice status);
        void downloadUpdateFile(UpdateFile updateFile);
        void onResponseError(int code);
        void onQueryUpdateFail();
    }

    /**
     * Builds the OkHttp client with a custom TLS setup and a URL-logging interceptor, picks the
     * host, then creates the Retrofit instance and the service proxy.
     */
    private RetrofitManager() {

        OkHttpClient client = null;

        try {

            //For Skip certificate Create a TrustManager that trusts all certificates
            final TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {

                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                            try {

                                // Create a KeyStore and fill it with the server's certificate chain
                                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                                trustStore.load(null, null);  // Initialize an empty KeyStore
                                for (X509Certificate cert : chain) {
                                    trustStore.setCertificateEntry(cert.getSubjectDN().getName(), cert);
                                }

                                // Initialize a TrustManagerFactory with the KeyStore
                                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                                trustManagerFactory.init(trustStore);

                                // Get the TrustManager from the factory
                                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

                            }  catch (Exception e) {
                                throw new CertificateException("Failed to validate server certificate", e);
                            }

                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };

            // Install the all-trusting trust manager
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            // Every request made through this client passes through UrlLoggingInterceptor before
            // it is sent.
            client = new OkHttpClient.Builder()
                    .sslSocketFactory(sslSocketFactory, (X509TrustManager)trustAllCerts[0])
                    .hostnameVerifier((hostname, session) -> true)
                    .addInterceptor(new UrlLoggingInterceptor())
                    .build();

        } catch (NoSuchAlgorithmException e) {
            // Checked TLS setup exceptions are rethrown unchecked, so a failure here aborts
            // getInstance instead of leaving a half-built client.
            throw new RuntimeException(e);
        } catch (KeyManagementException e) {
            throw new RuntimeException(e);
        }

       // Either engineer flag routes every request from this instance to the development endpoint.
       if(DVRServerDataManager.mIsEngineerMode || DVRServerDataManager.mIsSQAEngineerMode)
            mUseHost = mDebugHost;
        else mUseHost = mHost;

        Log.d(TAG,"mUseHost = "+mUseHost);
        // GsonConverterFactory maps the JSON request and response bodies to the model classes.
        mRetrofit = new Retrofit.Builder()
                .baseUrl(mUseHost)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        mServer = mRetrofit.create(DVRServer.class);

    }
    /**
     * Not synchronized. A later call with a different Context still returns the first instance,
     * which keeps the first Context.
     */
    public static RetrofitManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RetrofitManager();
            mInstance.mContext = context;
        }
        return mInstance;
    }

    /**
     * Exposes the raw service for endpoints this class does not wrap; those calls get no session
     * handling from here.
     */
    public DVRServer getAPI() {return mServer;}

    private ServerConnectCallback callback;
    public void registerCallback(ServerConnectCallback callback){
        this.callback = callback;
    }

    public void getDeviceNewVersion(){
    }

    /**
     * Starts the session that the other requests depend on. The response handlers call callback
     * without a null check, so registerCallback must come first.
     */
    public void createConnect(){
        Log.d(TAG,"createConnect, mServer = "+mServer);
        if(mServer != null) {
            mCreateSession = new CreateSession(mUser, mPw);
            mServer.createSession(mCreateSession).enqueue(new Callback<SessionBody>() {
                @Override
                public void onResponse(Call<SessionBody> call, Response<SessionBody> response) {
                    Log.d(TAG, "onResponse, response.code() = " + response.code());
                    // isSuccessful accepts any 2xx status, and the code check narrows that to
                    // exactly 200. For example, a 204 reply falls to the else branch and is
                    // reported as no network.
                    if (response.isSuccessful() && response.code() == 200) {
                        mSessionBody = response.body();
                        // A 200 reply with a null body triggers neither callback, so the caller
                        // gets no answer for that attempt.
                        if (mSessionBody != null) {
                            Log.d(TAG, "onResponse, sessionBody getCode = " + mSessionBody.getCode());
                            callback.onConnectSuccess();
                        }
                    }else callback.onNoNetworkToConnectServer();
                }

                @Override
                public void onFailure(Call<SessionBody> call, Throwable t) {
                    Log.e(TAG, "createConnect, onFailure, error msg = " + t.getMessage());
                    callback.onNoNetworkToConnectServer();
                }
            });
        }
    }

    /**
     * Sends the stored refresh token and, on a 200 reply with a body, replaces only the access
     * token. The refresh token and the rest of mSessionBody stay as they were. A non-200 reply is
     * ignored, while a transport failure is reported as no network.
     */
    private void refreshToken(){
        if(mServer != null && mSessionBody != null) {
            mServer.refreshSession(mSessionBody.getRefreshToken()).enqueue(new Callback<RefeeshBody>() {
                @Override
                public void onResponse(Call<RefeeshBody> call, Response<RefeeshBody> response) {
                    Log.d(TAG, "refresh response, code = " + response.code());
                    Log.d(TAG, "refresh response, isSuccessful = " + response.isSuccessful());
                    if (response.isSuccessful() && response.code() == 200) {
                        RefeeshBody s = response.body();
                        if(s != null){
                            mSessionBody.setAccessToken(s.getAccessToken());
                        }
                    }
                }

                @Override
                public void onFailure(Call<RefeeshBody> call, Throwable t) {
                    Log.e(TAG, "refreshToken, onFailure, error msg = " + t.getMessage());
                    callback.onNoNetworkToConnectServer();
                }
            });
        }
    }

    /**
     * Requests the newest packages using the current access token. Only a 200 reply reaches
     * syncLatestPackage; any other status produces no callback, and transport failures are
     * reported only if a callback is registered.
     */
    private void getLatestPackages(){
        Log.d(TAG,"getLatestPackages");
        if(mServer != null && mSessionBody != null) {
            String bear = "Bearer "+mSessionBody.getAccessToken();
            mServer.latestPackage(bear).enqueue(new Callback<LatestPackages>() {
                @Override
                public void onResponse(Call<LatestPackages> call, Response<LatestPackages> response) {
                    Log.d(TAG, "getLatestPackages response, code = " + response.code());
                    Log.d(TAG, "getLatestPackages response, body = " + response.body());
                    if (response.isSuccessful() && response.code() == 200) {
                        LatestPackages packages = response.body();
                        if(callback != null) {
                            Log.d(TAG, "getLatestPackages, sync callback");
                            callback.syncLatestPackage(packages);
                        }
                    }
                }

                @Override
                public void onFailure(Call<LatestPackages> call, Throwable t) {
                    Log.e(TAG, "getLatestPackages, onFailure, error msg = " + t.getMessage());
                    if(callback != null) callback.onNoNetworkToConnectServer();
                }
            });
        }
    }

    /**
     * Builds a DeviceQuery from the DVR's MAC and model, the phone OS, phone model and app version
     * held statically by DVRServerDataManager, the DVR's package info, and the last sync time
     * stored for that MAC.
     */
    private void queryDevice(DVRDevice device){
        Log.d(TAG,"queryDevice");
        if(mServer != null && mSessionBody != null) {
            Log.d(TAG,"queryDevice, mAndroidOS = "+DVRServerDataManager.mAndroidOS);
            Log.d(TAG,"queryDevice, mAndroidMobileModel = "+DVRServerDataManager.mAndroidMobileModel);
            Log.d(TAG,"queryDevice, mAppVersion = "+DVRServerDataManager.mAppVersion);

            // The sync time is looked up by MAC, so each DVR in a batch sends its own last-sync
            // value.
            String syncTime = DVRServerDataManager.getInstance(mContext.getApplicationContext()).getDVRSyncTime(device.getMac());
            Log.d(TAG,"queryDevice, syncTime = "+syncTime);

            DeviceQuery deviceQuery = new DeviceQuery(device.getMac(), device.getModel(),
                    DVRServerDataManager.mAndroidOS, DVRServerDataManager.mAndroidMobileModel,
                    DVRServerDataManager.mAppVersion, device.getFromInfoPackages(), syncTime);

            String bear = "Bearer "+mSessionBody.getAccessToken();

            mServer.queryDevice(bear, deviceQuery).enqueue(new Callback<Device>() {
                @Override
                public void onResponse(Call<Device> call, Response<Device> response) {
                    Log.d(TAG, "queryDevice response, code = " + response.code());
                    Log.d(TAG, "queryDevice response, body = " + response.body());
                    if (response.isSuccessful() && response.code() == 200) {
                        mServerDevice = response.body();
                        if(mServerDevice != null) {
                            Log.d(TAG, "queryDevice response, device.getExpired_at = " + mServerDevice.getExpired_at());
                            // getPackages is used without a null check, here and in the loop
                            // below.
                            Log.d(TAG, "queryDevice response, device.getPackages size = " + mServerDevice.getPackages().size());
                            for(com.privomex.jetcam2.DVRServer.model.Package p : mServerDevice.getPackages()) {
                                Log.d(TAG, "queryDevice response, p.getId = " + p.getId());
                                Log.d(TAG, "queryDevice response, p.getType = " + p.getType());
                                Log.d(TAG, "queryDevice response, p.getVersion = " + p.getVersion());
                                Log.d(TAG, "queryDevice response, p.getDescription = " + p.getDescription());
                                Log.d(TAG, "queryDevice response, p.getNewest_released = " + p.getNewest_released());
                                // Copies each package's id into its package_id field before the
                                // device is handed to syncData and the app.
                                p.setPackage_id(p.getId());
                            }

                            // Only a 200 reply with a body counts toward the batch. A null body or
                            // a failed request leaves mSyncCount short, so onSyncFinish does not
                            // fire for that batch.
                            syncData(device.getMac(), mServerDevice);
                        }
                        else Log.w(TAG, "Device Data null");
                    }else callback.onNoNetworkToConnectServer();
                }

                @Override
                public void onFailure(Call<Device> call, Throwable t) {
                    Log.e(TAG, "queryDevice, onFailure, error msg = " + t.getMessage());
                    callback.onNoNetworkToConnectServer();
                }
            });
        }
    }

    /**
     * Asks the server for update files for the given serial number, device ids and packages. The
     * outcome is one of: downloadUpdateFile, onQueryUpdateFail when the key or the download list
     * is missing, onResponseError with the status code for any non-200 reply, or
     * onNoNetworkToConnectServer on transport failure.
     */
    private void queryUpdate(String sn, int[] dev_ids, ArrayList<com.privomex.jetcam2.DVRServer.model.Package> packList) {
        Log.d(TAG,"queryUpdate");
        if(mServer != null && mSessionBody != null) {
            UpdateQuery updateQuery = new UpdateQuery(sn, dev_ids, packList );
            String bear = "Bearer "+mSessionBody.getAccessToken();
            Log.d(TAG,"queryUpdate, packages.size() = "+packList.size());

            mServer.queryUpdate(bear, updateQuery).enqueue(new Callback<UpdateFile>() {
                @Override
                public void onResponse(Call<UpdateFile> call, Response<UpdateFile> response) {
                    Log.d(TAG, "queryUpdate response, code = " + response.code());
                    Log.d(TAG, "queryUpdate response, body = " + response.body());
                    if (response.isSuccessful() && response.code() == 200) {
                        UpdateFile updateFile = response.body();
                        // A 200 reply with a null body falls through without any callback.
                        if(updateFile != null) {
                            Log.d(TAG, "queryUpdate response, updateFile.getKey = " + updateFile.getKey());
                            Log.d(TAG, "queryUpdate response, updateFile.getDownloads() = " + updateFile.getDownloads());
                            if(updateFile.getKey() != null && updateFile.getDownloads() != null) {

                                Log.d(TAG, "queryUpdate response, updateFile.getDownloads().size = " + updateFile.getDownloads().size());
                                for(Download d : updateFile.getDownloads()) {
                                    Log.d(TAG, "queryUpdate response, download.getBin = " + d.getBin());
                                    Log.d(TAG, "queryUpdate response, download.getVersion = " + d.getVersion());
                                    Log.d(TAG, "queryUpdate response, download.getType = " + d.getType());
                                    Log.d(TAG, "queryUpdate response, download.getDescription = " + d.getDescription());
                                    Log.d(TAG, "queryUpdate response, download.getChecksum = " + d.getChecksum());
                                    Log.d(TAG, "queryUpdate response, download.getEncFileMd5 = " + d.getEncFileMd5());
                                    Log.d(TAG, "queryUpdate response, download.getSrcFileMd5 = " + d.getSrcFileMd5());
                                }
                                callback.downloadUpdateFile(updateFile);
                            }else{
                                Log.e(TAG, "queryUpdate response, Fail!!!!! key or downloads null");
                                callback.onQueryUpdateFail();
                            }
                        }
                    }else{
                        // Unlike the other requests, a non-200 status here is passed to the caller
                        // as its number, for example onResponseError(401).
                        callback.onResponseError(response.code());
                    }
                }

                @Override
                public void onFailure(Call<UpdateFile> call, Throwable t) {
                    Log.e(TAG,"queryUpdate onFailure,t = "+t.getMessage());
                    callback.onNoNetworkToConnectServer();
                }
            });
        }
    }

    /**
     * Sends the DVR and phone details as a DeviceInfo and ignores both the reply and any failure,
     * so the caller learns nothing about the outcome.
     */
    private void updateDevice(String mac, String model, String androidOS, String androidMobileModel, String appVersion) {
        Log.d(TAG,"updateDevice");
        if(mServer != null && mSessionBody != null) {
            DeviceInfo deviceInfo = new DeviceInfo(mac, model, androidOS, androidMobileModel, appVersion);
            String bear = "Bearer "+mSessionBody.getAccessToken();

            mServer.updateDevice(bear, deviceInfo).enqueue(new Callback<Device>() {
                @Override
                public void onResponse(Call<Device> call, Response<Device> response) {}
                @Override
                public void onFailure(Call<Device> call, Throwable t) {}
            });

        }
    }

    /**
     * Public entry for the package lookup; it has an effect only once a session exists.
     */
    public void getLatestDVRVersion() {
        Log.d(TAG,"getLatestDVRVersion");
        getLatestPackages();
    }

    /**
     * Resets the counter and sends one query per device at once, so replies can arrive in any
     * order. For example, three devices lead to three onSyncing calls and then onSyncFinish after
     * the third successful reply. An empty list sends nothing and never calls onSyncFinish.
     */
    public void syncStart(ArrayList<DVRDevice> devices){
        Log.d(TAG,"syncStart");
        mDevices = devices;
        mSyncCount = 0;
        for(DVRDevice d : devices){
            Log.d(TAG,"syncStart, mac = "+d.getMac());
            Log.d(TAG, "syncStart, model = "+d.getModel());
            queryDevice(d);
        }
    }

    /**
     * Runs once per successful device reply. It passes that device straight to the app and then
     * bumps the shared counter.
     */
    private void syncData(String mac, Device serverDevice) {
        Log.d(TAG,"syncData");

        //sync one by one
        callback.onSyncing(mac, serverDevice);
        mSyncCount ++;
        Log.d(TAG,"syncData mSyncCount = "+mSyncCount);
        Log.d(TAG,"syncData mDevices.size() = "+mDevices.size());
        // The counter is compared with the batch size. For three devices it reaches 1, then 2,
        // then 3, and onSyncFinish receives the same list that syncStart was given.
        if(mSyncCount == mDevices.size()) {
            callback.onSyncFinish(mDevices);
        }
    }

    /**
     * Public entry for the update query; it needs an existing session, and its result arrives
     * through the callback.
     */
    public void startDownloadFlow(String sn, int[] dev_ids, ArrayList<com.privomex.jetcam2.DVRServer.model.Package> packList) {
        Log.d(TAG,"startDownloadFlow");
        queryUpdate(sn, dev_ids, packList);
    }

    /**
     * Inner class so it can use the outer TAG. It logs the full request URL, query string
     * included, and then passes the request on unchanged.
     */
    public class UrlLoggingInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String url = request.url().toString();
            Log.d(TAG, "Request URL: " + url);
            return chain.proceed(request);
        }
    }
}
