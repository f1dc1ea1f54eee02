/*
 * Hosts a web app bundled in the APK assets inside a full-screen WebView and serves it from one
 * fixed https origin by answering every request to that host from assets. The page calls back into
 * Java through the Device bridge to dictate speech, print, share a pairing code and export files.
 * Exports are either staged as files in the cache directory or read from assets, and exportAsset
 * records which source the next EXPORT result copies into the document the user picked. Results
 * from the file chooser, the save dialog and the recognizer all arrive in onActivityResult, where
 * the request code tells them apart. A deep link carrying a guest id opens the app at a guest
 * route, either on create or on a later intent.
 */
package ai.quavalix.worker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintManager;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

public class WorkerActivity extends Activity {
    /**
     * The interception in shouldInterceptRequest answers every https request to this host, either
     * from assets or with a 404, so this origin never reaches the network.
     */
    private static final String HOST = "appassets.androidplatform.net";
    private static final String ORIGIN = "https://" + HOST;
    /**
     * Request codes only need to differ from one another, so that onActivityResult can tell which
     * started activity is answering.
     */
    private static final int PICK = 12;
    private static final int EXPORT = 13;
    private static final int SPEECH = 14;

    private WebView view;
    /**
     * Pending WebView file-chooser callback. It is held until onActivityResult answers it, until a
     * newer chooser replaces it, or until onDestroy answers it with null.
     */
    private ValueCallback<Uri[]> fileResult;
    /**
     * Names what the next EXPORT result copies: the two cache file names select the staged files,
     * and any other value is opened as an asset path. It is kept in the saved state because the
     * save dialog can outlive this activity instance.
     */
    private String exportAsset;

