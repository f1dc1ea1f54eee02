/*
 * Starts WorkerActivity under Robolectric as Android would, either from the launcher intent or,
 * when the link property is set, from a browsable VIEW intent pinned to whichever activity the
 * package manager resolves for it. After full setup it reads the URL the WebView last loaded. It
 * then passes that URL, wrapped as a synthetic GET request, to the WebView client's request
 * interception and prints the MIME type and byte count it serves. WorkerActivityTest reuses the
 * two static helpers, webView and request.
 */
package ai.quavalix.worker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does, with Robolectric as the host: the launcher's intent, or,
 * with -Dlink=URI, the VIEW intent that a tapped link resolves to. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        String link = System.getProperty("link");
        Intent intent;
        if (link == null || link.isEmpty()) {
            // Returns the manifest's launcher intent for the package, so this path opens the page
            // with no link at all.
            intent = packages.getLaunchIntentForPackage("ai.quavalix.worker");
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            // Setting the resolved component makes the intent explicit for buildActivity; a link
            // no activity accepts makes resolveActivity return null and ends the run with an
            // exception.
            intent.setComponent(packages.resolveActivity(intent, 0).getComponentInfo()
                    .getComponentName());
        }
        // setup() runs create through resume, so the activity has already issued its first load
        // before the shadow is read.
        WorkerActivity activity = Robolectric.buildActivity(WorkerActivity.class, intent)
                .setup().get();
        WebView web = webView(activity);
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("loaded: " + url);
        WebResourceResponse page = shadowOf(web).getWebViewClient()
                .shouldInterceptRequest(web, request(url));
        System.out.println("served: " + page.getMimeType() + ", "
                + page.getData().readAllBytes().length + " bytes");
    }

    // The WebView is the only child of the activity's own content view.
    static WebView webView(Activity activity) {
        // Walks content view, then its first child, then that child's first child; a different
        // layout nesting makes one of the casts fail.
        return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
    }

    // A page's GET request for url, as the WebView hands it to its client.
    static WebResourceRequest request(String url) {
        // Only the members a client may query are answered: a main-frame GET with no headers, no
        // gesture and no redirect.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
