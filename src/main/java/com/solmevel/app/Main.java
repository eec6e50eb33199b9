/*
 * Runs the app as one activity whose WebView loads index.html from the bundled assets, served by
 * intercepting requests to a fixed https origin. Page script calls the Bridge object, exposed as
 * window.Native, to load and save the main JSON file and image blobs under the app's files
 * directory, open dial, mail, SMS, share, print and save-as screens, and pass alarm, polling and
 * SMS settings to Alerts and Sms. Results that arrive later are handed back by evaluating page
 * functions such as fileSaved, smsPerm, bioOk and toast. The fields picking, saveText and saveName
 * carry pending file-chooser and save requests from the call that starts the activity to
 * onActivityResult.
 */
package com.solmevel.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.AtomicFile;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** The whole app: one activity, a WebView over bundled assets served under an https origin, and a
 *  bridge. The data file is written synchronously and atomically. */
public class Main extends Activity {
  /**
   * The reserved .invalid domain never resolves, so every page request under it is answered from
   * the assets.
   */
  static final String ORIGIN = "https://app.solmevel.invalid";
  /**
   * Activity request codes; start treats 0 as a launch that expects no result.
   */
  private static final int PICK = 1, SAVE = 2;

  /**
   * printer holds the off-screen WebView that renders HTML for printing while it loads.
   */
  private WebView web, printer;
  /**
   * The WebView's file-chooser callback awaiting a result; it is answered once, with null when
   * nothing was picked.
   */
  private ValueCallback<Uri[]> picking;
  private String saveText, saveName;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    web = new WebView(this);
    web.setBackgroundColor(0xFFEEF2F0);
    setContentView(web);

    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setAllowFileAccess(false);
    web.getSettings().setAllowContentAccess(false);
    // Follow the system font scale, capped at 130%.
    int s = Math.round(getResources().getConfiguration().fontScale * 100);
    web.getSettings().setTextZoom(Math.min(130, s));
    web.addJavascriptInterface(new Bridge(), "Native");

    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
        Uri u = req.getUrl();
        if (!u.toString().startsWith(ORIGIN + "/")) return null;  // other origins load normally
        // Drops the leading slash, so "/index.html" opens "index.html" from the assets root;
        // anything not ending in .html or .css is served as JavaScript.
        String path = u.getPath().substring(1);
        // Local origin is served from the assets.
        String mime = path.endsWith(".html") ? "text/html" : path.endsWith(".css") ? "text/css" : "text/javascript";
        try {
          return new WebResourceResponse(mime, "utf-8", getAssets().open(path));
        } catch (IOException e) {
          // A missing asset returns an empty 404 rather than falling through to the network.
          return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0]));
        }
      }
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        // Returning true cancels every navigation in the main WebView; external links leave
        // through Bridge.open.
        return true;  // navigation away from the app is ignored
      }
      @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
        // After a renderer crash the activity is rebuilt, and true tells the WebView the app has
        // handled it.
        recreate();
        return true;
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // A chooser still waiting is answered with null first, so no callback is left open when a
        // new one starts.
        if (picking != null) picking.onReceiveValue(null);
        picking = cb;
        String[] accept = p.getAcceptTypes();
        Intent i = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(accept.length > 0 && accept[0].startsWith("image") ? "image/*" : "*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
        // Returning false tells the WebView no chooser was shown; start has already cleared
        // picking in that case.
        return start(i, PICK);
      }
    });

    web.loadUrl(ORIGIN + "/index.html");
  }

  /**
   * Code 0 uses startActivity, any other code expects a result in onActivityResult.
   */
  private boolean start(Intent i, int code) {
    try {
      if (code == 0) startActivity(i); else startActivityForResult(i, code);
      return true;
    } catch (RuntimeException e) {  // ActivityNotFound, but the intent can also be rejected harder
      if (code == PICK) picking = null;
      js("toast(t('এই কাজের অ্যাপ ফোনে নেই','No app on this phone can do that'))");
      return false;
    }
  }

  private void js(String code) {
    // evaluateJavascript has to run on the UI thread, while bridge calls arrive on a WebView
    // background thread.
    runOnUiThread(() -> web.evaluateJavascript(code, null));
  }

  /**
   * Several picked files arrive as ClipData and a single one as getData; a cancel or empty result
   * gives null, which the WebView reads as nothing picked.
   */
  @Override protected void onActivityResult(int code, int result, Intent data) {
    if (code == PICK && picking != null) {
      Uri[] out = null;
      if (result == RESULT_OK && data != null) {
        if (data.getClipData() != null) {
          out = new Uri[data.getClipData().getItemCount()];
          for (int i = 0; i < out.length; i++) out[i] = data.getClipData().getItemAt(i).getUri();
        } else if (data.getData() != null) out = new Uri[] { data.getData() };
      }
      picking.onReceiveValue(out);
      picking = null;
    } else if (code == SAVE && saveText != null) {
      boolean ok = false;
      if (result == RESULT_OK && data != null && data.getData() != null) {
        // "wt", not "w": truncate, so a longer existing file leaves no old tail behind.
        try {
          // The text is written only after the user has chosen a target in the save screen started
          // by saveFile.
          try (OutputStream o = getContentResolver().openOutputStream(data.getData(), "wt")) {
            o.write(saveText.getBytes(StandardCharsets.UTF_8));
          }
          ok = true;
        } catch (IOException | RuntimeException ignored) {}
      }
      // Cleared whether or not the write worked; the name is JSON-quoted so it forms a valid
      // script string literal.
      saveText = null;
      js("fileSaved(" + ok + "," + JSONObject.quote(saveName) + ")");
    }
  }

  @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
    // 8 is the request code used by askSms; the current permission state is re-read rather than
    // taken from the result array.
    if (code == 8) js("smsPerm(" + Sms.allowed(this) + ")");
  }

  @Override protected void onResume() {
    super.onResume();
    // Opening the app clears the team-update notification.
    getSystemService(NotificationManager.class).cancel(Alerts.TEAM_ID);
  }

  @Override public void onBackPressed() {
    // Let the page handle back first; if it doesn't, move the task to the background instead of finishing.
    web.evaluateJavascript("window.appBack?appBack():false", r -> {
      if (!"true".equals(r)) moveTaskToBack(true);
    });
  }

  // One file per blob key in the "img" directory. Keys that aren't a plain token are refused.
  private File blobFile(String id) {
    // Example: "a_b-1" passes, while "../x", an empty id or 41 characters throw
    // IllegalArgumentException back to the script caller.
    if (!id.matches("[\\w-]{1,40}")) throw new IllegalArgumentException();
    File dir = new File(getFilesDir(), "img");
    dir.mkdirs();
    return new File(dir, id);
  }

  /**
   * Returns null when the file does not exist yet, and throws IllegalStateException on any other
   * read error.
   */
  private static String read(File f) {
    try {
      return new String(new AtomicFile(f).readFully(), StandardCharsets.UTF_8);
    } catch (FileNotFoundException e) {
      return null;
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Writes to a new file and commits it only after sync; on failure failWrite drops the partial
   * data, the earlier content remains and false is returned.
   */
  private static boolean write(File f, String text) {
    AtomicFile af = new AtomicFile(f);
    FileOutputStream o = null;
    try {
      o = af.startWrite();
      o.write(text.getBytes(StandardCharsets.UTF_8));
      o.getFD().sync();  // flush to disk before committing
      af.finishWrite(o);
      return true;
    } catch (IOException e) {
      if (o != null) af.failWrite(o);
      return false;
    }
  }

  /**
   * Methods run on a WebView background thread when script calls them; anything touching views or
   * starting activities is posted with runOnUiThread.
   */
  class Bridge {
    @JavascriptInterface public String load() {
      // Returns null before the first save.
      return read(new File(getFilesDir(), "ukil.json"));
    }

    @JavascriptInterface public boolean save(String json) {
      return write(new File(getFilesDir(), "ukil.json"), json);
    }

    @JavascriptInterface public String getBlob(String id) {
      return read(blobFile(id));
    }

    @JavascriptInterface public boolean putBlob(String id, String b64) {
      return write(blobFile(id), b64);
    }

    @JavascriptInterface public void delBlob(String id) {
      // Deletes the blob through AtomicFile so any backup file it keeps goes with it.
      new AtomicFile(blobFile(id)).delete();
    }

    @JavascriptInterface public void open(String uri) {
      Uri u = Uri.parse(uri);
      // String.valueOf turns a missing scheme into "null", which matches no branch, so such URIs
      // are ignored.
      String scheme = String.valueOf(u.getScheme());
      runOnUiThread(() -> {
        if (scheme.equals("tel")) start(new Intent(Intent.ACTION_DIAL, u), 0);
        else if (scheme.equals("https")) start(new Intent(Intent.ACTION_VIEW, u), 0);
        else if (scheme.equals("mailto")) start(new Intent(Intent.ACTION_SENDTO, u), 0);
        else if (scheme.equals("smsto")) {  // smsto:num?body=B
          // Example: "smsto:01700?body=Hi%20there" splits into "01700" and "Hi%20there", decoded
          // to "Hi there"; without "?body=" the body is empty.
          String[] p = u.getEncodedSchemeSpecificPart().split("\\?body=", 2);
          start(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + p[0]))
              .putExtra("sms_body", p.length > 1 ? Uri.decode(p[1]) : ""), 0);
        }
      });
    }

    @JavascriptInterface public void share(String text) {
      // A chooser lets the user pick the target app each time.
      runOnUiThread(() -> start(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
          .putExtra(Intent.EXTRA_TEXT, text), null), 0));
    }

    @JavascriptInterface public void saveFile(String name, String mime, String text) {
      runOnUiThread(() -> {
        // Stored before launching so onActivityResult can write the text once the user picks a
        // target.
        saveText = text;
        saveName = name;
        start(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mime).putExtra(Intent.EXTRA_TITLE, name), SAVE);
      });
    }

    @JavascriptInterface public void print(String title, String html) {
      runOnUiThread(() -> {
        printer = new WebView(Main.this);
        printer.setWebViewClient(new WebViewClient() {
          boolean done;
          @Override public void onPageFinished(WebView v, String url) {
            // onPageFinished can fire more than once for one load.
            if (done) return;  // print only once
            done = true;
            PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
            // Characters not allowed in file names become '-', so "A/B: C" names the document
            // "A-B- C"; A4 is the default paper size.
            pm.print(title, v.createPrintDocumentAdapter(
                title.replaceAll("[\\\\/:*?\"<>|]", "-")),
                new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
          }
        });
        // No base URL, so the HTML is rendered from the given string alone.
        printer.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
      });
    }

    /* ---- Real alarms ---------------------------------------------------- */

    @JavascriptInterface public void setAlarms(String json) {
      Alerts.setAlarms(getApplicationContext(), json);
    }

    /* ---- Team updates (polling) ------------------------------------------ */

    @JavascriptInterface public void setPoll(String server, String token, double act, boolean hide, boolean on) {
      // Script numbers arrive as double and are truncated to long.
      Alerts.setPoll(getApplicationContext(), server, token, (long) act, hide, on);
    }

    /* ---- SMS alerts ------------------------------------------------------ */

    @JavascriptInterface public void setSms(boolean on, String ids, String body, boolean hide) {
      Alerts.prefs(Main.this).edit().putBoolean("hideSms", hide).apply();
      // SMS sending is switched on only when the user asked for it and the permission is granted.
      Sms.set(getApplicationContext(), on && Sms.allowed(Main.this), ids, body);
    }

    @JavascriptInterface public String smsLog() {
      // Returns "{}" when nothing has been logged.
      return Alerts.prefs(Main.this).getString("smsLog", "{}");
    }

    @JavascriptInterface public boolean hasSms() {
      return Sms.allowed(Main.this);
    }

    @JavascriptInterface public void askSms() {
      runOnUiThread(() -> requestPermissions(new String[] { "android.permission.SEND_SMS" }, 8));
    }

    @JavascriptInterface public void askNotify() {
      // Below API 33 no runtime notification permission exists.
      if (Build.VERSION.SDK_INT < 33 || checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) return;
      // Ask at most twice.
      SharedPreferences p = Alerts.prefs(Main.this);
      if (p.getInt("asked", 0) >= 2) return;
      // The counter rises before the prompt, so it counts requests made, not answers given.
      p.edit().putInt("asked", p.getInt("asked", 0) + 1).apply();
      runOnUiThread(() -> requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, 9));
    }

    @JavascriptInterface public boolean hasBio() {
      // Returns false below API 29, where BiometricManager is unavailable.
      return Build.VERSION.SDK_INT >= 29 && getSystemService(BiometricManager.class)
          .canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    @JavascriptInterface public void bio() {
      if (Build.VERSION.SDK_INT < 29) return;
      // The negative button only dismisses the prompt; the page hears back only through bioOk on
      // success, and failure or cancel sends nothing.
      runOnUiThread(() -> new BiometricPrompt.Builder(Main.this)
          .setTitle("উকিল ডায়েরি")
          .setNegativeButton("পিন দিয়ে খুলুন", getMainExecutor(), (d, w) -> {})
          .build()
          .authenticate(new CancellationSignal(), getMainExecutor(),
              new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                  js("bioOk()");
                }
              }));
    }
  }
}
