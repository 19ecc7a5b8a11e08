/*
 * Checks a set of small utilities in turn: grid cell rounding, ordering and equality of frame
 * formats, the name=value line that filters write and read, a zero-radius lighting filter, and the
 * single-thread module's request handling. It also covers MJPEG frame decoding and the
 * command-line helpers for quoting, splitting and reading process output. Helpers at the end build
 * tiny JPEGs and list ImageIO's cache files in the temporary directory. The command-line tests
 * start real processes, sh and true, so those programs must be on the path.
 */
package com.valvivan.application.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvivan.application.image.camera.FrameFormat;
import com.valvivan.application.image.filter.ContrastAndBrightness;
import com.valvivan.application.image.filter.FilteringContext;
import com.valvivan.application.image.filter.Lighting;
import com.valvivan.application.image.filter.Retinex;
import com.valvivan.application.image.video.MJPEGVideoSequence;
import com.valvivan.application.util.draw.Grid;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.junit.Test;

public class FoundationTest {

	@Test
	public void gridCellEdgesAreRoundedAndAddUp() {
		// Ten units over three cells: edges at 0, 3.33, 6.67 and 10 round to 0, 3, 7 and 10, so
		// the widths are 3, 4 and 3 and still sum to 10.
		Grid grid = new Grid(3, 1, 10, 5);
		assertEquals(0, grid.getCell(0, 0).x);
		assertEquals(3, grid.getCell(1, 0).x);
		assertEquals(7, grid.getCell(2, 0).x);
		assertEquals(3, grid.getCell(2, 0).width);
	}

	@Test
	public void frameFormatsAreOrderedBySizeAndFoundByValue() {
		// The repeated 640x480 compares equal and is kept once; the set lists smaller formats
		// first.
		TreeSet<FrameFormat> formats = new TreeSet<>(Arrays.asList(new FrameFormat(1280, 720), new FrameFormat(640, 480), new FrameFormat(640, 360), new FrameFormat(640, 480)));
		assertEquals("[640x360, 640x480, 1280x720]", formats.toString());
		// A new instance is found, so the lookup goes by value, not identity.
		assertTrue(FrameFormat.COMMON.contains(new FrameFormat(640, 480)));
	}

	@Test
	public void filterFieldsLineReadsBackColorsAndSeparators() {
		ContrastAndBrightness filter = new ContrastAndBrightness();
		filter.brightnessCompensation = -7;
		filter.contrastPivot = new Color(10, 20, 30);
		String line = filter.writeFields();
		assertTrue(line, line.contains("contrastPivot=10,20,30"));
		ContrastAndBrightness read = new ContrastAndBrightness();
		read.readFields(line);
		assertEquals(-7, read.brightnessCompensation);
		assertEquals(new Color(10, 20, 30), read.contrastPivot);
		// the older single grey level form
		read.readFields("contrastPivot=128");
		assertEquals(new Color(128, 128, 128), read.contrastPivot);

		Retinex retinex = new Retinex();
		// Spaces at both ends, the separators, a backslash and a newline must all survive writing
		// and reading unchanged.
		retinex.level = " a; b=c \\ d\ne ";
		Retinex readRetinex = new Retinex();
		readRetinex.readFields(retinex.writeFields());
		assertEquals(retinex.level, readRetinex.level);
	}

	@Test
	public void lightingWithAZeroRadiusLightsNoPixel() {
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		image.setRGB(1, 1, new Color(100, 110, 120).getRGB());
		Lighting lighting = new Lighting();
		// A radius of zero must leave the pixel's color exactly as it was.
		lighting.radius = 0;
		BufferedImage lit = lighting.execute(new FilteringContext().withImage(image)).getImage();
		assertEquals(new Color(100, 110, 120), new Color(lit.getRGB(1, 1)));
	}

	@Test
	public void singleThreadModuleRunsRequestsInTurnAndReportsErrors() throws Exception {
		List<String> done = new ArrayList<>();
		// executeFunction throws for "fail" so that the test can see how errors reach the caller.
		AbstractSingleThreadModule<String> module = new AbstractSingleThreadModule<String>(Thread.NORM_PRIORITY) {
			@Override
			protected void executeFunction(String request) throws Throwable {
				if (request.equals("fail")) {
					throw new IllegalStateException("failed");
				}
				Thread.sleep(10);
				done.add(request);
			}
		};
		// The assertion on done relies on callFunction returning only after the request has run,
		// despite the 10 ms sleep.
		module.callFunction("a");
		module.callFunction("b");
		try {
			module.callFunction("fail");
		} catch (InvocationTargetException e) {
			assertEquals("failed", e.getTargetException().getMessage());
		}
		module.callFunction("c");
		assertEquals(Arrays.asList("a", "b", "c"), done);
		module.dispose();
		assertTrue(module.isDisposed());
	}

