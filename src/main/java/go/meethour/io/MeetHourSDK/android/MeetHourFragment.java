package go.meethour.io.MeetHourSDK.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Container {@link Fragment} that hosts a {@link MeetHourView}, for embedding MeetHour in a host's
 * own Activity.
 *
 * <p>The Fragment forwards its resume, stop and destroy callbacks to
 * {@link MeetHourActivityDelegate} for the hosting Activity.</p>
 *
 * <pre>{@code
 * getSupportFragmentManager().beginTransaction()
 *     .add(R.id.container, new MeetHourFragment(), "mh")
 *     .commit();
 * }</pre>
 */
public class MeetHourFragment extends Fragment {

    private MeetHourView view;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A new MeetHourView is made each time the Fragment's View is created, replacing the
        // previous reference.
        view = new MeetHourView(getActivity());
        return view;
    }

    /**
     * The {@link MeetHourView} created in {@link #onCreateView}.
     * Null before the Fragment's View is created.
     */
    @Nullable
    public MeetHourView getMeetHourView() {
        return view;
    }

    @Override
    public void onDestroy() {
        Activity a = getActivity();
        // getActivity() can be null once detached; in that case nothing is forwarded to the
        // delegate.
        if (a != null) MeetHourActivityDelegate.onHostDestroy(a);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity a = getActivity();
        // Resume is forwarded after the Fragment's own resume so the host Activity is already
        // resumed.
        if (a != null) MeetHourActivityDelegate.onHostResume(a);
    }

    @Override
    public void onStop() {
        // Report the host as paused when the Fragment stops.
        Activity a = getActivity();
        if (a != null) MeetHourActivityDelegate.onHostPause(a);
        super.onStop();
    }

}
