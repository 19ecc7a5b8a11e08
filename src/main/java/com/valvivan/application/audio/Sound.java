/*
 * Holds a sound's encoded bytes with an optional file, which may be a real file or a virtual path
 * that names no file on disk. Sounds come from a file, from a classpath resource, or from joining,
 * where the virtual path is built from the parts' paths.
 */
package com.valvivan.application.audio;

import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.util.FileUtils;

import java.io.File;

/**
 * Audio sound data, optionally associated with a file.<br>
 */
public class Sound {
  /**
   * Placed between part paths in a joined sound's virtual path.
   */
  public static final String JOINED_SOUNDS_PATHS_SEPARATOR = "__JOIN__";
  public static final String CLASSPATH_RESOURCE_PREFIX = "__CLASSPATH__";
  private File file;
  private byte[] bytes;

  public Sound(File file, byte[] bytes) {
    this.file = file;
    this.bytes = bytes;
  }

  public File getFile() {
    return file;
  }

  public void setFile(File file) {
    this.file = file;
  }

  /**
   * Returns the stored array itself, so a caller's changes show in every later use of this Sound.
   */
  public byte[] getBytes() {
    return this.bytes;
  }

  @Override
  public String toString() {
    return "Sound [file=" + file + "]";
  }

  public static Sound load(File file) {
    return new Sound(file, FileUtils.requireBytes(file));
  }

  /**
   * The resource name is resolved relative to the class's package. For silence1s.wav the virtual
   * path becomes __CLASSPATH__/com/valvivan/application/audio/silence1s.wav.
   */
  public static Sound load(Class<?> resourceClass, String resourceName) {
    File file = new File(
        CLASSPATH_RESOURCE_PREFIX + "/" + resourceClass.getPackage().getName().replace('.', '/') + "/" + resourceName);
    byte[] bytes;
    try {
      bytes = FileUtils.readBinary(resourceClass.getResourceAsStream(resourceName));
    } catch (Exception e) {
      throw new UnexpectedError(e);
    }
    return new Sound(file, bytes);
  }

  /**
   * Example: parts a.wav and b.wav give a.wav__JOIN__b.wav; a part with a null file throws a
   * NullPointerException.
   */
  public static File getJoinedSoundsVirtualFile(Sound[] sounds) {
    StringBuilder virtualFilePathBuilder = new StringBuilder();
    for (int i = 0; i < sounds.length; i++) {
      if (i > 0) {
        virtualFilePathBuilder.append(JOINED_SOUNDS_PATHS_SEPARATOR);
      }
      virtualFilePathBuilder.append(sounds[i].getFile().getPath());
    }
    return new File(virtualFilePathBuilder.toString());
  }

}
