/*
 * Plays sounds on named tracks through Java Sound or an external command, and converts, joins and
 * measures sound data. Every public play, loop, playList or rotate call ends in rotate, which
 * first raises the track's interruption flag under the track's lock. It then waits until the
 * track's clip runner has died and its rotation flag is clear, and only then starts a new
 * rotation. Each rotation step starts a daemon clip runner that feeds one sound to a cached output
 * line, plus a daemon monitor that interrupts the runner on request and then reports completion or
 * interruption. Completing one step starts the next with the list shifted left, and listener
 * callbacks run on their own daemon threads.
 */
package com.valvivan.application.audio;

import com.valvivan.application.error.Assertion;
import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.image.camera.Camera;
import com.valvivan.application.util.CommandExecutor;
import com.valvivan.application.util.FileUtils;
import com.valvivan.application.util.MathUtils;
import com.valvivan.application.util.MiscUtils;
import com.valvivan.application.util.Pair;
import com.valvivan.application.util.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Class responsible for various sound manipulations: play, loop, stop, etc
 */
public class AudioEngine {
  /**
   * Demo: a click plays without waiting on its own track while the focus sound plays on DEFAULT,
   * first blocking, then not. After sleeping for its measured duration, the focus sound is rotated
   * three times with listeners that do nothing.
   */
  public static void main(String[] args) throws Exception {
    System.out.println("You should hear simultaneously 5 short sounds and 1 long speech");
    AudioEngine audio = new AudioEngine();
    audio.play(new SoundTrack("test"), Camera.CAMERA_CLICK_SOUND, false);
    Sound shortSound = Camera.CAMERA_FOCUS_SOUND;
    audio.play(SoundTrack.DEFAULT, shortSound, true);
    audio.play(SoundTrack.DEFAULT, shortSound, false);
    MiscUtils.sleepSafely(MathUtils.round(1000 * audio.getDurationSeconds(shortSound)));
    audio.rotate(SoundTrack.DEFAULT, new Sound[] { shortSound }, 3, new ISoundEndListener() {
      public void handleInterruption() {
      }

      public void handleCompletion(int remainingPlays) {
      }
    });
  }

  /**
   * Prepended by runClip once per estimated skipped second, so each clip begins with silence
   * rather than with the sound.
   */
  private final static Sound SILENCE_1_SECOND = Sound.load(AudioEngine.class, "silence1s.wav");
  /**
   * Non-null listener used for wait=false: rotate installs its blocking listener only when given
   * null, so passing this makes the call return right after starting.
   */
  private final static ISoundEndListener NO_WAIT_SOUND_LISTENER = new ISoundEndListener() {
    public void handleInterruption() {
    }

    public void handleCompletion(int remainingPlays) {
    }
  };

  /**
   * One open output line per track and format string, shared by every play of that pair; entries
   * are only added here, never removed.
   */
  private Map<Pair<SoundTrack, String>, SourceDataLine> soundLineCache = new HashMap<>();
  private Object soundLineCacheMutex = new Object();
  /**
   * Durations keyed by Sound; Sound does not override equals, so only the same instance matches,
   * and an entry may be dropped once its Sound is no longer strongly reachable.
   */
  private Map<Sound, Float> soundDurationCache = new WeakHashMap<>();
  private Object soundDurationCacheMutex = new Object();

  private boolean verbose;
  /**
   * Empty means play through Java Sound; otherwise a String.format pattern that receives the sound
   * file path and is run as a command.
   */
  private String customDriverPlayCommandPattern = "";
  /**
   * Seconds of silence joined in front of every clip: 2 plays silence, silence, then the sound.
   */
  private int estimatedPlaybackBeginingSkippedSeconds = 0;
  private int bufferSizeKiloBytes = 16;
  /**
   * Sleep, in seconds, after a new line is opened; it is taken while the line cache lock is held.
   */
  private int estimatedSoundLineInitializationSeconds = 2;
  /**
   * Every stream that is played or joined is converted to this format, by default 44.1 kHz,
   * 16-bit, mono, signed, little-endian PCM.
   */
  private float targetFormatSampleRate = 44100.0f;
  private int targetFormatSampleSizeInBits = 16;
  private int targetFormatChannels = 1;
  private boolean targetFormatSigned = true;
  private boolean targetFormatBigEndian = false;

