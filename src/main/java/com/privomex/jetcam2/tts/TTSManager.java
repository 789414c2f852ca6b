/*
 * Wraps the platform text-to-speech engine as a lazily created shared instance that speaks string
 * resources or text through the speakerphone. The constructor starts the engine, which calls back
 * onInit; that callback sets the language, voice parameters, audio attributes and a progress
 * listener, and only on success sets mTtsInit to true. speakReturnTrueIfFirstTimeSpeak checks that
 * flag, requests transient audio focus, and picks a first or second prompt from the last button id
 * and vrm string, which the plain speak methods also reset. Focus is released by the progress
 * listener when an utterance ends, fails or stops, or directly when queuing fails.
 */
package com.privomex.jetcam2.tts;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class TTSManager implements TextToSpeech.OnInitListener {
    private static final String TAG = "TTSManager";
    private TextToSpeech mTts;
    private Context mContext;
    /**
     * Set only in onInit; it gates speakReturnTrueIfFirstTimeSpeak but not the plain speak
     * methods.
     */
    private boolean mTtsInit = false;
    private AudioManager mAudioManager;
    private static TTSManager instance;

    /**
     * Builds the instance on the first call; later calls ignore their context and return the same
     * object.
     */
    public static TTSManager getInstance(Context context) {
        if (instance == null) {
            Log.i("TTSManager", "getInstance, instance == null");
            instance = new TTSManager(context);

        }
        return instance;
    }

    public TTSManager(Context context){
        mContext = context;
        // Engine setup is asynchronous, and its result arrives later through onInit with this
        // object as listener.
        mTts = new TextToSpeech(mContext, this, null);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Switches the device audio mode to in-communication as soon as the manager is built,
        // before the engine is ready.
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    @Override
    public void onInit(int status) {
        // TTS调取系统的TTS服务
        if (status == TextToSpeech.SUCCESS) {
            // A missing-data or unsupported result for the default locale leaves mTtsInit false
            // even though the engine itself started.
            int result = mTts.setLanguage(Locale.getDefault());
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED){
                mTtsInit = false;
                Log.e(TAG, "TTS onInit fail, this Language is not supported");
            }
            else {
                mTts.setPitch(1.0f);
                mTts.setSpeechRate(1.0f);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setLegacyStreamType(AudioManager.STREAM_SYSTEM)
                        .build();
                mTts.setAudioAttributes(audioAttributes);
                // Releases the focus requested in speakReturnTrueIfFirstTimeSpeak once an
                // utterance finishes, fails or is stopped; registered only after a successful
                // init.
                mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        mAudioManager.abandonAudioFocus(null);
                    }

                    @Override
                    public void onError(String utteranceId) {
                        mAudioManager.abandonAudioFocus(null);
                    }

                    @Override
                    public void onStop(String utteranceId, boolean interrupted) {
                        mAudioManager.abandonAudioFocus(null);
                    }
                });

                Log.i(TAG, "TTS onInit success.");
                mTtsInit  = true;
            }
        } else {//获取服务失败
            Log.e(TAG, "Initilization Failed!");
            mTtsInit = false;
        }
    }

    /**
     * 朗读 TTS
     */
    public void speak(int resId) {
            if (mTts!=null) {
                // The resource is resolved here only for logging and resolved again for the spoken
                // text.
                Log.d(TAG, "speak, mAudioManager resStr = " + mContext.getResources().getString(resId));
                Log.d(TAG, "speak, mAudioManager isSpeakerphoneOn = " + mAudioManager.isSpeakerphoneOn());
                mAudioManager.setSpeakerphoneOn(true);
                // QUEUE_FLUSH drops whatever is queued or playing so this request replaces it; a
                // return of 0 is TextToSpeech.SUCCESS.
                int ret = mTts.speak(mContext.getString(resId), TextToSpeech.QUEUE_FLUSH, null, null);
                Log.i(TAG, "speak " + (ret == 0 ? "success" : "fail"));
            }
            // Resetting the last button id makes the next speakReturnTrueIfFirstTimeSpeak call
            // with a nonzero id speak its first prompt.
            mLastClickBtnId = 0;
    }

    public void speak(String resStr) {
        if (mTts!=null) {
            Log.d(TAG, "speak, mAudioManager resStr = " + resStr);
            Log.d(TAG, "speak, mAudioManager isSpeakerphoneOn = " + mAudioManager.isSpeakerphoneOn());
            mAudioManager.setSpeakerphoneOn(true);
            int ret = mTts.speak(resStr, TextToSpeech.QUEUE_FLUSH, null, null);
            Log.i(TAG, "speak " + (ret == 0 ? "success" : "fail"));
        }
        mLastClickBtnId = 0;
    }

    public boolean isSpeaking() {
        return mTts.isSpeaking();
    }

    /**
     * 停止 TTS
     */
    public void stopTts() {
        // The listener's onStop handler releases audio focus when the engine reports the stop.
        mTts.stop();//停止或跳过
    }

    /**
     * Button id and vrm recorded by the last successful first prompt; 0 means no button is
     * remembered.
     */
    private int mLastClickBtnId = 0;
    private String mLastVrm = null;
    /**
     * 逻辑：点击的button或vrm与上次不同时speak 1st音，否则speak 2nd音
     * @param clickBtnId
     * @return 返回true表示speak了1st音，返回false表示没有
     */
    public boolean speakReturnTrueIfFirstTimeSpeak(int clickBtnId, int resIdSpeak1st, int resIdSpeak2nd, boolean enableClearLastClick, String vrm) {
        // Returns before requesting focus, so nothing needs releasing.
        if (false == mTtsInit) {
            Log.i(TAG, "speakReturnTrueIfFirstTimeSpeak, mTtsInit is false.");
            return false;
        }

        // Transient focus on the music stream that lets others duck; without a listener, focus
        // loss is not observed.
        int result = mAudioManager.requestAudioFocus(null,// we don't have an OnAudioFocusChangeListener.
                                                     AudioManager.STREAM_MUSIC,
                                                     AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.i(TAG, "requestAudioFocus fails");
            return false;
        }

        boolean b1stSpeak = false;
        // Example: ids 5 then 5 speak first then second; 5 then 7 speak the first prompt both
        // times.
        if (clickBtnId != mLastClickBtnId) {
            b1stSpeak = true;
        }

        // vrm 与上次不一样时，一律先播放1st
        if (!TextUtils.isEmpty(mLastVrm) && !TextUtils.isEmpty(vrm) && !mLastVrm.equals(vrm)) {
            b1stSpeak = true;
        }

        if (b1stSpeak) {
            String speak1stString = mContext.getString(resIdSpeak1st);
            int ret = mTts.speak(speak1stString, TextToSpeech.QUEUE_FLUSH, null, TAG);
            if (ret == 0) {
                Log.i(TAG, "success to speak 1stString");
                // State changes only when the first prompt is queued, so a failed attempt retries
                // the first prompt next time.
                mLastClickBtnId = clickBtnId;
                mLastVrm = vrm;
                return true;
            }
            else {
                Log.e(TAG, "fail to speak " + speak1stString);
                mAudioManager.abandonAudioFocus(null);
                return false;
            }
        }
        else {
            String speak2ndString = mContext.getString(resIdSpeak2nd);
            int ret = mTts.speak(speak2ndString, TextToSpeech.QUEUE_FLUSH, null, TAG);
            if (ret == 0) {
                Log.i(TAG, "success to speak 2ndString");
                // With clearing enabled, id 5 pressed three times speaks first, second, first.
                if (enableClearLastClick) {
                    Log.i(TAG, "clear mLastClickBtnId");
                    mLastClickBtnId = 0;
                }
            }
            else {
                Log.e(TAG, "fail to speak " + speak2ndString);
                mAudioManager.abandonAudioFocus(null);
            }
            // The second prompt always yields false, whether or not it was queued.
            return false;
        }
    }

    /**
     * A null vrm leaves only the button id deciding, and a spoken first prompt stores null as the
     * last vrm.
     */
    public boolean speakReturnTrueIfFirstTimeSpeak(int clickBtnId, int resIdSpeak1st, int resIdSpeak2nd, boolean enableClearLastClick) {
        return speakReturnTrueIfFirstTimeSpeak(clickBtnId, resIdSpeak1st, resIdSpeak2nd, enableClearLastClick, null);
    }
}
