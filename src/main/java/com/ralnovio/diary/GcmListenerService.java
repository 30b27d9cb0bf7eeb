/*
 * Receives Firebase data messages, reads named fields from the payload map, and builds an optional
 * server URL from its parts. It forwards all of these to native code. New registration tokens also
 * go straight to native code.
 */
package com.ralnovio.diary;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dalnozo.logger.Logger;

import java.util.Map;

public class GcmListenerService extends FirebaseMessagingService {

    private static native boolean onGCMMessageReceived(String tag, String message, String url, String observer, String medical_record, String occurredAt, String state);
    static native void setGCMRegistrationID(String id);

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> bundle = message.getData();

        // Any key missing from the payload yields null, and that null is forwarded unchanged.
        String medicalRecord = bundle.get("medical_record");
        String measurementTypeString = bundle.get("measurement_type");
        String msg = bundle.get("message");
        String occurredAt = bundle.get("occurred_at");
        String state = bundle.get("state");

        Logger.str("Received push message: " + msg + " From: " + from);
        Logger.str("Bundle: " + bundle);
        String url = null;
        if (bundle.get("protocol") != null && bundle.get("host") != null) {
            url = bundle.get("protocol") + bundle.get("host");
            if (bundle.get("port") != null) {
                url += ":" + bundle.get("port");
            }
        }
        onGCMMessageReceived(bundle.get("tag"), msg, url, bundle.get("observer"), medicalRecord, occurredAt, state);
    }

    @Override
    public void onNewToken(String token) {
        // Each new token is passed to native code as the registration ID.
        setGCMRegistrationID(token);
    }
}
