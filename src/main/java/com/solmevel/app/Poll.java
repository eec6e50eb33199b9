/*
 * Runs the periodic team-update check that Alerts.setPoll schedules, on a thread of its own since
 * the job callbacks run on the main thread. Each run posts the stored "act" watermark to the
 * server's peek endpoint with the stored bearer token, and stores the returned watermark when it
 * is higher. When the response counts new activity, one team notification lists it, or gives a
 * generic line when "hide" is set. The watermark update holds the Alerts.class lock that setPoll
 * also holds, so a token change made meanwhile is not overwritten.
 */
package com.solmevel.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Team-update polling: the device periodically asks the server for new activity. */
public class Poll extends JobService {
  /**
   * volatile so onStopJob, called on the main thread, sees the worker started in onStartJob.
   */
  private volatile Thread t;

  @Override public boolean onStartJob(JobParameters p) {
    t = new Thread(() -> {
      try { check(); } catch (IOException | JSONException ignore) {}
      // false means no retry; the periodic schedule still brings the next run.
      jobFinished(p, false);  // a failed check simply waits for the next one
    });
    t.start();
    // true tells JobScheduler the work goes on after this method returns.
    return true;
  }

  @Override public boolean onStopJob(JobParameters p) {
    // Returning false asks for no reschedule of a stopped run.
    if (t != null) t.interrupt();
    return false;
  }

  private void check() throws IOException, JSONException {
    SharedPreferences p = Alerts.prefs(this);
    String token = p.getString("token", null);
    // setPoll removes the token when unlinking.
    if (token == null) return;  // not linked

    // Request body is {"act": watermark}; the response must carry "act", "count" and "acts", or a
    // JSONException ends the run.
    JSONObject r = post(p, "peek", new JSONObject().put("act", p.getLong("act", 0)));

    synchronized (Alerts.class) {
      // A fetch that resolved after its token was replaced must not commit its watermark.
      if (!token.equals(p.getString("token", null))) return;
      // Example: stored 500 and a response of 500 stops here; a response of 520 stores 520 and
      // continues.
      if (r.getLong("act") <= p.getLong("act", 0)) return;  // server has nothing we haven't seen
      p.edit().putLong("act", r.getLong("act")).apply();
    }
    int n = r.getInt("count");
    // The new watermark is already stored by this point.
    if (n == 0) return;  // the watermark moves, nothing is shown

    StringBuilder body = new StringBuilder();
    JSONArray acts = r.getJSONArray("acts");
    for (int i = acts.length() - 1; i >= 0; i--) {  // walk the list from its end
      JSONObject a = acts.getJSONObject(i);
      body.append(body.length() > 0 ? "\n" : "")
          .append(a.getString("by")).append(": ").append(a.getString("title"))
          .append(" — ").append(a.getString("text"));
    }
    // The fixed id makes each update replace the previous team notification.
    Alerts.show(this, "team", "টিমের আপডেট", Alerts.TEAM_ID,
        "টিমের নতুন আপডেট (" + n + ")",
        p.getBoolean("hide", false) ? "বিস্তারিত দেখতে অ্যাপ খুলুন" : body.toString());
  }

  static JSONObject post(SharedPreferences p, String path, JSONObject body) throws IOException, JSONException {
    // The address is the stored server value followed by "/api/" and the path.
    HttpURLConnection c = (HttpURLConnection) new URL(p.getString("server", "") + "/api/" + path).openConnection();
    try {
      c.setConnectTimeout(20000);
      c.setReadTimeout(20000);
      // Redirects are not followed, so any 3xx reply fails the status check below as an
      // IOException.
      c.setInstanceFollowRedirects(false);
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json");
      c.setRequestProperty("Authorization", "Bearer " + p.getString("token", ""));
      c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
      if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      try (InputStream in = c.getInputStream()) {
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      }
      return new JSONObject(out.toString("UTF-8"));
    } finally {
      // Runs on success and on every exception path.
      c.disconnect();
    }
  }
}
