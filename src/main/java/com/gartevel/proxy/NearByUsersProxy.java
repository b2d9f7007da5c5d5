/*
 * Caches nearby users fetched for the current user, in arrival order, and serves them front first
 * to the caller. getNearByPeople requests the list only when no fetch is running or finished and
 * the current user has preferences, then warms the image cache for up to fifteen main pictures
 * before reporting UPDATED. removeUser drops a user and their cached picture and prefetches again,
 * and peakNextUser triggers a new fetch once fewer than two users remain. reset clears the list
 * and fetches again.
 */
package com.gartevel.proxy;

import android.content.Context;

import com.gartevel.androidlib.events.CallBack;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.clients.ProfileClientImpl;
import com.gartevel.config.Config;
import com.gartevel.helpers.PicassoHelper;
import com.squareup.picasso.Picasso;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class NearByUsersProxy extends Proxy {

    private Context context;
    /**
     * Insertion order defines the queue: the first entry is the current user and the second the
     * next; putting an id that is already present keeps its old position.
     */
    private final LinkedHashMap<String, User> nearbyUsers = new LinkedHashMap<>();

    private static class LazyHolder {
        private static NearByUsersProxy INSTANCE = new NearByUsersProxy();
    }

    public static NearByUsersProxy get() {
        return LazyHolder.INSTANCE;
    }

    private NearByUsersProxy() {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void getNearByPeople() {

        // When any condition fails nothing happens and the state is left as it is.
        if (state != ProxyState.UPDATED && state != ProxyState.IN_PROGRESS
                && Config.CURRENT_USER != null
                && Config.CURRENT_USER.getPreferences() != null) {
            setState(ProxyState.IN_PROGRESS);

            ProfileClientImpl.getClient().getPeople(
                    Config.CURRENT_USER,
                    new Callback<List<User>>() {
                        @Override
                        public void success(List<User> users, Response response) {
                            errorMessage = "";
                            if (users != null && users.size() > 0) {
                                for (User user : users) {
                                    nearbyUsers.put(user.getId(), user);
                                }
                                // UPDATED waits for the prefetch callback; that callback ignores
                                // its arguments, so success after all fetches, any single fetch
                                // error, or the no-context path each mark the proxy UPDATED.
                                prefetchMainPictures(new CallBack<Integer>() {
                                    @Override
                                    public void call(int key, Integer body) {
                                        setState(ProxyState.UPDATED);
                                    }
                                });
                            } else {
                                setState(ProxyState.UPDATED);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            setErrorMessageAndState(error);
                        }
                    }

            );
        }
    }

    @Override
    public void setStateChangeListener(ProxyState.StateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
        if (stateChangeListener != null) {
            stateChangeListener.onChange(state);
        }
    }

    public void removeUser(User user) {
        removeUser(user.getId());
    }

    /**
     * Evicts the user's main picture from Picasso's cache before removal, then prefetches with no
     * callback so the new front fifteen are warmed. Example: removing the front of twenty users
     * warms the former second through sixteenth.
     */
    public void removeUser(String userId) {

        if (nearbyUsers.get(userId) != null && nearbyUsers.get(userId).getFirstPick() != null) {
            Picasso
                    .with(context)
                    .invalidate(nearbyUsers.get(userId).getFirstPick());
        }
        nearbyUsers.remove(userId);

        prefetchMainPictures(null);
    }

    public int getSize() {
        return nearbyUsers.size();
    }

    /**
     * Returns the first user in insertion order, or null when the cache is empty.
     */
    public User peakUser() {
        User value = null;

        if (getSize() > 0) {
            Iterator<Map.Entry<String, User>> iterator = nearbyUsers.entrySet().iterator();
            value = iterator.next().getValue();
        }
        return value;
    }

    /**
     * With fewer than two users, marks the state OUTDATED and starts a fetch, then returns null;
     * the fetch still skips if one is in progress or the user has no preferences.
     */
    public User peakNextUser() {
        User value = null;

        if (getSize() > 1) {
            Iterator<Map.Entry<String, User>> iterator = nearbyUsers.entrySet().iterator();
            iterator.next();
            value = iterator.next().getValue();
        } else {
            setStateOutdated();
            getNearByPeople();
        }


        return value;
    }

    /**
     * Takes at most the first fifteen users onto a stack, so fetches are issued from the fifteenth
     * back to the front user. The counter sits in a one-element array so the anonymous callbacks
     * can change it; each finished fetch or missing picture lowers it, and reaching zero calls
     * back with key 1. Example: three users without pictures count 3, 2, 1, 0 and call back once.
     */
    private void prefetchMainPictures(final CallBack<Integer> callBack) {

        final int[] pendingFetches = new int[]{0};
        if (context != null && getSize() > 0) {
            Iterator<Map.Entry<String, User>> iterator = nearbyUsers.entrySet().iterator();

            Stack<User> usersToPreload = new Stack<>();
            int preloadIndex = 15;

            while (iterator.hasNext() && preloadIndex > 0) {
                preloadIndex--;
                pendingFetches[0]++;
                usersToPreload.push(iterator.next().getValue());
            }

            while (!usersToPreload.isEmpty()) {
                User user = usersToPreload.pop();

                if (user.getFirstPick() != null) {

                    PicassoHelper
                            .fetch(context, user.getFirstPick())
                            .fetch(
                                    new com.squareup.picasso.Callback() {
                                        @Override
                                        public void onSuccess() {
                                            pendingFetches[0]--;
                                            if (pendingFetches[0] == 0 && callBack != null) {
                                                callBack.call(1, 1);
                                            }
                                        }

                                        @Override
                                        public void onError() {
                                            // An error calls back with key 0 at once, whether or
                                            // not other fetches are pending.
                                            pendingFetches[0]--;
                                            if (callBack != null) {
                                                callBack.call(0, 1);
                                            }
                                        }
                                    }
                            );
                } else {
                    pendingFetches[0]--;
                    if (pendingFetches[0] == 0 && callBack != null) {
                        callBack.call(1, 1);
                    }
                }
            }
        } else {
            // Without a context or users, the callback runs immediately with key 0.
            if (callBack != null) {
                callBack.call(0, 1);
            }
        }
    }

    @Override
    public void reset() {
        nearbyUsers.clear();
        setState(ProxyState.NEW);
        getNearByPeople();
    }

}
