/*
 * Loads a fixed support page in a WebView with JavaScript, zoom and no cache, and shows a
 * cancellable loading dialog while pages load. SupportWebClient keeps link navigation inside the
 * WebView. It shows the loading dialog again when a page starts and dismisses it when a page
 * finishes. It refuses pages with certificate errors and explains the error in an alert. Back and
 * the cross button walk the WebView's history before leaving the activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.elvalio.itelmobiledialer.R;

public class SupportWebActiviy extends Activity {

    private ProgressDialog loadingDialog;
    private WebView webView;
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_support);
        url = "https://www.dialer-support.example/";
        // ProgressDialog.show builds and displays the indeterminate dialog in one step;
        // setCancelable(true) lets back close the dialog while the page keeps loading.
        loadingDialog = ProgressDialog.show(SupportWebActiviy.this, "", getString(R.string.loading), true);
        loadingDialog.setCancelable(true);
        loadingDialog.show();

        webView = (WebView) findViewById(R.id.supportWebActivity);
        webView.setWebViewClient(new SupportWebClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // Overview mode together with the wide viewport starts the page zoomed out so its full
        // width fits the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);

        // Only devices above API 18 skip the cache and fetch from the network every time; older
        // ones keep the default cache mode.
        if (Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        try {
            webView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ImageButton crossButton = (ImageButton) findViewById(R.id.crossIconWeb);
        crossButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going through onBackPressed makes the cross button step back through page
                // history just as the back key does.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private class SupportWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!isFinishing()) {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!isFinishing() && loadingDialog != null) {
                final Dialog dialog = loadingDialog;
                if (dialog != null && dialog.isShowing()) {
                    // A dialog's context is normally a theme wrapper around the activity;
                    // unwrapping it reaches the Activity so dismissal can be skipped once that
                    // activity is finishing or, on API 17 and later where isDestroyed exists,
                    // destroyed.
                    Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
                    if (context instanceof Activity) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                                dialog.dismiss();
                            }
                        } else if (!((Activity) context).isFinishing()) {
                            dialog.dismiss();
                        }
                    } else {
                        dialog.dismiss();
                    }
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each new load, such as after following a link, shows the dialog again, because
            // onPageFinished hid it.
            if (!isFinishing() && loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Cancelling stops the load of the page with the bad certificate; the alert below only
            // explains why.
            handler.cancel();
            if (!isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SupportWebActiviy.this);
                // Used for any primary error not listed below, for example SSL_DATE_INVALID or
                // SSL_INVALID.
                String message = "SSL Certificate error.";

                switch (error.getPrimaryError()) {
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                }

                builder.setTitle("SSL Certificate Error");
                builder.setMessage(message);
                // The single button only closes the alert, because the load was already cancelled
                // above.
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }
}
