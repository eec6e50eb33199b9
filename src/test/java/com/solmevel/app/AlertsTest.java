package com.solmevel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSmsManager;

/** Hearing alarms, SMS alerts and team updates, set through the page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
  Main main;
  Main.Bridge bridge;
  SharedPreferences prefs;
  ShadowNotificationManager notes;
  ShadowAlarmManager alarms;
  long now;

  @Before public void start() {
    main = Robolectric.buildActivity(Main.class).setup().get();
    WebView web = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    bridge = (Main.Bridge) shadowOf(web).getJavascriptInterface("Native");
    prefs = Alerts.prefs(main);
    notes = shadowOf(main.getSystemService(NotificationManager.class));
    alarms = shadowOf(main.getSystemService(AlarmManager.class));
    now = System.currentTimeMillis();
  }

  static String text(Notification n) {
    return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  @Test public void alarmsShowDueKeepFutureDropOld() throws Exception {
    long due = now - 3600000, future = now + 1000, old = now - 13 * 3600000;
    bridge.setAlarms(new JSONArray().put(new JSONObject().put("at", due).put("title", "Due").put("body", "b1"))
        .put(new JSONObject().put("at", future).put("title", "Future").put("body", "b2"))
        .put(new JSONObject().put("at", old).put("title", "Old").put("body", "b3")).toString());
    assertEquals("Due", notes.getNotification((int) (due / 60000)).extras.getString(Notification.EXTRA_TITLE));
    assertEquals(1, notes.size());
    JSONArray kept = new JSONArray(prefs.getString("list", ""));
    assertEquals(1, kept.length());
    assertEquals(future, kept.getJSONObject(0).getLong("at"));
    assertEquals(future, alarms.getNextScheduledAlarm().getTriggerAtMs());

    // The wake-up's pass shows the item that has come due and disarms.
    Thread.sleep(future - System.currentTimeMillis() + 100);
    new Alerts().onReceive(main, new Intent(main, Alerts.class));
    assertEquals("b2", text(notes.getNotification((int) (future / 60000))));
    assertEquals("[]", prefs.getString("list", ""));
    assertNull(alarms.peekNextScheduledAlarm());
  }

  @Test public void smsGoesOutOnceWhenOnAndAllowed() throws Exception {
    String ids = new JSONArray().put(new JSONObject().put("id", "c1").put("at", now - 60000).put("to", "01711"))
        .put(new JSONObject().put("id", "c2").put("at", now + 1000).put("to", "01822")).toString();
    bridge.setSms(true, ids, "Hearing tomorrow", false);  // not allowed yet
    ShadowSmsManager sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId()));
    assertNull(sms.getLastSentMultipartTextMessageParams());

    shadowOf(main.getApplication()).grantPermissions("android.permission.SEND_SMS");
    bridge.setSms(false, ids, "Hearing tomorrow", false);
    assertNull(sms.getLastSentMultipartTextMessageParams());

    bridge.setSms(true, ids, "Hearing tomorrow", false);
    ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
    assertEquals("01711", sent.getDestinationAddress());
    assertEquals("Hearing tomorrow", String.join("", sent.getParts()));
    assertTrue(new JSONObject(bridge.smsLog()).getLong("c1") >= now);
    assertEquals("01711", text(notes.getNotification(8)));
    assertEquals(now + 1000, alarms.getNextScheduledAlarm().getTriggerAtMs());

    // Sent is sent: the page hands the same list again after each change.
    sms.clearLastSentMultipartTextMessageParams();
    bridge.setSms(true, ids, "Hearing tomorrow", true);
    assertNull(sms.getLastSentMultipartTextMessageParams());

    // The receiver's pass sends the next one when it comes due, with details hidden.
    Thread.sleep(now + 1100 - System.currentTimeMillis());
    new Alerts().onReceive(main, new Intent(main, Alerts.class));
    assertEquals("01822", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
    assertFalse(text(notes.getNotification(8)).contains("01822"));
  }

  @Test public void setPollLinksKeepsWatermarkAndUnlinks() {
    JobScheduler js = main.getSystemService(JobScheduler.class);
    bridge.setPoll("http://127.0.0.1:1", "tok", 500, true, true);
    assertEquals(15 * 60000, js.getPendingJob(Alerts.JOB).getIntervalMillis());
    bridge.setPoll("http://127.0.0.1:1", "tok", 100, false, true);
    assertEquals(500, prefs.getLong("act", 0));
    bridge.setPoll("http://127.0.0.1:1", "new", 100, false, false);
    assertEquals(100, prefs.getLong("act", 0));
    assertNull(js.getPendingJob(Alerts.JOB));
    bridge.setPoll("http://127.0.0.1:1", "new", 100, true, true);
    bridge.setPoll("", "new", 0, false, true);
    assertNull(js.getPendingJob(Alerts.JOB));
    assertFalse(prefs.contains("token") || prefs.contains("server") || prefs.contains("act"));
    assertTrue(prefs.getBoolean("hide", false));
  }

  /** Runs the Poll job as JobScheduler would and waits for it to finish. */
  void poll() throws Exception {
    Poll p = Robolectric.buildService(Poll.class).create().get();
    p.onStartJob(null);
    for (int i = 0; i < 200 && !shadowOf(p).getIsJobFinished(); i++) Thread.sleep(50);
    assertTrue(shadowOf(p).getIsJobFinished());
  }

  @Test public void pollBringsTeamUpdatesFromTheServer() throws Exception {
    File acts = File.createTempFile("acts", ".tsv");
    Files.writeString(acts.toPath(), "1\tRina\tCase A\tFiled\n2\tKarim\tCase B\tAdjourned\n");
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TeamServer.java",
        "" + port, "sek", acts.getPath()).inheritIO().start();
    try {
      for (int i = 0; ; i++) {
        try (Socket s = new Socket("127.0.0.1", port)) {
          break;
        } catch (java.io.IOException e) {
          if (i > 300) throw e;
          Thread.sleep(100);
        }
      }
      String url = "http://127.0.0.1:" + port;
      bridge.setPoll(url, "wrong", 0, false, true);
      poll();
      assertEquals(0, prefs.getLong("act", -1));
      assertNull(notes.getNotification(Alerts.TEAM_ID));

      bridge.setPoll(url, "sek", 0, false, true);
      poll();
      assertEquals(2, prefs.getLong("act", 0));
      assertEquals("Karim: Case B — Adjourned\nRina: Case A — Filed", text(notes.getNotification(Alerts.TEAM_ID)));

      main.getSystemService(NotificationManager.class).cancelAll();
      poll();
      assertNull(notes.getNotification(Alerts.TEAM_ID));

      Files.writeString(acts.toPath(), "3\tRina\tCase C\tNew date\n", java.nio.file.StandardOpenOption.APPEND);
      bridge.setPoll(url, "sek", 0, true, true);
      poll();
      assertEquals(3, prefs.getLong("act", 0));
      assertFalse(text(notes.getNotification(Alerts.TEAM_ID)).contains("Case C"));
    } finally {
      server.destroy();
    }
  }
}
