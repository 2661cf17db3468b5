/*
 * onBind can return one of these, so that a client in the same process calls the service directly
 * through getService.
 */
package com.ixvomex.dalexapps;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service itself, which runs in the same process.
 */
public class ServiceBinder<S extends Service> extends Binder {
    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