  protected void logInfo(String s) {
    System.out.println(s);
  }

  protected void logError(String s) {
    System.err.println(s);
  }

  /**
   * Set when each clip starts, including each rotation step, and left set after playback ends.
   */
  public Sound getLastSoundData(SoundTrack track) {
    return track.lastSoundData;
  }

  public void playList(SoundTrack track, Sound[] sounds, boolean wait) {
    rotate(track, sounds, sounds.length, wait);
  }

  public void playList(SoundTrack track, Sound[] sounds, ISoundEndListener loopListener) {
    rotate(track, sounds, sounds.length, loopListener);
  }

  public void loop(SoundTrack track, Sound sound, int iterations, boolean wait) {
    rotate(track, new Sound[] { sound }, iterations, wait);
  }

  public void loop(SoundTrack track, Sound sound, int iterations, ISoundEndListener loopListener) {
    rotate(track, new Sound[] { sound }, iterations, loopListener);
  }

  /**
   * wait=true maps to a null listener, which rotate treats as a request to block until the
   * rotation ends.
   */
  public void rotate(SoundTrack track, Sound[] sounds, int playCount, boolean wait) {
    rotate(track, sounds, playCount, wait ? null : NO_WAIT_SOUND_LISTENER);
  }

  /**
   * Plays playCount clips in turn: [A, B] with 3 plays A, B, A, and the listener receives
   * completion counts 2, 1, 0. sounds must be non-empty, because startRotation reads sounds[0].
   */
  public void rotate(SoundTrack track, Sound[] sounds, int playCount, ISoundEndListener loopListener) {
    Assertion.check(new Assertion.Predicate() {
      @Override
      protected boolean isTrue() {
        return playCount > 0;
      }
    });
    // The anonymous listener clears, on its notifier thread, a flag that the enclosing method reads.
    final AtomicBoolean mustWait = new AtomicBoolean(false);
    // Only a null listener makes the call blocking; the replacement clears the flag on
    // interruption or on the completion that has zero plays left.
    if (loopListener == null) {
      mustWait.set(true);
      loopListener = new ISoundEndListener() {
        @Override
        public void handleInterruption() {
          mustWait.set(false);
        }

        @Override
        public void handleCompletion(int remainingPlays) {
          if (remainingPlays == 0) {
            mustWait.set(false);
          }
        }
      };
    }
    // The track lock serializes starts on one track. The flag stops the running clip's feeder and
    // monitor, and it is cleared only after both have ended, because startClipAndWhentItEnds will
    // not start a runner while it is set.
    synchronized (track) {
      track.requestingIntrerruption = true;
      waitForInterruption(track);
      track.requestingIntrerruption = false;
      if (verbose) {
        logInfo("Playing " + getSynchronizationAdjective(loopListener) + " audio sounds (" + playCount
            + " rotative execution(s) on " + TextUtils.toString(sounds) + ")");
      }
      startRotation(track, sounds, playCount, loopListener);
    }
    // The loop spins outside the lock, so stop or another play on this track can interrupt the
    // rotation, and the resulting handleInterruption releases this waiter.
    while (mustWait.get()) {
      MiscUtils.relieveCPU();
    }
  }

  private String getSynchronizationAdjective(ISoundEndListener listener) {
    if (listener == null) {
      return "synchronous";
    } else {
      return "asynchronous";
    }
  }

