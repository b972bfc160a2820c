/*
 * Checks the notification and dialog plug-in under Robolectric through its static
 * UnityNotification calls, with each test on a fresh activity from setUp. Scheduling is read back
 * in two ways: through the AlarmManager shadow, and from the string under the preference key
 * Notification. That string holds records of the form id|time|title|message|small icon|large
 * icon|activity, each ended by ::. The helpers fire alarms by sending their PendingIntents, and
 * imitate a reboot by cancelling alarms and sending BOOT_COMPLETED. They collect what reached
 * Unity from log lines under the tag Unity, and idle the main looper after acting so that
 * broadcasts and clicks are handled before the assertions.
 */
package com.common.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.obvono.pyramid.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityNotificationTest {
    private static final String ACTIVITY = Activity.class.getName();

    private Activity activity;
    private AlarmManager alarmManager;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // currentActivity is static and shared by every test, so each setUp replaces it before any
        // UnityNotification call.
        UnityPlayer.currentActivity = activity;
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarms = shadowOf(alarmManager);
    }

    @Test
    public void setNotificationArmsOneAlarmPerIdAndStoresTheRecord() {
        // before and after bracket both calls, so the trigger time may be anything from
        // before+60000 to after+60000; with before 1000 and after 1003 it must lie in 61000 to
        // 61003.
        long before = System.currentTimeMillis();
        UnityNotification.SetNotification(7, 60000, "Old", "Play", "app_icon", "app_icon", ACTIVITY);
        // Same id again: the test expects this to replace the first alarm rather than add a
        // second, so only the Hi values remain.
        UnityNotification.SetNotification(7, 60000, "Hi", "Play", "app_icon", "app_icon", ACTIVITY);
        long after = System.currentTimeMillis();

        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= after + 60000);
        ShadowPendingIntent pending = shadowOf(alarm.operation);
        // The request code is the id, which is how a later call with the same id reaches the same
        // alarm.
        assertTrue(pending.isBroadcast());
        assertEquals(7, pending.getRequestCode());
        Intent intent = pending.getSavedIntent();
        // The broadcast is addressed to the UnityNotification class itself and carries every field
        // as an extra.
        assertEquals(UnityNotification.class.getName(), intent.getComponent().getClassName());
        assertEquals(7, intent.getIntExtra("id", 0));
        assertEquals("Hi", intent.getStringExtra("title"));
        assertEquals("Play", intent.getStringExtra("message"));
        assertEquals("app_icon", intent.getStringExtra("s_icon"));
        assertEquals("app_icon", intent.getStringExtra("l_icon"));
        assertEquals(ACTIVITY, intent.getStringExtra("activity"));

        // split drops trailing empty strings, so the :: ending the last record adds no piece. Two
        // pieces are expected, and the second is the fresh record, whose time must fall in the
        // same window as the alarm's.
        String[] records = stored().split("::");
        assertEquals(2, records.length);
        long time = Long.parseLong(records[1].split("\\|")[1]);
        assertTrue(time >= before + 60000 && time <= after + 60000);
        assertTrue(stored().endsWith("::7|" + time + "|Hi|Play|app_icon|app_icon|" + ACTIVITY + "::"));
    }

    @Test
    public void firedAlarmsShowEachNotificationUnderItsId() throws Exception {
        schedule(7, "app_icon");
        schedule(8, "app_icon");
        fireAlarms();

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Firing is expected to create the channel default, which every notification is then
        // posted on.
        assertNotNull(nm.getNotificationChannel("default"));
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        // Each notification is looked up by the id given to SetNotification, and the small icon
        // name app_icon must resolve to R.drawable.app_icon.
        for (int id : new int[] {7, 8}) {
            Notification n = shadowOf(nm).getNotification(id);
            assertEquals("Title " + id, n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Message " + id, n.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("default", n.getChannelId());
            assertEquals(R.drawable.app_icon, n.getSmallIcon().getResId());
            assertNotNull(n.getLargeIcon());
            assertEquals(ACTIVITY, shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void emptyLargeIconWithoutAppIconShowsNothing() throws Exception {
        // The large-icon name is empty, and the test expects no notification at all, not one
        // without a large icon.
        schedule(9, "");
        fireAlarms();

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void bootRearmsStoredNotificationsAtTheirTimes() throws Exception {
        schedule(7, "app_icon");
        schedule(8, "app_icon");
        // Records are read before the reboot. They are stored in scheduling order, 7 then 8, which
        // matches the request-code order boot() sorts into.
        String[] records = stored().split("::");
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation); // a reboot drops every alarm
        }

        List<ScheduledAlarm> rearmed = boot(2);
        for (int i = 0; i < 2; i++) {
            String[] fields = records[i].split("\\|");
            ScheduledAlarm alarm = rearmed.get(i);
            assertEquals(Integer.parseInt(fields[0]), shadowOf(alarm.operation).getRequestCode());
            assertEquals(Long.parseLong(fields[1]), alarm.triggerAtTime);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            // The stored title is compared after Uri.decode, so the record is expected to hold it
            // in encoded form.
            assertEquals(Uri.decode(fields[2]), shadowOf(alarm.operation).getSavedIntent().getStringExtra("title"));
        }
    }

    @Test
    public void bootSkipsPastDueAndMalformedRecords() throws Exception {
        // due is one minute ahead. Record 1 is a minute past due, x has a non-numeric id, 2 has a
        // non-numeric time, and 3 lacks the activity field, so all four must be skipped and only
        // id 4 rearmed, at exactly due.
        long due = System.currentTimeMillis() + 60000;
        String rest = "|t|m|app_icon|app_icon|" + ACTIVITY + "::";
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("Notification",
                "1|" + (due - 120000) + rest
                + "x|" + due + rest
                + "2|soon" + rest
                + "3|" + due + "|t|m|app_icon|app_icon::"
                + "4|" + due + rest).commit();

        List<ScheduledAlarm> rearmed = boot(1);
        assertEquals(1, rearmed.size());
        assertEquals(4, shadowOf(rearmed.get(0).operation).getRequestCode());
        assertEquals(due, rearmed.get(0).triggerAtTime);
    }

    @Test
    public void cancelRemovesThatAlarmAndOnlyItsRecord() throws Exception {
        schedule(7, "app_icon");
        schedule(8, "app_icon");
        // Cancelling 7 must drop its alarm and its record but keep 8's; the later boot checks that
        // 7's record is not rearmed.
        UnityNotification.CancelNotification(7);

        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm left = alarms.getScheduledAlarms().get(0);
        assertEquals(8, shadowOf(left.operation).getRequestCode());
        assertTrue(stored().startsWith("8|"));

        alarmManager.cancel(left.operation); // a reboot drops every alarm
        List<ScheduledAlarm> rearmed = boot(1);
        assertEquals(1, rearmed.size());
        assertEquals(8, shadowOf(rearmed.get(0).operation).getRequestCode());
    }

    @Test
    public void confirmOkSendsToUnityAndAnEmptyTitleStaysUnset() {
        // Empty title: the dialog is expected to show no title.
        UnityNotification.ShowConfirm("", "Sure?", "No", "Yes", "Game", "OnConfirm", "ok");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(TextUtils.isEmpty(shadowOf(dialog).getTitle()));
        assertEquals("Sure?", shadowOf(dialog).getMessage());

        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // UnityPlayer.UnitySendMessage logs object.method(arg), so Game, OnConfirm and ok arrive
        // as Game.OnConfirm(ok).
        assertEquals(List.of("Game.OnConfirm(ok)"), unityMessages());
    }

    @Test
    public void confirmCancelSendsNothing() {
        UnityNotification.ShowConfirm("Quit", "Sure?", "No", "Yes", "Game", "OnConfirm", "ok");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit", shadowOf(dialog).getTitle());

        // The negative button closes the dialog and must send nothing to Unity.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void alertOkSendsToUnity() {
        UnityNotification.ShowAlert("Done", "Level cleared", "OK", "Game", "OnAlert", "closed");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("Game.OnAlert(closed)"), unityMessages());
    }

    private void schedule(int id, String largeIcon) {
        // Schedules the id one minute ahead with title "Title id" and message "Message id", the
        // values the notification tests check; only the large icon varies.
        UnityNotification.SetNotification(id, 60000, "Title " + id, "Message " + id, "app_icon", largeIcon, ACTIVITY);
    }

    private String stored() {
        // Returns null when nothing has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("Notification", null);
    }

    /** Sends each scheduled alarm's broadcast, as Android does when it is due. */
    private void fireAlarms() throws PendingIntent.CanceledException {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarm.operation.send();
        }
        // Idling delivers the broadcasts just sent, so the notifications exist once this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends BOOT_COMPLETED and waits for the receiver's thread to arm the expected alarms. */
    private List<ScheduledAlarm> boot(int expected) throws InterruptedException {
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling runs the receiver's onReceive; the alarms can appear only afterwards, hence the
        // polling.
        shadowOf(Looper.getMainLooper()).idle();
        long deadline = System.currentTimeMillis() + 5000;
        // Gives up after 5 seconds and returns whatever is armed, so a shortfall shows up as a
        // failed assertion instead of a hang.
        while (alarms.getScheduledAlarms().size() < expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        List<ScheduledAlarm> armed = new ArrayList<>(alarms.getScheduledAlarms());
        // Sorting by request code lets index i be matched to the i-th stored record whatever order
        // the alarms were armed in.
        armed.sort((a, b) -> shadowOf(a.operation).getRequestCode() - shadowOf(b.operation).getRequestCode());
        return armed;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Click handlers may post to the main looper, and idling runs them before the messages are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Lines under the tag Unity are what UnityPlayer.UnitySendMessage writes, in the order
        // they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
