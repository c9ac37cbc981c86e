/*
 * The in-call screen that InCallServiceImpl opens when a call is added: it shows the ongoing-call
 * message and finishes on the local broadcast that InCallServiceImpl sends when a call is removed.
 */
package com.google.snippet.telecom;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/** Shows that a call is in progress. */
public class InCallActivity extends Activity {
  private final BroadcastReceiver finishReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          finish();
        }
      };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_call_screen);
    TextView textView = findViewById(R.id.myTextView);
    textView.setText(R.string.ongoing_call_message);
    LocalBroadcastManager.getInstance(this)
        .registerReceiver(finishReceiver, new IntentFilter("ACTION_FINISH_INCALLACTIVITY"));
  }

  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    super.onDestroy();
  }
}
