/*
 * Plays sounds through SoundPlayer under Robolectric and checks playback, stopping, completion
 * callbacks, volume scaling and vibration. SoundPlayer keeps one static MediaPlayer in m_mp. setUp
 * clears that field by reflection and mediaPlayer() reads it back the same way. Each test starts
 * from a player created with handle 77.
 */
package com.norvolin.soundplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import engine.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SoundPlayer player;

    @Before
    public void setUp() throws Exception {
        // m_mp is static, so a player from an earlier test would otherwise still be in place.
        Field mp = SoundPlayer.class.getDeclaredField("m_mp");
        mp.setAccessible(true);
        mp.set(null, null);
        // Every data source gets a 500 ms duration and no preparation delay, so playback starts at
        // once and ends within the one-second idle used below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        player = SoundPlayer.create(app, 77L);
    }

    @After
    public void tearDown() {
        Engine.reset();
    }

    private static MediaPlayer mediaPlayer() throws Exception {
        Field mp = SoundPlayer.class.getDeclaredField("m_mp");
        mp.setAccessible(true);
        return (MediaPlayer) mp.get(null);
    }

    @Test
    public void assetSoundPlaysAndCompletionReachesEngine() throws Exception {
        assertTrue(player.PlaySoundFromAssets("beep.wav"));
        assertTrue(mediaPlayer().isPlaying());
        // Rewinding to 0 and running the main looper for a second plays the 500 ms clip out, which
        // fires completion and reports handle 77.
        shadowOf(mediaPlayer()).setCurrentPosition(0);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(77L, Engine.last("SoundPlayer.onSoundCompleted").arg(0));
        // a later player's sound is reported to that player
        assertTrue(SoundPlayer.create(app, 88L).PlaySoundFromAssets("beep.wav"));
        shadowOf(mediaPlayer()).setCurrentPosition(0);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(88L, Engine.last("SoundPlayer.onSoundCompleted").arg(0));

        // Missing, empty and null asset names each return false.
        assertFalse(player.PlaySoundFromAssets("missing.wav"));
        assertFalse(player.PlaySoundFromAssets(""));
        assertFalse(player.PlaySoundFromAssets(null));
    }

    @Test
    public void uriSoundPlaysAndStops() throws Exception {
        assertTrue(player.PlaySoundByURI("file:///sdcard/ring.ogg"));
        assertTrue(mediaPlayer().isPlaying());
        player.StopPlaying();
        assertFalse(mediaPlayer().isPlaying());
        // An empty URI is refused with false.
        assertFalse(player.PlaySoundByURI(""));
    }

    @Test
    public void volumeIsScaledTo65535() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume maps between 0..65535 and the stream's 0..max steps: 65535 sets the maximum step,
        // reading the maximum back gives 65535 again, and 0 maps to 0 both ways.
        player.SetVolume(65535);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(65535, player.GetVolume());
        player.SetVolume(0);
        assertEquals(0, player.GetVolume());
    }

    @Test
    public void vibrateStartsOrCancels() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // A positive duration starts a vibration of that many milliseconds, and 0 cancels it.
        player.Vibrate(300);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        player.Vibrate(0);
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
