/*
 * Forwards text-to-speech commands from a host caller to a single TextToSpeechController fragment,
 * running each call on the stored activity's UI thread through runOnUiThread. init must run first,
 * because every other method dereferences the activity and controller it stores. Most methods are
 * fire-and-forget: they post a runnable and return before the controller acts.
 * checkTTSDataActivity and isSpeaking instead wrap their query in a FutureTask and block until the
 * UI thread answers. A debug flag, set through SetDebug, makes each forwarded call also show a
 * short Toast.
 */
package com.lorvimex.androidplugin.tts;

import android.app.Activity;
import android.app.FragmentManager;
import android.widget.Toast;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class TextToSpeechPlugin {
  
  /**
   * Single controller shared by all static methods; each call to init replaces it with a new
   * instance.
   */
  private static TextToSpeechController textToSpeechController;
  private static Activity _activity;
  /**
   * Written and read only inside runnables run on the UI thread, so debug changes stay in order
   * with the commands posted around them.
   */
  private static boolean isDebug;
  
  /**
   * Any nonzero value enables debug; for example, 3 enables it and shows "enable debug 3", while 0
   * disables it without a Toast.
   */
  public static void SetDebug(final int val) {
    _activity.runOnUiThread(new Runnable () {
      @Override
      public void run() {
        if(val == 0) {
          isDebug = false;
        } else {
          isDebug = true; 
          Toast.makeText(_activity, "[TextToSpeechPlugin] enable debug " + val, Toast.LENGTH_SHORT).show();
        }
      }
    });
    
  }
  
  /**
   * The controller is built and given its callback on the calling thread, but attaching it to the
   * activity is posted to the UI thread, and FragmentTransaction.commit itself only schedules the
   * add.
   */
  public static void init(Activity activity,TTSCallback callback) {
    _activity = activity;
    textToSpeechController = new TextToSpeechController();
    textToSpeechController.setTextToSpeechCallbackListener(callback);
    _activity.runOnUiThread(new Runnable () {
        @Override
        public void run() {
          FragmentManager fragmentManager  = _activity.getFragmentManager();
          // Adds the controller as a headless fragment under the tag "textToSpeechController", so
          // it is tied to the activity's lifecycle.
          fragmentManager.beginTransaction().add(textToSpeechController,"textToSpeechController").commit();
        }
      });
    
  }
  
  /**
   * Arguments are final so the anonymous runnable can capture them; the call returns before the
   * engine starts.
   */
  public static void startTTSEngine(final String ttsEngine) { 
    _activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        textToSpeechController.startTTSEngine(ttsEngine);
        if(isDebug) {
          Toast.makeText(_activity, "[TextToSpeechPlugin] startTTSEngine", Toast.LENGTH_SHORT).show();
        }
      }
      });
  }
  
  public static void installLanguageData() {
    _activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        textToSpeechController.installLanguageData();
        if(isDebug) {
          Toast.makeText(_activity, "[TextToSpeechPlugin] installLanguageData", Toast.LENGTH_SHORT).show();
        }
      }
      });
  }
  
  
  public static void registerBroadcastEvent() {
    _activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        textToSpeechController.registerBroadcastEvent();
        if(isDebug) {
          Toast.makeText(_activity, "[TextToSpeechPlugin] registerBroadcastEvent", Toast.LENGTH_SHORT).show();
        }
      }
      });
  }
  
  public static void unregisterBroadcastEvent() {
    _activity.runOnUiThread(new Runnable(){

      @Override
      public void run() {
        textToSpeechController.unregisterBroadcastEvent();
        if(isDebug) {
          Toast.makeText(_activity, "[TextToSpeechPlugin] unregisterBroadcastEvent", Toast.LENGTH_SHORT).show();
        }
      }
      });
  }
  
  public static void checkTTSData() {
    _activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        textToSpeechController.checkTTSData();
        if(isDebug) {
          Toast.makeText(_activity, "[TextToSpeechPlugin] checkTTSData", Toast.LENGTH_SHORT).show();
        }
      }
    });
  }
  
  public static void getAvailableLocale() {
    _activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        textToSpeechController.getAvailableLocale();
        if(isDebug) {
          Toast.makeText(_activity, "[TextToSpeechPlugin] get Available Locale: ", Toast.LENGTH_SHORT).show();
        }
        
      }
      }); 
  }
  
  /**
   * The country string is passed through unchanged; the debug Toast does not include it.
   */
  public static void setLocaleByCountry(final String localeCountry) {
    _activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        textToSpeechController.setLocaleByCountry(localeCountry);
        if(isDebug) {
          Toast.makeText(_activity, "[TextToSpeechPlugin] set Locale By Country: ", Toast.LENGTH_SHORT).show();
        }
      }
      
      });
  }
  
  /**
   * The int is handed straight to the controller; its meaning is defined there.
   */
  public static void setLocale(final int val) {
    _activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        textToSpeechController.setLocale(val);
        if(isDebug) {
          Toast.makeText(_activity, "[TextToSpeechPlugin] setLocale: " + val, Toast.LENGTH_SHORT).show();
        }
      }
      });
  }
  
  public static void setPitch(final float pitch) {
    _activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        textToSpeechController.setPitch(pitch);
        if(isDebug) {
          Toast.makeText(_activity, "[TextToSpeechPlugin] setPitch: " + pitch, Toast.LENGTH_SHORT).show();
        }
      }
      });
  }
  
  public static void setSpeechRate(final float speechRate) {
    _activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        textToSpeechController.setSpeechRate(speechRate);
        if(isDebug) {
          Toast.makeText(_activity, "[TextToSpeechPlugin] setSpeechRate: " + speechRate, Toast.LENGTH_SHORT).show();
        }
      }
      });
  }
  
  /**
   * Posted like every other command, so calls made from one non-UI thread reach the controller in
   * the order they were made. The utteranceId travels with the text to the controller.
   */
  public static void speakOut(final String whatToSay, final String utteranceId) {
    _activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        textToSpeechController.speak(whatToSay,utteranceId);
        if(isDebug) {
          Toast.makeText(_activity, "[TextToSpeechPlugin] SpeakOut: " + whatToSay + " utteranceId: " + utteranceId, Toast.LENGTH_SHORT).show();
        }
      }
      });
  } 
  
  public static void stop() {
    _activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        textToSpeechController.stop();
        if(isDebug) {
          Toast.makeText(_activity, "[TextToSpeechPlugin] stop: ", Toast.LENGTH_SHORT).show();
        }
      }
      
      });
  }
  
  /**
   * Only the controller's Shutdown is called; the static controller and activity references stay
   * set afterward.
   */
  public static void shutDownTextToSpeechService() {
    _activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        textToSpeechController.Shutdown();
        if(isDebug) {
          Toast.makeText(_activity, "[TextToSpeechPlugin] shutDownTextToSpeechService", Toast.LENGTH_SHORT).show();
        }
      }
      });
  }
  
  /**
   * Posts the debug Toast first and the query second, so on the UI thread the Toast runnable runs
   * before the controller is asked.
   */
  public static boolean checkTTSDataActivity() {
      _activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
              if(isDebug) {
                  Toast.makeText(_activity, "check tts data _activity if available ...", Toast.LENGTH_SHORT).show();
              }
          }
      });

      // FutureTask is itself a Runnable, so the query can go through runOnUiThread while its
      // Boolean result is collected on the calling thread.
      FutureTask<Boolean> task = new FutureTask<Boolean>( new Callable<Boolean>() {
          @Override
          public Boolean call() throws Exception {
              return textToSpeechController.checkTTSActivity();
          }
      });
      // Called from the UI thread, runOnUiThread runs the task immediately, so the get below
      // returns without waiting; called from another thread, it only posts the task.
      _activity.runOnUiThread(task);
      try {
          // get waits with no timeout until the UI thread has run the task.
          return task.get();
      } catch (InterruptedException e) {
          e.printStackTrace();
      } catch (ExecutionException e) {
          e.printStackTrace();
      }
      // Reached only when the wait was interrupted or the controller threw; the caller then sees
      // false, the same as a real negative answer.
      return false;
  }
  
  /**
   * Uses the same blocking FutureTask pattern as checkTTSDataActivity, so a non-UI caller waits
   * for the UI thread to answer.
   */
  public static boolean isSpeaking() {
      _activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
              if (isDebug) {
                  Toast.makeText(_activity, "check isSpeaking ...", Toast.LENGTH_SHORT).show();
              }
          }
      });
      FutureTask<Boolean> task = new FutureTask<Boolean>( new Callable<Boolean>() {
          @Override
          public Boolean call() throws Exception {
              return textToSpeechController.isSpeaking();
          }
      });
      _activity.runOnUiThread(task);
      try {
          return task.get();
      } catch (InterruptedException e) {
          e.printStackTrace();
      } catch (ExecutionException e) {
          e.printStackTrace();
      }
      // A failed or interrupted query reports false, which reads the same as not speaking.
      return false;
  }
  
  /**
   * All four strings are forwarded unchanged; the debug Toast shows only the text and utterance
   * id, not the file name or path.
   */
  public static void synthesizeToFile(final String whatToSay, final String utteranceId, final String fileName,final String outputPath) {
    _activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        textToSpeechController.synthesizeToFile(whatToSay,utteranceId,fileName,outputPath);
        if(isDebug) {
          Toast.makeText(_activity, "[TextToSpeechPlugin] synthesizeToFile: " + whatToSay + " utteranceId: " + utteranceId, Toast.LENGTH_SHORT).show();
        }
      }
      
    });
    
  }
  
  public static void resetMediaplayer() {
    _activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        textToSpeechController.resetMediaplayer();
        if(isDebug) {
          Toast.makeText(_activity, "[TextToSpeechPlugin] resetMediaplayer: ", Toast.LENGTH_SHORT).show();
        }
      }
      
    });
    
  }
  
  /**
   * The result is not returned here; the call only forwards the path to the controller on the UI
   * thread.
   */
  public static void getSynthesizeFiles(final String outputPath) {
    _activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        textToSpeechController.getSynthesizeFiles(outputPath);
        if(isDebug) {
          Toast.makeText(_activity, "[TextToSpeechPlugin] getSynthesizeFiles", Toast.LENGTH_SHORT).show();
        }
      }
      
    });
  }

  /**
   * Forwards only the file name; how it is combined with a directory is left to the controller.
   */
  public static void loadSynthesizeFile(final String fileName){
      _activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
              textToSpeechController.loadSynthesizeFile(fileName);
              if(isDebug) {
                  Toast.makeText(_activity, "[TextToSpeechPlugin] getSynthesizeFiles fileName " +fileName, Toast.LENGTH_SHORT).show();
              }
          }

      });
  }

  /**
   * Takes no argument, so what gets played is whatever state the controller holds when this
   * runnable runs.
   */
  public static void playSynthesizeFile() {
      _activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
              textToSpeechController.playSynthesizeFile();
              if (isDebug) {
                  Toast.makeText(_activity, "[TextToSpeechPlugin] getSynthesizeFiles", Toast.LENGTH_SHORT).show();
              }
          }

      });
  }
}
