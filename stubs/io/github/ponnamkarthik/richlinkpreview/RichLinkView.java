/*
 * Unlike the library's view, this one shows only the page title and description in two plain text
 * views, with no image or URL. It starts a new fetch thread on every setLink call.
 */
package io.github.ponnamkarthik.richlinkpreview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Stand-in for the link preview library's view: fetches the page with jsoup on its own thread and
 * shows its title and description.
 */
public class RichLinkView extends LinearLayout {
    private final TextView titleView;
    private final TextView descriptionView;
    private MetaData metaData;

    public RichLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        descriptionView = new TextView(context);
        addView(titleView);
        addView(descriptionView);
    }

    private static String meta(Document page, String property) {
        Element tag = page.selectFirst("meta[property=" + property + "], meta[name=" + property + "]");
        return tag == null ? "" : tag.attr("content");
    }

    public void setLink(final String url, final ViewListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Document page = Jsoup.connect(url).get();
                    final MetaData found = new MetaData();
                    found.url = url;
                    found.title = meta(page, "og:title").isEmpty() ? page.title() : meta(page, "og:title");
                    found.description = meta(page, "og:description").isEmpty()
                            ? meta(page, "description") : meta(page, "og:description");
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            setLinkFromMeta(found);
                            listener.onSuccess(true);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e);
                        }
                    });
                }
            }
        }, "RichLinkView").start();
    }

    public void setLinkFromMeta(MetaData data) {
        metaData = data;
        titleView.setText(data.title);
        descriptionView.setText(data.description);
    }

    public MetaData getMetaData() {
        return metaData;
    }
}
