// Stand-in for React Native's ReactRootView (the host; see README): the view that a React application is started
// in. Starting creates the instance's React context; the JavaScript app's own views are not drawn here.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    public ReactRootView(Context context) {
        super(context);
    }

    /**
     * moduleName is ignored, unlike React Native.
     */
    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName) {
        reactInstanceManager.createReactContextInBackground();
    }
}
