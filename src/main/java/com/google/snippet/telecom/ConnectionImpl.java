/*
 * A call of ManagedConnectionService. Listeners hear when Telecom asks it to show its incoming-call
 * UI or to hold. Answer and unhold make it active; disconnect makes it disconnected, destroys it
 * and drops it from its service. When the request extras ask for it with PLAY_CS_AUDIO, the call
 * audio clip plays from the first time it is active until it is disconnected.
 */
package com.google.snippet.telecom;

import android.media.MediaPlayer;
import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;

/** Connection made by {@link ManagedConnectionService}. */
public class ConnectionImpl extends Connection {
  /** The request extra that asks for the call audio clip while the call is active. */
  static final String EXTRA_PLAY_CS_AUDIO = "com.google.snippet.telecom.PLAY_CS_AUDIO";

  /** Bounds waitForAudioStateChanged. */
  private static final long AUDIO_STATE_TIMEOUT_MS = 5000L;

  /** Hears the requests that Telecom makes of a connection; each does nothing until overridden. */
  static class Listener {
    void onShowIncomingCallUi(ConnectionImpl connection) {}

    void onHold(ConnectionImpl connection) {}
  }

  private final ManagedConnectionService service;
  private final boolean playAudio;
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();
  private volatile boolean audioStateChanged = false;
  private MediaPlayer mediaPlayer;

  ConnectionImpl(ManagedConnectionService service, ConnectionRequest request) {
    this.service = service;
    setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
    setVideoState(request.getVideoState());
    setExtras(request.getExtras());
    playAudio =
        request.getExtras() != null && request.getExtras().getBoolean(EXTRA_PLAY_CS_AUDIO);
  }

  void addListener(Listener listener) {
    listeners.add(listener);
  }

  @Override
  public void onShowIncomingCallUi() {
    for (Listener listener : listeners) {
      listener.onShowIncomingCallUi(this);
    }
  }

  @Override
  public void onHold() {
    setOnHold();
    for (Listener listener : listeners) {
      listener.onHold(this);
    }
  }

  @Override
  public void onAnswer(int videoState) {
    setVideoState(videoState);
    setActive();
  }

  @Override
  public void onUnhold() {
    setActive();
  }

  @Override
  public void onDisconnect() {
    setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
    destroy();
    service.forgetConnection(this);
  }

  @Override
  public synchronized void onStateChanged(int state) {
    if (state == STATE_ACTIVE && playAudio && mediaPlayer == null) {
      mediaPlayer = AudioManagerSnippet.createMediaPlayerForVoip();
      mediaPlayer.start();
    } else if (state == STATE_DISCONNECTED && mediaPlayer != null) {
      mediaPlayer.stop();
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

  @Override
  public void onCallAudioStateChanged(CallAudioState state) {
    audioStateChanged = true;
  }

  @Override
  public void onCallEndpointChanged(CallEndpoint callEndpoint) {
    audioStateChanged = true;
  }

  /** Waits a bounded time until Telecom reports the call's audio state or endpoint. */
  boolean waitForAudioStateChanged() {
    try {
      WaitUtils.waitUntilTrue(
          () -> audioStateChanged, AUDIO_STATE_TIMEOUT_MS, "No audio state reported");
      return true;
    } catch (TimeoutException e) {
      return false;
    }
  }
}
