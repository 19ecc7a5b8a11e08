/*
 * Checks the durations AudioEngine reports for the shipped sounds, and its rotation of sounds on a
 * track, whose listener reports each completed play with the count of plays still to go.
 */
package com.valvivan.application.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valvivan.application.image.camera.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * With no sound device here, the engine plays on its own silent line.
 */
public class AudioEngineTest {

	@Test
	public void shippedSoundsHaveTheirDurations() {
		AudioEngine audio = new AudioEngine();
		// Durations are compared within 0.01 second.
		assertEquals(1.0, audio.getDurationSeconds(Sound.load(AudioEngine.class, "silence1s.wav")), 0.01);
		assertEquals(0.2, audio.getDurationSeconds(Camera.CAMERA_CLICK_SOUND), 0.01);
		assertEquals(0.2, audio.getDurationSeconds(Camera.CAMERA_FOCUS_SOUND), 0.01);
	}

	@Test
	public void rotationCompletesEachPlay() throws Exception {
		AudioEngine audio = new AudioEngine();
		SoundTrack track = new SoundTrack("test");
		List<Integer> remainingPlays = Collections.synchronizedList(new ArrayList<Integer>());
		// Rotating two sounds for three plays must report completions with 2, 1 and 0 plays left,
		// in that order; any interruption would add -1 to the list.
		audio.rotate(track, new Sound[] { Camera.CAMERA_CLICK_SOUND, Camera.CAMERA_FOCUS_SOUND }, 3, new ISoundEndListener() {
			public void handleInterruption() {
				remainingPlays.add(-1);
			}

			public void handleCompletion(int remaining) {
				remainingPlays.add(remaining);
			}
		});
		// Waits up to 20 seconds for the last completion, then 200 ms more, after which the track
		// must no longer be playing.
		long end = System.currentTimeMillis() + 20000;
		while (!remainingPlays.contains(0) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals("[2, 1, 0]", remainingPlays.toString());
		Thread.sleep(200);
		assertFalse(audio.isPlaying(track));
	}
}
