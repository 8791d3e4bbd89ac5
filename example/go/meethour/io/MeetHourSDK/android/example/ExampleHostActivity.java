package go.meethour.io.MeetHourSDK.android.example;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import go.meethour.io.MeetHourSDK.android.MeetHourActivityDelegate;
import go.meethour.io.MeetHourSDK.android.MeetHourFragment;

/**
 * An example host app's Activity: it embeds the meeting by adding MeetHourFragment, and hands its activity
 * results on to MeetHourActivityDelegate (the file picker's result arrives that way).
 */
public class ExampleHostActivity extends FragmentActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // A fragment transaction places its fragment by container id, so the container needs one.
        container.setId(View.generateViewId());
        setContentView(container);
        // On recreation the fragment manager restores the fragment by itself, and adding it again
        // would show two meetings.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                .add(container.getId(), new MeetHourFragment(), "mh")
                .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on, whatever its request code, after the activity's own handling.
        MeetHourActivityDelegate.onActivityResult(this, requestCode, resultCode, data);
    }
}
