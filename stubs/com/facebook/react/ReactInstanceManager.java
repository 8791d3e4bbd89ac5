// Stand-in for React Native's ReactInstanceManager (the host; see README). Built with packages, it creates the
// React context and, in it, each package's native modules and view managers; it hands the host activity's
// lifecycle and results on to that context. The JavaScript engine itself is not run here.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final Application application;
    private final List<ReactPackage> packages;
    private final List<ViewManager<?>> viewManagers = new ArrayList<>();
    @Nullable private volatile ReactApplicationContext currentReactContext;

    private ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Creates the React context and the packages' modules, once. */
    public synchronized void createReactContextInBackground() {
        if (currentReactContext != null) return;
        ReactApplicationContext context = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                context.registerNativeModule(module);
            }
            viewManagers.addAll(reactPackage.createViewManagers(context));
        }
        currentReactContext = context;
    }

    @Nullable
    public ReactApplicationContext getCurrentReactContext() {
        return currentReactContext;
    }

    /** The view managers that the UI manager creates native components through. */
    public List<ViewManager<?>> getViewManagers() {
        return viewManagers;
    }

    public void onHostResume(@Nullable Activity activity) {
        ReactApplicationContext context = currentReactContext;
        if (context != null) context.onHostResume(activity);
    }

    public void onHostPause(@Nullable Activity activity) {
        ReactApplicationContext context = currentReactContext;
        if (context != null && activity == context.getCurrentActivity()) context.onHostPause();
    }

    public void onHostDestroy(@Nullable Activity activity) {
        ReactApplicationContext context = currentReactContext;
        if (context != null && activity == context.getCurrentActivity()) context.onHostDestroy();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        ReactApplicationContext context = currentReactContext;
        if (context != null) context.onActivityResult(activity, requestCode, resultCode, data);
    }

    public static class Builder {
        private Application application;
        private final List<ReactPackage> packages = new ArrayList<>();

        public Builder setApplication(Application application) {
            this.application = application;
            return this;
        }

        public Builder addPackage(ReactPackage reactPackage) {
            packages.add(reactPackage);
            return this;
        }

        public ReactInstanceManager build() {
            return new ReactInstanceManager(application, packages);
        }
    }
}
