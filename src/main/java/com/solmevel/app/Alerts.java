/*
 * Keeps a JSON list of alarm objects (each with "at" in epoch milliseconds, "title" and "body") in
 * the private "alerts" preferences, and posts high-importance notifications for them. next() shows
 * items that have come due, keeps only future ones and arms one wake-up broadcast to this receiver
 * at the soonest "at"; onReceive repeats that pass when the alarm fires. The same preferences also
 * hold the polling server, token, "act" watermark and "hide" flag written by setPoll and read by
 * Poll. The static synchronized methods lock Alerts.class, the same lock Poll takes around its
 * watermark update.
 */
package com.solmevel.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Alarms → "hearing" notifications. Notifications are keyed by the event's minute, so
 *  re-posting updates in place. */
public class Alerts extends BroadcastReceiver {
  /**
   * TEAM_ID is the fixed id of the team-update notification, which Main cancels on resume; JOB is
   * the JobScheduler id of the Poll job.
   */
  static final int TEAM_ID = 7, JOB = 1;

  /**
   * One preferences file shared by alarms, polling, SMS settings, the SMS log and the
   * notification-permission ask counter.
   */
  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("alerts", Context.MODE_PRIVATE);
  }

  /**
   * Replaces the whole list and runs next at once, so items already due are shown now and the
   * wake-up follows the new list.
   */
  static synchronized void setAlarms(Context c, String json) {
    prefs(c).edit().putString("list", json).apply();
    next(c);
  }

  /**
   * Each pass rewrites the stored list to its future items only, so a due item leaves the list
   * after it is handled.
   */
  static synchronized void next(Context c) {
    try {
      JSONArray all = new JSONArray(prefs(c).getString("list", "[]"));
      JSONArray future = new JSONArray();
      long now = System.currentTimeMillis(), soonest = Long.MAX_VALUE;
      for (int i = 0; i < all.length(); i++) {
        JSONObject a = all.getJSONObject(i);
        long at = a.getLong("at");
        // Example: at 10:00, an item for 09:30 is shown, while one from 13 hours ago is dropped
        // without a notification.
        if (at > now) {
          future.put(a);
          soonest = Math.min(soonest, at);
        } else if (at > now - 12 * 3600000L)
          show(c, "hearing", "হিয়ারিং অ্যালার্ম", (int) (at / 60000), a.getString("title"), a.getString("body"));
      }
      prefs(c).edit().putString("list", future.toString()).apply();
      AlarmManager am = c.getSystemService(AlarmManager.class);
      // Request code 0 and a plain intent give the same PendingIntent on every call, so each call
      // replaces or cancels the one pending alarm rather than adding another.
      PendingIntent pi = PendingIntent.getBroadcast(c, 0, new Intent(c, Alerts.class),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // With no future items the pending wake-up is cancelled.
      if (soonest == Long.MAX_VALUE) am.cancel(pi);
      // Inexact alarm that may still fire while the device is idle.
      else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, soonest, pi);
    } catch (JSONException e) {
      // A malformed list or an item without "at", "title" or "body" aborts the pass before the
      // list is rewritten.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Runs the alarm pass first, then Sms.next.
   */
  @Override public void onReceive(Context c, Intent i) {
    next(c);
    Sms.next(c);
  }

  /**
   * Creating a channel whose id already exists does not make a second one, so calling this for
   * every notification is harmless. Tapping opens Main and dismisses the notification; private
   * visibility hides its text on a secure lock screen.
   */
  static void show(Context c, String channel, String name, int id, String title, String text) {
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    nm.createNotificationChannel(new NotificationChannel(channel, name, NotificationManager.IMPORTANCE_HIGH));
    PendingIntent open = PendingIntent.getActivity(c, 0, new Intent(c, Main.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE);
    nm.notify(id, new Notification.Builder(c, channel)
        .setSmallIcon(R.drawable.ic_note).setColor(0xFF0F4C3A)
        .setContentTitle(title).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
        .setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(open).setAutoCancel(true).build());
  }

  /** Team-update polling. Stores the credentials in prefs and schedules or cancels the job. */
  static synchronized void setPoll(Context c, String server, String token, long act, boolean hide, boolean on) {
    // Read before any change so an unchanged token can keep its stored watermark.
    SharedPreferences p = prefs(c);
    JobScheduler js = c.getSystemService(JobScheduler.class);
    // An empty server or token unlinks: server, token and watermark are removed, the "hide" flag
    // is kept, and the job is cancelled.
    if (server.isEmpty() || token.isEmpty()) {
      p.edit().remove("server").remove("token").remove("act").apply();
      js.cancel(JOB);
      return;
    }
    // Only carry forward the stored watermark if the token is unchanged.
    if (token.equals(p.getString("token", ""))) act = Math.max(act, p.getLong("act", 0));
    p.edit().putString("server", server).putString("token", token).putLong("act", act).putBoolean("hide", hide).apply();
    // The job is scheduled only when none is pending, so repeated calls do not reset its period;
    // 15 minutes is the shortest periodic interval JobScheduler allows.
    if (!on) js.cancel(JOB);
    else if (js.getPendingJob(JOB) == null) js.schedule(new JobInfo.Builder(JOB, new ComponentName(c, Poll.class))
        .setPeriodic(15 * 60000).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).build());
  }
}
