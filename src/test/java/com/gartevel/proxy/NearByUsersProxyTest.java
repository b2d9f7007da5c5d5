/*
 * Checks NearByUsersProxy's queue and its search states for a user signed in at Berlin
 * coordinates. The first test expects the server's nearest-first order. After four users are
 * disliked and removed, asking for a next user starts a refetch that brings back only the last
 * one. The second test checks that overlapping searches run once, and that a failed search reports
 * FAILED with "Not Authorized" and then succeeds when called again with a valid token.
 */
package com.gartevel.proxy;

import com.gartevel.AppTestCase;
import com.gartevel.clients.RetrofitClient;
import com.gartevel.config.Config;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class NearByUsersProxyTest extends AppTestCase {

    private final NearByUsersProxy proxy = NearByUsersProxy.get();
    /**
     * The listener is attached only after the first load, so this list holds just the states each
     * test causes, in order.
     */
    private final List<ProxyState> states = new ArrayList<>();

    @Test
    public void theQueueKeepsTheServersOrderAndIsFetchedAgainWhenItRunsOut() throws Exception {
        String me = signInInBerlin();
        String[] nearestFirst = {"u-bella", "u-hanna", "u-eva", "u-clara", "u-dana"};
        for (int i = 0; i < 4; i++) {
            assertEquals(nearestFirst[i], proxy.peakUser().getId());
            assertEquals(nearestFirst[i + 1], proxy.peakNextUser().getId());
            // Disliking on the server first keeps these users out of the refetch.
            server.getStore().dislike(me, nearestFirst[i]);
            proxy.removeUser(proxy.peakUser());
        }
        states.clear();

        // With one user left there is no next user, and the refetch it starts reports OUTDATED and
        // IN_PROGRESS before this call returns.
        assertNull(proxy.peakNextUser());
        assertEquals(Arrays.asList(ProxyState.OUTDATED, ProxyState.IN_PROGRESS), states);
        waitUntil(() -> states.contains(ProxyState.UPDATED));
        assertEquals(1, proxy.getSize());
        assertEquals("u-dana", proxy.peakUser().getId());
    }

    @Test
    public void oneSearchRunsAtATimeAndAFailedOneIsReportedThenRetried() throws Exception {
        signInInBerlin();
        proxy.getNearByPeople();
        // The proxy is already UPDATED, so this call reports UPDATED without an IN_PROGRESS.
        assertEquals(Collections.singletonList(ProxyState.UPDATED), states);

        RetrofitClient.setAuthToken("expired");
        proxy.setStateOutdated();
        proxy.getNearByPeople();
        // The second call comes while the first is in progress, and the single IN_PROGRESS checked
        // below shows it started no second search.
        proxy.getNearByPeople();
        waitUntil(() -> states.contains(ProxyState.FAILED));
        assertEquals(1, Collections.frequency(states, ProxyState.IN_PROGRESS));
        assertEquals(1, Collections.frequency(states, ProxyState.FAILED));
        assertEquals("Not Authorized", proxy.getErrorMessage());

        RetrofitClient.setAuthToken(Config.CURRENT_AUTH_TOKEN);
        states.clear();
        proxy.getNearByPeople();
        waitUntil(() -> states.contains(ProxyState.UPDATED));
        assertEquals(ProxyState.IN_PROGRESS, states.get(0));
        // A successful search clears the error message to the empty string.
        assertEquals("", proxy.getErrorMessage());
    }

    private String signInInBerlin() throws Exception {
        setLastKnownLocation(52.52, 13.405);
        signIn("fb-test-" + UUID.randomUUID());
        waitUntil(() -> proxy.state == ProxyState.UPDATED);
        proxy.setStateChangeListener(states::add);
        return Config.CURRENT_USER.getId();
    }

}
