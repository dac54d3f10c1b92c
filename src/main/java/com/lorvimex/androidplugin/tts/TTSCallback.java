/*
 * Callback interface reporting text-to-speech events: engine init and locale results, synthesized
 * file lists, synthesis errors, and each utterance's start, finish or error.
 */
package com.lorvimex.androidplugin.tts;

public interface TTSCallback {
	public void Init(int status);
	public void onSetLocale(int status);
	public void onGetLocaleCountry(String country);
	public void onGetSynthesizeFiles(String[] files);
	public void onErrorTTSSynthesize(String message, String utteranceId);

	public void onStartSpeech(String hashCode);
	public void onDoneSpeech(String hashCode);
	public void onErrorSpeech(String hashCode);
}
