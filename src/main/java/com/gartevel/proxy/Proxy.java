/*
 * Base class for cached data sources that report their lifecycle as a ProxyState to a single
 * listener. Every instance registers itself in a static list at construction, so resetAll can call
 * reset on each one, as logout does.
 */
package com.gartevel.proxy;

import com.gartevel.androidlib.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public abstract class Proxy {

    private final static List<Proxy> proxies = new ArrayList<>();
    protected ProxyState state = ProxyState.NEW;
    protected ProxyState.StateChangeListener stateChangeListener;
    protected String errorMessage = "";

    protected Proxy() {
        register(this);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Network failures get fixed text; others get the message from the Utils helper, with a
     * generic fallback when it is null or empty, and the state becomes FAILED.
     */
    protected void setErrorMessageAndState(RetrofitError error) {

        if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
            errorMessage = "Connection Error";
        } else {

            errorMessage = Utils.handleRetrofitErrorQuietly(error);

        }

        if (errorMessage == null || errorMessage.length() == 0) {
            errorMessage = "Something went wrong";
        }

        setState(ProxyState.FAILED);
    }

    public void setStateChanged() {
        setState(ProxyState.CHANGED);
    }

    public void setStateOutdated() {
        setState(ProxyState.OUTDATED);
    }

    /**
     * The listener hears every call, even when the state does not change.
     */
    protected void setState(ProxyState state) {
        this.state = state;
        if (stateChangeListener != null) {
            stateChangeListener.onChange(state);
        }
    }

    public abstract void setStateChangeListener(ProxyState.StateChangeListener stateChangeListener);

    public abstract void reset();

    public static void register(Proxy proxy) {
        // contains uses equals, so an instance is listed only once.
        if (!proxies.contains(proxy)) {
            proxies.add(proxy);
        }
    }

    public static void resetAll() {
        for (Proxy proxy : proxies) {
            proxy.reset();
        }
    }
}
