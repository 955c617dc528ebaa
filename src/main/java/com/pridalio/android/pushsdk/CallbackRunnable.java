/*
 * Calls a callback object's public fire method by reflection, so one runnable can deliver results
 * to callbacks whose fire signatures differ.
 */
package com.pridalio.android.pushsdk;

import java.lang.reflect.Method;

final class CallbackRunnable implements Runnable {

    final Object target;

    final Object[] args;

    CallbackRunnable(Object target, Object[] args) {
        this.target = target;
        this.args = args;
    }

    // invokes the first public method named "fire" on the callback
    @Override
    public final void run() {
        Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; ++i) {
            if (methods[i].getName().equals("fire")) {
                try {
                    // Each array element becomes one argument, so {code, map} calls fire(int, Map)
                    // and {code} calls fire(int).
                    methods[i].invoke(target, args);
                } catch (Exception e) {
                }
                break;
            }
        }
    }
}
