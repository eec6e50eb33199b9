/*
 * Sends the SMS alerts that Bridge.setSms switches on. The "alerts" preferences hold the "sms" flag,
 * a JSON list "smsIds" of {"id": case id, "at": epoch milliseconds to send, "to": phone number} and
 * the message "smsBody". next() works like Alerts.next: due items are sent, future ones kept and one
 * wake-up to the Alerts receiver is armed at the soonest "at"; Alerts.onReceive calls next again.
 * The "smsLog" object maps each case id to the time its SMS went out, so an item is sent once.
 */
package com.solmevel.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** SMS alerts to clients before their hearings. */
public class Sms {
  static boolean allowed(Context c) {
    return c.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Replaces the settings and runs next at once.
   */
  static synchronized void set(Context c, boolean on, String ids, String body) {
    Alerts.prefs(c).edit().putBoolean("sms", on).putString("smsIds", ids).putString("smsBody", body).apply();
    next(c);
  }

  static synchronized void next(Context c) {
    SharedPreferences p = Alerts.prefs(c);
    AlarmManager am = c.getSystemService(AlarmManager.class);
    // Request code 1 keeps this wake-up apart from the alarm one, which uses 0.
    PendingIntent pi = PendingIntent.getBroadcast(c, 1, new Intent(c, Alerts.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    if (!p.getBoolean("sms", false) || !allowed(c)) {
      am.cancel(pi);
      return;
    }
    try {
      JSONArray all = new JSONArray(p.getString("smsIds", "[]"));
      JSONArray future = new JSONArray();
      JSONObject log = new JSONObject(p.getString("smsLog", "{}"));
      String body = p.getString("smsBody", "");
      StringBuilder sent = new StringBuilder();
      long now = System.currentTimeMillis(), soonest = Long.MAX_VALUE;
      for (int i = 0; i < all.length(); i++) {
        JSONObject a = all.getJSONObject(i);
        long at = a.getLong("at");
        String id = a.getString("id"), to = a.getString("to");
        if (at > now) {
          future.put(a);
          soonest = Math.min(soonest, at);
        } else if (at > now - 12 * 3600000L && log.optLong(id, 0) < at) {
          // The default SMS subscription's manager; the text is split into parts, so a Bengali
          // message over one SMS's length still goes out whole.
          SmsManager sm = SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId());
          sm.sendMultipartTextMessage(to, null, sm.divideMessage(body), null, null);
          log.put(id, now);
          sent.append(sent.length() > 0 ? ", " : "").append(to);
        }
      }
      p.edit().putString("smsIds", future.toString()).putString("smsLog", log.toString()).apply();
      if (soonest == Long.MAX_VALUE) am.cancel(pi);
      else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, soonest, pi);
      // Id 8 is this pass's notification, apart from the team one (7) and the hearings' minutes.
      if (sent.length() > 0) Alerts.show(c, "sms", "এসএমএস অ্যালার্ট", 8, "এসএমএস পাঠানো হয়েছে",
          p.getBoolean("hideSms", false) ? "বিস্তারিত দেখতে অ্যাপ খুলুন" : sent.toString());
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