  /**
   * rotating is set before each clip and is not cleared between steps, so waitForInterruption and
   * isPlaying see no gap while the next step starts. Only the last completion or an interruption
   * clears it.
   */
  private void startRotation(SoundTrack track, Sound[] sounds, int playCount, ISoundEndListener loopListener) {
    track.rotating = true;
    startClip(track, sounds[0], new ISoundEndListener() {
      @Override
      public void handleInterruption() {
        track.rotating = false;
        if (loopListener != null) {
          new Thread(MiscUtils.formatThreadName(AudioEngine.class, "Rotation Interruption Notifier")) {
            {
              this.setDaemon(true);
            }

            @Override
            public void run() {
              loopListener.handleInterruption();
            }
          }.start();
        }
      }

      @Override
      public void handleCompletion(int remainingPlays) {
        // startClip always reports completion with 0; the rotation's own count comes from
        // playCount.
        Assertion.check(new Assertion.Predicate() {
          @Override
          protected boolean isTrue() {
            return remainingPlays == 0;
          }
        });
        if (playCount > 1) {
          if (verbose) {
            logInfo("Continuing audio sound loop (" + (playCount - 1) + " remaining iteration(s))");
          }
          // Listener calls run on new daemon threads, so a slow listener cannot hold up the
          // monitor thread, which starts the next step.
          new Thread(MiscUtils.formatThreadName(AudioEngine.class, "Rotation Intermediate Step Completion Notifier")) {
            {
              this.setDaemon(true);
            }

            @Override
            public void run() {
              loopListener.handleCompletion(playCount - 1);
            }
          }.start();
          // shiftedLeft moves the next sound to index 0, so the list cycles when playCount exceeds
          // its length.
          startRotation(track, shiftedLeft(sounds), playCount - 1, loopListener);
        } else {
          track.rotating = false;
          if (loopListener != null) {
            new Thread(MiscUtils.formatThreadName(AudioEngine.class, "Rotation Last Step Completion Notifier")) {
              {
                this.setDaemon(true);
              }

              @Override
              public void run() {
                loopListener.handleCompletion(0);
              }
            }.start();
          }
        }
      }
    });
  }

  public void play(SoundTrack track, Sound data, boolean wait) {
    play(track, data, wait ? null : NO_WAIT_SOUND_LISTENER);
  }

  public void play(SoundTrack track, Sound data, ISoundEndListener listener) {
    rotate(track, new Sound[] { data }, 1, listener);
  }

  private void startClip(SoundTrack track, Sound data, ISoundEndListener listener) {
    track.lastSoundData = data;
    if (verbose) {
      logInfo("Starting " + getSynchronizationAdjective(listener) + " audio sound play: " + data);
    }
    // The Runnable runs on the monitor thread after the runner has ended, so closeClip only joins
    // a finished or unstarted thread. The flag read afterwards decides which callback fires.
    startClipAndWhentItEnds(track, data, new Runnable() {
      @Override
      public void run() {
        closeClip(track);
        if (track.requestingIntrerruption) {
          if (listener != null) {
            listener.handleInterruption();
          }
        } else {
          if (listener != null) {
            listener.handleCompletion(0);
          }
        }
      }
    });
  }

  /**
   * Interrupts whatever is playing on the track and waits until it has
   * stopped.
   */
  public void stop(SoundTrack track) {
    // Same handshake as rotate, but nothing is started; clearing the flag afterwards lets later
    // plays start.
    synchronized (track) {
      track.requestingIntrerruption = true;
      waitForInterruption(track);
      track.requestingIntrerruption = false;
    }
  }

  /**
   * Waits until the track's clip and rotation have ended.
   */
  private void waitForInterruption(SoundTrack track) {
    if (verbose) {
      logInfo("Waiting for currently playing audio sound(s) interruption. Current sound: " + track.lastSoundData);
    }
    // Busy-waits: the runner lives until its feed loop sees the flag or the interrupt, and
    // rotating is cleared only in the rotation callbacks.
    while (isClipOpen(track) || track.rotating) {
      MiscUtils.relieveCPU();
    }
  }

  /**
   * If an interruption is pending, the runner is never started; the monitor then sees a thread
   * that is not alive, skips its loop and reports an interruption at once.
   */
  private void startClipAndWhentItEnds(final SoundTrack track, final Sound soundData, final Runnable runnable) {
    Thread clipRunner = new Thread(MiscUtils.formatThreadName(AudioEngine.class, "Clip Runner")) {
      {
        this.setDaemon(true);
      }

      @Override
      public void run() {
        runClip(track, soundData);
      }
    };
    // Stored before start, so waitForInterruption, which checks this field, tracks the new runner
    // from the moment it can be alive.
    track.clipRunner = clipRunner;
    if (!track.requestingIntrerruption) {
      clipRunner.start();
    }
    new Thread(MiscUtils.formatThreadName(AudioEngine.class, "Clip Monitor")) {
      {
        this.setDaemon(true);
      }

      @Override
      public void run() {
        runClipMonitor(track, clipRunner, runnable);
      }
    }.start();
  }

