/*
 * Static facade that forwards calls from outside code to a single SpeechController, running each
 * forwarded call on the activity's UI thread through runOnUiThread. init must run first: it stores
 * the activity, creates the controller, registers the ISpeech listener and attaches the controller
 * to the activity's fragment manager. Every other method dereferences those static fields, so none
 * of them works before init. A shared debug flag, set by SetDebug, makes each forwarded call also
 * show a short Toast naming it. Only checkSpeechRecognizer returns a value, and it blocks the
 * caller until the UI thread has computed it.
 */
package com.lorvimex.androidplugin.speech;

import android.app.Activity;
import android.widget.Toast;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class SpeechPlugin {
    /**
     * Host activity set by init; it is used to reach the UI thread and as the Toast context.
     */
    private static Activity _activity;
    /**
     * Sole controller instance, replaced on each init call; every forwarded call goes to whichever
     * one was created last.
     */
    private static SpeechController speechController;
    /**
     * Read inside each UI-thread runnable, so a forwarded call sees the value current when its
     * runnable runs, not when the call was made.
     */
    private static boolean isDebug;

    /**
     * Any non-zero value enables debug Toasts and zero disables them; for example SetDebug(3)
     * shows "[SpeechPlugin] enable debug 3", while SetDebug(0) shows nothing. The flag is written
     * on the UI thread, in queue order with the other posted calls.
     */
    public static void SetDebug(final int val) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(val == 0){
                    isDebug = false;
                }else {
                    isDebug = true;
                    String text = "[SpeechPlugin] enable debug " + val;
                    Toast.makeText(_activity, text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Must be called before any other method. The listener is registered before the fragment
     * transaction is queued, so it is in place before the controller is attached.
     */
    public static void init(final Activity activity, ISpeech speech) {
        _activity = activity;
        speechController = new SpeechController();
        speechController.setSpeechEventListener(speech);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // add(fragment, tag) attaches the controller without a view container, and
                // commit() schedules the transaction rather than running it at once.
                activity.getFragmentManager().beginTransaction().add(speechController, "speechController").commit();
            }
        });
    }

    public static void setCallingPackage(final String val) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speechController.setCallingPackage(val);
                if(isDebug) {
                    String text = "[SpeechPlugin] setCallingPackage " + val;
                    Toast.makeText(_activity, text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void enableModal(final boolean val) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speechController.setModal(val);
                if(isDebug) {
                    String text = "[SpeechPlugin] enableModal " + val;
                    Toast.makeText(_activity, text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void enableOffline(final boolean val) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speechController.setOffline(val);
                if(isDebug) {
                    String text = "[SpeechPlugin] enableOffline " + val;
                    Toast.makeText(_activity, text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void enablePartialResult(final boolean val) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speechController.setPartialResult(val);
                if(isDebug) {
                    String text = "[SpeechPlugin] enablePartialResult " + val;
                    Toast.makeText(_activity, text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Returns the controller's support check as computed on the UI thread, or false if the wait is
     * interrupted or the check throws.
     */
    public static boolean checkSpeechRecognizer() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isDebug) {
                    String text = "[SpeechPlugin] checking SpeechRecognizer...";
                    Toast.makeText(_activity, text, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Wrapping the check in a FutureTask lets the calling thread receive the Boolean computed
        // on the UI thread.
        FutureTask<Boolean> result = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return speechController.checkSupport(isDebug);
            }
        });
        // If called from another thread, this is posted after the debug Toast runnable above, so
        // the Toast is queued first; on the UI thread both run immediately.
        _activity.runOnUiThread(result);

        try {
            // get() blocks until the task has run; an exception thrown by checkSupport arrives
            // here as an ExecutionException.
            return result.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        // Reached only after one of the caught exceptions, so a failure is reported as no support.
        return false;
    }

    public static void checkLanguageDetails() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speechController.checkLanguageDetails();
                if(isDebug) {
                    String text = "[SpeechPlugin] checkLanguageDetails";
                    Toast.makeText(_activity, text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void startListening(final int numberOfResults){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // numberOfResults is passed through unchanged, and isDebug is read at the moment
                // the runnable runs.
                speechController.startListening(numberOfResults, isDebug);
                if(isDebug) {
                    String text = "[SpeechPlugin] startListening";
                    Toast.makeText(_activity, text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Forwards the two extra ints unchanged alongside numberOfResults; its debug Toast shows the
     * same text as startListening.
     */
    public static void startListeningWithExtraSetting(final int numberOfResults, final int minimumSpeechLength, final int speechWaitingTime){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speechController.startListeningWithExtraSetting(numberOfResults, minimumSpeechLength, speechWaitingTime, isDebug);
                if(isDebug) {
                    String text = "[SpeechPlugin] startListening";
                    Toast.makeText(_activity, text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void startListeningWithExtraLanguage(final int numberOfResults, final String extraLanguage){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speechController.startListeningWithExtraLanguage(numberOfResults, extraLanguage, isDebug);
                if(isDebug) {
                    String text = "[SpeechPlugin] startListeningWithExtraLanguage";
                    Toast.makeText(_activity, text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Forwards to the controller's hack variant; its debug Toast shows the same text as
     * startListeningWithExtraLanguage.
     */
    public static void startListeningWithHackExtraLanguage(final int numberOfResults, final String extraLanguage){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speechController.startListeningWithHackExtraLanguage(numberOfResults, extraLanguage, isDebug);
                if(isDebug) {
                    String text = "[SpeechPlugin] startListeningWithExtraLanguage";
                    Toast.makeText(_activity, text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void cancel(){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speechController.cancel();
                if(isDebug) {
                    String text = "[SpeechPlugin] cancel";
                    Toast.makeText(_activity, text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void stopCancel(){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speechController.stopCancel();
                if(isDebug) {
                    String text = "[SpeechPlugin] stopCancel";
                    Toast.makeText(_activity, text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void stopListening() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speechController.stopListening();
                if(isDebug) {
                    String text = "[SpeechPlugin] removeListener";
                    Toast.makeText(_activity, text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The static fields keep referencing the controller afterwards; only init assigns a new one.
     */
    public static void destroySpeechController() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speechController.destroySpeechController();
                if(isDebug) {
                    String text = "[SpeechPlugin] destroySpeechController";
                    Toast.makeText(_activity, text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
