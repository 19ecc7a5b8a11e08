package com.valvivan.application.audio;

/**
 * Identifies a playback track. Playing on a track first interrupts whatever is
 * currently playing on it and waits until it has stopped.<br>
 */
public class SoundTrack {
  public static final SoundTrack DEFAULT = new SoundTrack("DEFAULT");
  String name;
  /**
   * Polled by clip threads; set while a stop or a new play waits for the current one to end.
   */
  volatile boolean requestingIntrerruption = false;
  volatile boolean rotating = false;
  Sound lastSoundData;
  /**
   * Thread of the latest clip; null until the first play.
   */
  Thread clipRunner;

  public SoundTrack(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return "SoundTrack [name=" + name + "]";
  }
}
