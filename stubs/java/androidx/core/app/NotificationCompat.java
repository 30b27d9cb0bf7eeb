// Stand-in for androidx.core's NotificationCompat (not served): its builder over Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;

public class NotificationCompat {
    public static class Builder {
        private final Notification.Builder m_builder;

        public Builder(Context context, String channelId) {
            // Notification.Builder(Context, String) needs API 26 in this stub, while the library's
            // builder also works on older platforms.
            m_builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            m_builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            m_builder.setContentText(text);
            return this;
        }

        public Builder setStyle(BigTextStyle style) {
            // A null style throws NullPointerException here; the library accepts null.
            m_builder.setStyle(style.m_style);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            m_builder.setLargeIcon(icon);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            m_builder.setSmallIcon(icon);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setSound(Uri sound) {
            m_builder.setSound(sound);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setVibrate(long[] pattern) {
            m_builder.setVibrate(pattern);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            m_builder.setOngoing(ongoing);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            m_builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setGroup(String group) {
            m_builder.setGroup(group);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            m_builder.setContentIntent(intent);
            return this;
        }

        public Builder addAction(Action action) {
            // A null action throws NullPointerException here; the library ignores it.
            m_builder.addAction(action.m_action);
            return this;
        }

        public Notification build() {
            return m_builder.build();
        }
    }

    public static class BigTextStyle {
        private final Notification.BigTextStyle m_style = new Notification.BigTextStyle();

        public BigTextStyle bigText(CharSequence text) {
            m_style.bigText(text);
            return this;
        }
    }

    public static class Action {
        private final Notification.Action m_action;

        private Action(Notification.Action action) {
            m_action = action;
        }

        public static class Builder {
            private final Notification.Action.Builder m_builder;

            public Builder(int icon, CharSequence title, PendingIntent intent) {
                m_builder = new Notification.Action.Builder(icon == 0 ? null : Icon.createWithResource("", icon), title, intent);
            }

            public Action build() {
                return new Action(m_builder.build());
            }
        }
    }
}
