/*
 * Checks the text-to-speech bridge against a Robolectric activity and the shadow speech engine and
 * media player. It covers permission handling, debug toasts, engine init, speech progress, pitch
 * and rate limits, locale choice, file synthesis and playback, the TTS data activities, and
 * broadcasts and shutdown. Each test calls start() to run init, usually engine() to start the
 * default engine and answer its init, and then the plugin's static calls, which act on the
 * controller fragment tagged textToSpeechController. The TTSCallback stub records every callback
 * as a string in events, and events.clear() drops setup entries such as Init. player() and param()
 * use reflection to read private state of the controller and the engine.
 */
package com.lorvimex.androidplugin.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TextToSpeechPluginTest {
    private static final String[] PERMISSIONS = {
            Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO};

    private Activity activity;
    private String dir;
    private final List<String> events = new ArrayList<>();

    private final TTSCallback callback = new TTSCallback() {
        public void Init(int status) { events.add("Init " + status); }
        public void onSetLocale(int status) { events.add("onSetLocale " + status); }
        public void onGetLocaleCountry(String country) { events.add("onGetLocaleCountry " + country); }
        public void onGetSynthesizeFiles(String[] files) { events.add("onGetSynthesizeFiles " + Arrays.toString(files)); }
        public void onErrorTTSSynthesize(String message, String utteranceId) { events.add("onErrorTTSSynthesize " + message + " " + utteranceId); }
        public void onStartSpeech(String hashCode) { events.add("onStartSpeech " + hashCode); }
        public void onDoneSpeech(String hashCode) { events.add("onDoneSpeech " + hashCode); }
        public void onErrorSpeech(String hashCode) { events.add("onErrorSpeech " + hashCode); }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Targets SDK 35 like the speech tests, so receivers the plugin registers fall under the
        // same export-flag rule.
        activity.getApplicationInfo().targetSdkVersion = 35;
        // Synthesis writes into a tts_synthesize_files folder below this path, as the file checks
        // show.
        dir = new File(activity.getFilesDir(), "speech").getPath();
        // Every media source lasts 500 ms with no preparation delay, so a played file completes
        // once 500 ms of looper time pass.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    private void start(boolean granted) {
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        }
        TextToSpeechPlugin.init(activity, callback);
        idle();
    }

    /** Starts the default engine and answers its init. */
    private TextToSpeech engine(int initStatus) {
        TextToSpeechPlugin.startTTSEngine(null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(initStatus);
        return tts;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextToSpeechController controller() {
        return (TextToSpeechController) activity.getFragmentManager().findFragmentByTag("textToSpeechController");
    }

    private MediaPlayer player() {
        // The controller keeps its player in the private field mMediaPlayer, which is read here so
        // tests can check playback and its source.
        return ReflectionHelpers.getField(controller(), "mMediaPlayer");
    }

    private static int param(TextToSpeech tts, String key) {
        // TextToSpeech keeps pitch and rate in its private mParams bundle as ints in hundredths,
        // so 2.0 is stored as 200.
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        return params.getInt(key);
    }

    @Test
    public void initWithPermissionsAddsFragment() {
        start(true);
        assertNotNull(controller());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void initWithoutPermissionsAsksAndDenialFinishesActivity() {
        start(false);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());

        // The results line up with PERMISSIONS, so INTERNET and RECORD_AUDIO are denied. The
        // latest toast names the later of the two, and the activity finishes.
        controller().onRequestPermissionsResult(12, PERMISSIONS, new int[] {
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Required permission '" + Manifest.permission.RECORD_AUDIO + "' not granted, exiting",
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setDebugTurnsToastsOnAndOff() {
        start(true);
        TextToSpeechPlugin.SetDebug(2);
        assertEquals("[TextToSpeechPlugin] enable debug 2", ShadowToast.getTextOfLatestToast());
        // With debug on, setLocale toasts the index it got.
        TextToSpeechPlugin.setLocale(3);
        assertEquals("[TextToSpeechPlugin] setLocale: 3", ShadowToast.getTextOfLatestToast());

        TextToSpeechPlugin.SetDebug(0);
        // After SetDebug(0) this call adds no toast, so the latest one still names index 3.
        TextToSpeechPlugin.setLocale(4);
        assertEquals("[TextToSpeechPlugin] setLocale: 3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startTTSEngineReportsInit() {
        start(true);
        engine(TextToSpeech.SUCCESS);
        // A second init answer on the same engine is reported too. SUCCESS, which is 0, comes out
        // as 1, and ERROR, which is -1, comes out as 0.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals(Arrays.asList("Init 1", "Init 0"), events);
    }

    @Test
    public void speakOutReportsProgress() {
        start(true);
        TextToSpeech tts = engine(TextToSpeech.SUCCESS);
        events.clear();
        // After the looper is drained, start and done arrive with id 42; an engine error for id 43
        // is then passed on as onErrorSpeech 43.
        TextToSpeechPlugin.speakOut("Good morning", "42");
        idle();
        assertEquals("Good morning", shadowOf(tts).getLastSpokenText());
        shadowOf(tts).getUtteranceProgressListener().onError("43");
        assertEquals(Arrays.asList("onStartSpeech 42", "onDoneSpeech 42", "onErrorSpeech 43"), events);

        // Finished speech is no synthesized file: nothing plays, and the next synthesis runs.
        assertFalse(player().isPlaying());
        shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        TextToSpeechPlugin.synthesizeToFile("Good night", "44", "night.wav", dir);
        assertEquals("Good night", shadowOf(tts).getLastSynthesizeToFileText());
    }

    @Test
    public void stopReachesEngineAndNothingSpeaks() {
        start(true);
        TextToSpeech tts = engine(TextToSpeech.SUCCESS);
        TextToSpeechPlugin.stop();
        assertTrue(shadowOf(tts).isStopped());
        assertFalse(TextToSpeechPlugin.isSpeaking());
    }

    @Test
    public void pitchAndRateAreClamped() {
        start(true);
        TextToSpeech tts = engine(TextToSpeech.SUCCESS);
        // Out-of-range values are clamped: 3 and 2.5 become 2.0, stored as 200, while -1 and -0.5
        // become 0.1, stored as 10.
        TextToSpeechPlugin.setPitch(3f);
        TextToSpeechPlugin.setSpeechRate(2.5f);
        assertEquals(200, param(tts, TextToSpeech.Engine.KEY_PARAM_PITCH));
        assertEquals(200, param(tts, TextToSpeech.Engine.KEY_PARAM_RATE));
        TextToSpeechPlugin.setPitch(-1f);
        TextToSpeechPlugin.setSpeechRate(-0.5f);
        assertEquals(10, param(tts, TextToSpeech.Engine.KEY_PARAM_PITCH));
        assertEquals(10, param(tts, TextToSpeech.Engine.KEY_PARAM_RATE));
    }

    @Test
    public void availableLocaleIsEmptyUntilEngineIsReady() {
        start(true);
        // Called before any engine exists, this reports an empty country list.
        TextToSpeechPlugin.getAvailableLocale();
        TextToSpeechPlugin.startTTSEngine(null);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TextToSpeechPlugin.getAvailableLocale();
        assertEquals("onGetLocaleCountry ", events.get(0));
        // events[1] is Init 1, so the second list sits at index 2; its countries are comma-joined
        // and include US and FR.
        List<String> countries = Arrays.asList(events.get(2).substring("onGetLocaleCountry ".length()).split(","));
        assertTrue(countries.contains("US"));
        assertTrue(countries.contains("FR"));
    }

    @Test
    public void setLocaleReportsWhetherEngineTakesIt() {
        start(true);
        TextToSpeechPlugin.setLocale(0);
        TextToSpeech tts = engine(TextToSpeech.SUCCESS);
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        // With France available, index 7 selects Locale.FRANCE and reports 1. Index 99 puts
        // Locale.US on the engine, and since only France was added it reports 0. The 0 before Init
        // comes from setLocale with no engine.
        TextToSpeechPlugin.setLocale(7);
        assertEquals(Locale.FRANCE, shadowOf(tts).getCurrentLanguage());
        TextToSpeechPlugin.setLocale(99);
        assertEquals(Locale.US, shadowOf(tts).getCurrentLanguage());
        assertEquals(Arrays.asList("onSetLocale 0", "Init 1", "onSetLocale 1", "onSetLocale 0"), events);
    }

    @Test
    public void setLocaleByCountryTakesALocaleOfThatCountry() {
        start(true);
        TextToSpeech tts = engine(TextToSpeech.SUCCESS);
        // Every locale whose country is FR is made available, so whichever FR locale the plugin
        // picks is accepted.
        for (Locale locale : Locale.getAvailableLocales()) {
            if (locale.getCountry().equals("FR")) {
                ShadowTextToSpeech.addLanguageAvailability(locale);
            }
        }
        // Called first, as a host would do, before the choice by country; its callback entry is
        // then cleared.
        TextToSpeechPlugin.getAvailableLocale();
        events.clear();
        TextToSpeechPlugin.setLocaleByCountry("FR");
        assertEquals("FR", shadowOf(tts).getCurrentLanguage().getCountry());
        // A country with no added locale still switches the engine to a JP locale, but the call
        // reports 0.
        TextToSpeechPlugin.setLocaleByCountry("JP");
        assertEquals("JP", shadowOf(tts).getCurrentLanguage().getCountry());
        assertEquals(Arrays.asList("onSetLocale 1", "onSetLocale 0"), events);
    }

    @Test
    public void synthesizeToFileWritesAndPlaysFile() {
        start(true);
        TextToSpeech tts = engine(TextToSpeech.SUCCESS);
        shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        // A folder is listed and a file that does not exist is loaded first; the test expects
        // neither to stop the synthesis and playback that follow.
        TextToSpeechPlugin.getSynthesizeFiles(dir);
        TextToSpeechPlugin.loadSynthesizeFile("old.wav");
        events.clear();
        TextToSpeechPlugin.synthesizeToFile("Good morning", "7", "say.wav", dir);
        assertTrue(new File(dir + "/tts_synthesize_files/say.wav").isFile());
        assertEquals(Arrays.asList("onStartSpeech 7", "onDoneSpeech 7"), events);
        assertTrue(player().isPlaying());
        assertEquals("file://" + dir + "/tts_synthesize_files/say.wav", shadowOf(player()).getSourceUri().toString());
    }

    @Test
    public void synthesizeToFileAfterFailedInitReportsError() {
        start(true);
        engine(TextToSpeech.ERROR);
        events.clear();
        // After a failed init, synthesis reports status not ready with the utterance id, and no
        // file is written.
        TextToSpeechPlugin.synthesizeToFile("Good morning", "7", "say.wav", dir);
        assertEquals(Arrays.asList("onErrorTTSSynthesize synthesize status not ready 7"), events);
        assertFalse(new File(dir + "/tts_synthesize_files/say.wav").exists());
    }

    @Test
    public void getSynthesizeFilesListsBareNames() {
        start(true);
        // Run on the folder before anything is written; after one synthesis the list holds only
        // the bare name say.wav, with no folder part.
        TextToSpeechPlugin.getSynthesizeFiles(dir);
        shadowOf(engine(TextToSpeech.SUCCESS)).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        TextToSpeechPlugin.synthesizeToFile("Good morning", "7", "say.wav", dir);
        events.clear();
        TextToSpeechPlugin.getSynthesizeFiles(dir);
        assertEquals(Arrays.asList("onGetSynthesizeFiles [say.wav]"), events);
    }

    @Test
    public void loadPlayAndResetMediaplayer() {
        start(true);
        TextToSpeech tts = engine(TextToSpeech.SUCCESS);
        shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        TextToSpeechPlugin.synthesizeToFile("one", "1", "one.wav", dir);
        // One second is longer than the 500 ms duration, so playback of one.wav has completed by
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(player().isPlaying());

        // A finished file is played again rather than synthesized anew.
        TextToSpeechPlugin.synthesizeToFile("two", "2", "two.wav", dir);
        assertEquals("one", shadowOf(tts).getLastSynthesizeToFileText());
        // resetMediaplayer stops the player, and the same call that was replayed before now
        // synthesizes two.
        TextToSpeechPlugin.resetMediaplayer();
        assertFalse(player().isPlaying());
        TextToSpeechPlugin.synthesizeToFile("two", "2", "two.wav", dir);
        assertEquals("two", shadowOf(tts).getLastSynthesizeToFileText());

        TextToSpeechPlugin.resetMediaplayer();
        // Loading a written file by name and playing it twice leaves the player playing, so the
        // second play does not stop it.
        TextToSpeechPlugin.loadSynthesizeFile("one.wav");
        TextToSpeechPlugin.playSynthesizeFile();
        TextToSpeechPlugin.playSynthesizeFile();
        assertTrue(player().isPlaying());
    }

    @Test
    public void ttsDataActivities() {
        start(true);
        // No activity resolves for installing TTS data yet, so the check is false and checkTTSData
        // starts nothing.
        assertFalse(TextToSpeechPlugin.checkTTSDataActivity());
        TextToSpeechPlugin.checkTTSData();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        ResolveInfo installer = new ResolveInfo();
        installer.activityInfo = new ActivityInfo();
        installer.activityInfo.packageName = "com.example.tts";
        installer.activityInfo.name = "InstallData";
        // Once an installer activity resolves, the check is true, checkTTSData starts the
        // check-data activity for a result, and installLanguageData starts the installer.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA), installer);
        assertTrue(TextToSpeechPlugin.checkTTSDataActivity());
        TextToSpeechPlugin.checkTTSData();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        TextToSpeechPlugin.installLanguageData();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void broadcastEventsAndShutdown() {
        start(true);
        TextToSpeech tts = engine(TextToSpeech.SUCCESS);
        ShadowApplication application = shadowOf(activity.getApplication());
        // Registering adds a receiver for the check-data action and unregistering removes it;
        // shutdown then shuts down the shadow engine.
        TextToSpeechPlugin.registerBroadcastEvent();
        assertTrue(hasCheckDataReceiver(application));
        TextToSpeechPlugin.unregisterBroadcastEvent();
        assertFalse(hasCheckDataReceiver(application));
        TextToSpeechPlugin.shutDownTextToSpeechService();
        assertTrue(shadowOf(tts).isShutdown());
    }

    private static boolean hasCheckDataReceiver(ShadowApplication application) {
        // Scans every receiver registered on the application for one whose filter includes the
        // check-data action.
        for (ShadowApplication.Wrapper wrapper : application.getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA)) {
                return true;
            }
        }
        return false;
    }
}
