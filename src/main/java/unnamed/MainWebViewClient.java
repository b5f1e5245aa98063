/*
 * Sees every request the page makes. URLs under a bundled ortho zip folder are answered from that
 * zip, which is read fully into memory under the activity's zip lock. All other URLs go on to the
 * WebView's normal loading. Each tile request calls extractAssetZip for its zip before reading it.
 */
package unnamed;

import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evtavan.marennes.pilot.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Keeps links with MainActivity.handleExternalUri, serves the offline map tiles from their zip
 * and hides the splash once the page has loaded.
 */
public final class MainWebViewClient extends WebViewClient {

    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true tells the WebView not to load the URL itself.
        return MainActivity.handleExternalUri(this.activity, request.getUrl());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        for (String zipName : MainActivity.ORTHO_ZIP_NAMES) {
            String prefix = "www/assets/" + zipName + "/";
            int at = url.indexOf(prefix);
            if (at < 0) {
                continue;
            }
            // The entry name is everything after the prefix, so
            // ".../www/assets/orthomaps/12/2040/1450.png" gives "12/2040/1450.png".
            String entryName = url.substring(at + prefix.length());
            this.activity.extractAssetZip(zipName);
            try {
                // The zip is read under the same lock as extractAssetZip writes the maps.
                synchronized (this.activity.zipLock) {
                    ZipFile zipFile = (ZipFile) this.activity.zipFiles.get(zipName);
                    ZipEntry entry = zipFile == null ? null : zipFile.getEntry(entryName);
                    if (entry != null) {
                        try (InputStream in = zipFile.getInputStream(entry)) {
                            // The bytes are copied out while the lock is held, so the response
                            // never reads from the zip after the lock is released.
                            return new WebResourceResponse("image/png", null, new ByteArrayInputStream(in.readAllBytes()));
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            // A missing entry, an unopened zip or any read error gives an empty 404 rather than
            // letting the request fall through.
            return new WebResourceResponse("image/png", null, 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
        // Null lets the WebView load URLs outside the zip folders normally.
        return null;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (this.activity.splashView != null) {
            this.activity.splashView.setVisibility(View.GONE);
        }
    }
}
