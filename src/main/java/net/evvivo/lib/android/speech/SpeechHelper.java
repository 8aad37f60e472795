/*
 * Wraps a TextToSpeech engine that switches to US English once it reports initialisation, and
 * speaks text through whichever speak signature the running Android version offers.
 */
package net.evvivo.lib.android.speech;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import net.evvivo.lib.android.AppUtils;

public final class SpeechHelper {

	public TextToSpeech tts;
	
	public SpeechHelper(Context context) {
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public final void onInit(int status) {
				// Any status other than ERROR counts as ready; on ERROR the engine keeps its
				// default language.
				if (status != TextToSpeech.ERROR) {
					tts.setLanguage(Locale.US);
				}
			}
		});
	}
	
	@SuppressLint("NewApi")
	public final void speak(String text, int queue) {
		// The four-argument speak, taking a Bundle and utterance id, exists from Lollipop; older
		// devices need the HashMap form.
		if (AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
			tts.speak(text, queue, null, null);
		} else {
			tts.speak(text, queue, null);
		}
	}
}
