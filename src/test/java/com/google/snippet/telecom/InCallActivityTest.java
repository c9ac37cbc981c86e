/*
 * Starts InCallActivity through Robolectric, checks the ongoing-call message it shows, and checks
 * that it finishes on the local finish broadcast.
 */
package com.google.snippet.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InCallActivityTest {
  @Test
  public void showsMessageAndFinishesOnBroadcast() {
    InCallActivity activity = Robolectric.buildActivity(InCallActivity.class).setup().get();
    TextView textView = activity.findViewById(R.id.myTextView);
    assertEquals(activity.getString(R.string.ongoing_call_message), textView.getText().toString());

    // sendBroadcastSync delivers on this thread right away, so isFinishing can be checked at once
    // without idling a looper.
    LocalBroadcastManager.getInstance(activity)
        .sendBroadcastSync(new Intent("ACTION_FINISH_INCALLACTIVITY"));
    assertTrue(activity.isFinishing());
  }
}
