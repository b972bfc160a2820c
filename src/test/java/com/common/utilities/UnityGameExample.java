/*
 * Drives the notification plug-in from start to finish as a game would, and prints each result
 * instead of asserting it. It schedules two notifications, then fires their alarms so the
 * notifications are shown. It then clears the alarms and sends BOOT_COMPLETED to watch them come
 * back, cancels one, and answers a confirm dialog and an alert dialog. All of it runs on one
 * Robolectric activity whose AlarmManager shadow is read after every step, so the steps depend on
 * this order.
 */
package com.common.utilities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The hosts' part, run under Robolectric: the game's scripts call the plug-in through Unity, and
 * Android fires its alarms, reboots and delivers the broadcasts. Prints what the plug-in did.
 * Run it with: mvn -B test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void play() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // currentActivity is a static field on UnityPlayer, so it is pointed at the fresh activity
        // before the first UnityNotification call.
        UnityPlayer.currentActivity = activity;
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // Ids 7 and 8 become the alarms' request codes. The delays are milliseconds from now: one
        // minute and one hour.
        UnityNotification.SetNotification(7, 60000, "Daily reward", "Your chest is ready", "app_icon", "app_icon", Activity.class.getName());
        UnityNotification.SetNotification(8, 3600000, "Energy full", "Come back and play", "app_icon", "app_icon", Activity.class.getName());
        printAlarms("Alarms set", alarms);
        // Prints the record string kept under the preference key Notification, which is what the
        // boot step later reads back.
        System.out.println("Stored: " + PreferenceManager.getDefaultSharedPreferences(activity).getString("Notification", ""));

        // The shadow only records alarms, so each broadcast is sent by hand. Idling the main
        // looper then lets the receiver post the notifications.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarm.operation.send();
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("Shown: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getString(Notification.EXTRA_TEXT) + " on channel " + n.getChannelId());
        }

        // A reboot drops every alarm, so all are cancelled first; the count printed after boot
        // then shows only what the boot broadcast rearmed.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot receiver arms from another thread, so this polls every 10 ms, for at most 500
        // tries (about 5 seconds), until both alarms are back.
        for (int i = 0; i < 500 && alarms.getScheduledAlarms().size() < 2; i++) {
            Thread.sleep(10);
        }
        printAlarms("After reboot", alarms);

        // Expected to leave only the alarm for id 8.
        UnityNotification.CancelNotification(7);
        printAlarms("After CancelNotification(7)", alarms);

        // Pressing a dialog's positive button should pass its object, method and argument to
        // Unity, which appears as a log line under the tag Unity, e.g.
        // GameManager.OnQuit(confirmed).
        UnityNotification.ShowConfirm("Quit", "Leave the pyramid?", "No", "Yes", "GameManager", "OnQuit", "confirmed");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        UnityNotification.ShowAlert("Level cleared", "Well done", "OK", "GameManager", "OnAlertClosed", "level 3");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the clicks posted to the main looper before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Sent to Unity: " + item.msg);
        }
    }

    private static void printAlarms(String heading, ShadowAlarmManager alarms) {
        System.out.println(heading + ": " + alarms.getScheduledAlarms().size() + " alarm(s)");
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The saved intent is the one this alarm's PendingIntent will broadcast, and its title
            // extra tells the two notifications apart.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            System.out.println("  id " + shadowOf(alarm.operation).getRequestCode() + " at " + alarm.triggerAtTime
                    + ": " + intent.getStringExtra("title"));
        }
    }
}
