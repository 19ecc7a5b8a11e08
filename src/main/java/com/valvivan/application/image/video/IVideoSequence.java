/*
 * Provides a frame rate and iterators over Image frames, and releases those iterators through
 * disposeFrameIterator.
 */
package com.valvivan.application.image.video;

import java.awt.Image;
import java.util.Iterator;

public interface IVideoSequence {

	public float getFps();
	public Iterator<Image> createFrameIterator();
	public void disposeFrameIterator(Iterator<Image> frameIterator);
}
