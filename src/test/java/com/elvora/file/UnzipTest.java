/*
 * Runs the plugin's unzip action as the web side calls it. It checks the results streamed back and
 * the folder left at files/farmer under the app's files directory. Each run first sends NO_RESULT
 * to keep its callback open, then progress steps, then progress 100 or an error. results is told
 * how many lines to wait for, because they can still be arriving after exec returns.
 */
package com.elvora.file;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvora.hospital.HostExample.Host;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The unzip job, called as the web side calls it. */
@RunWith(RobolectricTestRunner.class)
public class UnzipTest {
	private Host host;

	@Before
	public void setUp() {
		host = Robolectric.buildActivity(Host.class).setup().get();
	}

	@Test
	public void unzipUnpacksAndReplacesTheOldFolder() throws Exception {
		// The folder each run unpacks into.
		File farmer = new File(host.getFilesDir(), "files/farmer");
		host.exec("FileOperationPlugin", "unzip", "first", "[]");
		assertEquals(asList("NO_RESULT \"No result\"", "OK {\"progress\":0}", "OK {\"progress\":20}",
				"OK {\"progress\":100}"), host.results("first", 4));
		assertTrue(new File(farmer, "index.html").isFile());

		// A file added between runs must be gone after the second run, so the old folder is
		// removed before unpacking. Only this second run, where the folder already exists, shows
		// progress 40.
		File stale = new File(farmer, "stale.html");
		assertTrue(stale.createNewFile());
		host.exec("FileOperationPlugin", "unzip", "second", "[]");
		assertEquals(asList("NO_RESULT \"No result\"", "OK {\"progress\":0}", "OK {\"progress\":20}",
				"OK {\"progress\":40}", "OK {\"progress\":100}"), host.results("second", 5));
		assertFalse(stale.exists());
		assertTrue(new File(farmer, "index.html").isFile());
	}

	@Test
	public void twoUnzipsRunOneAfterTheOtherWithTheirOwnResults() throws Exception {
		List<String> each = asList("NO_RESULT \"No result\"", "OK {\"progress\":0}", "OK {\"progress\":20}",
				"OK {\"progress\":40}", "OK {\"progress\":100}");
		// The folder is made in advance, so both runs take the progress 40 step. Each callback
		// gets its own full sequence even though the second exec is issued before the first
		// finishes.
		assertTrue(new File(host.getFilesDir(), "files/farmer").mkdirs());
		host.exec("FileOperationPlugin", "unzip", "first", "[]");
		host.exec("FileOperationPlugin", "unzip", "second", "[]");
		assertEquals(each, host.results("first", 5));
		assertEquals(each, host.results("second", 5));
	}

	@Test
	public void failureSendsErrorAndUnknownActionIsInvalid() throws Exception {
		// A directory sits where farmer.zip would be. The run fails after progress 0 and reports
		// ERROR.
		assertTrue(new File(host.getFilesDir(), "files/farmer.zip").mkdirs());
		host.exec("FileOperationPlugin", "unzip", "unzip", "[]");
		assertEquals(asList("NO_RESULT \"No result\"", "OK {\"progress\":0}", "ERROR \"Error\""),
				host.results("unzip", 3));

		host.exec("FileOperationPlugin", "nosuch", "unknown", "[]");
		assertEquals(asList("INVALID_ACTION \"Invalid action\""), host.results("unknown", 1));
	}
}
