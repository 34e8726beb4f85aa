/*
 * Serves one library for any requested version, copied from the jar into a per-process temporary
 * folder.
 */
package org.opencv.engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Stand-in for OpenCV Manager, the Android app that serves OpenCV's native library to
 * OpenCVLoader.initAsync. That app can't be had here, so tests bind this binder in its place. It
 * serves the native library that the openpnp jar carries for this machine, copied into a folder
 * once per process.
 */
public class StandInOpenCVManager extends OpenCVEngineInterface.Stub {

	private static final String LIBRARY = "libopencv_java490.so";

	@Override
	public int getEngineVersion() {
		return 3;
	}

	@Override
	public synchronized String getLibPathByVersion(String version) {
		File dir = new File(System.getProperty("java.io.tmpdir"), "opencv-manager-" + ProcessHandle.current().pid());
		File library = new File(dir, LIBRARY);
		if (!library.exists()) {
			String arch = "aarch64".equals(System.getProperty("os.arch")) ? "ARMv8" : "x86_64";
			try (InputStream is = getClass().getResourceAsStream("/nu/pattern/opencv/linux/" + arch + "/" + LIBRARY)) {
				dir.mkdirs();
				Files.copy(is, library.toPath());
			} catch (IOException e) {
				throw new IllegalStateException("Cannot copy " + LIBRARY, e);
			}
			library.deleteOnExit();
			dir.deleteOnExit();
		}
		return dir.getAbsolutePath();
	}

	@Override
	public String getLibraryList(String version) {
		return LIBRARY;
	}

	@Override
	public boolean installVersion(String version) {
		return false;
	}
}
