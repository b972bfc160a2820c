/*
 * Lets Unity game code schedule, cancel and show local notifications and open native dialogs on
 * Android. SetNotification arms an RTC_WAKEUP alarm whose PendingIntent targets this same
 * receiver, and it appends a record to the "Notification" string in the default shared
 * preferences. CancelNotification cancels the alarm with the same request code and drops that id's
 * records. onReceive has two paths: after a boot it re-arms the stored records that are still in
 * the future, and otherwise it posts a notification built from the fired intent's extras. The
 * dialog helpers report the positive button back to a Unity object through UnitySendMessage.
 */
package com.common.utilities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * The class is both the alarm target and the boot handler. The static methods take their context
 * from UnityPlayer.currentActivity, so they need a running Unity activity, because
 * getSystemService is called on it straight away.
 */
public class UnityNotification extends BroadcastReceiver {

    /**
     * Schedules a broadcast to this receiver after milliseconds and records it so it can be
     * re-armed after reboot.
     */
    public static void SetNotification(int id, long milliseconds, String title, String message, String s_icon,String l_icon, String activity) {
        Activity c = UnityPlayer.currentActivity;

        AlarmManager am  = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
        Intent intent    = new Intent(c, UnityNotification.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("s_icon", s_icon);
        intent.putExtra("l_icon",  l_icon);
        intent.putExtra("activity",  activity);



        // The request code id identifies the alarm. A later call with the same id and an equal
        // intent replaces the earlier alarm, and FLAG_UPDATE_CURRENT swaps in the newest extras.
        PendingIntent pi = PendingIntent.getBroadcast(c,id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // milliseconds is a delay from now on the wall clock, so 60000 fires one minute later.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliseconds, pi);

        // Persist the schedule so it can be restored after a reboot
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        // The empty default lets the first call start a new list.
        String noti = prefs.getString("Notification", "");
        // Appends one record "id|triggerMillis|title|message|s_icon|l_icon|activity::", e.g. id 3
        // due at 1000 gives "3|1000|Hi|Play|s|l|com.x.A::". The absolute time is stored so the
        // boot path can compare it with the clock. Title and message are URI-encoded, so a "|" or
        // "::" in them cannot split the record.
        noti += id+"|"+(System.currentTimeMillis() + milliseconds)+"|"+Uri.encode(title)+"|"+Uri.encode(message)+"|"+s_icon+"|"+l_icon+"|"+activity+"::";
        editor.putString("Notification", noti);
        editor.apply();
    }

    /**
     * Intent matching ignores extras, so an intent with only the same component and request code
     * id finds the PendingIntent that SetNotification created. It also finds one re-armed at boot.
     */
    public static void CancelNotification(int id) {
        Activity c = UnityPlayer.currentActivity;

        AlarmManager am  = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
        Intent intent    = new Intent(c, UnityNotification.class);

        PendingIntent pi = PendingIntent.getBroadcast(c, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            // A failed cancel is printed, and the stored record is still removed below.
            am.cancel(pi);
        }catch(Exception e){
            e.printStackTrace();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        // Keeps the other ids' records, so they are still re-armed after a reboot.
        String noti = "";
        // The "|" in the prefix keeps near matches. Cancelling id 3 on "3|1000|...::31|2000|...::"
        // leaves "31|2000|...::". The check on an empty record skips the empty piece that split
        // returns for an empty string.
        for (String record : prefs.getString("Notification", "").split("::"))
            if (!record.isEmpty() && !record.startsWith(id + "|"))
                noti += record + "::";
        editor.putString("Notification", noti);
        editor.apply();
    }

    /**
     * Shows a two-button dialog. Cancel only dismisses it, and OK sends arg to the callback method
     * of the named Unity object. An empty title or message is left off the dialog.
     */
    public static void ShowConfirm(String title, String message, String cancelButton, String okButton, final String object, final String callback, final String arg){
        final Activity c = UnityPlayer.currentActivity;
        final AlertDialog.Builder builder = new AlertDialog.Builder(c)
                .setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UnityPlayer.UnitySendMessage(object, callback, arg);
                    }
                })
                .setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}
                });

        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);
        if (!TextUtils.isEmpty(message))
            builder.setMessage(message);

        // The builder is set up on the calling thread, but show() must run on the activity's UI
        // thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                builder.show();
            }
        });
    }

    /**
     * Shows a one-button dialog. The callback fires only when OK is pressed.
     */
    public static void ShowAlert(String title, String message, String okButton, final String object, final String callback, final String arg){

        final Activity c = UnityPlayer.currentActivity;
        final AlertDialog.Builder builder = new AlertDialog.Builder(c)
                .setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UnityPlayer.UnitySendMessage(object, callback, arg);
                    }
                });

        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);
        if (!TextUtils.isEmpty(message))
            builder.setMessage(message);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                builder.show();
            }
        });
    }

    /**
     * Notification channels exist only from API 26, so earlier versions return at once. The
     * channel id "default" must match the id given to the builder in onReceive. onReceive calls
     * this for every notification, and re-creating a channel that already exists keeps the
     * settings the user chose for it.
     */
    public void initChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("default",
                "Channel name",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Channel description");
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        if(intent == null) return;
        if(intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) ) {
            // Alarms are lost on reboot; re-schedule the stored ones that are still pending
            // goAsync keeps the process alive until the thread below calls finish().
            final PendingResult result = goAsync();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    String noti = prefs.getString("Notification", "");

                    // split drops trailing empty strings, so the final "::" adds no extra record.
                    String[] records = noti.split("::");

                    for (String record : records) {

                        if (record.trim().isEmpty())
                            continue;

                        // "|" must be escaped because split takes a regex. Trailing empty fields
                        // are also dropped. "3|1000|Hi|Play|s|l|" splits into 6 parts and fails
                        // the length check.
                        String[] notification_info = record.split("\\|");
                        if (notification_info.length >= 7) {
                            int id;
                            long millis;

                            try {
                                id = Integer.parseInt(notification_info[0]);
                                millis = Long.parseLong(notification_info[1]);
                            }catch (NumberFormatException e){
                                continue;
                            }
                            // Alarms that came due while the device was off are skipped, not
                            // posted late.
                            if(System.currentTimeMillis() > millis)
                                continue;
                            
                            if(notification_info[6].isEmpty())
                                continue;
                            

                            AlarmManager am  = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                            Intent intent    = new Intent(context, UnityNotification.class);

                            intent.putExtra("id", id);
                            // Decoding undoes the Uri.encode applied when the record was saved.
                            // The icon and activity fields were stored raw.
                            intent.putExtra("title", Uri.decode(notification_info[2]));
                            intent.putExtra("message", Uri.decode(notification_info[3]));
                            intent.putExtra("s_icon", notification_info[4]);
                            intent.putExtra("l_icon", notification_info[5]);
                            intent.putExtra("activity", notification_info[6]);

                            // Reusing id as the request code keeps the re-armed alarm reachable by
                            // CancelNotification.
                            PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            try {
                                am.set(AlarmManager.RTC_WAKEUP, millis, pi);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                    // The boot broadcast stays pending until this call, so it must come after the
                    // loop.
                    result.finish();
                }
            });
            thread.start();
            return;
        }

        // Without the boot action, the intent is a fired alarm carrying the extras set in
        // SetNotification or in the boot path.
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        int id                 = intent.getIntExtra("id", 0);
        String title           = intent.getStringExtra("title");
        String message         = intent.getStringExtra("message");
        String s_icon          = intent.getStringExtra("s_icon");
        String l_icon          = intent.getStringExtra("l_icon");
        // Neither scheduling path puts an app_icon extra. So when l_icon is empty, the return
        // below skips the notification.
        String app_icon        = intent.getStringExtra("app_icon");
        String activity        = intent.getStringExtra("activity");

        Log.d(context.getPackageName(),"Noti Title:"+title);

        if(l_icon.isEmpty()) {
            if(TextUtils.isEmpty(app_icon))
                return;
            l_icon = app_icon;
        }

        Class<?> activityClass = null;

        try {
            activityClass = Class.forName(activity);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        Intent notification_intent = new Intent(context, activityClass);
        // Request code id gives each notification its own tap intent, so notifications with
        // different ids do not overwrite each other's target.
        PendingIntent content_intent = PendingIntent.getActivity(context, id, notification_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Resources resources        = context.getResources();

        initChannels(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"default");
        // Below Lollipop, l_icon serves as the small icon and no large icon is set. From Lollipop
        // on, s_icon is the small icon and l_icon is decoded as the large bitmap. getIdentifier
        // returns 0 for a name it cannot find.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            builder.setSmallIcon(resources.getIdentifier(l_icon, "drawable", context.getPackageName())).setContentIntent(content_intent).setContentTitle(title).setContentText(message).setWhen(System.currentTimeMillis()).setAutoCancel(true);
        }else {
            builder.setSmallIcon(resources.getIdentifier(s_icon, "drawable", context.getPackageName())).setLargeIcon(BitmapFactory.decodeResource(context.getResources(),resources.getIdentifier(l_icon, "drawable", context.getPackageName()))).setContentIntent(content_intent).setContentTitle(title).setContentText(message).setWhen(System.currentTimeMillis()).setAutoCancel(true);
        }

        try {
            // Posting with an id already on screen replaces that notification. An
            // IllegalArgumentException here is printed and does not crash the receiver.
            nm.notify(id, builder.build());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

}
