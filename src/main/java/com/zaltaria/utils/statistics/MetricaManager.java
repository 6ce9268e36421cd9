/*
 * Routes analytics events to registered IStatSendable providers, kept in a SparseArray keyed by
 * the ordinal of their STATS_PROVIDER type. Every public method queues its work on a fixed pool of
 * five threads. The private methods that touch the array are synchronized, so only one runs at a
 * time. The pool does not keep submission order, so an event queued just after addProvider may run
 * before the provider is stored and reach nobody. The send overloads drop null or empty event
 * names on the calling thread, then hand _send either a provider type, which targets that one
 * provider, or null, which broadcasts to all.
 */
package com.zaltaria.utils.statistics;

import android.util.Log;
import android.util.SparseArray;

import com.zaltaria.utils.statistics.providers.IStatSendable;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MetricaManager {
    private static MetricaManager mInstance;

    private SparseArray<IStatSendable> mProviders;
    private ExecutorService mExecutorService;

    private MetricaManager() {
        mProviders = new SparseArray<>();
        mExecutorService = Executors.newFixedThreadPool(5);
    }

    /**
     * Lazily creates the single instance on first call; its pool and provider array are reused by
     * every later caller.
     */
    public static MetricaManager getInstance() {
        if (mInstance == null)
            mInstance = new MetricaManager();
        return mInstance;
    }

    /**
     * Registration is asynchronous: the provider is stored only when a pool thread reaches the
     * task.
     */
    public void addProvider(final IStatSendable provider, final IStatSendable.STATS_PROVIDER providerType) {
        mExecutorService.execute(() -> _addProvider(provider, providerType));
    }

    public void removeProvider(final IStatSendable.STATS_PROVIDER providerType) {
        mExecutorService.execute(() -> _removeProvider(providerType));
    }

    public void send(String eventName) {
        // The empty value makes _send choose the provider's one-argument send.
        send(eventName, "");
    }

    public void send(String eventName, String eventValue) {
        if (eventName == null || eventName.isEmpty())
            return;

        mExecutorService.execute(() -> _send(null, eventName, eventValue));
    }

    public void send(String eventName, Map<String, Object> eventParams) {
        if (eventName == null || eventName.isEmpty())
            return;

        mExecutorService.execute(() -> _send(null, eventName, eventParams));
    }

    public void send(String eventName, String eventValue, Map<String, Object> eventParams) {
        if (eventName == null || eventName.isEmpty())
            return;

        mExecutorService.execute(() -> _send(null, eventName, eventValue, eventParams));
    }

    public void send(IStatSendable.STATS_PROVIDER providerType, String eventName) {
        send(providerType, eventName, "");
    }

    public void send(IStatSendable.STATS_PROVIDER providerType, String eventName, String eventValue) {
        if (eventName == null || eventName.isEmpty())
            return;

        mExecutorService.execute(() -> _send(providerType, eventName, eventValue));
    }

    public void send(IStatSendable.STATS_PROVIDER providerType, String eventName, Map<String, Object> eventParams) {
        if (eventName == null || eventName.isEmpty())
            return;

        mExecutorService.execute(() -> _send(providerType, eventName, eventParams));
    }

    public void send(IStatSendable.STATS_PROVIDER providerType, String eventName, String eventValue, Map<String, Object> eventParams) {
        if (eventName == null || eventName.isEmpty())
            return;

        mExecutorService.execute(() -> _send(providerType, eventName, eventValue, eventParams));
    }

    /**
     * The first provider registered for a type wins; later ones for the same type are ignored
     * until removeProvider has run.
     */
    private synchronized void _addProvider(IStatSendable provider, IStatSendable.STATS_PROVIDER providerType) {
        // check for non-duplicate initialization
        if (mProviders.get(providerType.ordinal()) != null)
            return;

        mProviders.put(providerType.ordinal(), provider);
    }

    private synchronized void _removeProvider(IStatSendable.STATS_PROVIDER providerType) {
        // check for exists
        if (mProviders.get(providerType.ordinal()) == null)
            return;

        mProviders.remove(providerType.ordinal());
    }

    /**
     * Private, send metric to all providers, or select one of them
     */
    private synchronized void _send(IStatSendable.STATS_PROVIDER providerType, String eventName, String eventValue) {
        // A null type broadcasts to every stored provider. Each gets the one-argument send when
        // the value is null or empty and the two-argument send otherwise.
        if (providerType == null) {
            for (int i = 0; i < mProviders.size(); i++) {
                IStatSendable provider = mProviders.valueAt(i);
                if (provider != null) {
                    if (eventValue == null || eventValue.isEmpty()) {
                        provider.send(eventName);
                    } else {
                        provider.send(eventName, eventValue);
                    }
                }
            }
        } else {
            IStatSendable provider = mProviders.get(providerType.ordinal());
            if (provider != null) {
                if (eventValue == null || eventValue.isEmpty()) {
                    provider.send(eventName);
                } else {
                    provider.send(eventName, eventValue);
                }
            }
        }
    }

    /**
     * Private, send metric to all providers, or select one of them
     */
    private synchronized void _send(IStatSendable.STATS_PROVIDER providerType, String eventName, Map<String, Object> eventParams) {
        // Same routing as the value overload, with a null or empty params map taking the
        // one-argument send.
        if (providerType == null) {
            for (int i = 0; i < mProviders.size(); i++) {
                IStatSendable provider = mProviders.valueAt(i);
                if (provider != null) {
                    if (eventParams == null || eventParams.isEmpty()) {
                        provider.send(eventName);
                    } else {
                        provider.send(eventName, eventParams);
                    }
                }
            }
        } else {
            IStatSendable provider = mProviders.get(providerType.ordinal());
            if (provider != null) {
                if (eventParams == null || eventParams.isEmpty()) {
                    provider.send(eventName);
                } else {
                    provider.send(eventName, eventParams);
                }
            }
        }
    }

    /**
     * Private, send metric to all providers, or select one of them
     */
    private synchronized void _send(IStatSendable.STATS_PROVIDER providerType, String eventName, String eventValue, Map<String, Object> eventParams) {
        // When broadcasting, this overload ignores eventValue and picks the send by params alone.
        // A targeted send ignores whether params are empty and picks by whether eventValue is
        // null, so an empty value still goes to the three-argument send.
        if (providerType == null) {
            for (int i = 0; i < mProviders.size(); i++) {
                IStatSendable provider = mProviders.valueAt(i);
                if (provider != null) {
                    if (eventParams == null || eventParams.isEmpty()) {
                        provider.send(eventName);
                    } else {
                        provider.send(eventName, eventParams);
                    }
                }
            }
        } else {
            IStatSendable provider = mProviders.get(providerType.ordinal());
            if (provider != null) {
                if (eventValue == null)
                    provider.send(eventName, eventParams);
                else
                    provider.send(eventName, eventValue, eventParams);
            }
            // Logged at error level for every targeted send, whether or not the type had a
            // provider. The count is all registered providers, not those reached: event "a", value
            // "b" with three providers logs {a:b} to 3.
            Log.e("MetricaManager", String.format(Locale.getDefault(), "Was send event: {%s:%s} to %d metrica", eventName, eventValue, mProviders.size()));
        }
    }
}
