/*
 * Plays short sounds through one MediaPlayer that all SoundPlayer instances share, loading either
 * a packaged asset or a URI, and reports each finished or failed sound to native code through the
 * pointer given at construction. It also reads and sets the music stream volume on a 0..65535
 * scale, and starts or cancels vibration.
 */
package com.norvolin.soundplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import com.dalnozo.logger.Logger;

import java.io.FileDescriptor;

public class SoundPlayer {
    public static SoundPlayer create(Context context, long nNativePlayerPtr) {
        return new SoundPlayer(context, nNativePlayerPtr);
    }

    public SoundPlayer(Context context, long nNativePlayerPtr) {
        m_context = context;
        m_nNativePlayerPtr = nNativePlayerPtr;
    }

    /**
     * Static, so every SoundPlayer shares one MediaPlayer; CreatePlayer points its listeners at
     * the instance that uses it.
     */
    private static MediaPlayer m_mp = null;

    private Context m_context;
    private long m_nNativePlayerPtr = 0;

    /**
     * Creates the shared player on first use. Every call rebinds the completion and error
     * listeners, so callbacks go to the native pointer of the instance that called last. It
     * returns false only when construction throws.
     */
    boolean CreatePlayer() {
        try {
            if (null == m_mp)
                m_mp = new MediaPlayer();
        } catch (Exception e) {
            Logger.str("[E]SoundPlayer::CreatePlayer() error creating a player");
            return false;
        }

        if (m_mp == null) {
            Logger.str("[E]SoundPlayer::CreatePlayer() player is null");
            return false;
        }
        m_mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                onSoundCompleted(m_nNativePlayerPtr);
            }
        });
        m_mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Returning true marks the error as handled, so only this listener reports to
                // native code and the completion listener is not also triggered.
                onSoundCompleted(m_nNativePlayerPtr);
                Logger.str("[E]SoundPlayer::CreatePlayer() error state");
                return true;
            }
        });
        return true;
    }

    boolean PlaySoundFromAssets(String szAssetName) {
        if (null == szAssetName || szAssetName.equals("") || !CreatePlayer())
            return false;

        try {
            AssetFileDescriptor fd = m_context.getResources().getAssets().openFd(szAssetName);
            FileDescriptor fileDescriptor = fd.getFileDescriptor();
            long nOffset = fd.getStartOffset();
            long nDeclaredLenght = fd.getLength();

            // The shared player may still hold an earlier sound, and setDataSource needs the idle
            // state that reset restores.
            m_mp.reset();
            m_mp.setDataSource(fileDescriptor, nOffset, nDeclaredLenght);
            // The descriptor can be closed once setDataSource has returned.
            fd.close();
            // prepare is synchronous, so the caller waits until the sound is ready to play.
            m_mp.prepare();
            m_mp.setLooping(false);
            m_mp.start();
            return true;
        } catch (Exception e) {
            Logger.str("[E]SoundPlayer::PlaySoundFromAssets() exception " + e.getMessage());
            return false;
        }
    }

    boolean PlaySoundByURI(String szSoundURI) {
        if (null == szSoundURI || szSoundURI.equals("") || !CreatePlayer())
            return false;
        try {
            Uri uri = Uri.parse(szSoundURI);
            m_mp.reset();
            m_mp.setDataSource(m_context.getApplicationContext(), uri);
            m_mp.prepare();
            m_mp.setLooping(false);
            m_mp.start();
        } catch (Exception e) {
            Logger.str("[E]SoundPlayer::PlaySoundByURI() exception " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Calling CreatePlayer here can create an idle player and rebinds the listeners to this
     * instance, even when nothing is playing.
     */
    void StopPlaying() {
        if (!CreatePlayer())
            return;
        if (m_mp.isPlaying())
            m_mp.stop();
    }

    void SetVolume(int nVolume) {
        AudioManager audio = (AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE);
        if (null != audio) {
            int nMaxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (nMaxVolume > 0) {
                // Casting to long keeps nVolume times nMaxVolume from overflowing int. For
                // example, 32767 with a maximum of 15 gives 491505 / 65535 = 7.
                int nV = (int) ((long) nVolume * nMaxVolume / 65535);
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, nV, 0);
            }
        }
    }

    int GetVolume() {
        // returns the volume within 0..65535
        AudioManager audio = (AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE);
        if (null != audio) {
            int nVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            int nMaxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            Logger.str("GetVolume() nVolume: " + nVolume + " nMaxVolume: " + nMaxVolume);
            if (nMaxVolume > 0) {
                // For example, a volume of 7 with a maximum of 15 gives 458745 / 15 = 30583.
                return (int) ((long) nVolume * 65535 / nMaxVolume);
            }
        }
        // Returns the midpoint of the scale when there is no audio service or the reported maximum
        // is zero.
        return 32767;
    }

    void Vibrate(int nMSecs) {
        Vibrator v = (Vibrator) m_context.getSystemService(Context.VIBRATOR_SERVICE);
        if (null == v)
            return;
        // Zero or a negative duration cancels any vibration in progress instead of starting one.
        if (nMSecs > 0)
            v.vibrate(nMSecs);
        else
            v.cancel();
    }

    private static native void onSoundCompleted(long nNativePlayerPtr);
}
