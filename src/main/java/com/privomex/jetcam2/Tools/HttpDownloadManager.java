/*
 * Downloads a URL into a local file over HttpURLConnection and reports percent progress to an
 * optional callback. The whole body is held in memory and written to the file in one go once
 * reading ends. download uses whatever connection the URL opens. downloadNoSSL opens an HTTPS
 * connection whose server certificates are checked against the platform's default trust managers,
 * compares the file's MD5 with an expected checksum, and reports a result code through the OTA
 * callback. Both read loops check the shared stopDownload flag, which setStopDownload changes to
 * end a transfer early. Callbacks live in fields, so they stay in effect for later calls until
 * replaced or cleared.
 */
package com.privomex.jetcam2.Tools;

import com.privomex.jetcam2.DVRServer.DownloadFile;
import com.privomex.jetcam2.DVRServer.MD5Calculator;
import com.privomex.jetcam2.Log.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpDownloadManager {
    /**
     * Result codes passed to HttpOTADownloadProgressCallback.downloadResult; downloadNoSSL stores
     * one of them in downloadAction.
     */
    public static int DOWNLOAD_NO_ISSUE = 0;
    public static int DOWNLOAD_FAIL_CHECKSUM_ERROR = 401;
    public static int DOWNLOAD_FAIL_DOWNLOAD_EXCEPTION = 402;
    private String TAG = getClass().getSimpleName();
    private HttpDownloadProgressCallback mCallback;
    private HttpOTADownloadProgressCallback mOtaDWCallback;
    /**
     * Checked before each chunk is buffered. Nothing here resets it, so once it is true every
     * later download stops at its first chunk until setStopDownload(false) is called.
     */
    private boolean stopDownload=false;
    /**
     * Reset to DOWNLOAD_NO_ISSUE at the start of each downloadNoSSL, then overwritten by the
     * certificate check, the exception handler or the checksum test.
     */
    private int downloadAction = DOWNLOAD_NO_ISSUE;

    public HttpDownloadManager() {

    }

    /**
     * Stores the callback in mCallback before downloading, so later calls to the two-argument
     * overload keep reporting to it until unregisterCallback.
     */
    public boolean downloadFile(String urlPath, File targetFile, HttpDownloadProgressCallback callback) {
        mCallback = callback;
        return download(urlPath, targetFile);
    }
    public boolean downloadFile(String urlPath, File targetFile) {
        return download(urlPath, targetFile);
    }
    public boolean downloadFileNoSSL(DownloadFile df, HttpOTADownloadProgressCallback callback) {
        mOtaDWCallback = callback;
        return downloadNoSSL(df);
    }

    public void setStopDownload(boolean set) {
        stopDownload = set;
    }

    /**
     * Returns true only when reading reached end of stream with no stop and no exception. Missing
     * parent directories are created. On a stop, or a failure after the output stream was opened,
     * the target file is deleted; a failure before that leaves any existing file untouched.
     */
    public boolean download(String remotePath, File targetFile) {
        Log.d(TAG, "http download, remotePath = " + remotePath);
        Log.d(TAG, "http download, targetFile = " + targetFile.getAbsolutePath());
        boolean isDownload = false;
        HttpURLConnection conn = null;
        InputStream inStream = null;
        FileOutputStream outStream = null;
        try {

            URL url = new URL(remotePath);
            conn = (HttpURLConnection) url.openConnection();
            // Three-second limit on establishing the connection only; no read timeout is set here.
            conn.setConnectTimeout(1000 * 3);
            conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
            inStream = conn.getInputStream();
            // Content length is held as a double so the progress division is floating point. For
            // example, 512 of 2048 bytes gives 512*100/2048 = 25.0, which is cast to 25 for the
            // callback.
            Double size = Double.valueOf(conn.getContentLength());
            Log.d(TAG, "http download, size = " + size);
            File temp = targetFile.getParentFile();
            Log.d(TAG, "http download, parentFile = " + temp.getAbsolutePath());
            if(!temp.exists()) {
                temp.mkdirs();
            }
            targetFile.createNewFile();
            outStream = new FileOutputStream(targetFile);
            Long totalCount = 0l;
            byte[] buffer = new byte[1024];
            int count = 0;
            // The body is written to the file only after the loop, so a download needs its full
            // size in memory.
            ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
            while ((count = inStream.read(buffer)) != -1) {
                // Breaking here still writes the bytes read so far, but isDownload then stays
                // false and the finally block deletes the file.
                if(stopDownload) {
                    Log.d(TAG, "stopDownload");
                    break;
                }
                swapStream.write(buffer, 0, count);
                Log.d(TAG, "http download, count = " + count);
                totalCount = totalCount+count;
                Log.d(TAG, "http download, progress = " + totalCount * 100 / size);
                if(mCallback != null)
                    mCallback.updateProgress((int) (totalCount * 100 / size));
            }
            swapStream.close();
            outStream.write(swapStream.toByteArray());
            outStream.close();
            if (inStream != null) {
                inStream.close();
            }
            isDownload = !stopDownload;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(outStream);
            closeQuietly(inStream);
            if (conn != null) {
                conn.disconnect();
            }
            // A non-null outStream means the file was created and opened, so only then is it
            // removed.
            if (!isDownload && outStream != null) {
                targetFile.delete();
            }
        }
        Log.d(TAG, "download finish, result = " + isDownload);
        return isDownload;
    }

    /**
     * Unlike download, this keeps the target file on failure. The outcome is both returned and
     * passed to mOtaDWCallback.downloadResult together with downloadAction.
     */
    public boolean downloadNoSSL(DownloadFile df) {
        downloadAction = DOWNLOAD_NO_ISSUE;
        boolean isDownload = false;
        String remotePath = df.getRemotePath();
        File targetFile = df.getTargetFile();
        HttpsURLConnection https = null;
        InputStream inStream = null;
        FileOutputStream outStream = null;
        Log.d(TAG, "http download, remotePath = " + remotePath);
        Log.d(TAG, "http download, targetFile = " + targetFile.getAbsolutePath());
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Server checks are delegated to each X509TrustManager from the default
            // TrustManagerFactory, backed by the system trust store, so the chain must pass every
            // one of them. Client checks do nothing.
            sslContext.init(null, new TrustManager[]{new X509TrustManager(){
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        // Validate the server chain against the system trust store
                        String algorithm = TrustManagerFactory.getDefaultAlgorithm();
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm );
                        tmf.init((KeyStore) null);
                        TrustManager[] trustManagers = tmf.getTrustManagers();
                        boolean checked = false;
                        for (TrustManager tm : trustManagers) {
                            if (tm instanceof X509TrustManager) {
                                ((X509TrustManager) tm).checkServerTrusted(chain, authType);
                                checked = true;
                            }
                        }
                        if (!checked) {
                            throw new CertificateException("No X509TrustManager available");
                        }

                    } catch (Exception e) {
                        // Recorded before rethrowing so the result code reflects a certificate
                        // failure. The handshake then fails, and the outer catch sets the same
                        // code.
                        downloadAction = DOWNLOAD_FAIL_DOWNLOAD_EXCEPTION;
                        throw new CertificateException("Failed to validate server certificate", e);
                    }
                }
                // An empty issuer list names no acceptable client certificate authorities.
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, new java.security.SecureRandom());
            SSLSocketFactory factory = sslContext.getSocketFactory();
            URL urlUsed = new URL(remotePath);
            https = (HttpsURLConnection)urlUsed.openConnection();
            https.setConnectTimeout(1000 * 3);
            https.setSSLSocketFactory(factory);
            https.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
            inStream = https.getInputStream();
            Double size = Double.valueOf(https.getContentLength());
            Log.d(TAG, "http download, size = " + size);
            File temp = targetFile.getParentFile();
            Log.d(TAG, "http download, parentFile = " + temp.getAbsolutePath());
            if(!temp.exists()) {
                temp.mkdirs();
            }
            targetFile.createNewFile();
            outStream = new FileOutputStream(targetFile);
            Long totalCount = 0l;
            byte[] buffer = new byte[1024];
            int count = 0;
            ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
            while ((count = inStream.read(buffer)) != -1) {
                // A stop writes the bytes read so far to the file before the checksum step runs.
                if(stopDownload) {
                    Log.d(TAG, "stopDownload");
                    break;
                }
                swapStream.write(buffer, 0, count);
                totalCount = totalCount+count;
                if(mOtaDWCallback != null)
                    mOtaDWCallback.updateProgress((int) (totalCount * 100 / size));
            }
            swapStream.close();
            outStream.write(swapStream.toByteArray());
            outStream.close();
            if (inStream != null) {
                inStream.close();
            }
            // Set before the checksum test so that a null or empty expected checksum counts as
            // success.
            isDownload = true;
            //MD5
            Log.d(TAG, "downloadNoSSL, downloadFile.getChecksum() = " + df.getChecksum());
            Log.d(TAG, "downloadNoSSL, MD5Calculator.calculateMD5(targetFile) = " + MD5Calculator.calculateMD5(targetFile));
            // Objects.equals compares the strings exactly, so letter case must match too. A
            // mismatch sets DOWNLOAD_FAIL_CHECKSUM_ERROR (401) and turns the result false.
            if(df.getChecksum() != null && !df.getChecksum().equals("")) {
                if(!Objects.equals(MD5Calculator.calculateMD5(targetFile), df.getChecksum())) {
                    Log.d(TAG, "downloadNoSSL, checksum is not same");
                    downloadAction = DOWNLOAD_FAIL_CHECKSUM_ERROR;
                    isDownload = false;
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "downloadNoSSL, exception");
            downloadAction = DOWNLOAD_FAIL_DOWNLOAD_EXCEPTION;
            e.printStackTrace();
        } finally {
            // On success the streams were already closed; these calls cover the exception path and
            // ignore any IOException from a repeated close.
            closeQuietly(outStream);
            closeQuietly(inStream);
            if (https != null) {
                https.disconnect();
            }
        }
        Log.d(TAG, "downloadNoSSL finish, result = " + isDownload);
        Log.d(TAG, "downloadNoSSL finish, downloadAction = " + downloadAction);
        mOtaDWCallback.downloadResult(isDownload, downloadAction);
        return isDownload;
    }

    /**
     * Null-tolerant close that swallows IOException, so a close error in a finally block cannot
     * replace the method's outcome.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads in 1024-byte chunks until end of stream and returns every byte. The input stream is
     * left open for the caller to close.
     */
    public static byte[] readInputStream(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while((len = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.close();
        return bos.toByteArray();
    }

    // 重写一个HttpsURLConnection的信任管理器TrustManager
    private static class MyX509TrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
        }
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
        }
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    /**
     * Clears only the progress callback used by download; mOtaDWCallback stays set.
     */
    public void unregisterCallback() {
        if (mCallback != null) {
            mCallback = null;
        }
    }

    /**
     * Receives the percentage of Content-Length read so far, after each chunk.
     */
    public interface HttpDownloadProgressCallback {
        public void updateProgress(int paramInt);
    }

    /**
     * downloadResult is called once at the end of each downloadNoSSL with the success flag and one
     * of the DOWNLOAD_* codes.
     */
    public interface HttpOTADownloadProgressCallback {
        public void updateProgress(int paramInt);
        public void downloadResult(boolean result, int issue);
    }
}
