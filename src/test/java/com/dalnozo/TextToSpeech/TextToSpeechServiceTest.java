package com.dalnozo.TextToSpeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class TextToSpeechServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void speaksQueuedMessageOnceReadyThenBroadcastOnes() {
        ServiceController<TextToSpeechService> controller = Robolectric.buildService(TextToSpeechService.class,
                new Intent(TextToSpeechService.ACTION_START).putExtra(TextToSpeechService.KEY_MESSAGE, "first")).create();
        TextToSpeechService.sayText(app, "dropped");
        shadowOf(Looper.getMainLooper()).idle();
        controller.startCommand(0, 1);
        TextToSpeechService service = controller.get();
        TextToSpeechService.sayText(app, "dropped too");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowTextToSpeech tts = shadowOf(service.m_tts);
        assertTrue(tts.getSpokenTextList().isEmpty());

        service.onInit(TextToSpeech.SUCCESS);
        assertEquals("first", tts.getLastSpokenText());
        TextToSpeechService.sayText(app, "second");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("second", tts.getLastSpokenText());
        assertEquals(2, tts.getSpokenTextList().size());

        service.m_tts.shutdown();
        TextToSpeechService.sayText(app, "third");
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(TextToSpeechService.ACTION_START, restart.getAction());
        assertEquals("third", restart.getStringExtra(TextToSpeechService.KEY_MESSAGE));
        controller.withIntent(restart).startCommand(0, 2);
        TextToSpeech retried = service.m_tts;
        controller.startCommand(0, 3);
        assertTrue(shadowOf(retried).isShutdown());
        controller.destroy();
        assertTrue(shadowOf(service.m_tts).isShutdown());
    }
}
