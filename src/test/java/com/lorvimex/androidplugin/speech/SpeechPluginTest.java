/*
 * Checks the speech bridge against a Robolectric activity: permission handling, debug toasts, the
 * extras each start call puts in the recognizer intent, how recognizer events reach the host
 * callbacks, and the language-details round trip. Each test calls start() first, which may grant
 * permissions, registers a fake recognition service and runs init. The plugin's static calls then
 * act on the controller fragment it adds under the tag speechController. Recognizer events are
 * raised through the latest ShadowSpeechRecognizer, and the ISpeech stub records every callback as
 * a string in events, so a test can compare the whole sequence.
 */
package com.lorvimex.androidplugin.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechPluginTest {
    /**
     * Granted together by start(true); their order is the one the grant results passed to
     * onRequestPermissionsResult line up with.
     */
    static final String[] PERMISSIONS = {
            Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO};

    /**
     * Kept so a test can destroy the activity and then check that the recognizer was released.
     */
    private ActivityController<Activity> host;
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    /**
     * Ready, beginning and end of speech record their message unchanged, which the tests expect to
     * equal the event name. The other callbacks add a prefix, so the kind of each entry shows in
     * the list.
     */
    private final ISpeech speech = new ISpeech() {
        public void ReadyForSpeech(String message) { events.add(message); }
        public void BeginningOfSpeech(String message) { events.add(message); }
        public void EndOfSpeech(String message) { events.add(message); }
        public void Error(int errorCode) { events.add("Error " + errorCode); }
        public void Results(String results) { events.add("Results " + results); }
        public void PartialResults(String results) { events.add("PartialResults " + results); }
        public void ShowExtraSupportedLanguage(String languages) { events.add("Languages " + languages); }
    };

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup();
        activity = host.get();
        // A host that targets SDK 34 or later must flag every receiver it registers.
        activity.getApplicationInfo().targetSdkVersion = 35;
    }

    /**
     * The recognition service is registered even when permissions are withheld, so a false
     * checkSpeechRecognizer can only come from the missing grants.
     */
    private void start(boolean granted) {
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        }
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.recognizer";
        service.serviceInfo.name = "Recognizer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        SpeechPlugin.init(activity, speech);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bundle results(String... texts) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return bundle;
    }

    /**
     * Returns the most recently created recognizer, so it must be read after the plugin has
     * created one.
     */
    private static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static Intent lastIntent() {
        return recognizer().getLastRecognizerIntent();
    }

    /**
     * Asks for at most two results and drains the looper so that any posted work runs before a
     * test reads the intent.
     */
    private void listen() {
        SpeechPlugin.startListening(2);
        idle();
    }

    @Test
    public void initWithPermissionsAddsFragmentAndCreatesRecognizer() {
        start(true);
        // Init with permissions adds the controller fragment and creates a recognizer; destroying
        // the host activity must then destroy that recognizer.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("speechController"));
        assertNotNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertFalse(activity.isFinishing());

        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        host.destroy();
        assertTrue(shadowOf(recognizer).isDestroyed());
    }

    @Test
    public void initWithoutPermissionsAsksAndDenialFinishesActivity() {
        start(false);
        // Without permissions, init starts the system permission request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());

        SpeechController controller = (SpeechController) activity.getFragmentManager().findFragmentByTag("speechController");
        // The results line up with PERMISSIONS, so READ_EXTERNAL_STORAGE and
        // WRITE_EXTERNAL_STORAGE are denied. Only the latest toast is read, so the expected text
        // names the later of the two.
        controller.onRequestPermissionsResult(11, PERMISSIONS, new int[] {
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Required permission '" + Manifest.permission.WRITE_EXTERNAL_STORAGE + "' not granted, exiting",
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setDebugTurnsToastsOnAndOff() {
        start(true);
        // A non-zero level turns toasts on and is echoed in the first one.
        SpeechPlugin.SetDebug(3);
        assertEquals("[SpeechPlugin] enable debug 3", ShadowToast.getTextOfLatestToast());
        listen();
        assertEquals("[SpeechPlugin] startListening", ShadowToast.getTextOfLatestToast());

        // Level 0 turns them off: enableModal adds no toast, so the latest is still the
        // startListening one.
        SpeechPlugin.SetDebug(0);
        SpeechPlugin.enableModal(true);
        assertEquals("[SpeechPlugin] startListening", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkSpeechRecognizerIsTrueWithPermissionsAndService() {
        start(true);
        assertTrue(SpeechPlugin.checkSpeechRecognizer());
    }

    @Test
    public void checkSpeechRecognizerIsFalseWithoutPermissions() {
        start(false);
        assertFalse(SpeechPlugin.checkSpeechRecognizer());
    }

    @Test
    public void settingsShowInTheNextIntent() {
        start(true);
        listen();
        Intent plain = lastIntent();
        // Defaults are the calling package android.app, no prompt, and both flags false.
        // getBooleanExtra gets true as its fallback, so a missing flag would fail the check rather
        // than pass it.
        assertEquals("android.app", plain.getStringExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE));
        assertFalse(plain.hasExtra(RecognizerIntent.EXTRA_PROMPT));
        assertFalse(plain.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true));
        assertFalse(plain.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true));

        // The setters take effect on the next start: modal adds the fixed prompt Say something!,
        // and the other three show up as their matching extras.
        SpeechPlugin.setCallingPackage("com.example.host");
        SpeechPlugin.enableModal(true);
        SpeechPlugin.enableOffline(true);
        SpeechPlugin.enablePartialResult(true);
        listen();
        Intent intent = lastIntent();
        assertEquals("com.example.host", intent.getStringExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE));
        assertEquals("Say something!", intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false));
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
    }

    @Test
    public void startListeningReportsRecognizerEvents() {
        start(true);
        listen();
        assertEquals(2, lastIntent().getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, lastIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));

        // onBeginningOfSpeech is called on the controller fragment directly, while the other
        // events go through the shadow's triggers.
        recognizer().triggerOnReadyForSpeech(new Bundle());
        ((SpeechController) activity.getFragmentManager().findFragmentByTag("speechController")).onBeginningOfSpeech();
        recognizer().triggerOnPartialResults(results("hel"));
        recognizer().triggerOnEndOfSpeech();
        recognizer().triggerOnResults(results("hello", "yellow", "mellow"));
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        idle();
        // Alternatives are joined with commas and no spaces, and ERROR_NO_MATCH arrives as its int
        // value, 7.
        assertEquals(Arrays.asList("ReadyForSpeech", "BeginningOfSpeech", "PartialResults hel", "EndOfSpeech",
                "Results hello,yellow,mellow", "Error 7"), events);
    }

    @Test
    public void emptyResultListsReachNoCallback() {
        start(true);
        listen();
        // An empty alternatives list, whether partial or final, produces no callback at all.
        recognizer().triggerOnPartialResults(results());
        recognizer().triggerOnResults(results());
        idle();
        assertTrue(events.isEmpty());
    }

    @Test
    public void debugShowsRecognisedText() {
        start(true);
        SpeechPlugin.SetDebug(1);
        listen();
        recognizer().triggerOnResults(results("hello", "yellow"));
        idle();
        // The toast shows only the first alternative, hello, not the joined list.
        assertEquals("[speech recognition got text]: hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void extraSettingAddsLengths() {
        start(true);
        // The arguments are max results, the minimum input length and the complete-silence length
        // in milliseconds; the intent is read here without draining the looper.
        SpeechPlugin.startListeningWithExtraSetting(1, 2000, 1500);
        Intent intent = lastIntent();
        assertEquals(2000, intent.getIntExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 0));
        assertEquals(1500, intent.getIntExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 0));
        assertEquals(1, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
    }

    @Test
    public void extraLanguageAddsLanguageAndSendsDetailsBroadcast() {
        start(true);
        // One language tag fills three extras and also sends the language-details broadcast, which
        // is the first broadcast recorded.
        SpeechPlugin.startListeningWithExtraLanguage(1, "fr-FR");
        Intent intent = lastIntent();
        assertEquals("fr-FR", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("fr-FR", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE));
        assertEquals("fr-FR", intent.getStringExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE));
        Intent details = shadowOf(activity).getBroadcastIntents().get(0);
        assertEquals(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS, details.getAction());
    }

    @Test
    public void hackExtraLanguageAddsAdditionalLanguages() {
        start(true);
        SpeechPlugin.startListeningWithHackExtraLanguage(1, "de-DE");
        Intent intent = lastIntent();
        assertEquals("de-DE", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // The tag goes into an extra named by a raw string key, as a one-element array.
        assertArrayEquals(new String[] {"de-DE"}, intent.getStringArrayExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES"));
    }

    @Test
    public void cancelAndStopReachRecognizer() {
        start(true);
        SpeechPlugin.SetDebug(1);
        listen();
        SpeechPlugin.cancel();
        // With debug on, cancel shows its own toast.
        assertTrue(ShadowToast.showedToast("[speech recognition]: cancel"));
        // Each call runs on a drained looper, so a pending task afterwards shows that the call
        // posted its work to the main thread instead of acting inline.
        for (Runnable call : new Runnable[] {SpeechPlugin::cancel, SpeechPlugin::stopListening, SpeechPlugin::stopCancel}) {
            idle();
            call.run();
            assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        }
    }

    @Test
    public void destroySpeechControllerDestroysRecognizer() {
        start(true);
        listen();
        SpeechPlugin.destroySpeechController();
        assertTrue(recognizer().isDestroyed());
    }

    @Test
    public void checkLanguageDetailsReportsSupportedLanguages() {
        start(true);
        // Answers the details broadcast by writing two supported languages into its result extras.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getResultExtras(true).putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES,
                        new ArrayList<>(Arrays.asList("en-US", "fr-FR")));
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS), Context.RECEIVER_EXPORTED);
        SpeechPlugin.checkLanguageDetails();
        idle();
        // Supported languages reach the host joined with a comma and a space, unlike recognition
        // results.
        assertEquals(Arrays.asList("Languages en-US, fr-FR"), events);
        // Android 8 and later deliver no implicit broadcast to a receiver declared in a manifest.
        assertEquals("com.google.android.googlequicksearchbox", shadowOf(activity).getBroadcastIntents().get(0).getPackage());
    }
}
