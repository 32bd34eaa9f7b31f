/*
 * Launches the app at its launcher screen with native graphics, prints every text collected from
 * the laid-out view tree and saves a screenshot to target/start.png.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Starts the app at its launcher screen, prints the texts on screen and writes target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// Started first so that the playlists' requests to port() reach it while the screen loads.
		com.evlanex.kicaumasterburungmantenan.stubs.StubServer.start(); // the playlists' remote host
		Activity activity = Host.launch();
		List<String> texts = new ArrayList<String>();
		Host.collectTexts(Host.layOut(activity), texts);
		for (String text : texts) {
			System.out.println(text);
		}
		File png = new File("target/start.png");
		Host.savePng(activity, png);
		System.out.println("Screen: " + png.getAbsolutePath());
	}
}
