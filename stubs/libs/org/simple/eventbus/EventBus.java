/*
 * Stand-in for AndroidEventBus (org.simple.eventbus), which no registry serves: a working bus.
 * An object registers once (a second register is ignored); post(event, tag) calls each of its
 * @Subscriber methods whose tag matches and whose one parameter accepts the event, on the thread
 * its ThreadMode names.
 */
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EventBus {
    public static final String DEFAULT_TAG = "default_tag";
    private static final EventBus DEFAULT = new EventBus();

    private final List<Object> subscribers = new ArrayList<>();

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public synchronized void register(Object subscriber) {
        for (Object o : subscribers) {
            if (o == subscriber) {
                return;
            }
        }
        subscribers.add(subscriber);
    }

    public synchronized void unregister(Object subscriber) {
        for (int i = subscribers.size() - 1; i >= 0; i--) {
            if (subscribers.get(i) == subscriber) {
                subscribers.remove(i);
            }
        }
    }

    public void post(Object event) {
        post(event, DEFAULT_TAG);
    }

    public void post(final Object event, String tag) {
        List<Object> targets;
        synchronized (this) {
            targets = new ArrayList<>(subscribers);
        }
        for (final Object target : targets) {
            for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (final Method m : c.getDeclaredMethods()) {
                    Subscriber s = m.getAnnotation(Subscriber.class);
                    if (s == null || !s.tag().equals(tag) || m.getParameterTypes().length != 1
                            || (event != null && !box(m.getParameterTypes()[0]).isInstance(event))) {
                        continue;
                    }
                    Runnable call = new Runnable() {
                        @Override
                        public void run() {
                            invoke(target, m, event);
                        }
                    };
                    if (s.mode() == ThreadMode.ASYNC) {
                        new Thread(call).start();
                    } else if (s.mode() == ThreadMode.MAIN && Looper.myLooper() != Looper.getMainLooper()) {
                        new Handler(Looper.getMainLooper()).post(call);
                    } else {
                        call.run();
                    }
                }
            }
        }
    }

    private void invoke(Object target, Method m, Object event) {
        synchronized (this) {
            if (!subscribers.contains(target)) {
                return;
            }
        }
        try {
            m.setAccessible(true);
            m.invoke(target, event);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Class<?> box(Class<?> c) {
        if (c == int.class) return Integer.class;
        if (c == boolean.class) return Boolean.class;
        if (c == long.class) return Long.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        return c;
    }
}
