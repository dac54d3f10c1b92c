/*
 * A headless Fragment that drives the platform SpeechRecognizer and forwards its callbacks to an
 * ISpeech listener. onActivityCreated creates the recognizer, makes this fragment its
 * RecognitionListener and requests any missing runtime permissions. The setters store flags that
 * each startListening variant copies into a fresh RecognizerIntent. Recognizer callbacks are
 * re-posted to the UI thread, where result lists are joined with commas before reaching the
 * listener. The start, stop, cancel, destroy and support-check methods first run checkPermissions
 * and return early when it reports false.
 */
package com.lorvimex.androidplugin.speech;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p> This class manages speech recognition.  </p>
 * <p> It checks the availability of recognition, request recognizing, listen the result and handle output data.</p>
 * <p> The permissions in REQUIRED_SDK_PERMISSIONS are checked before recognition and when the activity is created.</p>
 */
@SuppressLint("NewApi")
public class SpeechController extends Fragment implements RecognitionListener
{
	/** Log tag */
	protected final static String TAG = "SpeechController";
	/** Debug flag */
    private boolean isDebug = false;

	/** Implement component to receive speech recognition result<br> */
	private ISpeech ispeech = null;

	/** Package name of caller app</br> **/
	private String callingPackage = null;
	/** List of supported languages</br> **/
    private List<String> supportedLanguages;
	/** Language preference on device</br> **/
    private String languagePreference;
	/** Flag for speech Recognizer to process Modal UI </br> **/
	private boolean hasModal =  false;
	/** Flag for speech Recognizer to process Offline recognition</br> **/
    private boolean isOffline = false;
	/** Flag for speech Recognizer to process Partial output</br> **/
	private boolean hasPartialResult = false;
    // The SpeechRecognizer instance for recognition and autonomous result obtaining
    private SpeechRecognizer speechRecognizer;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	  super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	  super.onSaveInstanceState(outState);
	}

	/**
	 * The activity exists at this point, so the recognizer can be built from its application
	 * context.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
	  super.onActivityCreated(savedInstanceState);
	  // Runs before the permission check, so the recognizer exists even while a permission dialog
	  // is still open.
	  this.init();
	  this.checkPermissions();
	}

    /**
     * Permission needed to run application, in order that application should be started successfully and with full functionality.
     */
	private static final String[] REQUIRED_SDK_PERMISSIONS = {
			Manifest.permission.INTERNET,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.RECORD_AUDIO
	};

	/**
	 * Request code of the runtime permission request.
	 */
	private static final int REQUEST_CODE_ASK_PERMISSIONS = 11;

	/**
	 * Requests the required permissions that are not granted yet.
	 * @return true if all required permissions are granted
	 */
	protected boolean checkPermissions()
	{
		// dynamic check permission
		int result;
		// Collects only the permissions that are still missing, so the dialog asks for nothing
		// already granted.
		List<String> list = new ArrayList<String>();
		for (String p : REQUIRED_SDK_PERMISSIONS) {
			result = getActivity().checkSelfPermission(p);
			if (result != PackageManager.PERMISSION_GRANTED) {
				list.add(p);
			}
		}
		// Returns false while the dialog is pending, so the calling action is dropped and must be
		// retried after the user answers.
		if (!list.isEmpty()) {
			// start permission dialog and capture result. call then function onRequestPermissionsResult
			this.requestPermissions(list.toArray(new String[list.size()]), REQUEST_CODE_ASK_PERMISSIONS);
			return false;
		} else {
			// everything is already granted, report all permissions as granted
			int[] grantResults = new int[REQUIRED_SDK_PERMISSIONS.length];
			// Builds an all-granted result so the same handler runs; with all five entries granted
			// its loop finds no denial and returns without finishing the activity.
			Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);

			this.onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS, REQUIRED_SDK_PERMISSIONS, grantResults);
			return true;
		}
	}

	@Override
	public void onPause()
	{
	  super.onPause();
      // Paired with registration in onResume, so the receiver is registered only while the
      // fragment is resumed; both sides use the same permission gate.
      this.unregisterBroadcastEvent();
	}

	@Override
	public void onResume()
	{
	  super.onResume();
	  this.registerBroadcastEvent();
	}

	@Override
	public void onDestroy()
	{
	  // Releases the recognizer's service binding, so no late event reaches a destroyed fragment.
	  speechRecognizer.destroy();
	  super.onDestroy();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	/** Initialize listener <br>*/
	private void init() {
        // Binds the recognizer to the application context rather than to the activity.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getActivity().getApplicationContext());
        // The listener is attached only when a recognizer was created.
        if (speechRecognizer != null) {
            speechRecognizer.setRecognitionListener(this);
        }
	}


	/**
	 *  @param listener Implement component to receive speech recognition result
	 */
	public void setSpeechEventListener(ISpeech listener){
		this.ispeech = listener;
	}

	/**
	 * @param callingPackage Package name of caller app
	 */
	public void setCallingPackage(String callingPackage){
		this.callingPackage = callingPackage;
	}

    public void setModal(boolean flag){
        this.hasModal = flag;
    }

    public void setOffline(boolean flag){
        this.isOffline = flag;
    }

	public void setPartialResult(boolean flag){this.hasPartialResult = flag;}

	/**
	 *  Check for speech recognition available setting
	 * @param isDebug not used
	 * @return true if setting is ready for recognition
	 */
	public boolean checkSupport(final boolean isDebug)
	{
		// A false here can also mean that the permission dialog is still pending, not only that
		// recognition is unsupported.
		if(!this.checkPermissions())
			return false;

		// Reports whether any recognition service is present on the device.
		return SpeechRecognizer.isRecognitionAvailable(getActivity().getApplicationContext());
	}

	/**
	 *  Start of speech recognition
	 * @param maxResults maximum number of results
	 * @param isDebug true to enable debug result
	 */
	public void startListening(final int maxResults, final boolean isDebug)
	{
		if(!this.checkPermissions())
			return;

        // Stored on the instance because the result and error callbacks read it later, on the UI
        // thread.
        this.isDebug = isDebug;
        Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        if (this.callingPackage != null) {
            speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.callingPackage);
        }
        else {
			// Fallback uses the Java package of the activity's class, which need not equal the
			// application's package name.
			speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getActivity().getClass().getPackage().getName());
        }

        // The extra is always written, so the recognizer receives an explicit false when offline
        // mode is off.
        if(isOffline)
            speechIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        else
            speechIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false);

		if(hasModal)
            speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say something!");

		// Partial results are requested only when the flag is set; otherwise onPartialResults is
		// not expected.
		if(hasPartialResult)
			speechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
		else
			speechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);

		// Free-form model, so the recognizer does not restrict input to short search phrases.
		speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // maxResults limits the number of alternative transcripts; onResults joins up to that many.
        speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults);

		// Results arrive later through onResults or onError; this call returns immediately.
		speechRecognizer.startListening(speechIntent);
	}

	//Add extra option: Input time (Silence length and minimum length)
    public void startListeningWithExtraSetting(final int maxResults, final int minimumLength, final int silenceLength, final boolean isDebug)
    {
		if(!this.checkPermissions())
			return;

        this.isDebug = isDebug;
        // Builds the same intent as startListening and then adds the two timing extras.
        Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        if (this.callingPackage != null) {
            speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.callingPackage);
        }
        else {
            speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getActivity().getClass().getPackage().getName());
        }

        if(isOffline)
            speechIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        else
            speechIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false);

		if(hasModal)
			speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say something!");

		if(hasPartialResult)
			speechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
		else
			speechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);

		speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults);
        //Add Silence length and Minimum Length (in milliseconds)
        speechIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, silenceLength);
        // Both timing values are in milliseconds; for example 500 and 2000 ask for half a second
        // of silence and at least two seconds of input.
        speechIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, minimumLength);

        speechRecognizer.startListening(speechIntent);
    }

	/**
	 *  Start of speech recognition with a given language; also logs the languages reported by the Google search app.
	 * @param maxResults maximum number of results
	 * @param language recognition language
	 * @param isDebug true to enable debug result
	 */
	public void startListeningWithExtraLanguage(final int maxResults, String language, final boolean isDebug) {
		if (!this.checkPermissions())
			return;

		this.isDebug = isDebug;
		Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

		if (callingPackage != null) {
			speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, callingPackage);
		} else {
			speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getActivity().getClass().getPackage().getName());
		}

		if(isOffline)
			speechIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
		else
			speechIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false);

		if(hasModal)
			speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say something!");

		if(hasPartialResult)
			speechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
		else
			speechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);

		speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        // Language-details query aimed at one fixed package; its answer is only logged below and
        // is not stored in the fields.
        final Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        detailsIntent.setPackage("com.google.android.googlequicksearchbox");

		// Walks every installed package and logs the name and version of those containing the
		// fixed package name; the loop has no effect on recognition.
		PackageManager pm = getActivity().getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		for (PackageInfo pi : packs) {
			if (pi.packageName.contains("com.google.android.googlequicksearchbox")) {
				Log.d("AAA", pi.packageName + ", " + pi.versionName);
			}
		}

        // Ordered broadcast whose final receiver is the anonymous one below; 1234 is passed
        // through as the initial result code.
        getActivity().sendOrderedBroadcast(
                detailsIntent,
                null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, final Intent intent) {

                        final Bundle results = getResultExtras(true);
                        if (results != null) {
                            if (results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
                                Log.i("TAG", "onReceive: EXTRA_SUPPORTED_LANGUAGES present");
                                // This local list shadows the field of the same name, so the field
                                // is left unchanged here.
                                final ArrayList<String> supportedLanguages =
                                        results.getStringArrayList(
                                                RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                                for (String language : supportedLanguages)
                                {
                                    Log.d("SpeechRecognizer", "startListeningWithExtraLanguage-localDetect: " + language);
                                }
                                Log.i("TAG", "onReceive: EXTRA_SUPPORTED_LANGUAGES size: " + supportedLanguages.size());
                            } else {
                                Log.w("TAG", "onReceive: missing EXTRA_SUPPORTED_LANGUAGES");
                            }

                        } else {
                            Log.w("TAG", "onReceive: Bundle null");
                        }
                    }
                },
                null,
                1234,
                null,
                null);

		// The same language tag, for example "en-US", is used as both the recognition language and
		// the language preference.
		speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);
		speechIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, language);

		speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults);

		// Starts at once without waiting for the language-details broadcast, which completes
		// asynchronously.
		speechRecognizer.startListening(speechIntent);
	}

	/**
	 * Same intent as startListeningWithExtraLanguage, without the language-details broadcast or
	 * package logging, plus one additional extra.
	 */
	public void startListeningWithHackExtraLanguage(final int maxResults, String language, final boolean isDebug) {
		if (!this.checkPermissions())
			return;

		this.isDebug = isDebug;
		Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

		if (callingPackage != null) {
			speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, callingPackage);
		} else {
			speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getActivity().getClass().getPackage().getName());
		}

		if(isOffline)
			speechIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
		else
			speechIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false);

		if(hasModal)
			speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say something!");

		if(hasPartialResult)
			speechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
		else
			speechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);

		speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

		speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
		speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);
		speechIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, language);
		// Adds a literal-keyed extra holding a one-element array with the same language tag.
		speechIntent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[] { language });

		speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults);

		speechRecognizer.startListening(speechIntent);
	}

	public void cancel() {
		if (!this.checkPermissions())
			return;

        // Posted to the UI thread; cancel discards the current session, so no final results are
        // delivered for it.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                speechRecognizer.cancel();
                if (isDebug)
                {
                    showToastMessage("[speech recognition]: cancel");
                }
            }
        });
	}

	public void stopListening() {
		if (!this.checkPermissions())
			return;

        // stopListening ends audio capture while still letting the recognizer deliver results
        // through onResults.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                speechRecognizer.stopListening();
            }
        });
	}

    public void stopCancel() {
        if (!this.checkPermissions())
            return;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Both calls run in the same UI-thread task, so the cancel follows the stop
                // immediately and the pending result of the stopped session is dropped.
                speechRecognizer.stopListening();
                speechRecognizer.cancel();
            }
        });
    }


	/**
	 *   Destroy speech recognition
	 */
	public void destroySpeechController()
	{
		if(!this.checkPermissions())
			return;

		// Runs on the caller's thread; after destroy the recognizer cannot be reused, and init
		// runs only from onActivityCreated.
		speechRecognizer.stopListening();
		speechRecognizer.destroy();

	}

    public void checkLanguageDetails() {
        // The answer reaches speechRecognizerReceiver as the final receiver, which stores the
        // preference and supported languages and notifies the listener.
        Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        // From Android 8 an implicit broadcast reaches no receiver declared in a manifest.
        detailsIntent.setPackage("com.google.android.googlequicksearchbox");
        getActivity().sendOrderedBroadcast(
                detailsIntent,
                null,
                this.speechRecognizerReceiver,
                null,
                Activity.RESULT_OK,
                null,
                null);
    }

    /**
	 *  Register broadcast receive event
	 */
	public void registerBroadcastEvent()
	{
		// The filter matches the TTS data check action, so this instance also receives those
		// broadcasts besides serving as the result receiver in checkLanguageDetails.
		if(this.checkPermissions()) {
			// A host that targets SDK 34 or later must flag the receiver; Android 13 added the flag.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				getActivity().registerReceiver(this.speechRecognizerReceiver, new IntentFilter(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), Context.RECEIVER_NOT_EXPORTED);
			else
				getActivity().registerReceiver(this.speechRecognizerReceiver, new IntentFilter(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA));
		}
	}
	 
	/**
	 *  Unregister broadcast receive event
	 */ 
	public void unregisterBroadcastEvent()
	{
		if(this.checkPermissions())
			getActivity().unregisterReceiver(this.speechRecognizerReceiver);
	}
	
	/**
	* Speech recognition broadcast receiver
	*/
	BroadcastReceiver speechRecognizerReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)) {}
			// getResultExtras(true) creates an empty Bundle when none was set, so missing keys
			// simply leave both fields unchanged.
			Bundle bundle = getResultExtras(true);
            if (bundle.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE))
                languagePreference = bundle.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
            if(bundle.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
                supportedLanguages = bundle.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                if(ispeech != null){
                    // The list's toString, such as "[en-US, de-DE]", becomes "en-US, de-DE" after
                    // both brackets are removed.
                    ispeech.ShowExtraSupportedLanguage(supportedLanguages.toString().replace("[", "").replace("]", ""));
                }
            }
		}
	};
	
	@Override
	public void onReadyForSpeech(Bundle params) {
        // Each recognizer callback is re-posted to the UI thread and passes a fixed label string
        // to the listener.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
				 if(ispeech != null){
                     ispeech.ReadyForSpeech("ReadyForSpeech");
                 }
					
				if(isDebug)
			 	{
			 		showToastMessage("[speech recognition]: onReadyForSpeech");
			 	}
            }
        });    	
	}

	@Override
	public void onBeginningOfSpeech() {

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
				if(ispeech != null){
				ispeech.BeginningOfSpeech("BeginningOfSpeech");
			}
            }
        });
	}

	/**
	 * Volume levels and raw audio buffers are not forwarded.
	 */
	@Override
	public void onRmsChanged(float rmsdB) {
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if(ispeech != null){
					ispeech.EndOfSpeech("EndOfSpeech");
				}


            }
        });
	}

	@Override
	public void onError(int error) {

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if(ispeech != null){
					// The raw SpeechRecognizer error code is passed on unchanged, for example
					// ERROR_NO_MATCH.
					ispeech.Error(error);
				}
            }
        });
	}

	@Override
	public void onResults(Bundle results) {
		final ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

		// An empty candidate list forwards nothing to the listener and shows no toast.
		if(!data.isEmpty()){
	        getActivity().runOnUiThread(new Runnable() {
	            public void run() {
                    int size = data.size();
                    String result = "";

                    // Candidates are joined with commas and no spaces: ["hello world", "hello
                    // word"] becomes "hello world,hello word".
                    for(int n = 0;n<size;n++)
                    {
                        if(n==0)
                            result = result + data.get(n);
                        else
                            result = result + "," + data.get(n);
                    }

                    if(ispeech != null){
						ispeech.Results(result);
					}
					
				    if(isDebug)
				 	{
					    // The debug toast shows only the top candidate, not the joined string.
					    showToastMessage("[speech recognition got text]: " + data.get(0));
				 	}
	            }
	        });
		}			
	}

	@Override
	public void onPartialResults(Bundle partialResults) {

        final ArrayList<String> data = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

		// Joined the same way as onResults and forwarded through PartialResults instead.
		if(!data.isEmpty()){
			getActivity().runOnUiThread(new Runnable() {
				public void run() {

					int size = data.size();
					String result = "";

					for(int n = 0;n<size;n++)
					{
						if(n==0)
							result = result + data.get(n);
						else
							result = result + "," + data.get(n);
					}

					if(ispeech != null){
						ispeech.PartialResults(result);
					}

					if(isDebug)
					{
						showToastMessage("[speech recognition got text]: " + data.get(0));
					}
				}
			});
		}
        // Runs outside the posted task, on the callback's own thread, and shows even when the
        // partial list is empty.
        if (isDebug)
        {
            showToastMessage("[speech recognition]: onPartialResults");
        }
    }

	@Override
	public void onEvent(int eventType, Bundle params) {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
			// Scans from the last permission to the first, so when several are denied the message
			// names the last one in the array, for example RECORD_AUDIO.
			for (int index = permissions.length - 1; index >= 0; --index) {
				if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
					// close the activity if one permission is not granted
					Toast.makeText(getActivity(), "Required permission '" + permissions[index] + "' not granted, exiting", Toast.LENGTH_LONG).show();
					// One denial is enough to finish the hosting activity.
					getActivity().finish();
					return;
				}
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}



    void showToastMessage(String message)
	{
		// Short toast shown with the activity as its context.
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}
}