	@Test
	public void mjpegSequenceDecodesFramesAndSkipsABrokenOne() throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(jpeg(Color.RED));
		// a broken frame: a JPEG start, garbage, then the JPEG end
		stream.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 });
		stream.write(jpeg(Color.BLUE));
		InputStream in = new ByteArrayInputStream(stream.toByteArray());
		// The provider hands out the same in-memory stream each time and has nothing to release.
		MJPEGVideoSequence sequence = new MJPEGVideoSequence(new MJPEGVideoSequence.IMJPEGStreamProvider() {
			@Override
			public InputStream acquireInputStream() {
				return in;
			}

			@Override
			public void releaseInputStream(InputStream stream) {
			}
		}, 0);
		List<Color> colors = new ArrayList<>();
		// Decoding must leave no new ImageIO cache files in the temporary directory.
		List<String> cacheFilesBefore = imageioCacheFiles();
		for (Iterator<Image> it = sequence.createFrameIterator(); it.hasNext();) {
			// Pixel (4,4) lies inside each 8 by 8 frame; JPEG is lossy, hence the thresholds of
			// 200 below.
			colors.add(new Color(ImageUtils.getBufferedImage(it.next()).getRGB(4, 4)));
		}
		assertEquals("each frame's cache is released", cacheFilesBefore, imageioCacheFiles());
		// The broken frame is skipped, leaving only the red and blue frames.
		assertEquals(2, colors.size());
		assertTrue(colors.get(0).getRed() > 200 && colors.get(1).getBlue() > 200);
	}

	private static List<String> imageioCacheFiles() {
		List<String> result = new ArrayList<>();
		for (String name : new File(System.getProperty("java.io.tmpdir")).list()) {
			if (name.startsWith("imageio")) {
				result.add(name);
			}
		}
		return result;
	}

	/**
	 * Encodes an 8 by 8 image filled with one color as JPEG bytes.
	 */
	private static byte[] jpeg(Color color) throws Exception {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 8, 8);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/**
	 * A real short process read through the interface: an ending found, then the end of the
	 * stream.
	 */
	@Test
	public void commandLineInterfaceReadsAProcessUntilEndingsAndEnd() {
		List<Integer> results = new ArrayList<>();
		List<String> texts = new ArrayList<>();
		CommandLineInterface<Void> cli = new CommandLineInterface<Void>(new File("."), new File("sh"),
				"-c " + CommandExecutor.quoteArgument("printf 'one;two;\"three four\"'")) {
			@Override
			protected Void communicate(Process process) {
				// Returns the index of the ending found: "two;" is ending 1, and the buffer then
				// holds one;two;.
				results.add(acquireSafelyOutputDataUntil(process, "none", "two;"));
				texts.add(getOutputBuffer().toString());
				// Clearing the buffer leaves the second read holding only the rest of the output.
				getOutputBuffer().reset();
				// Only "none" is given and it never appears, so the read stops at the end of the
				// stream and returns -1.
				results.add(acquireSafelyOutputDataUntil(process, "none"));
				texts.add(getOutputBuffer().toString());
				return null;
			}
		};
		cli.execute();
		assertEquals(Arrays.asList(1, -1), results);
		assertEquals(Arrays.asList("one;two;", "\"three four\""), texts);
	}

	@Test
	public void commandLineInterfaceRunsAgainAfterAFailure() {
		// An array lets the anonymous class count runs across calls.
		int[] runs = new int[1];
		CommandLineInterface<Integer> cli = new CommandLineInterface<Integer>(new File("."), new File("true"), "") {
			@Override
			protected Integer communicate(Process process) {
				// The first run throws, which execute reports as DiagnosticData; the second run
				// returns 2, showing that a failure leaves the interface usable.
				if (++runs[0] == 1) {
					throw new IllegalStateException("first run fails");
				}
				return runs[0];
			}
		};
		try {
			cli.execute();
			fail("no error");
		} catch (CommandLineInterface.DiagnosticData expected) {
		}
		assertEquals(Integer.valueOf(2), cli.execute());
	}

	@Test
	public void quotedArgumentsSplitBackUnchanged() {
		String[] arguments = { "plain", "with space", "quote\"d", "back\\slash x", "" };
		StringBuilder commandLine = new StringBuilder();
		for (String argument : arguments) {
			commandLine.append(CommandExecutor.quoteArgument(argument)).append(' ');
		}
		// Quoting each argument, joining with spaces and splitting back must give the same array,
		// embedded quote, backslash and empty argument included.
		assertArrayEquals(arguments, CommandExecutor.splitArguments(commandLine.toString()));
	}

	@Test(expected = java.io.IOException.class)
	public void readUntilTimesOut() throws Exception {
		java.io.PipedOutputStream source = new java.io.PipedOutputStream();
		java.io.PipedInputStream in = new java.io.PipedInputStream(source);
		// The writer stays open and never sends y, so readUntil can end only by timing out, which
		// the test expects as an IOException.
		source.write('x');
		MiscUtils.readUntil(java.util.concurrent.Executors.newSingleThreadExecutor(), in, new ByteArrayOutputStream(), 200, null, "y".getBytes());
	}
}
