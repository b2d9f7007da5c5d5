/*
 * Loads the URL stored in its arguments into a WebView once the activity exists. It also forwards
 * tagged notifications, with those same arguments, to whichever listener setNotifier registered.
 */
package com.gartevel.fragments.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gartevel.R;
import com.gartevel.androidlib.descriptors.Notifier;
import com.gartevel.androidlib.events.NotifierEvent;
import com.gartevel.fragments.SlidingFragment;

/**
 * Shows the page whose URL the arguments hold under TAG_URL; links open in the same WebView.
 */
public class WebViewFragment extends SlidingFragment implements Notifier<Bundle> {

    /**
     * The caller's arguments Bundle must hold the page URL under this key before the fragment is
     * attached.
     */
    public static final String TAG_URL = "WebViewFragment_tag_web_url";

    private WebView webView;
    private NotifierEvent<Bundle> notifier;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web_view, container, false);
        webView = (WebView) rootView.findViewById(R.id.webView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A plain WebViewClient keeps link navigation inside this WebView, whereas with no client
        // set, links would be handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString(TAG_URL));
    }

    @Override
    public void sendNotification(String tag) {
        // Does nothing until a notifier is set.
        if (notifier != null) {
            notifier.onReceiveMessage(tag, getArguments());
        }
    }

    @Override
    public void setNotifier(NotifierEvent<Bundle> notifier) {
        this.notifier = notifier;
    }
}
