package com.valvivan.application.audio;

/**
 * Callback notified when audio sound ends.
 */
public interface ISoundEndListener {
  /**
   * Notified when a play is interrupted before it's end.
   */
  void handleInterruption();

  /**
   * Notified when a play step has finished.
   * @param remainingPlays how many times this sound data will be played after
   * this call.
   */
  void handleCompletion(int remainingPlays);
}
