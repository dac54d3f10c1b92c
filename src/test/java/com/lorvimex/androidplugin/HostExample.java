/*
 * Runs both plug-in bridges end to end in one Robolectric test and prints each callback rather
 * than asserting, so the output shows what a host would receive. Setup first fakes what the
 * bridges look for: granted permissions, a resolvable recognition service, a receiver that answers
 * the language-details broadcast, and a fixed media duration. Recognition is then started and fed
 * through the recognizer shadow's triggers, followed by the speech engine's init, locale,
 * synthesis, speech and shutdown. After each step that may post work, idle() drains the main
 * looper so the posted callbacks print before the next step.
 */
package com.lorvimex.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.lorvimex.androidplugin.speech.ISpeech;
import com.lorvimex.androidplugin.speech.SpeechPlugin;
import com.lorvimex.androidplugin.tts.TTSCallback;
import com.lorvimex.androidplugin.tts.TextToSpeechPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Plays the host app's part: an activity that calls both plug-in bridges and prints every
 * callback. Robolectric's shadows play the phone's recognition service, speech engine and media
 * player. Input: -Dheard=alternatives,comma,separated -Dsay=text.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() {
        // The list is split on commas below, so the default gives two alternatives, hello and
        // yellow.
        String heard = System.getProperty("heard", "hello,yellow");
        String say = System.getProperty("say", "Good morning");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // All five permissions are granted before init, so neither plugin has to ask for them.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.recognizer";
        service.serviceInfo.name = "Recognizer";
        // Registering a service for the recognition interface lets the package manager report a
        // recognizer as available.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Answers the language-details broadcast by filling its result extras, so the host
                // should print en-US, fr-FR.
                getResultExtras(true).putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES,
                        new ArrayList<>(Arrays.asList("en-US", "fr-FR")));
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
        // Every media source reports a 500 ms duration and no preparation delay, so a played file
        // finishes after half a second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));

        SpeechPlugin.init(activity, new ISpeech() {
            public void ReadyForSpeech(String message) { System.out.println("ReadyForSpeech: " + message); }
            public void BeginningOfSpeech(String message) { System.out.println("BeginningOfSpeech: " + message); }
            public void EndOfSpeech(String message) { System.out.println("EndOfSpeech: " + message); }
            public void Error(int errorCode) { System.out.println("Error: " + errorCode); }
            public void Results(String results) { System.out.println("Results: " + results); }
            public void PartialResults(String results) { System.out.println("PartialResults: " + results); }
            public void ShowExtraSupportedLanguage(String languages) { System.out.println("ShowExtraSupportedLanguage: " + languages); }
        });
        TextToSpeechPlugin.init(activity, new TTSCallback() {
            public void Init(int status) { System.out.println("Init: " + status); }
            public void onSetLocale(int status) { System.out.println("onSetLocale: " + status); }
            public void onGetLocaleCountry(String country) { System.out.println("onGetLocaleCountry: " + country); }
            public void onGetSynthesizeFiles(String[] files) { System.out.println("onGetSynthesizeFiles: " + Arrays.toString(files)); }
            public void onErrorTTSSynthesize(String message, String utteranceId) { System.out.println("onErrorTTSSynthesize: " + message + ", " + utteranceId); }
            public void onStartSpeech(String hashCode) { System.out.println("onStartSpeech: " + hashCode); }
            public void onDoneSpeech(String hashCode) { System.out.println("onDoneSpeech: " + hashCode); }
            public void onErrorSpeech(String hashCode) { System.out.println("onErrorSpeech: " + hashCode); }
        });
        idle();

        System.out.println("checkSpeechRecognizer: " + SpeechPlugin.checkSpeechRecognizer());
        SpeechPlugin.startListening(3);
        idle();
        // The latest recognizer is the one the plugin created, so its triggers reach the plugin's
        // listener.
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Bundle results = new Bundle();
        // Partial and final results share one list; with the default input the final callback
        // prints hello,yellow.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(heard.split(","))));
        recognizer.triggerOnReadyForSpeech(new Bundle());
        recognizer.triggerOnPartialResults(results);
        recognizer.triggerOnEndOfSpeech();
        recognizer.triggerOnResults(results);
        idle();
        SpeechPlugin.checkLanguageDetails();
        idle();

        // A null argument starts the default engine, and its init is answered by hand through the
        // shadow's listener just below.
        TextToSpeechPlugin.startTTSEngine(null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Locale.US is made available to the shadow engine before the locale is chosen by index.
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.US);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Arms the shadow so that the synthesis below succeeds and writes its file.
        shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        TextToSpeechPlugin.getAvailableLocale();
        TextToSpeechPlugin.setLocale(0);
        String folder = new File(activity.getFilesDir(), "speech").getPath();
        // The text's hash code as a string serves as the utterance id, which the progress
        // callbacks echo back.
        String utteranceId = String.valueOf(say.hashCode());
        // The file lands in a tts_synthesize_files folder inside the given folder, and the player
        // starts it once it is written.
        TextToSpeechPlugin.synthesizeToFile(say, utteranceId, "say.wav", folder);
        TextToSpeechPlugin.getSynthesizeFiles(folder);
        TextToSpeechPlugin.speakOut(say, utteranceId);
        idle();
        System.out.println("isSpeaking: " + TextToSpeechPlugin.isSpeaking());
        // Both services are shut down before the last drain so that any work they post also runs.
        TextToSpeechPlugin.shutDownTextToSpeechService();
        SpeechPlugin.destroySpeechController();
        idle();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
