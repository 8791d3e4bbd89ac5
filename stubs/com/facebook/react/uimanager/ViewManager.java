// Stand-in for React Native's ViewManager (the host; see README): the UI manager
// creates a native view through it and applies each prop to the setter whose @ReactProp carries that name.
package com.facebook.react.uimanager;

import android.view.View;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> implements NativeModule {

    @NonNull
    protected abstract T createViewInstance(@NonNull ThemedReactContext reactContext);

    @NonNull
    public T createView(@NonNull ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }

    public void updateProperties(@NonNull T view, Map<String, Object> props) {
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop != null && props.containsKey(prop.name())) {
                try {
                    // Passes the raw value; React Native converts it and gives null the prop's
                    // default.
                    method.invoke(this, view, props.get(prop.name()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("Cannot set prop " + prop.name(), e);
                }
            }
        }
    }

    public void onDropViewInstance(@NonNull T view) {
    }
}