  /**
   * On an interruption request the runner is interrupted and joined, so the runnable runs only
   * after the line is no longer being fed.
   */
  private void runClipMonitor(SoundTrack track, Thread clipRunner, final Runnable runnable) {
    while (clipRunner.isAlive()) {
      if (track.requestingIntrerruption) {
        clipRunner.interrupt();
        try {
          clipRunner.join();
        } catch (InterruptedException e) {
          throw new UnexpectedError(e);
        }
        break;
      }
      MiscUtils.relieveCPU();
    }
    runnable.run();
  }

  private void runClip(SoundTrack track, Sound soundData) {
    for (int i = 0; i < estimatedPlaybackBeginingSkippedSeconds; i++) {
      soundData = join(SILENCE_1_SECOND, soundData);
    }
    // A non-empty command pattern bypasses the Java Sound line entirely.
    if (customDriverPlayCommandPattern.length() > 0) {
      runCommandLineClip(soundData);
    } else {
      defaultRunClip(track, soundData);
    }
    if (verbose) {
      logInfo((track.requestingIntrerruption ? "Interrupted" : "Ended") + " audio sound play: " + track.lastSoundData);
    }
  }

  /**
   * Plays for the duration measured on the Sound itself, which includes any prepended silence.
   */
  private void defaultRunClip(SoundTrack track, Sound soundData) {
    AudioInputStream audioInputStream = getStream(soundData);
    SourceDataLine soundLine = getSoundLine(audioInputStream, track);
    feedSoundLine(soundLine, audioInputStream, track, getDurationSeconds(soundData));
  }

  private SourceDataLine getSoundLine(AudioInputStream audioInputStream, SoundTrack track) {
    AudioFormat audioFormat = audioInputStream.getFormat();
    return getSoundLine(audioFormat, track);
  }

  /**
   * On a cache miss, a line that cannot be obtained or opened is replaced by one that discards
   * writes. That line is cached too, so the error is logged once per track and format, and later
   * plays keep their timing without sound.
   */
  private SourceDataLine getSoundLine(AudioFormat audioFormat, SoundTrack track) {
    synchronized (soundLineCacheMutex) {
      /*
       * One sound line is kept per track and format.
       */
      Pair<SoundTrack, String> soundLineKey = new Pair<>(track, audioFormat.toString());
      SourceDataLine result = soundLineCache.get(soundLineKey);
      if (result == null) {
        if (verbose) {
          logInfo("Opening audio line on track " + track + " for format " + audioFormat);
        }
        DataLine.Info lineInfo = new DataLine.Info(SourceDataLine.class, audioFormat);
        try {
          result = (SourceDataLine) AudioSystem.getLine(lineInfo);
          result.open(audioFormat);
        } catch (Throwable e) {
          logError(MiscUtils.getPrintedStackTrace(e));
          result = getNullSoundDataLine(lineInfo);
        }
        soundLineCache.put(soundLineKey, result);
        // While this sleep runs, any other thread fetching a line also waits on the cache lock.
        MiscUtils.sleepSafely(1000 * estimatedSoundLineInitializationSeconds);
      }
      return result;
    }
  }

