package go.meethour.io.MeetHourSDK.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.facebook.react.ReactInstanceManager;

/**
 * Hands the host Activity's lifecycle and results to the shared React instance, so the native modules see the
 * host activity while it is resumed.
 */
public class MeetHourActivityDelegate {

    // One React instance serves every MeetHourView of the process; it is built on first use.
    @Nullable private static ReactInstanceManager reactInstanceManager;

    /**
     * synchronized so that two threads arriving at first use cannot each build an instance. Any
     * Context works, but its application context must be the Application for the cast.
     */
    public static synchronized ReactInstanceManager getReactInstanceManager(Context context) {
        if (reactInstanceManager == null) {
            reactInstanceManager = ReactInstanceManager.builder()
                .setApplication((Application) context.getApplicationContext())
                .addPackage(new MeetHourReactPackage())
                .build();
        }
        return reactInstanceManager;
    }

    /**
     * These lifecycle calls also build the shared instance if nothing has built it yet.
     */
    public static void onHostResume(Activity activity) {
        getReactInstanceManager(activity).onHostResume(activity);
    }

    public static void onHostPause(Activity activity) {
        getReactInstanceManager(activity).onHostPause(activity);
    }

    public static void onHostDestroy(Activity activity) {
        getReactInstanceManager(activity).onHostDestroy(activity);
    }

    /** The host Activity calls this from its own onActivityResult (FilePicker's result arrives this way). */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        // The React instance hands the result to the activity-event listeners of its context,
        // which is how a module that started an activity for a result gets the answer.
        getReactInstanceManager(activity).onActivityResult(activity, requestCode, resultCode, data);
    }
}
