/*
 * A fragment that drives an Android TextToSpeech engine for its host activity and reports results
 * through a TTSCallback listener. Once attached, onActivityCreated builds the MediaPlayer and
 * progress dialog; startTTSEngine then creates the engine, and onInit records whether it is ready.
 * Text is either spoken directly or synthesized to a file under dirPath plus SYNTHESIZE_DIR, and
 * that file is played through the MediaPlayer when the engine reports it done. The flags
 * mSynthesizing and mProcessed link synthesizeToFile to the utterance listener's onDone, and
 * outputPath with currentFileName tells initializeMediaPlayer which file to load. Most public
 * calls first pass checkPermissions and do nothing when it fails.
 */
package com.lorvimex.androidplugin.tts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Generic class for using TextToSpeach engine.
 */
@SuppressLint("NewApi")
public class TextToSpeechController extends Fragment implements TextToSpeech.OnInitListener {
    /**
     * Every entry must be granted before checkPermissions returns true; a denial reported to
     * onRequestPermissionsResult finishes the host activity.
     */
    private static final String[] REQUIRED_SDK_PERMISSIONS = new String[] {"android.permission.INTERNET"
    ,"android.permission.READ_EXTERNAL_STORAGE","android.permission.ACCESS_NETWORK_STATE"
    ,"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"};

    /**
     * Request code matched in onRequestPermissionsResult; results for any other code go to the
     * superclass.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 12;

    /**
     * Cached by getActivityInstance and used for the package manager lookup and for toasts.
     */
    private Activity activity;
    private TextToSpeech tts;
    /**
     * Request code passed to startActivityForResult by checkTTSData.
     */
    private int MY_DATA_CHECK_CODE = 0;
    private TTSCallback ttsCallback;
    /**
     * Set true only by a successful onInit and cleared again in onActivityCreated;
     * getAvailableLocale answers "" while it is false.
     */
    private boolean hasInit = false;
    /**
     * Filled by getAvailableLocale and searched by setLocaleByCountry, so the second finds nothing
     * until the first has run.
     */
    private List<Locale> localeList = new ArrayList<Locale>();
    /**
     * Comma-joined country codes such as "US,GB"; once non-null it is a cache and
     * getAvailableLocale returns it without scanning again.
     */
    private String localeCountry = null;
    private String ttsEngine = null;
    /**
     * Base directory from the caller; synthesizeToFile, initializeMediaPlayer, getSynthesizeFiles
     * and loadSynthesizeFile all append SYNTHESIZE_DIR to it.
     */
    private String outputPath;
    private String whatToSay;
    private String currentFileName;

    private ProgressDialog mProgressDialog;
    private MediaPlayer mMediaPlayer;
    /**
     * Last status from onInit. It starts as SUCCESS, so synthesizeToFile passes its status check
     * even before onInit has run.
     */
    private int mStatus= TextToSpeech.SUCCESS;
    /**
     * True once a synthesis has finished; while it is true, synthesizeToFile plays the prepared
     * player instead of synthesizing. Only resetMediaplayer clears it.
     */
    private boolean mProcessed = false;
    /**
     * True from the synthesizeToFile request until its onDone; speak clears it so a finished
     * speech does not trigger playback.
     */
    private boolean mSynthesizing = false;
    /**
     * Utterance id of the latest synthesizeToFile call, used in error callbacks.
     */
    private String currentUtteranceId;
    private final String SYNTHESIZE_DIR = "/tts_synthesize_files";
    protected static final String TAG = "TextToSpeechController";

    /**
     * Path of the last file loadSynthesizeFile prepared successfully; synthesizeToFile clears it
     * so the next load always reads the file again.
     */
    private String prevLoadedFilePath = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity can still be null here, in which case getActivityInstance tries again on a
        // later call.
        getActivityInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The engine has to report onInit again before locales can be listed.
        hasInit = false;

