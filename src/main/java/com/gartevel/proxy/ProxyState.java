/*
 * Lifecycle states a proxy can report, and the listener that receives each change.
 */
package com.gartevel.proxy;

public enum ProxyState {
    NEW, UPDATED, IN_PROGRESS, CHANGED, OUTDATED, FAILED, BLOCKED;

    public interface StateChangeListener {
        public void onChange(ProxyState state);
    }
}
