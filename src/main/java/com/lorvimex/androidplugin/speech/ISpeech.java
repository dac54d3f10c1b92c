package com.lorvimex.androidplugin.speech;

/**
 * Speech recognition events, implemented by the host app. Results hold the alternatives joined
 * with a comma.
 */
public interface ISpeech {
	public void ReadyForSpeech(String message);
	public void BeginningOfSpeech(String message);
	public void EndOfSpeech(String message);
	public void Error(int errorCode);
	public void Results(String results);
	public void PartialResults(String results);
	public void ShowExtraSupportedLanguage(String languages);
}
