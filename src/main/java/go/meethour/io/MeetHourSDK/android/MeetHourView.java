package go.meethour.io.MeetHourSDK.android;

import android.content.Context;
import android.widget.FrameLayout;

import com.facebook.react.ReactRootView;

/**
 * Shows the meeting: a React root view running the app's root component in the shared React instance.
 */
public class MeetHourView extends FrameLayout {

    // The name under which the JavaScript app registers its root component.
    private static final String ROOT_COMPONENT = "App";

    public MeetHourView(Context context) {
        super(context);
        ReactRootView rootView = new ReactRootView(context);
        // Starting the application here also starts the shared instance's context if it is not
        // running yet. ROOT_COMPONENT must match the name JavaScript registers.
        rootView.startReactApplication(MeetHourActivityDelegate.getReactInstanceManager(context), ROOT_COMPONENT);
        addView(rootView);
    }
}
