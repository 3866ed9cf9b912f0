package com.obderio.newalbum;

import android.os.Binder;

import java.lang.ref.WeakReference;

// binder handed to the activities, giving them the service itself
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
