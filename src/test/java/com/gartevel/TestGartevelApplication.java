package com.gartevel;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own Application, on a simulated phone without Play services: their advertising-id
 * service can't be bound there (Robolectric would bind it with a null binder, which Yandex
 * Metrica's library can't take). Everything else is GartevelApplication.onCreate as it is.
 */
public class TestGartevelApplication extends GartevelApplication {

    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
