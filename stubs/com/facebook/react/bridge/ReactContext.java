// Stand-in for React Native's ReactContext (the host; see README). It knows the current activity (set by the
// host's resume, cleared by its destroy), hands activity results to its ActivityEventListeners, keeps the
// native modules by class, and hands JavaScript modules out; what is called on those is kept in
// getJSModuleCalls(), where the JavaScript side's stand-in reads it.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, NativeModule> nativeModules = new ConcurrentHashMap<>();
    private final List<Object[]> jsModuleCalls = new CopyOnWriteArrayList<>();
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public ReactContext(Context base) {
        super(base);
    }

    @Nullable
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void onHostResume(@Nullable Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * Does nothing, unlike React Native, which notifies LifecycleEventListeners.
     */
    public void onHostPause() {
    }

    public void onHostDestroy() {
        currentActivity = new WeakReference<>(null);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /** Registers a module under its own class, as the React instance does for each package's modules. */
    public void registerNativeModule(NativeModule module) {
        nativeModules.put(module.getClass(), module);
    }

    @Nullable
    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        return moduleInterface.cast(nativeModules.get(moduleInterface));
    }

    /** A JavaScript module; each call on it is kept as {interface name, method name, arguments...}. */
    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
            (proxy, method, args) -> {
                Object[] call = new Object[2 + (args == null ? 0 : args.length)];
                call[0] = jsInterface.getSimpleName();
                call[1] = method.getName();
                if (args != null) System.arraycopy(args, 0, call, 2, args.length);
                jsModuleCalls.add(call);
                return null;
            }));
    }

    /** What JavaScript received through getJSModule, in order (the JavaScript side's stand-in). */
    public List<Object[]> getJSModuleCalls() {
        return jsModuleCalls;
    }
}
