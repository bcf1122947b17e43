package com.obterex.kingofavalon;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.obterex.notification.FPLocalPush;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import lorlabex.com.androidutility.AndroidUtility;

/**
 * The README's start command: plays Unity's part under Robolectric. It starts the Unity activity,
 * calls the bridges as the game does, and prints each UnitySendMessage that reaches Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() {
        Activity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        dw.sdk.unity.wrapper.Version.print();
        String target = activity.getFilesDir() + "/bundle/base.dat";
        System.out.println("AndroidUtility.UnzipAssets -> " + AndroidUtility.UnzipAssets(activity, "bundle/base.dat", target, 0)
                + ", progress " + AndroidUtility.GetUnZipProgress_01(activity));

        // J5: the game schedules a local notification; its alarm fires and the notification shows.
        FPLocalPush.sendDelayNotification("march", "King of Avalon", "Your troops are back", "{}", "", 60, false);
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification shown : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification shown: " + shown.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + shown.extras.getString(Notification.EXTRA_TEXT));
        }

        // J6: the game's intent to take a photo (permissions granted); the camera and the crop answer.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        ImageImportActivity importer = Robolectric.buildActivity(ImageImportActivity.class, new Intent(activity, ImageImportActivity.class)
                .putExtra("type", 0).putExtra("gameobject", "Avatar").putExtra("function", "OnImageImported")).setup().get();
        shadowOf(importer).receiveResult(shadowOf(importer).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        shadowOf(importer).receiveResult(shadowOf(importer).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)));

        ShadowLog.getLogsForTag(UnityPlayer.TAG).forEach(item -> System.out.println("Unity <- " + item.msg));
    }
}
