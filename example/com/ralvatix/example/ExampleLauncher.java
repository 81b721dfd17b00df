/*
 * A single Robolectric test that starts the platform server, builds the example activity through
 * its full setup lifecycle, polls until RALVATIX reports a platform base URL or 15 seconds pass,
 * and fails if no URL ever arrives.
 */
package com.ralvatix.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralvatix.interfaces.RALVATIX;
import com.ralvatix.server.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the example game under Robolectric against the platform stand-in:
 * mvn test -Dtest=ExampleLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher
{
	@Test
	public void launch() throws Exception
	{
		// Sends Android log output, including every GPLog line, to standard output so it shows in
		// the test run.
		ShadowLog.stream = System.out;
		PlatformServer.start();
		
		Robolectric.buildActivity(ExampleGameActivity.class).setup();
		
		long deadline = System.currentTimeMillis() + 15000;
		
		// Each pass idles the main looper so that callbacks posted there run, such as GPNetwork
		// replies from background threads; the 20 ms sleep gives those threads time to finish.
		while(RALVATIX.getPlatformBaseUrl().isEmpty() && System.currentTimeMillis() < deadline)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		
		System.out.println("[ExampleLauncher] SDK " + RALVATIX.getSdkVersion() + " started, platform : " + RALVATIX.getPlatformBaseUrl());
		
		// Checked again after the loop, because the loop also ends when the deadline passes.
		if(RALVATIX.getPlatformBaseUrl().isEmpty())
		{
			throw new AssertionError("the platform config did not load");
		}
	}
}
