/*
 * Instance entry points over the same alarm scheduling that FPLocalPush uses. sendNotification
 * schedules a one-shot broadcast to LocalPushNotify, and the clear methods cancel alarms by
 * walking request codes down to 0. The static REQUEST_CODE counter is shared with FPLocalPush, so
 * alarms scheduled through either class draw from one sequence. The permission checks delegate to
 * FPLocalPush.
 */
package com.obterex.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class NotificationServiceBridge {

    /**
     * Next request code to hand out. It is incremented after each scheduling call in either class
     * and reset to 0 only by the no-argument cancel methods. It is held in memory only.
     */
    public static int REQUEST_CODE = 0;

    /**
     * The body is empty; calling it has no effect.
     */
    @Deprecated
    public void startNotificationSerivce() {

    }

    /**
     * The notification fires afterSeconds from now. Failures, including a null AlarmManager, are
     * logged and not thrown.
     */
    public void sendNotification(String notificationName, String notificationTitle, String notificationSubTitle, String userData, String soundName, int afterSeconds) {
        KGLog.i_F(FPLocalPush.LOG_TAG, "[NotificationServiceBridge|sendNotification]==> n:{0}, t:{1}, m:{2}, d:{3}, s:{4}",
                notificationName, notificationTitle, notificationSubTitle, userData, soundName);
        try {
            Activity context = KGTools.getActivity();
            // Explicit class intent with no package set. Cancelling must rebuild the same action
            // and component for the PendingIntent to match; extras do not count.
            Intent localIntet = new Intent(context, LocalPushNotify.class);
            localIntet.setAction("com.obterex.local.notification.action");
            localIntet.putExtra("name", notificationName);
            localIntet.putExtra("title", notificationTitle);
            localIntet.putExtra("message", notificationSubTitle);
            localIntet.putExtra("data", userData);
            localIntet.putExtra("soundName", soundName);
            // Post-increment keeps each alarm under a distinct code, so FLAG_UPDATE_CURRENT does
            // not merge it with an earlier alarm.
            PendingIntent pi = PendingIntent.getBroadcast(context, REQUEST_CODE++, localIntet, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Calendar target = Calendar.getInstance();
            // Example: afterSeconds 30 moves the calendar 30 s ahead of now. A negative value
            // moves it into the past, and AlarmManager fires a past RTC time right away.
            target.add(Calendar.SECOND, afterSeconds);
            alarmManager.set(AlarmManager.RTC_WAKEUP, target.getTimeInMillis(), pi);
        } catch (Exception e) {
            KGLog.e(FPLocalPush.LOG_TAG, "[NotificationServiceBridge|sendNotification]==> send notification failed", e);
        }
    }

    /**
     * Cancels codes from the counter down to 0, then resets the counter. Like the intent in
     * sendNotification, the one built here sets no package.
     */
    public void clearAllNotificationAlarm() {
        try {
            Activity context = KGTools.getActivity();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent localIntet = new Intent(context, LocalPushNotify.class);
            localIntet.setAction("com.obterex.local.notification.action");
            for (int id = REQUEST_CODE; id >= 0; id--) {
                try {
                    PendingIntent pi = PendingIntent.getBroadcast(context, id, localIntet, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    alarmManager.cancel(pi);
                } catch (Exception e) {
                    KGLog.w(FPLocalPush.LOG_TAG, "[NotificationServiceBridge|clearAllNotificationAlarm]==> cancel alarm failed", e);
                }
            }
            REQUEST_CODE = 0;
        } catch (Exception e) {
            KGLog.e(FPLocalPush.LOG_TAG, "[NotificationServiceBridge|clearAllNotificationAlarm]==> cancel all notification failed", e);
        }
    }

    /**
     * Cancels codes from requestCode down to 0 but leaves REQUEST_CODE unchanged, so later alarms
     * keep counting up from its current value. A negative requestCode cancels nothing.
     */
    public void clearAllNotificationAlarm(int requestCode) {
        try {
            Activity context = KGTools.getActivity();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent localIntet = new Intent(UnityPlayer.currentActivity, LocalPushNotify.class);
            localIntet.setAction("com.obterex.local.notification.action");
            for (int id = requestCode; id >= 0; id--) {
                try {
                    PendingIntent pi = PendingIntent.getBroadcast(context, id, localIntet, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    alarmManager.cancel(pi);
                } catch (Exception e) {
                    KGLog.w(FPLocalPush.LOG_TAG, "[NotificationServiceBridge|clearAllNotificationAlarm]==> cancel alarm failed", e);
                }
            }
        } catch (Exception e) {
            KGLog.e(FPLocalPush.LOG_TAG, "[NotificationServiceBridge|clearAllNotificationAlarm]==> requestCode = " + requestCode, e);
        }
    }

    /**
     * Delegates to the static check in FPLocalPush for callers that hold a bridge instance; a null
     * context gives false.
     */
    public boolean isNotificationEnable(Context context) {
        return FPLocalPush.isNotificationEnable(context);
    }

    /**
     * Delegates to FPLocalPush, which returns true below Android 13 or for targets earlier than
     * 13.
     */
    public boolean hasNotificationPermission(Context context) {
        return FPLocalPush.hasNotificationPermission(context);
    }
}
