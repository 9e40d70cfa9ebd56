/*
 * Wraps a service object so that onBind can return it. A client in the same process casts the
 * IBinder back and calls getService.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import android.os.Binder;

/**
 * Handed to clients bound in this process; gives them the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
