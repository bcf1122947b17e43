// Stand-in for AndroidX core's NotificationCompat (not served by the registries here): a builder
// with only the setters this project calls, handing on to the framework's Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

@SuppressWarnings("deprecation")
public class NotificationCompat {
    public static final int PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT;

    public static class Builder {
        private final Notification.Builder builder;

        /**
         * Uses the framework's two-argument constructor, which exists only from API 26;
         * NotificationCompat's accepts a channel on any level and ignores it below 26.
         */
        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) { builder.setSmallIcon(icon); return this; }
        public Builder setLargeIcon(Bitmap icon) { builder.setLargeIcon(icon); return this; }
        public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { builder.setContentText(text); return this; }
        public Builder setAutoCancel(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
        public Builder setWhen(long when) { builder.setWhen(when); return this; }
        public Builder setSound(Uri sound) { builder.setSound(sound); return this; }
        public Builder setPriority(int priority) { builder.setPriority(priority); return this; }
        public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }
        public Builder setDefaults(int defaults) { builder.setDefaults(defaults); return this; }

        public Notification build() {
            return builder.build();
        }
    }
}