        getActivityInstance();
        // Creates the player and dialog that every playback method uses, so those methods need the
        // fragment attached first.
        setupMediaplayer();
        // Asks for any missing permission as soon as the fragment is attached.
        checkPermissions();
    }

    /**
     * Returns true only when every permission in REQUIRED_SDK_PERMISSIONS is granted now.
     * Otherwise it requests the missing ones and returns false, so the caller skips its work and
     * must be called again after the user answers.
     */
    protected boolean checkPermissions() {

        List<String> missingPermissions = new ArrayList<>();
        for (String permission : REQUIRED_SDK_PERMISSIONS) {
            int result = this.getActivity().checkSelfPermission(permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (!missingPermissions.isEmpty()) {

            requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), REQUEST_CODE_ASK_PERMISSIONS);
        } else {
            // An all-granted result array, so the handler below finds no denial and returns
            // without effect.
            final int[] grantResults = new int[REQUIRED_SDK_PERMISSIONS.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS, REQUIRED_SDK_PERMISSIONS,
                    grantResults);
            return true;
        }
        return false;
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The player is released before the engine shuts down; after this neither can be used
        // again.
        stopAndReleaseMediaplayer();
        if (tts != null)
            tts.shutdown();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * A null engine name falls back to the Google engine package. An engine that already exists is
     * kept, so a different name only takes effect after Shutdown has set tts to null.
     */
    public void startTTSEngine(String tts_engine) {
        this.ttsEngine = tts_engine;

        if (this.ttsEngine == null)
            this.ttsEngine = "com.google.android.tts"; // Google Engine

        getTTSInstance();
    }

    /**
     * Launches the engine's data-check activity only when permissions pass and checkTTSActivity
     * finds an installer activity.
     */
    public void checkTTSData() {
        if (checkPermissions()) {
            if (checkTTSActivity()) {
                Intent checkIntent = new Intent();
                checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
            }
        }
    }

    /**
     * True when some activity resolves ACTION_INSTALL_TTS_DATA with the default category; false
     * when permissions are missing.
     */
    public boolean checkTTSActivity() {
        if (checkPermissions()) {
            getActivityInstance();
            PackageManager pm = activity.getPackageManager();
            Intent installIntent = new Intent();
            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            ResolveInfo resolveInfo = pm.resolveActivity(installIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo == null) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public void registerBroadcastEvent() {
        if (checkPermissions()) {
            try {
                // A host that targets SDK 34 or later must flag the receiver; Android 13 added the flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    getActivity().registerReceiver(ttsBroadcastReceiver, new IntentFilter(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), Context.RECEIVER_NOT_EXPORTED);
                else
                    getActivity().registerReceiver(ttsBroadcastReceiver, new IntentFilter(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA));
            } catch (Exception e) {
                Log.e(TAG, "registerBroadcastEvent Exception " + e);
            }
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * the exception is logged rather than thrown.
     */
    public void unregisterBroadcastEvent() {
        if (checkPermissions()) {
            try {
                getActivity().unregisterReceiver(ttsBroadcastReceiver);
            } catch (Exception e) {
                Log.e(TAG, "unregisterBroadcastEvent Exception " + e);
            }
        }
    }

    /**
     * Registered by registerBroadcastEvent with a filter on ACTION_CHECK_TTS_DATA.
     */
    BroadcastReceiver ttsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)) {
            } else if (action.equals(TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED)) {
            }
        }
    };

    /**
     * The TextToSpeech constructor returns at once and reports readiness later through onInit on
     * this fragment. The progress listener is attached here so that speech and synthesis events
     * reach ttsCallback.
     */
    private void getTTSInstance() {
        if (tts == null) {
            if (ttsEngine == null)
                ttsEngine = "com.google.android.tts"; // Google Engine (default)
            tts = new TextToSpeech(getActivity(), this, ttsEngine);
            if (tts != null)
                tts.setOnUtteranceProgressListener(utteranceProgressListener);
        }
    }

    /**
     * Caches only a non-null activity; while detached the field stays null and the lookup is
     * repeated on the next call.
     */
    private void getActivityInstance() {
        if (activity == null) {
            activity = getActivity();
        }
    }

    /**
     * Use this method if you want to receive callbacks and other info
     * from TTS.
     *
     * @param ttscb
     */
    public void setTextToSpeechCallbackListener(TTSCallback ttscb) {
        // May be null; every notification in this class checks it first and is otherwise dropped.
        this.ttsCallback = ttscb;
    }

    /**
     * Nothing checks here that an activity handles the intent; checkTTSActivity answers that, and
     * startActivity throws ActivityNotFoundException when none does.
     */
    public void installLanguageData() {
        Intent installIntent = new Intent();
        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        startActivity(installIntent);
    }

    private void setupMediaplayer() {
        // ---- setup progressdialog
        mProgressDialog = new ProgressDialog(getActivity());
        mMediaPlayer = new MediaPlayer();

        mProgressDialog.setCancelable(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Please wait ...");
    }

    private void initializeMediaPlayer(){
        // Must build the same path that synthesizeToFile wrote to, from outputPath, SYNTHESIZE_DIR
        // and currentFileName, e.g. "/data/app" and "a.wav" give
        // "/data/app/tts_synthesize_files/a.wav".
        String fullpath = outputPath + SYNTHESIZE_DIR + "/" + currentFileName;
        // The path becomes a file URI, which setDataSource reads through the application context.
        Uri myUri = Uri.parse("file://" + fullpath);

        // setDataSource is only valid on an idle player, so a file loaded before is reset first.
        mMediaPlayer.reset();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mMediaPlayer.setDataSource(getActivity().getApplicationContext(), myUri);
            mMediaPlayer.prepare();
        } catch (Exception e) {
            // A failure is only printed, so onDone still goes on to call playMediaPlayer on the
            // player in whatever state it was left.
            e.printStackTrace();
        }
    }

    /**
     * @param action
     *            Use '0' to start playing, '1' to pause playing
     */
    private void playMediaPlayer(int action) {
        // Closes the spinner that synthesizeToFile showed, whichever action is given.
        mProgressDialog.dismiss();
        // action - 0 is play, 1 is pause
        if (action == 0)
            mMediaPlayer.start();
        // Any value other than 0 or 1 only dismisses the dialog.
        if (action == 1)
            mMediaPlayer.pause();
    }

    /**
     * Called only from onDestroy; after release the player cannot be used again.
     */
    private void stopAndReleaseMediaplayer() {
        mMediaPlayer.stop();
        mMediaPlayer.release();
    }

    /**
     * Clearing mProcessed makes the next synthesizeToFile synthesize again instead of replaying
     * the prepared file.
     */
    public void resetMediaplayer() {
        mProcessed = false;
        if (mMediaPlayer != null)
            mMediaPlayer.reset();
        else
        if (ttsCallback != null)
            ttsCallback.onErrorTTSSynthesize("media player is null", currentUtteranceId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onInit(int status) {
        // The stored status decides whether synthesizeToFile runs or reports "synthesize status
        // not ready".
        mStatus = status;
        if (status == TextToSpeech.SUCCESS) {
            hasInit = true;
            if (ttsCallback != null)
                ttsCallback.Init(1);
        } else {
            if (ttsCallback != null)
                ttsCallback.Init(0);
        }
    }

    /**
     * Speaks the string using the specified queuing strategy and speech
     * parameters.
     *
     * @param text
     *            The string of text to be spoken.
     * @param utteranceId
     *            The id of the utterance.
     *
     */
    @SuppressWarnings("deprecation")
    public void speak(String text, String utteranceId) {
        // Without permissions the call returns silently; tts must already exist, which
        // startTTSEngine ensures.
        if (checkPermissions()) {
            whatToSay = text;
            // QUEUE_FLUSH drops a synthesis still queued, so the next onDone is this speech.
            mSynthesizing = false;
            // From API 21 the utterance id is a separate argument, and the listener callbacks
            // receive that id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Bundle bundle = new Bundle();
                // mandatory to provide even if empty
                bundle.putString(
                        TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                        "");
                tts.speak(text.toString(), TextToSpeech.QUEUE_FLUSH, bundle,
                        utteranceId);
            } else {
                // Before API 21 the utterance id travels only inside the params map.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                        utteranceId);
                tts.speak(text.toString(), TextToSpeech.QUEUE_FLUSH,
                        params);
            }
        }
    }

    /**
     * Convert string to speech, save it to a file and play the stream when done processing.
     * @param text The string of text to be spoken.
     * @param uttId used for callback when notifying callback
     * @param fileName used for filename of synthesize file
     * @param dirPath used as directory path to store synthesize file
     */
    public void synthesizeToFile(String text, String uttId, String fileName, String dirPath) {

        // reset
        prevLoadedFilePath = null;

        // These are stored before the status check, so the error callback and the later playback
        // in onDone use this call's values.
        currentUtteranceId = uttId;
        outputPath = dirPath;
        currentFileName = fileName;
        if (mStatus == TextToSpeech.SUCCESS) {
            // pause if already playing
            if ((mMediaPlayer != null) && (mMediaPlayer.isPlaying()))
            {
                // A call made while the player is playing only pauses it; the text is neither
                // spoken nor synthesized.
                playMediaPlayer(1);
            }
            else {
                if (checkPermissions()) {
                    whatToSay = text;
                    // The spinner stays up until playMediaPlayer dismisses it, either at once
                    // below or from onDone after synthesis.
                    mProgressDialog.show();
                    Bundle bundle = new Bundle();
                    bundle.putString(
                            TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                            uttId);
                    // SYNTHESIZE_DIR begins with "/", so dirPath is expected without a trailing
                    // slash; "/x" gives the directory "/x/tts_synthesize_files".
                    File savefile = new File(outputPath + SYNTHESIZE_DIR, fileName);

                    Log.i("synthesizepath", savefile.getAbsolutePath());
                    // Creates the directory tree when it is missing so the engine has somewhere to
                    // write the file.
                    File dir = new File(outputPath + SYNTHESIZE_DIR + "/");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    // After one finished synthesis, later calls start the player
                    // initializeMediaPlayer already prepared, even when text or fileName differ,
                    // until resetMediaplayer clears mProcessed.
                    if (!mProcessed) {
                        mSynthesizing = true;
                        // Asynchronous: the file is complete only when onDone fires with uttId,
                        // and that callback loads and plays it.
                        tts.synthesizeToFile(whatToSay.toString(), bundle,
                                savefile, uttId);
                    } else {
                        playMediaPlayer(0);
                    }
                }
            }
        }
        else {
            // Reached when onInit reported a failure.
            if (ttsCallback != null)
                ttsCallback.onErrorTTSSynthesize("synthesize status not ready", currentUtteranceId);
        }
    }

    /**
     * Also sets outputPath, which loadSynthesizeFile later uses to build its path.
     */
    public void getSynthesizeFiles(String dirPath) {

        outputPath = dirPath;

        String path = outputPath + SYNTHESIZE_DIR + "/";
        File dir = new File(path);
        File files[] = dir.listFiles();
        // missing or unreadable directory lists as empty
        if (files == null)
            files = new File[0];

        // Holds bare names only, in the order listFiles returns them, which the platform does not
        // define; a missing directory gives an empty array.
        String [] fileNames = new String[files.length];

        for (int i=0; i < files.length; i++) {
            fileNames[i] = files[i].getName();
        }

        if (ttsCallback != null)
            ttsCallback.onGetSynthesizeFiles(fileNames);

    }

    /**
     * Relies on outputPath from an earlier synthesizeToFile or getSynthesizeFiles call.
     */
    public void loadSynthesizeFile(String filename) {

        String fullpath = outputPath + SYNTHESIZE_DIR + "/" + filename;
        Uri myUri = Uri.parse("file://" + fullpath);

        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // in case previously loaded the same
        if ((prevLoadedFilePath != null) && (prevLoadedFilePath.equals(fullpath))) {
            mProgressDialog.dismiss();
        }
        else {
            // else, allow load the new file

            mProgressDialog.show();

            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying())
                    mMediaPlayer.stop();
                // reset returns the player to the idle state, the only state in which
                // setDataSource is accepted.
                mMediaPlayer.reset();
            }
            try {
                mMediaPlayer.setDataSource(getActivity().getApplicationContext(), myUri);
                mMediaPlayer.prepare();
                prevLoadedFilePath = fullpath;
            } catch (Exception e) {
                e.printStackTrace();
            }
            mProgressDialog.dismiss();
        }
    }

    /**
     * Restarts from the beginning if audio is playing (stop, prepare, start); otherwise start
     * resumes a paused player or begins a prepared one.
     */
    public void playSynthesizeFile() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            // A stopped player must be prepared again before start.
            try {
                mMediaPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mMediaPlayer.start();
    }

    /**
     * Stops the engine's current utterance only; MediaPlayer playback is not affected.
     */
    public void stop() {
        if (tts != null)
            tts.stop();
    }

    /**
     * Setting tts to null lets a later startTTSEngine create a new engine, possibly a different
     * one.
     */
    public void Shutdown() {
        if (checkPermissions() ) {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
                tts = null;
            }
        }
    }

    /**
     * Returns false both when permissions are missing and when no engine exists.
     */
    public boolean isSpeaking() {
        if (checkPermissions() ) {
            if (tts != null)
                return tts.isSpeaking();
            else
                return false;
        }
        return false;
    }

    /**
     * Uses the cached activity rather than a fresh getActivity lookup.
     */
    void showToastMessage(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Set the speech pitch
     *
     * @param pitch
     *            Range: 0.0 to 2.0
     */
    public void setPitch(float pitch) {
        // Clamps the value: 3.0 becomes 2.0 and -1 becomes 0.1, while 0 passes unchanged because
        // only negative values are raised.
        if (checkPermissions() && (tts != null)) {
            if (pitch > 2.0f)
                pitch = 2.0f;
            if (pitch < 0)
                pitch = 0.1f;
            this.tts.setPitch(pitch);
        }
    }

    /**
     * @param speechrate
     *            Range: 0.0 to 2.0
     */
    public void setSpeechRate(float speechrate) {
        // Same clamping as setPitch: 2.5 becomes 2.0, -0.5 becomes 0.1, and 0 is passed through.
        if (checkPermissions() && (tts != null)) {
            if (speechrate > 2.0f)
                speechrate = 2.0f;
            if (speechrate < 0)
                speechrate = 0.1f;

            tts.setSpeechRate(speechrate);
        }
    }

    /**
     * current available locale This method filters all available locale,
     * since not all supplied locale are complete
     *
     */
    public void getAvailableLocale() {
        // Sends one of three answers through the callback: "" before the engine is ready, the
        // cached list when one exists, or a newly built list.
        if (checkPermissions()) {
            if (hasInit) {
                if (localeCountry == null) {
                    Locale[] locales = Locale.getAvailableLocales();
                    localeList.clear();
                    for (Locale value : locales) {
                        try {
                            // getISO3Country throws MissingResourceException when a country has no
                            // three-letter code; the catch below then skips that locale.
                            String iso = value.getISO3Country();
                            String lang = value.getCountry();
                            String country = value.getDisplayCountry();
                            // some of the countries have no ID
                            if ((!"".equals(iso)) && (!"".equals(lang))
                                    && (!"".equals(country))) {
                                localeList.add(value);
                                // Countries are appended in scan order, e.g. en_US then en_GB
                                // gives "US,GB"; a country shared by several locales (en_US,
                                // es_US) appears more than once.
                                if (localeCountry == null)
                                    localeCountry = value.getCountry();
                                else
                                    localeCountry = localeCountry + ","
                                            + value.getCountry();
                            }
                        } catch (MissingResourceException e) {
                            // that's ok..........
                        }
                    }
                    if (ttsCallback != null)
                        ttsCallback.onGetLocaleCountry(localeCountry);
                } else {
                    if (ttsCallback != null)
                        ttsCallback.onGetLocaleCountry(localeCountry);
                }
            } else {
                if (ttsCallback != null)
                    ttsCallback.onGetLocaleCountry("");
            }
        }
    }

    public void setLocaleByCountry(String countryname) {
        if (checkPermissions()) {
            if (tts != null) {
                // When no locale matches, lang keeps this starting value, and onSetLocale(1) is
                // sent with the language unchanged.
                int lang = TextToSpeech.LANG_AVAILABLE;
                int i = 0;
                int size = localeList.size();
                while (i < size) {
                    Locale locale = localeList.get(i);
                    // Exact, case-sensitive match on the country code; the first match in list
                    // order wins.
                    if (locale.getCountry().equals(countryname)) {
                        lang = tts.setLanguage(locale);
                        break;
                    }
                    i++;
                }

                if ((lang != TextToSpeech.LANG_MISSING_DATA)
                        && (lang != TextToSpeech.LANG_NOT_SUPPORTED)) {
                    if (ttsCallback != null)
                        ttsCallback.onSetLocale(1);
                } else {
                    if (ttsCallback != null)
                        ttsCallback.onSetLocale(0);
                }
            } else {
                if (ttsCallback != null)
                    ttsCallback.onSetLocale(0);
            }
        }
    }

    /**
     * @param locale
     *            Range: 0 to 20
     */
    public void setLocale(int locale) {
        if (checkPermissions()) {
            if (tts != null) {
                int lang = TextToSpeech.LANG_AVAILABLE;
                // Indices run from 0 to 20; any other value, negatives included, goes to the
                // default branch and selects Locale.US.
                switch (locale) {
                    case 0:
                    default:
                        lang = tts.setLanguage(Locale.US);
                        break;
                    case 1:
                        lang = tts.setLanguage(Locale.UK);
                        break;
                    case 2:
                        lang = tts.setLanguage(Locale.CANADA);
                        break;
                    case 3:
                        lang = tts.setLanguage(Locale.CANADA_FRENCH);
                        break;
                    case 4:
                        lang = tts.setLanguage(Locale.CHINA);
                        break;
                    case 5:
                        lang = tts.setLanguage(Locale.CHINESE);
                        break;
                    case 6:
                        lang = tts.setLanguage(Locale.ENGLISH);
                        break;
                    case 7:
                        lang = tts.setLanguage(Locale.FRANCE);
                        break;
                    case 8:
                        lang = tts.setLanguage(Locale.GERMAN);
                        break;
                    case 9:
                        lang = tts.setLanguage(Locale.GERMANY);
                        break;
                    case 10:
                        lang = tts.setLanguage(Locale.ITALIAN);
                        break;
                    case 11:
                        lang = tts.setLanguage(Locale.ITALY);
                        break;
                    case 12:
                        lang = tts.setLanguage(Locale.JAPAN);
                        break;
                    case 13:
                        lang = tts.setLanguage(Locale.JAPANESE);
                        break;
                    case 14:
                        lang = tts.setLanguage(Locale.KOREA);
                        break;
                    case 15:
                        lang = tts.setLanguage(Locale.KOREAN);
                        break;
                    case 16:
                        lang = tts.setLanguage(Locale.PRC);
                        break;
                    case 17:
                        lang = tts.setLanguage(Locale.ROOT);
                        break;
                    case 18:
                        lang = tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
                        break;
                    case 19:
                        lang = tts.setLanguage(Locale.TAIWAN);
                        break;
                    case 20:
                        lang = tts.setLanguage(Locale.TRADITIONAL_CHINESE);
                        break;
                }

                // Every setLanguage result except missing data and not supported counts as
                // success, including matches on language only.
                if ((lang != TextToSpeech.LANG_MISSING_DATA)
                        && (lang != TextToSpeech.LANG_NOT_SUPPORTED)) {
                    if (ttsCallback != null)
                        ttsCallback.onSetLocale(1);
                } else {
                    if (ttsCallback != null)
                        ttsCallback.onSetLocale(0);
                }
            } else {
                if (ttsCallback != null)
                    ttsCallback.onSetLocale(0);
            }
        }
    }

    /**
     * Receives the engine's events for both speak and synthesizeToFile and forwards them to
     * ttsCallback.
     */
    UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {

        @Override
        public void onStart(String utteranceId) {
            if (ttsCallback != null)
                ttsCallback.onStartSpeech(utteranceId);
        }

        @Override
        public void onError(String utteranceId) {
            if (ttsCallback != null)
                ttsCallback.onErrorSpeech(utteranceId);
        }

        @Override
        public void onDone(String utteranceId) {
            // Only a finished synthesizeToFile marks the synthesized file as ready, so the next
            // synthesizeToFile call plays it instead of synthesizing again, until
            // resetMediaplayer clears the flag. Finished speech plays nothing.
            if (mSynthesizing) {
                mSynthesizing = false;
                mProcessed = true;

                // done processing
                initializeMediaPlayer();
                // Also dismisses the spinner shown by synthesizeToFile.
                playMediaPlayer(0);
            }

            // notify listener
            if (ttsCallback != null)
                ttsCallback.onDoneSpeech(utteranceId);
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
            // Runs from the last entry to the first, so when several are denied the toast names
            // the last one in the array; e.g. INTERNET and RECORD_AUDIO denied gives RECORD_AUDIO.
            for (int index = permissions.length - 1; index >= 0; --index) {
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    // exit the app if one permission is not granted
                    Toast.makeText(getActivity(), "Required permission '" + permissions[index]
                            + "' not granted, exiting", Toast.LENGTH_LONG).show();
                    // Finishing the host activity also ends this fragment, and the method returns
                    // after the first denial it finds.
                    getActivity().finish();
                    return;
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
