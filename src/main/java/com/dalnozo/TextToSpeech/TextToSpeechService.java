/*
 * Speaks text sent from elsewhere in the app using Android TextToSpeech. sayText posts the text as
 * a local broadcast, and the receiver registered in onCreate speaks it once the engine is ready;
 * if speaking fails, the receiver restarts the service with that text as an extra. Each
 * onStartCommand rebuilds the engine on the default engine and queues the message from its intent
 * until onInit reports success. onInit then applies the system rate and pitch, can force English,
 * and drains the queue. Broadcasts that arrive while the engine is not ready are dropped rather
 * than queued.
 */
package com.dalnozo.TextToSpeech;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnozo.logger.Logger;

import java.util.ArrayList;
import java.util.Locale;

public class TextToSpeechService extends Service implements TextToSpeech.OnInitListener
{
    public final static String ACTION_START = "com.dalnozo.TextToSpeech.action.voice.START";
    public final static String ACTION_PLAY = "com.dalnozo.TextToSpeech.TextToSpeechService.voice.PLAY";
    public final static String KEY_MESSAGE = "com.dalnozo.TextToSpeech.TextToSpeechService.voice.MESSAGE";

    private static final int INACTIVITY_PERIOD = 5;
    TextToSpeech m_tts;

    /**
     * Static flag read in onInit, so it must be set before the engine finishes initializing to
     * take effect.
     */
    public static boolean m_bEnglishOnly;
    /**
     * Messages waiting for onInit; every access is inside synchronized(syncObject).
     */
    ArrayList<String> messagesToPronounce = new ArrayList<>();
    final Object syncObject = new Object();

    /**
     * True only between a successful onInit and the next onStartCommand; the receiver speaks only
     * while it is set.
     */
    boolean m_enabled;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Logger.str("TextToSpeech::onStartCommand()");
        // Cleared first so broadcasts arriving while the new engine initializes are not spoken on
        // the engine being replaced.
        m_enabled = false;
        // The previous engine is shut down. The lookup instance exists only to look up the default
        // engine name, so it is shut down once the engine actually used is built with that name.
        if (m_tts != null)
            m_tts.shutdown();
        TextToSpeech lookup = new TextToSpeech(this, null);
        m_tts = new TextToSpeech(this, this, lookup.getDefaultEngine());
        lookup.shutdown();
        if (intent != null)
        {
            synchronized (syncObject) {
                // An intent without KEY_MESSAGE adds null to the queue.
                messagesToPronounce.add(intent.getStringExtra(KEY_MESSAGE));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onInit(int status)
    {
        Logger.str("TextToSpeech::onInit(" +status+ ")");
        if (status == TextToSpeech.SUCCESS)
        {
            m_enabled = true;
            // Fallbacks for when the secure settings are absent. Values are in hundredths, so the
            // division below turns 90 into 0.9f and 100 into normal speed 1.0f.
            int scrate = 90;
            int scpitch	= 70;
            try {
                // If the rate lookup throws, pitch is never read and both keep their fallbacks; if
                // only the pitch lookup throws, the rate that was read is kept.
                scrate = Settings.Secure.getInt(getContentResolver(), "tts_default_rate");
                scpitch = Settings.Secure.getInt(getContentResolver(), "tts_default_pitch");
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            m_tts.setPitch(scpitch / 100.f);
            m_tts.setSpeechRate(scrate / 100.f);
            if (m_bEnglishOnly)
                m_tts.setLanguage(new Locale("en"));
            synchronized (syncObject) {
                for (String s : messagesToPronounce)
                {
                    // QUEUE_ADD keeps the queued messages in their arrival order, each spoken
                    // after the previous one.
                    m_tts.speak(s, TextToSpeech.QUEUE_ADD, null);
                }
                // Cleared under the same lock, so a message added concurrently is neither lost nor
                // spoken twice.
                messagesToPronounce.clear();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Start-only service; binding is not offered.
        return null;
    }

    BroadcastReceiver m_receiver;
    @Override
    public void onCreate()
    {
        m_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.str("TextToSpeechService:: Received intent. Enabled? " +m_enabled);
                if (m_enabled)
                {
                    // A speak result other than SUCCESS triggers a restart: onStartCommand
                    // rebuilds the engine and queues this message, so onInit speaks it.
                    if (m_tts.speak(intent.getStringExtra(KEY_MESSAGE), TextToSpeech.QUEUE_ADD, null) != TextToSpeech.SUCCESS) {
                        //Restart service
                        Intent i = new Intent(ACTION_START).setClass(context, TextToSpeechService.class);
                        i.putExtra(KEY_MESSAGE, intent.getStringExtra(KEY_MESSAGE));
                        context.startService(i);
                    }
                }

            }
        };
        IntentFilter filter = new IntentFilter(ACTION_PLAY);
        // Local broadcasts reach only receivers in this process; the receiver lives as long as the
        // service and is removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                m_receiver,
                filter);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (m_tts != null)
            m_tts.shutdown();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                m_receiver);
    }

    /**
     * Has effect only while the service is running with a ready engine; otherwise the broadcast
     * finds no receiver or is dropped.
     */
    static void sayText(Context c, String text)
    {
        Logger.str("TextToSpeech:: Sending message: " + text);
        Intent intent = new Intent(ACTION_PLAY);
        intent.putExtra(KEY_MESSAGE, text);
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
    }
}