  /**
   * Accepts every call and discards written data: isOpen is true, write returns -1 and there are
   * no controls. Only the listener methods throw.
   */
  private SourceDataLine getNullSoundDataLine(DataLine.Info lineInfo) {
    return new SourceDataLine() {

      @Override
      public void removeLineListener(LineListener listener) {
        throw new UnsupportedOperationException();
      }

      @Override
      public void addLineListener(LineListener listener) {
        throw new UnsupportedOperationException();
      }

      @Override
      public void open() throws LineUnavailableException {
      }

      @Override
      public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
      }

      @Override
      public void open(AudioFormat format) throws LineUnavailableException {
      }

      @Override
      public boolean isOpen() {
        return true;
      }

      @Override
      public boolean isControlSupported(Control.Type control) {
        return false;
      }

      @Override
      public Line.Info getLineInfo() {
        return lineInfo;
      }

      @Override
      public Control[] getControls() {
        return new Control[0];
      }

      @Override
      public Control getControl(Control.Type control) {
        return null;
      }

      @Override
      public void close() {
      }

      @Override
      public void start() {
      }

      @Override
      public void stop() {
      }

      @Override
      public boolean isRunning() {
        return false;
      }

      @Override
      public boolean isActive() {
        return false;
      }

      @Override
      public long getMicrosecondPosition() {
        return -1;
      }

      @Override
      public long getLongFramePosition() {
        return -1;
      }

      @Override
      public float getLevel() {
        return -1;
      }

      @Override
      public int getFramePosition() {
        return -1;
      }

      @Override
      public AudioFormat getFormat() {
        return lineInfo.getFormats()[0];
      }

      @Override
      public int getBufferSize() {
        return -1;
      }

      @Override
      public void flush() {
      }

      @Override
      public void drain() {
      }

      @Override
      public int available() {
        return 0;
      }

      @Override
      public int write(byte[] b, int off, int len) {
        return -1;
      }
    };
  }

  /**
   * The bytes are first parsed by AudioSystem, then converted to the target format; an
   * IllegalArgumentException in the second step means no converter exists for that pair of
   * formats.
   */
  public AudioInputStream getStream(Sound soundData) {
    AudioInputStream result;
    try {
      result = AudioSystem.getAudioInputStream(new ByteArrayInputStream(soundData.getBytes()));
    } catch (UnsupportedAudioFileException e) {
      throw new UnexpectedError("Audio format not supported", e);
    } catch (IOException e) {
      throw new UnexpectedError(e);
    }
    try {
      result = AudioSystem.getAudioInputStream(getTargetFormat(), result);
    } catch (IllegalArgumentException e) {
      throw new UnexpectedError(
          "Audio format not supported: " + result.getFormat() + ". Expected: " + getTargetFormat(), e);
    }
    return result;
  }

  private AudioFormat getTargetFormat() {
    return new AudioFormat(targetFormatSampleRate, targetFormatSampleSizeInBits, targetFormatChannels,
        targetFormatSigned, targetFormatBigEndian);
  }

  /**
   * After writing every chunk, waits out the rest of durationSeconds, counted from before the
   * first write, because the line may still be playing buffered data. Example: a 3.5 s sound whose
   * writes return at 3.2 s waits another 0.3 s.
   */
  private void feedSoundLine(SourceDataLine soundLine, AudioInputStream audioInputStream, SoundTrack track,
      float durationSeconds) {
    soundLine.start();
    try {
      long startTime = System.currentTimeMillis();
      /*
       * Play the sound.
       */
      int nBytesRead = 0;
      // 16 gives 16384 bytes, about 0.19 s at the default target format.
      final int BUFFER_SIZE = bufferSizeKiloBytes * 1024;
      byte[] sampledData = new byte[BUFFER_SIZE];
      // Either the monitor's thread interrupt or the track flag ends feeding after the current
      // chunk.
      while (nBytesRead != -1 && !Thread.currentThread().isInterrupted() && !track.requestingIntrerruption) {
        try {
          nBytesRead = audioInputStream.read(sampledData, 0, sampledData.length);
        } catch (IOException e) {
          throw new UnexpectedError(e);
        }
        // read returns -1 at end of stream, and the loop condition then stops.
        if (nBytesRead >= 0) {
          soundLine.write(sampledData, 0, nBytesRead);
        }
      }
      /*
       * Wait until the sound duration has elapsed.
       */
      while (!Thread.currentThread().isInterrupted() && !track.requestingIntrerruption) {
        long elapsedTime = System.currentTimeMillis() - startTime;
        long remainingTime = (long) (durationSeconds * 1000) - elapsedTime;
        if (remainingTime <= 0) {
          return;
        }
        MiscUtils.relieveCPU();
      }
    } finally {
      // Stopping and flushing on every exit drops unplayed buffered data, so an interrupted sound
      // goes quiet and the shared line starts clean for the next clip.
      soundLine.stop();
      soundLine.flush();
    }
  }

  private void runCommandLineClip(Sound soundData) {
    try {
      // A sound without a file is written to a temporary file once, and the file is kept on the
      // Sound so later plays reuse it.
      if (soundData.getFile() == null) {
        File file = FileUtils.createTemporaryFile();
        FileUtils.writeBinary(file, soundData.getBytes(), false);
        soundData.setFile(file);
      }
      String playCommand = String.format(customDriverPlayCommandPattern, soundData.getFile().getPath());
      CommandExecutor.run(playCommand, true);
    } catch (Exception e) {
      throw new UnexpectedError("Failed to play audio " + soundData + " through command-line '"
          + customDriverPlayCommandPattern + ": " + e.toString(), e);
    }
  }

  private boolean isClipOpen(SoundTrack track) {
    return track.clipRunner != null && track.clipRunner.isAlive();
  }

  private void closeClip(SoundTrack track) {
    if (track.clipRunner != null) {
      track.clipRunner.interrupt();
      try {
        track.clipRunner.join();
      } catch (InterruptedException e) {
        throw new UnexpectedError(e);
      }
    }
  }

  /**
   * Returns a copy rotated by one: [A, B, C] gives [B, C, A], and a one-element array comes back
   * unchanged.
   */
  private Sound[] shiftedLeft(Sound[] tab) {
    Sound[] result = new Sound[tab.length];
    for (int i = 0; i < tab.length; i++) {
      result[i] = tab[(i + 1) % tab.length];
    }
    return result;
  }

  public boolean isPlaying(SoundTrack track) {
    return track.rotating || isClipOpen(track);
  }

  /**
   * Duration is the Sound's full byte count divided by bytes per second. Encodings other than
   * signed PCM are first converted to signed PCM with the same rate, size and channels. Example:
   * 16-bit mono at 44100 Hz gives 88200 bytes per second, so 176400 bytes give 2.0 s.
   */
  public float getDurationSeconds(Sound data) {
    synchronized (soundDurationCacheMutex) {
      Float result = soundDurationCache.get(data);
      if (result == null) {
        // The original instance is kept as the key because data may be replaced by its converted
        // copy below.
        Sound cacheKey = data;
        try {
          AudioInputStream audioStream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data.getBytes()));
          AudioFormat format = audioStream.getFormat();
          if (!AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding())) {
            format = new AudioFormat(format.getSampleRate(), format.getSampleSizeInBits(), format.getChannels(), true,
                format.isBigEndian());
            data = convert(data, format);
          }
          result = (float) data.getBytes().length / (format.getFrameSize() * format.getFrameRate());
        } catch (Exception e) {
          throw new UnexpectedError("Failed to compute sound duration: " + e.toString(), e);
        }
        soundDurationCache.put(cacheKey, result);
      }
      return result;
    }
  }

  /**
   * Round-trips through a temporary WAVE file, which is deleted in every case; the result keeps
   * the source's file reference.
   */
  public Sound convert(Sound soundData, AudioFormat newFormat) {
    try {
      AudioInputStream audioStream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(soundData.getBytes()));
      AudioInputStream newAudioStream = AudioSystem.getAudioInputStream(newFormat, audioStream);
      File tmpFile = FileUtils.createTemporaryFile();
      try {
        AudioSystem.write(newAudioStream, AudioFileFormat.Type.WAVE, tmpFile);
        return new Sound(soundData.getFile(), FileUtils.readBinary(tmpFile));
      } finally {
        FileUtils.delete(tmpFile);
      }
    } catch (Throwable t) {
      throw new UnexpectedError("Failed to convert sound '" + soundData + "' to format '" + newFormat + "'");
    }
  }

  /**
   * Each sound is converted to the target format and the streams are read one after another. The
   * declared length is the sum of the frame counts from each sound's own unconverted stream, and
   * the result is WAVE bytes in memory with a virtual path built from the parts.
   */
  public Sound join(Sound... sounds) {
    try {
      long length = 0;
      List<AudioInputStream> inputStreams = new ArrayList<>();
      for (Sound sound : sounds) {
        inputStreams.add(getStream(sound));
        length += AudioSystem.getAudioInputStream(new ByteArrayInputStream(sound.getBytes())).getFrameLength();
      }
      AudioInputStream appendedStreams = new AudioInputStream(
          new SequenceInputStream(Collections.enumeration(inputStreams)), getTargetFormat(), length);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      AudioSystem.write(appendedStreams, AudioFileFormat.Type.WAVE, out);
      return new Sound(Sound.getJoinedSoundsVirtualFile(sounds), out.toByteArray());
    } catch (Throwable t) {
      throw new UnexpectedError("Failed to join sounds: " + sounds + ": " + t.toString(), t);
    }
  }
}
