/*
 * Exposes RPC methods that play a looping voice-communication audio clip during a call, read and
 * set the ring and voice-call stream volumes, and read and set the ringer mode. The only state is
 * the one MediaPlayer field: startCallAudio creates and starts it, and stopCallAudio stops,
 * releases and clears it, so the two calls must alternate. shutdown calls stopCallAudio, so any
 * clip still playing is released when the snippet ends. The volume and mode methods pass their
 * arguments straight to AudioManager.
 */
package com.google.snippet.telecom;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telecom.TelecomManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.mobly.snippet.Snippet;
import com.google.android.mobly.snippet.rpc.Rpc;
import com.google.android.mobly.snippet.util.Log;

/**
 * Snippet class for interacting with audio manager.
 *
 * <p>This snippet provides methods for controlling audio output and fetching audio states from the
 * Android device.
 */
public class AudioManagerSnippet implements Snippet {
  /**
   * Static because the static createMediaPlayerForVoip also needs it; the instance fields below
   * are initialised from it.
   */
  private static final Context context =
      InstrumentationRegistry.getInstrumentation().getContext();

  /**
   * Null means nothing is playing; startCallAudio refuses to run while this is non-null, so at
   * most one player exists at a time.
   */
  private MediaPlayer mediaPlayer = null;

  private final TelecomManager telecomManager = context.getSystemService(TelecomManager.class);

  private final AudioManager audioManager = context.getSystemService(AudioManager.class);

  @Rpc(description = "Plays the call audio.")
  public void startCallAudio() {
    // Playback is only allowed while telecom reports a call in progress; otherwise the RPC fails
    // with an exception.
    if (!telecomManager.isInCall()) {
      throw new IllegalStateException("Cannot start call audio when there is no active call.");
    }
    // Without this check a second start would overwrite the field and leave the earlier player
    // playing with no way to stop or release it.
    if (mediaPlayer != null) {
      throw new IllegalStateException(
          "Cannot start another call audio, MediaPlayer has been initialized.");
    }
    mediaPlayer = createMediaPlayerForVoip();
    mediaPlayer.start();
  }

  @Rpc(description = "Stops the call audio.")
  public void stopCallAudio() {
    if (mediaPlayer == null) {
      Log.d("MediaPlayer is not initialized, skip stopping the call audio.");
      return;
    }
    // Stop, then release, then clear; clearing is what lets startCallAudio run again and makes a
    // repeated stop a logged no-op.
    mediaPlayer.stop();
    mediaPlayer.release();
    mediaPlayer = null;
  }

  @Rpc(description = "Sets the ringer mode.")
  public void setRingerMode(int mode) {
    audioManager.setRingerMode(mode);
  }

  @Rpc(description = "Sets the ring volume.")
  public void setRingVolume(int volume) {
    // FLAG_SHOW_UI shows the system volume panel; setVoiceCallVolume passes 0 instead, so it
    // changes the volume without showing it. Callers can use getMaxRingVolume for the upper end of
    // the range.
    audioManager.setStreamVolume(AudioManager.STREAM_RING, volume, AudioManager.FLAG_SHOW_UI);
  }

  @Rpc(description = "Gets the maximum ring volume.")
  public int getMaxRingVolume() {
    return audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
  }

  @Rpc(description = "Gets the current ring volume.")
  public int getRingVolume() {
    return audioManager.getStreamVolume(AudioManager.STREAM_RING);
  }

  @Rpc(description = "Gets the current ringer mode.")
  public int getRingerMode() {
    return audioManager.getRingerMode();
  }

  @Rpc(description = "Sets the voice call volume.")
  public void setVoiceCallVolume(int volume) {
    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
  }

  @Rpc(description = "Gets the maximum voice call volume.")
  public int getMaxVoiceCallVolume() {
    return audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
  }

  @Rpc(description = "Gets the current voice call volume.")
  public int getVoiceCallVolume() {
    return audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
  }

  /**
   * Creates a MediaPlayer with voip tags.
   *
   * <p>Creates a looping MediaPlayer to mimic the voip playback scenario.
   *
   * @return MediaPlayer with {@link AudioAttributes#USAGE_VOICE_COMMUNICATION} tag.
   */
  public static MediaPlayer createMediaPlayerForVoip() {
    // Tags the playback as speech for voice communication, the same usage a call uses, rather than
    // as media.
    AudioAttributes voiceCallAttributes =
        new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .build();
    // Each player gets a newly generated audio session id rather than sharing one.
    int audioSessionId =
        context.getSystemService(AudioManager.class).generateAudioSessionId();

    MediaPlayer mediaPlayer =
        MediaPlayer.create(
            context,
            R.raw.telecom_test_call_audio,
            voiceCallAttributes,
            audioSessionId);
    // Looping keeps the clip playing until stopCallAudio, however long the call lasts.
    mediaPlayer.setLooping(true);
    return mediaPlayer;
  }

  @Override
  public void shutdown() {
    stopCallAudio();
  }
}
