package com.solmevel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
  ActivityController<Main> ctl;
  Main main;
  WebView web;
  ShadowWebView sweb;
  Main.Bridge bridge;

  @Before public void start() {
    ctl = Robolectric.buildActivity(Main.class).setup();
    main = ctl.get();
    web = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    sweb = shadowOf(web);
    bridge = (Main.Bridge) sweb.getJavascriptInterface("Native");
  }

  static WebResourceRequest req(String url) {
    return (WebResourceRequest) Proxy.newProxyInstance(MainTest.class.getClassLoader(),
        new Class<?>[] { WebResourceRequest.class }, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : null);
  }

  @Test public void startServesThePageThatCallsTheWholeBridge() throws Exception {
    Intent launch = main.getPackageManager().getLaunchIntentForPackage("com.solmevel.app");
    assertEquals(Main.class.getName(), launch.getComponent().getClassName());
    assertEquals(Main.ORIGIN + "/index.html", sweb.getLastLoadedUrl());
    WebResourceResponse r = sweb.getWebViewClient().shouldInterceptRequest(web, req(Main.ORIGIN + "/index.html"));
    assertEquals("text/html", r.getMimeType());
    String page = new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    for (String f : new String[] { "toast(text)", "t(bn, en)", "fileSaved(ok, name)", "smsPerm(ok)", "bioOk()", "appBack()" })
      assertTrue(f, page.contains("function " + f));
    for (Method m : Main.Bridge.class.getDeclaredMethods())
      if (m.isAnnotationPresent(JavascriptInterface.class)) assertTrue(m.getName(), page.contains("Native." + m.getName() + "("));
  }

  @Test public void clientKeepsTheWebViewOnTheAssets() throws Exception {
    WebViewClient c = sweb.getWebViewClient();
    WebResourceResponse r = c.shouldInterceptRequest(web, req(Main.ORIGIN + "/nope.js"));
    assertEquals(404, r.getStatusCode());
    assertEquals(0, r.getData().available());
    assertNull(c.shouldInterceptRequest(web, req("https://example.org/index.html")));
    assertTrue(c.shouldOverrideUrlLoading(web, req("https://example.org/")));
    assertTrue(c.onRenderProcessGone(web, null));
  }

  @Test public void dataAndBlobsRoundTrip() {
    assertNull(bridge.load());
    assertTrue(bridge.save("{\"cases\":[]}"));
    assertEquals("{\"cases\":[]}", bridge.load());
    assertTrue(bridge.putBlob("a_b-1", "data:x"));
    assertEquals("data:x", bridge.getBlob("a_b-1"));
    bridge.delBlob("a_b-1");
    assertNull(bridge.getBlob("a_b-1"));
    for (String bad : new String[] { "../x", "", "a".repeat(41) })
      assertThrows(IllegalArgumentException.class, () -> bridge.putBlob(bad, "x"));
  }

  @Test public void openHandsEachSchemeToItsApp() {
    ShadowActivity s = shadowOf(main);
    bridge.open("tel:01700");
    assertEquals(Intent.ACTION_DIAL, s.getNextStartedActivity().getAction());
    bridge.open("https://example.org");
    assertEquals(Intent.ACTION_VIEW, s.getNextStartedActivity().getAction());
    bridge.open("mailto:a@b.c");
    assertEquals(Intent.ACTION_SENDTO, s.getNextStartedActivity().getAction());
    bridge.open("smsto:01700?body=Hi%20there");
    Intent i = s.getNextStartedActivity();
    assertEquals("smsto:01700", i.getDataString());
    assertEquals("Hi there", i.getStringExtra("sms_body"));
    bridge.open("ftp://x");
    bridge.open("nothing");
    assertNull(s.getNextStartedActivity());
    shadowOf(main.getApplication()).checkActivities(true);
    bridge.open("tel:01700");
    assertTrue(sweb.getLastEvaluatedJavascript().startsWith("toast(t("));
  }

  @Test public void saveFileWritesTheTextWhereTheUserChose() {
    bridge.saveFile("b.json", "application/json", "{\"a\":1}");
    ShadowActivity.IntentForResult f = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, f.intent.getAction());
    Uri u = Uri.parse("content://docs/b.json");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    shadowOf(main.getContentResolver()).registerOutputStream(u, out);
    shadowOf(main).receiveResult(f.intent, Activity.RESULT_OK, new Intent().setData(u));
    assertEquals("{\"a\":1}", out.toString());
    assertEquals("fileSaved(true,\"b.json\")", sweb.getLastEvaluatedJavascript());
    bridge.saveFile("c.json", "application/json", "x");
    shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals("fileSaved(false,\"c.json\")", sweb.getLastEvaluatedJavascript());
  }

  @Test public void pickedFilesReachThePage() {
    Uri[][] got = new Uri[1][];
    ValueCallback<Uri[]> cb = v -> got[0] = v;
    assertTrue(sweb.getWebChromeClient().onShowFileChooser(web, cb, new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
      @Override public String[] getAcceptTypes() { return new String[] { "image/*" }; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    }));
    Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals("image/*", i.getType());
    assertTrue(i.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    ClipData two = ClipData.newRawUri("", Uri.parse("content://a/1"));
    two.addItem(new ClipData.Item(Uri.parse("content://a/2")));
    Intent picked = new Intent();
    picked.setClipData(two);
    shadowOf(main).receiveResult(i, Activity.RESULT_OK, picked);
    assertEquals(2, got[0].length);
    assertEquals("content://a/2", got[0][1].toString());
  }

  @Test public void permissionsAreAskedForAndReported() {
    bridge.askNotify();
    assertEquals(9, shadowOf(main).getLastRequestedPermission().requestCode);
    bridge.askNotify();
    bridge.askNotify();
    assertEquals(2, Alerts.prefs(main).getInt("asked", 0));
    main.onRequestPermissionsResult(8, new String[0], new int[0]);
    assertEquals("smsPerm(false)", sweb.getLastEvaluatedJavascript());
    shadowOf(main.getApplication()).grantPermissions("android.permission.SEND_SMS");
    main.onRequestPermissionsResult(8, new String[0], new int[0]);
    assertEquals("smsPerm(true)", sweb.getLastEvaluatedJavascript());
    assertTrue(bridge.hasSms());
  }

  @Test public void fingerprintUnlocksThePage() {
    ShadowBiometricManager bm = Shadow.extract(main.getSystemService(BiometricManager.class));
    bm.setCanAuthenticate(false);
    assertFalse(bridge.hasBio());
    bm.setCanAuthenticate(true);
    assertTrue(bridge.hasBio());
    bridge.bio();
    ShadowBiometricPrompt.cancelCurrentSession();
    shadowOf(Looper.getMainLooper()).idle();
    assertNotEquals("bioOk()", sweb.getLastEvaluatedJavascript());
    bridge.bio();
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("bioOk()", sweb.getLastEvaluatedJavascript());
  }

  @Test public void backGoesToThePageFirst() {
    main.onBackPressed();
    assertEquals("window.appBack?appBack():false", sweb.getLastEvaluatedJavascript());
    sweb.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(shadowOf(main).isTaskMovedToBack());
    sweb.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(shadowOf(main).isTaskMovedToBack());
  }

  @Test public void openingTheAppClearsTheTeamNotification() {
    Alerts.show(main, "team", "team", Alerts.TEAM_ID, "t", "x");
    NotificationManager nm = main.getSystemService(NotificationManager.class);
    assertNotNull(shadowOf(nm).getNotification(Alerts.TEAM_ID));
    ctl.pause().resume();
    assertNull(shadowOf(nm).getNotification(Alerts.TEAM_ID));
  }
}
