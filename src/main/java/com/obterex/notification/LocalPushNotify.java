package com.obterex.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Receives the alarms that FPLocalPush and NotificationServiceBridge schedule (action
 * com.obterex.local.notification.action) and shows their notification with the app's icon; a tap
 * opens the app's launch activity, which gets the alarm's extras (name, data, ...).
 */
public class LocalPushNotify extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String soundName = intent.getStringExtra("soundName");
        // A named sound is a raw resource of the app; without one the default notification sound.
        Uri sound = TextUtils.isEmpty(soundName)
                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                : Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launch.putExtras(intent);
        FPLocalPush.showNotification(context, intent.getStringExtra("title"), intent.getStringExtra("message"),
                context.getApplicationInfo().icon, sound, launch);
    }
}
