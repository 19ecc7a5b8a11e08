/*
 * Holds frames in an in-memory list, either passed to the constructor or recorded between
 * beginRecording and endRecording. When recording starts with estimation on, endRecording sets the
 * frame rate from the frames recorded per elapsed second. recordFrame appends whether or not
 * recording is on, because the recording flag only reports state. Two iterator kinds walk the list
 * by index: a forward one, and a returning one that goes to the last frame and back to the first.
 * Both read the live list, so they see frames added during iteration.
 */
package com.valvivan.application.image.video;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SimpleVideoSequence implements IVideoSequence {

	private List<Image> images;
	private float fps;
	private boolean estimatingFps;
	private boolean recording;
	private long fpsEstimationStartTime;
	
	public SimpleVideoSequence() {
		this.images = new ArrayList<Image>();
		this.fps = 0f;
		this.estimatingFps = false;
		this.recording = false;
	}
	
	/**
	 * Recording and estimation stay off through Java's field defaults.
	 */
	public SimpleVideoSequence(float fps, Image...images) {
		this.fps = fps;
		this.images = new ArrayList<Image>();
		this.images.addAll(Arrays.asList(images));
	}

	@Override
	public float getFps() {
		return fps;
	}
	
	public void setFps(float fps) {
		this.fps = fps;
	}
	
	public void beginRecording(boolean estimateFps) {
		// Starting a new recording discards any earlier frames.
		this.images.clear();
		if (estimateFps) {
			this.fpsEstimationStartTime = System.currentTimeMillis();
			this.estimatingFps = true;
		}
		this.recording = true;
	}
	
	public void endRecording() {
		this.recording = false;
		if (this.estimatingFps) {
			this.estimatingFps = false;
			long elapsedTime = System.currentTimeMillis() - this.fpsEstimationStartTime;
			// For example, 50 frames over 2000 ms gives 1000*50/2000 = 25 fps. An elapsed time of
			// zero gives infinity, or NaN when no frames were recorded, under float division.
			this.fps = 1000f * this.images.size() / elapsedTime;
		}
	}
	
	public boolean isRecording() {
		return this.recording;
	}
	
	public void recordFrame(Image image) {
		this.images.add(image);
	}
	
	public int getFrameCount() {
		return this.images.size();
	}

	@Override
	public Iterator<Image> createFrameIterator() {
		return new Iterator<Image>() {
			int cursor = 0;
			@Override
			public Image next() {
				Image result = SimpleVideoSequence.this.images.get(cursor);
				cursor++;
				return result;
			}

			@Override
			public boolean hasNext() {
				return cursor < SimpleVideoSequence.this.images.size();
			}
		};
	}
	
	/**
	 * Iterates forward to the last frame, then back to the first one.
	 */
	public Iterator<Image> getReturningFrameIterator() {
		return new Iterator<Image>() {
			int cursor = 0;
			boolean returning = false;
			@Override
			public Image next() {
				Image result = SimpleVideoSequence.this.images.get(cursor);
				// With three frames the order is 0, 1, 2, 1, 0. Reaching the last index switches
				// to returning before the cursor moves, so the last frame appears only once, and a
				// single frame is returned once.
				if (cursor == SimpleVideoSequence.this.images.size() - 1)
					returning = true;
				if (!returning)
					cursor++;
				else
					cursor--;
				return result;
			}

			@Override
			public boolean hasNext() {
				return (!returning && cursor < SimpleVideoSequence.this.images.size()) || (returning && cursor >= 0);
			}
		};
	}

	@Override
	public void disposeFrameIterator(Iterator<Image> frameIterator) {
	}

}
