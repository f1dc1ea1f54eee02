/*
 * Drives WorkerActivity through Robolectric shadows to check page loading, asset serving, link
 * routing, file choosing, dictation, saving, sharing, printing and the back key. A per-test
 * controller built from the launcher intent starts the activity, and some tests later call
 * newIntent or recreate on that same controller. Page actions go in through the JavaScript bridge,
 * called by reflection. Activities the code starts for a result are answered with receiveResult,
 * and the outcome is read back from the shadows' last loaded URL, last evaluated script, toasts
 * and a registered output stream. The helpers served and saveAs reuse Launch.webView and
 * Launch.request.
 */
package ai.quavalix.worker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkerActivityTest {
    private static final String PAGE = "https://appassets.androidplatform.net/index.html";
    /**
     * Custom-scheme guest link; the tests expect it to open the route #guest/hoteli/ followed by
     * the same id.
     */
    private static final String GUEST = "optidock-worker://gost/123e4567-e89b-12d3-a456-426614174000";

    /**
     * JUnit creates a new test instance per method, so each test gets a fresh controller; start()
     * is meant to run once per test, since recreate and newIntent act on this same controller.
     */
    private final ActivityController<WorkerActivity> controller =
            Robolectric.buildActivity(WorkerActivity.class, RuntimeEnvironment.getApplication()
                    .getPackageManager().getLaunchIntentForPackage("ai.quavalix.worker"));

    private WorkerActivity start() {
        return controller.setup().get();
    }

    private static ShadowWebView web(Activity activity) {
        return shadowOf(Launch.webView(activity));
    }

    // Calls a method of the page's bridge, the WebView's "WorkerDevice" interface.
    private static void bridge(Activity activity, String method, String... args) throws Exception {
        Object device = web(activity).getJavascriptInterface("WorkerDevice");
        // Every bridge method is looked up with one String parameter per argument, e.g.
        // saveExchange with two args resolves saveExchange(String, String); a wrong count throws
        // NoSuchMethodException.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        java.lang.reflect.Method call = device.getClass().getMethod(method, types);
        call.setAccessible(true);
        // The cast spreads args as the varargs list rather than passing the array as a single
        // argument.
        call.invoke(device, (Object[]) args);
    }

    // Answers the save dialog that the activity opened last with a new document; returns what
    // the activity wrote to it.
    private static byte[] saveAs(Activity activity, String title) {
        // Takes the oldest start-for-result not yet consumed, so calls must follow the order in
        // which the activity opened its dialogs.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        assertEquals(title, started.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://documents/" + title);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Routes the resolver's output stream for this URI into the buffer, so whatever the
        // activity writes after the result can be compared byte for byte.
        shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(target));
        assertEquals("Datoteka je sačuvana.", ShadowToast.getTextOfLatestToast());
        return written.toByteArray();
    }

    private static String served(Activity activity, String url) throws Exception {
        WebView view = Launch.webView(activity);
        WebResourceResponse response = web(activity).getWebViewClient()
                .shouldInterceptRequest(view, Launch.request(url));
        // The 404 check comes first because that response is not read for a body; otherwise the
        // result is the MIME type, a space, then the UTF-8 body, e.g. "text/javascript ...".
        return response.getStatusCode() == 404 ? "404" : response.getMimeType() + " "
                + new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void launcherOpensThePageAndServesTheAssets() throws Exception {
        WorkerActivity activity = start();
        assertEquals(PAGE, web(activity).getLastLoadedUrl());
        assertTrue(served(activity, "https://appassets.androidplatform.net/")
                .startsWith("text/html <!DOCTYPE html>"));
        assertTrue(served(activity, "https://appassets.androidplatform.net/js/app.mjs")
                .startsWith("text/javascript "));
        // A missing asset, a path containing "..", another host and plain http all yield a 404
        // response rather than null, so every URL passed in gets an answer from the client.
        assertEquals("404", served(activity, "https://appassets.androidplatform.net/none.js"));
        assertEquals("404", served(activity, "https://appassets.androidplatform.net/js/../index.html"));
        assertEquals("404", served(activity, "https://example.com/index.html"));
        assertEquals("404", served(activity, "http://appassets.androidplatform.net/index.html"));
    }

    @Test
    public void onlyTheAppsOriginLoads() {
        WorkerActivity activity = start();
        WebView view = Launch.webView(activity);
        // False lets the WebView navigate within PAGE itself; true means the client takes over any
        // other origin.
        assertFalse(web(activity).getWebViewClient()
                .shouldOverrideUrlLoading(view, Launch.request(PAGE + "#guest")));
        assertTrue(web(activity).getWebViewClient()
                .shouldOverrideUrlLoading(view, Launch.request("https://example.com/")));
    }

    @Test
    public void guestLinkOpensItsRouteAtStartAndWhileRunning() {
        String route = PAGE + "#guest/hoteli/123e4567-e89b-12d3-a456-426614174000";
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(GUEST));
        WorkerActivity linked = Robolectric.buildActivity(WorkerActivity.class, link).setup().get();
        assertEquals(route, web(linked).getLastLoadedUrl());

        WorkerActivity activity = start();
        // A trailing path segment and a short id both leave the loaded URL at PAGE, so only a
        // well-formed guest link changes the route.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(GUEST + "/x")));
        assertEquals(PAGE, web(activity).getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("optidock-worker://gost/1")));
        assertEquals(PAGE, web(activity).getLastLoadedUrl());
        // Delivered to the running activity, the same link now loads the route it loaded at
        // launch.
        controller.newIntent(link);
        assertEquals(route, web(activity).getLastLoadedUrl());
    }

    @Test
    public void pickedFileOrCancelReachesThePage() {
        WorkerActivity activity = start();
        List<Uri[]> answers = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"application/octet-stream"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            // Because createIntent returns null, the OPEN_DOCUMENT intent checked below must be
            // built by the activity from the mode and accept types.
            public Intent createIntent() { return null; }
        };
        ValueCallback<Uri[]> callback = answers::add;
        Uri picked = Uri.parse("content://documents/menu.odx");
        // First round answers OK with a picked URI, second cancels with no data; answers[0] and
        // answers[1] record them in that order.
        for (Intent answer : new Intent[]{new Intent().setData(picked), null}) {
            web(activity).getWebChromeClient().onShowFileChooser(
                    Launch.webView(activity), callback, params);
            Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.getAction());
            assertEquals("application/octet-stream", started.getType());
            shadowOf(activity).receiveResult(started,
                    answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
        }
        assertArrayEquals(new Uri[]{picked}, answers.get(0));
        // A cancel still answers the callback, with null.
        assertNull(answers.get(1));
    }

    @Test
    public void dictationReachesThePageOrSaysItIsMissing() throws Exception {
        WorkerActivity activity = start();
        bridge(activity, "dictate");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.getAction());
        assertEquals("sr-RS", started.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Of two candidates only the first reaches the page, its quotes escaped inside a
        // JavaScript string literal.
        ArrayList<String> results = new ArrayList<>(List.of("supa \"dana\"", "supa"));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        assertEquals("window.receiveSpeech(\"supa \\\"dana\\\"\")",
                web(activity).getLastEvaluatedJavascript());

        // From here an intent that no activity resolves cannot be started; with no recognizer
        // present, the second dictate ends in the "not available" toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge(activity, "dictate");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Diktiranje nije dostupno"));
    }

    @Test
    public void menuImageIsSavedAsDecodedOrRefused() throws Exception {
        WorkerActivity activity = start();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1};
        // NO_WRAP keeps line breaks out of the encoded string; the saved file must equal the
        // original bytes.
        bridge(activity, "saveMenu", Base64.encodeToString(png, Base64.NO_WRAP));
        assertArrayEquals(png, saveAs(activity, "Dnevni-meni.png"));

        bridge(activity, "saveMenu", "iVBORw0KG");
        assertEquals("Slika nije sačuvana.", ShadowToast.getTextOfLatestToast());
        // The refused payload shows its toast and opens no save dialog.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void printingReachesThePrintManager() throws Exception {
        WorkerActivity activity = start();
        bridge(activity, "printPage", "Dnevni meni");
        // Under Robolectric the only trace of a print request is a PrintManager log line that
        // names the android.software.print feature.
        assertTrue(ShadowLog.getLogsForTag("PrintManager").stream()
                .anyMatch(log -> log.msg.contains("android.software.print")));
    }

    @Test
    public void exchangeFileIsSavedUnderItsSlug() throws Exception {
        WorkerActivity activity = start();
        String document = "{\"menu\":\"Čorba\"}";
        bridge(activity, "saveExchange", "dnevni-meni", document);
        assertArrayEquals(document.getBytes(StandardCharsets.UTF_8),
                saveAs(activity, "OptiDock-dnevni-meni.odx"));

        // The capitalised slug starts no save dialog.
        bridge(activity, "saveExchange", "Meni", document);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void pairCodeIsSharedOnlyWithItsPrefix() throws Exception {
        WorkerActivity activity = start();
        // Only text carrying the "OD1." prefix is sent, as text/plain SEND wrapped in a chooser;
        // the bare payload starts nothing.
        bridge(activity, "sharePairCode", "OD1.eyJtZW51IjoiIn0=");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("OD1.eyJtZW51IjoiIn0=", send.getStringExtra(Intent.EXTRA_TEXT));

        bridge(activity, "sharePairCode", "eyJtZW51IjoiIn0=");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void brochureIsCopiedFromTheAssets() throws Exception {
        WorkerActivity activity = start();
        bridge(activity, "saveBrochure", "primeri-ru.pdf");
        // The saved bytes must equal the asset under promo/ with the same name; the second name
        // starts no dialog.
        assertArrayEquals(activity.getAssets().open("promo/primeri-ru.pdf").readAllBytes(),
                saveAs(activity, "primeri-ru.pdf"));

        bridge(activity, "saveBrochure", "cenovnik-sr.pdf");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void backClosesOnlyWhenThePageDoesNotTakeIt() {
        WorkerActivity activity = start();
        // Each back press makes the activity ask the page through appBack; "true" means the page
        // took it and the activity stays, "false" lets it finish.
        for (String answer : new String[]{"true", "false"}) {
            assertFalse(activity.isFinishing());
            // Both the down and up events are sent, as a real key press delivers them.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals("window.appBack ? window.appBack() : false",
                    web(activity).getLastEvaluatedJavascript());
            web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveAnsweredAfterRecreationCopiesTheRightFile() throws Exception {
        WorkerActivity activity = start();
        // The save is requested, then the activity is rebuilt before the dialog answers; the
        // rebuilt activity reloads PAGE and must still write the document that was requested.
        bridge(activity, "saveExchange", "dnevni-meni", "{\"menu\":\"supa\"}");
        WorkerActivity recreated = controller.recreate().get();
        assertEquals(PAGE, web(recreated).getLastLoadedUrl());
        assertEquals("{\"menu\":\"supa\"}", new String(
                saveAs(recreated, "OptiDock-dnevni-meni.odx"), StandardCharsets.UTF_8));
    }
}
