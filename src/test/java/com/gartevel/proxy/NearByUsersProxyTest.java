package com.gartevel.proxy;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.gartevel.AppTestCase;
import com.gartevel.clients.RetrofitClient;
import com.gartevel.config.Config;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class NearByUsersProxyTest extends AppTestCase {

    private final NearByUsersProxy proxy = NearByUsersProxy.get();
    private final List<ProxyState> states = new ArrayList<>();

    @Test
    public void theQueueKeepsTheServersOrderAndIsFetchedAgainWhenItRunsOut() throws Exception {
        String me = signInInBerlin();
        String[] nearestFirst = {"u-bella", "u-hanna", "u-eva", "u-clara", "u-dana"};
        for (int i = 0; i < 4; i++) {
            assertEquals(nearestFirst[i], proxy.peakUser().getId());
            assertEquals(nearestFirst[i + 1], proxy.peakNextUser().getId());
            server.getStore().dislike(me, nearestFirst[i]);
            proxy.removeUser(proxy.peakUser());
        }
        states.clear();

        assertNull(proxy.peakNextUser());
        assertEquals(Arrays.asList(ProxyState.OUTDATED, ProxyState.IN_PROGRESS), states);
        waitFor(() -> states.contains(ProxyState.UPDATED));
        assertEquals(1, proxy.getSize());
        assertEquals("u-dana", proxy.peakUser().getId());
    }

    @Test
    public void oneSearchRunsAtATimeAndAFailedOneIsReportedThenRetried() throws Exception {
        signInInBerlin();
        proxy.getNearByPeople();
        assertEquals(Collections.singletonList(ProxyState.UPDATED), states);

        RetrofitClient.setAuthToken("expired");
        proxy.setStateOutdated();
        proxy.getNearByPeople();
        proxy.getNearByPeople();
        waitFor(() -> states.contains(ProxyState.FAILED));
        assertEquals(1, Collections.frequency(states, ProxyState.IN_PROGRESS));
        assertEquals("Not Authorized", proxy.getErrorMessage());

        RetrofitClient.setAuthToken(Config.CURRENT_AUTH_TOKEN);
        states.clear();
        proxy.getNearByPeople();
        waitFor(() -> states.contains(ProxyState.UPDATED));
        assertEquals(ProxyState.IN_PROGRESS, states.get(0));
        assertEquals("", proxy.getErrorMessage());
    }

    private String signInInBerlin() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        signIn("fb-test-" + UUID.randomUUID());
        waitFor(() -> proxy.state == ProxyState.UPDATED);
        proxy.setStateChangeListener(states::add);
        return Config.CURRENT_USER.getId();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        waitUntil(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }
}
