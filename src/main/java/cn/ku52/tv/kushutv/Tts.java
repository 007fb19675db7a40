/*
 * Wraps one process-wide TextToSpeech engine. init creates the engine once and requests Chinese
 * (China). Instances only reach that static engine, so init must run before speak or isSpeaking.
 */
package cn.ku52.tv.kushutv;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.Locale;

public class Tts {
    private static TextToSpeech speaker;

    public static void init(final Context context) {
        // Repeated init calls keep the first engine and its context.
        if (speaker == null) {
            speaker = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        int setLang = speaker.setLanguage(Locale.CHINA);
                        // Any other result, such as missing data or an unsupported language, shows
                        // a toast, but the engine stays in use.
                        if (setLang == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE || setLang == TextToSpeech.LANG_COUNTRY_AVAILABLE || setLang == TextToSpeech.LANG_AVAILABLE) {

                        } else {
                            Toast.makeText(context, "TTS不支持", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    }

    public boolean isSpeaking() {
        return speaker.isSpeaking();
    }

    public void speak(String text) {
        // QUEUE_FLUSH drops whatever is playing or queued, so each call replaces the previous
        // speech.
        speaker.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }
}
