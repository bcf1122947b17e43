/*
 * Tests local notifications end to end under Robolectric. FPLocalPush and
 * NotificationServiceBridge schedule alarms, the test fires them through ShadowAlarmManager, and
 * it then checks the notifications shown, their content intents, cancellation by kind and the
 * permission answers. Each test starts a fresh UnityPlayerActivity and resets the static
 * NotificationServiceBridge.REQUEST_CODE to 0.
 */
package com.obterex.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.obterex.kingofavalon.MainActivity;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {
    private Activity activity;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        notifications = activity.getSystemService(NotificationManager.class);
        // A static field is not cleared by the new activity; eachCancelRemovesTheAlarmsOfItsClass
        // asserts it is 0 after cancelAllNotice.
        NotificationServiceBridge.REQUEST_CODE = 0;
    }

    /**
     * fireAlarm only hands out the alarm's intent; idling the main looper lets the delivery run,
     * so notifications exist when the caller looks.
     */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void delayedNotificationFiresAndShowsOpeningTheApp() {
        long now = System.currentTimeMillis();
        FPLocalPush.sendDelayNotification("march", "Avalon", "Your troops are back", "{\"id\":7}", "", 60, false);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The delay of 60 is read as seconds: the trigger must fall 60 000 to 70 000 ms after now,
        // which leaves up to 10 s for scheduling.
        assertTrue(alarm.getTriggerAtMs() - now >= 60_000 && alarm.getTriggerAtMs() - now < 70_000);
        fire(alarm);

        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Avalon", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your troops are back", notification.extras.getString(Notification.EXTRA_TEXT));
        // The small icon must be the app's own icon resource.
        assertEquals(activity.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        // The content intent must open MainActivity and carry the payload unchanged: {"id":7}
        // comes back as the data extra.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("{\"id\":7}", open.getStringExtra("data"));
    }

    @Test
    public void bridgeAlarmWithEmptyMessageShowsNothing() {
        // Only the message argument is empty; once its alarm fires, no notification may appear.
        new NotificationServiceBridge().sendNotification("n", "Avalon", "", "", "", 30);
        fire(alarms.peekNextScheduledAlarm());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void eachCancelRemovesTheAlarmsOfItsClass() {
        NotificationServiceBridge bridge = new NotificationServiceBridge();
        FPLocalPush.sendDelayNotification("a", "t", "m", "", "", 3600, true);
        FPLocalPush.sendTimedNotification("b", "t", "m", "", "", 8, 0, 0, true);
        bridge.sendNotification("c", "t", "m", "", "", 30);
        // One alarm of each kind, told apart by interval: the delayed one with 3600 repeats every
        // 3 600 000 ms, the timed one repeats daily, and the bridge one has interval 0, so it does
        // not repeat. Collecting to a set also proves the three differ.
        assertEquals(Set.of(3600_000L, AlarmManager.INTERVAL_DAY, 0L), alarms.getScheduledAlarms().stream()
                .map(ShadowAlarmManager.ScheduledAlarm::getIntervalMs).collect(Collectors.toSet()));

        // cancelAllNotice removes the two FPLocalPush alarms and keeps the bridge's; that one goes
        // only with clearAllNotificationAlarm(2).
        FPLocalPush.cancelAllNotice();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(0, NotificationServiceBridge.REQUEST_CODE);
        bridge.clearAllNotificationAlarm(2);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        bridge.sendNotification("d", "t", "m", "", "", 30);
        // The no-argument form also removes a bridge alarm.
        bridge.clearAllNotificationAlarm();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void permissionAnswersFollowTheSystem() {
        NotificationServiceBridge bridge = new NotificationServiceBridge();
        // Robolectric grants no runtime permission by default, so POST_NOTIFICATIONS starts
        // denied.
        assertFalse(bridge.hasNotificationPermission(activity));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(bridge.hasNotificationPermission(activity));

        assertTrue(bridge.isNotificationEnable(activity));
        assertTrue(FPLocalPush.hasPostPermission(activity, true));
        shadowOf(notifications).setNotificationsEnabled(false);
        // With the permission still granted, turning notifications off is enough to make
        // isNotificationEnable false.
        assertFalse(bridge.isNotificationEnable(activity));
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With its flag true and the permission denied, hasPostPermission answers false and must
        // have asked the activity for POST_NOTIFICATIONS, as the last requested permission shows.
        assertFalse(FPLocalPush.hasPostPermission(activity, true));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