    /**
     * Staged exports live at fixed cache paths, so each new export of the same kind overwrites the
     * previous file.
     */
    private File pendingExchange() { return new File(getCacheDir(), "pair-export.odx"); }
    private File pendingMenu() { return new File(getCacheDir(), "menu-export.png"); }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        android.widget.FrameLayout root = new android.widget.FrameLayout(this);
        // On API 30+ the insets become padding, and this background is what shows in the strips
        // under the system bars.
        root.setBackgroundColor(0xFF171915);
        view = new WebView(this);
        root.addView(view, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            // The root is padded by the system bars, the cutout and the keyboard so the WebView
            // sits inside them; returning CONSUMED stops the children from applying the same
            // insets again.
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                android.graphics.Insets safe = insets.getInsets(
                        android.view.WindowInsets.Type.systemBars()
                                | android.view.WindowInsets.Type.displayCutout()
                                | android.view.WindowInsets.Type.ime());
                v.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                return android.view.WindowInsets.CONSUMED;
            });
        }
        setContentView(root);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            android.view.WindowInsetsController controller =
                    getWindow().getInsetsController();
            // The mask covers both light-appearance flags and the value is 0, which clears them
            // and gives light icons over the dark background.
            if (controller != null) controller.setSystemBarsAppearance(0,
                    android.view.WindowInsetsController
                            .APPEARANCE_LIGHT_STATUS_BARS
                            | android.view.WindowInsetsController
                            .APPEARANCE_LIGHT_NAVIGATION_BARS);
            // Asks for insets again now that the root is attached, so the padding listener runs.
            root.requestApplyInsets();
        }
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // With file and content access off, the page reaches local data only through the asset
        // interception below.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        view.addJavascriptInterface(new Device(), "WorkerDevice");
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view,
                                                    final WebResourceRequest request) {
                // Returning true cancels the navigation inside the WebView. Only URLs whose scheme
                // and authority rebuild exactly to ORIGIN load; an http URL or any other host is
                // refused.
                return !ORIGIN.equals(request.getUrl().getScheme() + "://"
                        + request.getUrl().getAuthority());
            }

            // Serves the bundled assets under the app origin.
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    final WebView view, final WebResourceRequest request) {
                final Uri uri = request.getUrl();
                final String path = uri.getPath();
                // Other hosts, non-https schemes and any path containing ".." get a 404 instead of
                // an asset.
                if (!"https".equals(uri.getScheme()) || !HOST.equals(uri.getAuthority())
                        || path == null || path.contains("..")) return missing();
                // "/" maps to index.html; "/js/app.js" becomes the asset path "js/app.js",
                // relative to the assets root.
                final String name = path.equals("/") ? "index.html"
                        : path.substring(1);
                // With no dot, lastIndexOf gives -1 and the whole name becomes the extension. If
                // MimeTypeMap knows no type for it, the response falls back to octet-stream.
                final String extension = name.substring(name.lastIndexOf('.') + 1);
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                // Explicit types are needed because browsers reject module scripts and streamed
                // WebAssembly compilation when they are served with other MIME types.
                if (extension.equals("js") || extension.equals("mjs")) type = "text/javascript";
                if (extension.equals("wasm")) type = "application/wasm";
                if (extension.equals("json")) type = "application/json";
                try {
                    return new WebResourceResponse(type != null ? type
                            : "application/octet-stream", null, getAssets().open(name));
                } catch (IOException e) {
                    return missing();
                }
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(final WebView web,
                                             final ValueCallback<Uri[]> callback,
                                             final FileChooserParams params) {
                // A chooser still pending is answered with null before the new one replaces it, so
                // the earlier page request does not hang.
                if (fileResult != null) fileResult.onReceiveValue(null);
                fileResult = callback;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE);
                final String[] accepted = params.getAcceptTypes();
                intent.setType(accepted.length == 1 && accepted[0].contains("/")
                        && !accepted[0].contains(",") ? accepted[0] : "*/*");
                if (accepted.length > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, accepted);
                try {
                    startActivityForResult(intent, PICK);
                } catch (ActivityNotFoundException e) {
                    // When no app can open documents, the callback is answered at once and cleared
                    // so the next chooser can start.
                    callback.onReceiveValue(null);
                    fileResult = null;
                }
                // Returning true tells the WebView that this client now owns the callback.
                return true;
            }
        });
        // Remote inspection of the page is enabled only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // exportAsset is restored before any result arrives, so a save dialog that finishes after
        // recreation still knows its source.
        if (saved != null) exportAsset = saved.getString("export");
        // A fresh start, or a bundle with no WebView state, loads index.html and appends any guest
        // route from the launch intent.
        if (saved == null || view.restoreState(saved) == null)
            view.loadUrl(ORIGIN + "/index.html" + guestRoute(getIntent()));
    }

    // Maps a guest deep link to the web app's route, or "" when there is none.
    private String guestRoute(final Intent intent) {
        final Uri uri = intent == null ? null : intent.getData();
        // Only the app's custom scheme with host "gost" and exactly one path segment qualifies.
        if (uri == null || !"optidock-worker".equals(uri.getScheme())
                || !"gost".equals(uri.getHost())
                || uri.getPathSegments().size() != 1) return "";
        final String id = uri.getLastPathSegment();
        // The id must be 36–80 hex digits or hyphens. For example, a 36-character UUID segment
        // yields "#guest/hoteli/" plus that UUID, a fragment the page routes on.
        return id != null && id.matches("[a-fA-F0-9-]{36,80}")
                ? "#guest/hoteli/" + id : "";
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        final String route = guestRoute(intent);
        // Without a valid guest route the current page is left as it is.
        if (!route.isEmpty()) view.loadUrl(ORIGIN + "/index.html" + route);
    }

    private WebResourceResponse missing() {
        // The 404 has an empty body and no headers.
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                Collections.emptyMap(), new java.io.ByteArrayInputStream(new byte[0]));
    }

    private void inform(final String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(final int request, final int result, final Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK && fileResult != null) {
            // A cancel, or a result without a URI, passes null, which the WebView treats as no
            // selection.
            fileResult.onReceiveValue(result == RESULT_OK && data != null
                    && data.getData() != null
                    ? new Uri[]{data.getData()} : null);
            fileResult = null;
        } else if (request == EXPORT && result == RESULT_OK && data != null
                && data.getData() != null && exportAsset != null) {
            // Staged menu and exchange files are read from the cache; any other name, such as a
            // brochure, is read from assets.
            try (java.io.InputStream input =
                    exportAsset.equals("menu-export.png")
                            ? new java.io.FileInputStream(pendingMenu())
                            : exportAsset.equals("pair-export.odx")
                            ? new java.io.FileInputStream(pendingExchange())
                            : getAssets().open(exportAsset);
                 java.io.OutputStream output =
                    getContentResolver().openOutputStream(data.getData())) {
                // openOutputStream can return null, so a null stream is routed into the failure
                // toast.
                if (output == null) throw new IOException();
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1)
                    output.write(buffer, 0, count);
                inform("Datoteka je sačuvana.");
            } catch (IOException | SecurityException e) {
                inform("Datoteka nije sačuvana.");
            }
            // Cleared after both success and failure. A cancelled dialog never enters this branch,
            // so the name stays until the next export replaces it.
            exportAsset = null;
        } else if (request == SPEECH && result == RESULT_OK && data != null) {
            final java.util.ArrayList<String> found = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            if (found == null || found.isEmpty()) return;
            // Only the top hypothesis is used. JSONObject.quote turns it into a quoted, escaped
            // JavaScript string literal, so the recognized text cannot break the call expression.
            view.evaluateJavascript("window.receiveSpeech("
                    + org.json.JSONObject.quote(found.get(0)) + ")", null);
        }
    }

    // Lets the web app handle back first; closes when it does not.
    @Override
    public void onBackPressed() {
        // The callback receives the result JSON-encoded, so only a literal true from appBack keeps
        // the activity open. A missing appBack yields false, and any other value also finishes it.
        view.evaluateJavascript("window.appBack ? window.appBack() : false", answer -> {
            if (!"true".equals(answer)) finish();
        });
    }

    @Override
    protected void onSaveInstanceState(final Bundle saved) {
        super.onSaveInstanceState(saved);
        view.saveState(saved);
        saved.putString("export", exportAsset);
    }

    @Override
    protected void onDestroy() {
        // A pending chooser is answered before the WebView is torn down. The bridge is removed
        // before destroy.
        if (fileResult != null) fileResult.onReceiveValue(null);
        view.removeJavascriptInterface("WorkerDevice");
        view.destroy();
        super.onDestroy();
    }

    /**
     * Bridge methods are called on a WebView background thread, not the UI thread. UI work and
     * activity starts are posted with runOnUiThread, while the staging file writes in saveMenu and
     * saveExchange run on the calling thread.
     */
    private class Device {
        @JavascriptInterface
        public void dictate() {
            runOnUiThread(() -> {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "sr-RS")
                        .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
                try {
                    startActivityForResult(intent, SPEECH);
                } catch (ActivityNotFoundException e) {
                    // Shown when no speech recognizer is installed to handle the intent.
                    inform("Diktiranje nije dostupno na ovom telefonu. Tekst možeš uneti tastaturom.");
                }
            });
        }

        @JavascriptInterface
        public void saveMenu(final String base64Png) {
            // The cap applies to the encoded length before decoding: 8,000,000 base64 characters
            // decode to at most 6,000,000 bytes.
            if (base64Png.length() > 8_000_000) {
                runOnUiThread(() -> inform("Slika je prevelika za izvoz."));
                return;
            }
            try (java.io.OutputStream output = new java.io.FileOutputStream(pendingMenu())) {
                // Malformed base64 makes decode throw IllegalArgumentException, which is caught
                // with the I/O errors.
                output.write(Base64.decode(base64Png, Base64.DEFAULT));
            } catch (IOException | IllegalArgumentException e) {
                runOnUiThread(() -> inform("Slika nije sačuvana."));
                return;
            }
            runOnUiThread(() -> {
                // exportAsset is set on the UI thread only after the file has been fully written
                // and closed, so the EXPORT result reads a complete file.
                exportAsset = "menu-export.png";
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("image/png")
                        .putExtra(Intent.EXTRA_TITLE, "Dnevni-meni.png");
                try {
                    startActivityForResult(intent, EXPORT);
                } catch (ActivityNotFoundException e) {
                    inform("Izbor datoteka nije dostupan.");
                }
            });
        }

        @JavascriptInterface
        public void printPage(final String jobName) {
            runOnUiThread(() -> {
                PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
                // Prints the WebView's current content with the job name; null attributes leave
                // the print dialog's defaults.
                manager.print(jobName,
                        view.createPrintDocumentAdapter(jobName), null);
            });
        }

        @JavascriptInterface
        public void saveExchange(final String slug, final String document) {
            // The slug, 3–45 lowercase letters or hyphens, goes into the suggested file name. The
            // document cap is 12,000,000 chars, which can reach up to three bytes each in UTF-8.
            // Invalid input returns silently, without a toast.
            if (slug == null || !slug.matches("[a-z-]{3,45}") || document == null
                    || document.length() > 12_000_000) return;
            try (java.io.OutputStream output = new java.io.FileOutputStream(pendingExchange())) {
                output.write(document.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            } catch (IOException e) {
                runOnUiThread(() -> inform("Datoteka nije pripremljena."));
                return;
            }
            runOnUiThread(() -> {
                exportAsset = "pair-export.odx";
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/octet-stream")
                        .putExtra(Intent.EXTRA_TITLE, "OptiDock-" + slug + ".odx");
                try {
                    startActivityForResult(intent, EXPORT);
                } catch (ActivityNotFoundException e) {
                    inform("Izbor datoteka nije dostupan.");
                }
            });
        }

        @JavascriptInterface
        public void sharePairCode(final String code) {
            // The code must be "OD1." followed by base64 characters only, and at most 64,000
            // characters long; anything else is dropped silently.
            if (code == null || code.length() > 64_000
                    || !code.matches("OD1\\.[A-Za-z0-9+/=]+")) return;
            runOnUiThread(() -> {
                Intent intent = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, code);
                try {
                    // createChooser shows the app picker on every share instead of reusing a
                    // default target.
                    startActivity(Intent.createChooser(intent,
                            "Podeli kod sa svojim uređajem"));
                } catch (ActivityNotFoundException e) {
                    inform("Kopirajte kod za povezivanje.");
                }
            });
        }

        @JavascriptInterface
        public void saveBrochure(final String name) {
            runOnUiThread(() -> {
                // The whitelist allows two names times four languages, so eight possible assets
                // under promo/; any other name is ignored and no dialog opens.
                if (!name.matches("(ponuda|primeri)-(sr|en|de|ru)\\.pdf")) return;
                exportAsset = "promo/" + name;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/pdf")
                        .putExtra(Intent.EXTRA_TITLE, name);
                try {
                    startActivityForResult(intent, EXPORT);
                } catch (ActivityNotFoundException e) {
                    inform("Izbor datoteka nije dostupan.");
                }
            });
        }
    }
}
