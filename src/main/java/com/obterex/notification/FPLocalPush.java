/*
 * Schedules local notifications through AlarmManager and shows them on demand.
 * sendDelayNotification and sendTimedNotification each pack the name, title, message, data and
 * sound into a broadcast Intent aimed at LocalPushNotify. They wrap it in a PendingIntent whose
 * request code comes from the shared counter NotificationServiceBridge.REQUEST_CODE, and
 * cancelAllNotice walks that counter back down to zero to cancel those alarms. showNotification
 * builds and posts the visible notification itself, creating a channel named after the package on
 * Android 8.0 and later. The remaining static methods report whether notifications are enabled or
 * whether the Android 13 posting permission is granted.
 */
package com.obterex.notification;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.VTools;
import com.unity3d.player.UnityPlayer;

import dw.sdk.notification.Version;

import java.util.Calendar;

public class FPLocalPush {
    /**
     * Log tag shared with NotificationServiceBridge, so messages from both classes can be filtered
     * together.
     */
    public static final String LOG_TAG = "sdk-log-push";

    static {
        // Runs once, when the class is first loaded and before any scheduling call.
        Version.print();
    }

    /**
     * Schedules a notification delaySeconds from now in wall-clock time (RTC_WAKEUP), so it fires
     * even if the device is asleep; with isRepeating it fires again every delaySeconds. Any
     * exception is logged and not rethrown.
     */
    public static void sendDelayNotification(String name,
                                             String title,
                                             String message,
                                             String data,
                                             String soundName,
                                             long delaySeconds,
                                             boolean isRepeating) {
        try {
            Activity context = KGTools.getActivity();

            Intent notifyIntent = new Intent("com.obterex.local.notification.action");
            notifyIntent.setPackage(context.getPackageName());
            notifyIntent.putExtra("package", context.getApplicationInfo().packageName);
            notifyIntent.putExtra("name", name);
            notifyIntent.putExtra("title", title);
            notifyIntent.putExtra("message", message);
            notifyIntent.putExtra("data", data);
            notifyIntent.putExtra("soundName", soundName);
            // The explicit component makes the broadcast reach LocalPushNotify directly.
            // Cancelling must rebuild the same action, package and component, because
            // PendingIntent matching compares these and ignores extras.
            notifyIntent.setComponent(new ComponentName(context.getApplicationInfo().packageName, LocalPushNotify.class.getName()));
            // Post-increment gives each scheduled alarm its own request code, so with
            // FLAG_UPDATE_CURRENT a later call does not overwrite an earlier pending alarm.
            // cancelAllNotice later counts down from this counter.
            PendingIntent pendingNotice = PendingIntent.getBroadcast(context, NotificationServiceBridge.REQUEST_CODE++, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Calendar calendar = Calendar.getInstance();
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (am == null) {
                KGLog.w(LOG_TAG, "FPLocalPush.sendDelayNotification # addLocalNotice alarmManager is null");
                return;
            }

            if (isRepeating) {
                long triggerTime = calendar.getTimeInMillis();
                // Example: delaySeconds 60 gives 60,000 ms, so the first fire is at now + 60 s,
                // and a repeating alarm recurs every 60 s after that.
                long incrementTime = delaySeconds * 1000;
                am.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime + incrementTime, incrementTime, pendingNotice);
            } else {
                long triggerTime = calendar.getTimeInMillis();
                long incrementTime = delaySeconds * 1000;
                am.set(AlarmManager.RTC_WAKEUP, triggerTime + incrementTime, pendingNotice);
            }

        } catch (Exception e) {
            KGLog.w(LOG_TAG, "FPLocalPush.sendDelayNotification # addLocalNotice exception\n", e);
        }
    }

