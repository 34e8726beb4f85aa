/*
 * Robolectric tests of FaceDetector and ColorConverter on a 192 x 96 frame of face.jpg twice.
 * setUp binds StandInOpenCVManager under OpenCV Manager's component name and inits the detector.
 * The native library only loads once connect() idles the main looper, so each detecting test calls
 * connect() first.
 */
package com.welrelio.camera.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.engine.StandInOpenCVManager;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectorTest {

	// face.jpg is 96 x 96; two copies side by side make the frame
	private static final int FACE = 96;
	private static final int WIDTH = 2 * FACE;
	private static final int HEIGHT = FACE;

	private FaceDetector mDetector;

	@Before
	public void setUp() {
		Application application = RuntimeEnvironment.getApplication();
		// Registers the binder so a bind to this component name reaches it.
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName("org.opencv.engine", StandInOpenCVManager.class.getName()), new StandInOpenCVManager());
		mDetector = new FaceDetector(application);
		// init is expected to give 1 even before the library has loaded.
		assertEquals(1, mDetector.init(WIDTH, HEIGHT, 0));
	}

	// OpenCV Manager's answer arrives on the main looper
	private void connect() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Mat twoFaces() {
		Mat face = Imgcodecs.imread(FaceDetectorTest.class.getResource("/face.jpg").getPath(), Imgcodecs.IMREAD_GRAYSCALE);
		Mat gray = new Mat();
		Core.hconcat(Arrays.asList(face, face), gray);
		return gray;
	}

	// a YUV420sp frame: the grey pixels as its Y plane, then a neutral interleaved UV plane
	private static byte[] frame(Mat gray) {
		// The Y plane of 192 x 96 is 18432 bytes, plus half as many for UV, giving 27648 bytes.
		byte[] yuv = new byte[WIDTH * HEIGHT * 3 / 2];
		Arrays.fill(yuv, (byte) 128);
		// Overwrites only the first 18432 bytes, so gray must be single-channel 8-bit and exactly
		// WIDTH x HEIGHT.
		gray.get(0, 0, yuv);
		return yuv;
	}

	@Test
	public void startsAfterOpenCVManagerConnectsAndReleases() {
		// release before init has nothing to free
		assertEquals(1, new FaceDetector(RuntimeEnvironment.getApplication()).release());
		assertFalse(mDetector.getLibraryState());
		// Before connect() the library is not loaded, so faceDetect is expected to give -1 rather
		// than a count.
		assertEquals(-1, mDetector.faceDetect(new byte[WIDTH * HEIGHT * 3 / 2], 0));

		connect();

		assertTrue(mDetector.getLibraryState());
		assertEquals(1, mDetector.release());
	}

	@Test
	public void countsFacesInAFrameAndGivesTheirRectangles() {
		connect();
		assertEquals(2, mDetector.faceDetect(frame(twoFaces()), 0));

		FaceROI first = mDetector.getFaceROI(0);
		FaceROI second = mDetector.getFaceROI(1);
		// The order of the two rectangles is not relied on, so they are sorted by Left.
		FaceROI left = first.Left < second.Left ? first : second;
		FaceROI right = left == first ? second : first;
		// The left face is centred at x = 96 / 2 = 48 and the right at 96 + 48 = 144, both at y =
		// 48.
		assertAround(left, FACE / 2);
		assertAround(right, FACE + FACE / 2);
		assertTrue(left.Right <= FACE && right.Left >= FACE);

		// A uniform grey frame holds no face, so the count is 0.
		assertEquals(0, mDetector.faceDetect(frame(new Mat(HEIGHT, WIDTH, CvType.CV_8UC1, new Scalar(128))), 0));
	}

	private static void assertAround(FaceROI roi, int centerX) {
		assertTrue(roi.Left < centerX && centerX < roi.Right);
		assertTrue(roi.Top < HEIGHT / 2 && HEIGHT / 2 < roi.Bottom);
	}

	@Test
	public void detectsInAGreyMatAndKeepsTheLastFacesWhenNoneIsFound() {
		connect();
		assertTrue(mDetector.faceDetect(twoFaces()));
		FaceROI first = mDetector.getFaceROI(0);

		// On a miss the Mat overload gives false and keeps the previous FaceROI instances.
		assertFalse(mDetector.faceDetect(new Mat(HEIGHT, WIDTH, CvType.CV_8UC1, new Scalar(128))));
		assertSame(first, mDetector.getFaceROI(0));
		assertNotNull(mDetector.getFaceROI(1));
	}

	@Test
	public void convertsAFrameToItsYPlaneAndFreesIt() {
		connect();
		Mat gray = twoFaces();
		ColorConverter converter = new ColorConverter();
		converter.setEnvironment(WIDTH, HEIGHT);

		Mat first = converter.convertYuvToGray(frame(gray));
		assertEquals(HEIGHT, first.rows());
		assertEquals(WIDTH, first.cols());
		Mat diff = new Mat();
		Core.absdiff(first, gray, diff);
		assertEquals(0, Core.countNonZero(diff));

		Mat second = converter.convertYuvToGray(frame(gray));
		// Converting again empties the Mat from the previous call, and release() empties the
		// latest one.
		assertTrue(first.empty());
		converter.release();
		assertTrue(second.empty());
	}
}
