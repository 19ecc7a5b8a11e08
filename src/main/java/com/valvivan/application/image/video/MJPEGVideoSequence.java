/*
 * Decodes a stream of back-to-back JPEG frames into images on demand. Each frame iterator acquires
 * its own input stream from the provider and buffers it. It also reads one frame ahead: hasNext
 * and next decode the first frame lazily, then next returns the pending frame and decodes the
 * following one. When a frame fails to decode, the iterator skips past the next JPEG end marker on
 * a timed reader thread and tries again, giving up after ten consecutive failures. Once no frame
 * is pending, whether at end of stream or after an error, the iterator shuts down its thread and
 * releases the stream.
 */
package com.valvivan.application.image.video;

import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.util.MiscUtils;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class MJPEGVideoSequence implements IVideoSequence {
	
	public static interface IMJPEGStreamProvider {
		public InputStream acquireInputStream();
		public void releaseInputStream(InputStream stream);
	}
	
	protected static class MJPEGFrameIterator implements Iterator<Image> {
		
		/**
		 * Timeout passed to MiscUtils.readUntil when skipping past an unreadable frame.
		 */
		private final static int STREAM_READ_TIMEOUT = 5000;
		/**
		 * JPEG end-of-image marker, searched for when skipping an unreadable frame.
		 */
		private final static byte[] JPEG_END = new byte[] { (byte)0xFF, (byte)0xD9 };
		/**
		 * Mark limit. A frame longer than this many bytes can invalidate the mark, and a later
		 * reset would then fail.
		 */
		private final static int MAX_IMAGE_SIZE = 10000000;

		protected MJPEGVideoSequence sequence;
		
		protected InputStream input;
		/**
		 * Count of consecutive decode failures, set back to zero after each frame that decodes.
		 */
		protected int skippedImageReaderErrors = 0;
		protected ExecutorService safeReadingExecutor;
		protected BufferedImage nextImage;
		protected BufferedInputStream bufferedStream;
		protected boolean firsFrameRead = false;

		public MJPEGFrameIterator(MJPEGVideoSequence sequence) {
			// A daemon thread, so a blocked stream read cannot keep the JVM running.
			this.safeReadingExecutor = 
				Executors.newSingleThreadExecutor(new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread result = new Thread(r,MiscUtils.formatThreadName(MJPEGVideoSequence.class,"StreamReader"));
						result.setDaemon(true);
						return result;
					}
				});
			this.sequence = sequence;
			this.input = sequence.streamProvider.acquireInputStream();
			this.bufferedStream = new BufferedInputStream(this.input);
		}
		
		protected void prepareNext() {
			try {
				// Marking the frame start lets the probe byte, the decoder's read-ahead and a
				// failed decode all be undone with reset.
				bufferedStream.mark(MAX_IMAGE_SIZE);
				// Reading one byte detects end of stream before ImageIO is involved; the reset
				// then puts that byte back.
				if (bufferedStream.read() == -1) {
					nextImage = null;
					return; // Stream closed?
				} else {
					bufferedStream.reset();
				}
				
				ImageInputStream imageStream = ImageIO.createImageInputStream(bufferedStream);
				try {
					Iterator<ImageReader> readerIterator = ImageIO.getImageReaders(imageStream);
					// No matching reader means unrecognized data. The throw is caught below and
					// counted as a failed frame.
					if (!readerIterator.hasNext())
						throw new UnexpectedError("Invalid image format");
					ImageReader reader = readerIterator.next();
					reader.setInput(imageStream);
					try {
						nextImage = reader.read(0);
					} finally {
						reader.dispose();
					}
					skippedImageReaderErrors = 0;
				} catch (Throwable t) {
					// The image stream's cache is released; the frame stream itself stays open.
					imageStream.close();
					skippedImageReaderErrors++;
					// The tenth consecutive failure escapes to the outer catch, which clears
					// nextImage and rethrows, so the finally block disposes the iterator.
					if (skippedImageReaderErrors == 10) {
						throw new UnexpectedError("Persistent image reader error detected: "+t, t);
					}
					// Skip to the end of the unreadable frame and try the next one, from the frame
					// start since the image stream may have read beyond it
					bufferedStream.reset();
					// A -1 from readUntil is treated as end of stream. Otherwise the recursive
					// call decodes the frame after the marker, and the failure counter bounds how
					// deep the recursion can go.
					if (-1 == MiscUtils.readUntil(safeReadingExecutor, bufferedStream, new ByteArrayOutputStream(), STREAM_READ_TIMEOUT,null,JPEG_END)) {
						nextImage = null;
						return; // Stream closed
					} else {
						prepareNext();
						return;
					}
				}
				
				if (nextImage == null)
					throw new UnexpectedError();
				
				// The image stream may have buffered beyond the frame, so the position it reports
				// is used instead. The code resets to the frame start and skips exactly that many
				// bytes to land on the next frame.
				long lastImageByteCount = imageStream.getStreamPosition();
				imageStream.close();
				
				bufferedStream.reset();
				bufferedStream.skip(lastImageByteCount);
			} catch (Throwable t) {
				nextImage = null;
				throw new UnexpectedError(t);
			} finally {
				// Disposing here returns the stream to the provider as soon as the sequence ends
				// or fails.
				if (nextImage == null) {
					dispose();
				}
			}
		}
		
		protected void ensureFirstFrameRead() {
			if (firsFrameRead)
				return;
			this.prepareNext();
			firsFrameRead = true;
		}

		@Override
		public Image next() {
			ensureFirstFrameRead();
			// The result is captured before prepareNext overwrites nextImage with the following
			// frame.
			Image result = nextImage;
			this.prepareNext();
			
			return result;
		}

		@Override
		public boolean hasNext() {
			ensureFirstFrameRead();
			return nextImage != null;
		}
		
		public void dispose() {
			safeReadingExecutor.shutdown();
			try {
				// Waits up to ten seconds for the reader thread to finish; an interrupt is
				// rethrown as UnexpectedError.
				safeReadingExecutor.awaitTermination(10*1000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				throw new UnexpectedError(e);
			}
			sequence.streamProvider.releaseInputStream(input);
		}
	}

	private IMJPEGStreamProvider streamProvider;
	private float fps;
	
	public MJPEGVideoSequence(IMJPEGStreamProvider source, float fps) {
		this.streamProvider = source;
		this.fps = fps;
	}
	
	@Override
	public float getFps() {
		return fps;
	}

	@Override
	public Iterator<Image> createFrameIterator() {
		return new MJPEGFrameIterator(this);
	}
	
	@Override
	public void disposeFrameIterator(Iterator<Image> frameIterator) {
		((MJPEGFrameIterator)frameIterator).dispose();
	}

}