    /**
     * Schedules a notification for the next occurrence of hour:minute in local time; a repeating
     * alarm then recurs every AlarmManager.INTERVAL_DAY after the first fire. Exceptions are
     * logged and swallowed.
     */
    public static void sendTimedNotification(String name,
                                             String title,
                                             String message,
                                             String data,
                                             String soundName,
                                             int hour,
                                             int minute,
                                             int second,
                                             boolean isRepeating) {
        try {
            Activity context = KGTools.getActivity();

            Intent notifyIntent = new Intent("com.obterex.local.notification.action");
            notifyIntent.setPackage(context.getPackageName());
            notifyIntent.putExtra("package", context.getApplicationInfo().packageName);
            notifyIntent.putExtra("name", name);
            notifyIntent.putExtra("title", title);
            notifyIntent.putExtra("message", message);
            notifyIntent.putExtra("data", data);
            notifyIntent.putExtra("soundName", soundName);
            notifyIntent.setComponent(new ComponentName(context.getApplicationInfo().packageName, LocalPushNotify.class.getName()));
            PendingIntent pendingNotice = PendingIntent.getBroadcast(context, NotificationServiceBridge.REQUEST_CODE++, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (am == null) {
                KGLog.w(LOG_TAG, "FPLocalPush.sendTimedNotification # addLocalNotice alarmManager is null");
                return;
            }

            if (isRepeating) {
                // getNextSecond returns a millisecond offset rather than an absolute time, which
                // is why it is added to the current time here.
                am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + getNextSecond(hour, minute), AlarmManager.INTERVAL_DAY, pendingNotice);

            } else {
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + getNextSecond(hour, minute), pendingNotice);

            }

        } catch (Exception e) {
            KGLog.w(LOG_TAG, "FPLocalPush.sendTimedNotification # timedNotice exception\n", e);
        }
    }

    /**
     * Returns the milliseconds from now until the next hour:minute:00.000 in the default time
     * zone. Example: at 22:30 with 8:00 requested, today's 08:00 has already passed, so a day is
     * added and the result is 9.5 h = 34,200,000 ms. At 07:00 the same request gives 3,600,000 ms.
     */
    private static long getNextSecond(int _hour, int _minute) {
        long current = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();

        // 当前时间
        calendar.setTimeInMillis(System.currentTimeMillis());
        // 传入时间
        calendar.set(Calendar.HOUR_OF_DAY, _hour);
        calendar.set(Calendar.MINUTE, _minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long target = calendar.getTimeInMillis();
        // Exact equality counts as not passed, which gives an offset of 0 and an immediate fire.
        if (current > target) {
            // 如果当前时间晚于指定时间 说明指定时间已经过去 使用下一天的时间
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            target = calendar.getTimeInMillis();

        }

        return target - current;
    }

    /**
     * Cancels every alarm whose request code lies between the current counter and 0, then resets
     * the counter so new alarms start again from 0. A code that was never used builds a
     * PendingIntent that matches no alarm, so cancelling it has no effect.
     */
    public static void cancelAllNotice() {
        try {
            Activity context = KGTools.getActivity();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Rebuilt with the same action, package and component as the scheduling methods, so
            // the PendingIntent compares equal to theirs; extras play no part in the match.
            Intent localIntet = new Intent(context, LocalPushNotify.class);
            localIntet.setAction("com.obterex.local.notification.action");
            localIntet.setPackage(context.getPackageName());
            for (int id = NotificationServiceBridge.REQUEST_CODE; id >= 0; id--) {
                // A failure for one code is logged, and the loop continues with the remaining
                // codes.
                try {
                    PendingIntent pi = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, localIntet, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    alarmManager.cancel(pi);
                } catch (Exception e) {
                    KGLog.w(LOG_TAG, "[FPLocalPush|cancelAllNotice]==> cancel alarm failed", e);
                }
            }
            NotificationServiceBridge.REQUEST_CODE = 0;
        } catch (Exception e) {
            KGLog.e(LOG_TAG, "[FPLocalPush|cancelAllNotice]==> cancel all notification failed", e);
        }
    }

    /**
     * 提供给推送接口使用
     *
     * @param context    context
     * @param title      通知标题
     * @param msg        通知内容
     * @param smallIcon  drawable icon
     * @param soundName  sound name
     * @param activityIt 需要启动的 activity intent
     */
    public static void showNotification(Context context, String title, String msg, int smallIcon,
                                        Uri soundName, Intent activityIt) {

        // A null or empty message posts nothing.
        if (TextUtils.isEmpty(msg)) {
            KGLog.w(LOG_TAG, "[FPLocalPush.showNotification]==> msg is empty");
            return;
        }

        try {
            KGLog.i_F(LOG_TAG, "[FPLocalPush.showNotification]==> t:{0}, m:{1}, s:{2}", title, msg, soundName);

            ApplicationInfo appInfo = context.getApplicationInfo();
            // The request code taken from elapsed realtime differs between calls, so each
            // notification gets its own tap PendingIntent; FLAG_ONE_SHOT lets it be sent only
            // once.
            PendingIntent pIntent = PendingIntent.getActivity(context,
                    (int) SystemClock.elapsedRealtime(),
                    activityIt,
                    PendingIntent.FLAG_ONE_SHOT
                            | PendingIntent.FLAG_IMMUTABLE);

            Notification notification;
            // On 8.0 and later the builder is bound to a channel id equal to the package name,
            // which matches the channel registered below; older releases use the constructor
            // without a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new NotificationCompat.Builder(context, context.getPackageName())
                        .setSmallIcon(smallIcon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), appInfo.icon))
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setSound(soundName)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(pIntent)
                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                        .build();
            } else {
                notification = new NotificationCompat.Builder(context)
                        .setSmallIcon(smallIcon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), appInfo.icon))
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setSound(soundName)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(pIntent)
                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                        .build();
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Once a channel with this id exists, the system keeps its original sound and
                // vibration settings, so a different soundName on later calls does not change how
                // the channel sounds.
                String channelId = context.getPackageName();
                NotificationChannel channel = new NotificationChannel(channelId, "Notification", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("LorlaBex Games");
                channel.enableLights(true);
                channel.setLightColor(Color.WHITE);
                channel.enableVibration(true);
                // Values are in milliseconds and alternate off and on, beginning with a 100 ms
                // wait before the first vibration.
                long[] pattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
                channel.setVibrationPattern(pattern);
                channel.setSound(soundName, new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
                notificationManager.createNotificationChannel(channel);
            }

            // The id is elapsed realtime truncated to int, so a new call normally adds another
            // notification instead of replacing the previous one.
            notificationManager.notify((int) SystemClock.elapsedRealtime(), notification);
        } catch (Exception e) {
            KGLog.e(LOG_TAG, "[FPLocalPush.showNotification]==> show notification failed", e);
        }
    }

    /**
     * Returns true when the NotificationManager is unavailable or notifications are enabled.
     * Otherwise it returns the enabled state. When both the device and the target SDK are Android
     * 13 or later, it also requests POST_NOTIFICATIONS if requestIfNeed is set and the permission
     * is not granted, using a request code from VTools.getId().
     */
    @Deprecated
    public static boolean hasPostPermission(Activity activity, boolean requestIfNeed) {
        if (activity == null) {
            return false;
        }
        NotificationManager notification = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notification != null && !notification.areNotificationsEnabled()) {
            boolean hasPermission = notification.areNotificationsEnabled();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && activity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                final boolean needRequestPermission = ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED;
                KGLog.d(LOG_TAG, "[FPLocalPush] hasPostPermission.needRequestPermission:" + needRequestPermission);
                if (requestIfNeed && needRequestPermission) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, VTools.getId());
                }
            }
            return hasPermission;
        }
        return true;
    }

    /**
     * A null context counts as disabled; otherwise the result is the app-level notification switch
     * as reported by NotificationManagerCompat.
     */
    public static boolean isNotificationEnable(Context context) {
        if (context == null) {
            return false;
        }
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        return notificationManager.areNotificationsEnabled();
    }

    /**
     * Below Android 13, or when the app targets an earlier SDK, POST_NOTIFICATIONS is not a
     * runtime permission, so true is returned without any check.
     */
    public static boolean hasNotificationPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            final int permissionStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS);
            KGLog.d(LOG_TAG, "FPLocalPush.hasNotificationPermission.status: " + permissionStatus);
            return permissionStatus == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

}
