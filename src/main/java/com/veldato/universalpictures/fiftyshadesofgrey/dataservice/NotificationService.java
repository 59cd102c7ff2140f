package com.veldato.universalpictures.fiftyshadesofgrey.dataservice;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Observer;
import java.util.Set;

/**
 * Named notifications: postNotification calls update(null, payload) on every observer registered
 * under the name at post time, on the main thread. An observer is registered at most once per
 * name and may remove itself while it is notified.
 */
public class NotificationService {

    private static final NotificationService sInstance = new NotificationService();

    private final HashMap<String, Set<Observer>> mObservers = new HashMap<String, Set<Observer>>();

    public static NotificationService getInstance() {
        return sInstance;
    }

    public synchronized void addObserver(String name, Observer observer) {
        Set<Observer> observers = mObservers.get(name);
        if (observers == null) {
            observers = new LinkedHashSet<Observer>();
            mObservers.put(name, observers);
        }
        observers.add(observer);
    }

    public synchronized void removeObserver(String name, Observer observer) {
        Set<Observer> observers = mObservers.get(name);
        if (observers != null) {
            observers.remove(observer);
        }
    }

    /**
     * Delivered at once when posted on the main thread, otherwise posted to it.
     */
    public void postNotification(String name, final Object payload) {
        final Observer[] observers;
        synchronized (this) {
            Set<Observer> registered = mObservers.get(name);
            if (registered == null) {
                return;
            }
            observers = registered.toArray(new Observer[registered.size()]);
        }

        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                for (Observer observer : observers) {
                    observer.update(null, payload);
                }
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            delivery.run();
        } else {
            new Handler(Looper.getMainLooper()).post(delivery);
        }
    }
}
