/*
 * Checks VersionChecker against the site's version file, with the installed version code set
 * through Robolectric: an older code reads as out of date after a server check, the server's
 * version info is stored, and a code equal to the server's reads as valid.
 */
package core.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import core.lib.data.AppSettings;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandIns;

/**
 * The release check against the site's version file, whose newest release is 161 of 06-15-2020.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {

	@Test
	public void releaseOutOfDateOrCurrentAndTheStoredInfoReadBack() throws Exception {
		StandIns.start();
		// Robolectric's mutable package info lets the test change the installed version code
		// between checks.
		PackageInfo installed = shadowOf(App.I().getPackageManager()).getInternalMutablePackageInfo(App.I().getPackageName());
		installed.versionCode = 160;
		long before = System.currentTimeMillis();

		assertTrue(VersionChecker.needServerCheck());
		assertEquals(VersionStatus.RELEASE_OUT_OF_DATE, VersionChecker.getVersionStatus());

		VersionInfo stored = AppSettings.I().getServerVersionInfo();
		// The stored info keeps the server's code, its release date parsed as month-day-year, and
		// a save time that must come after the test began.
		assertEquals(161, stored.Code);
		assertEquals(new SimpleDateFormat("MM-dd-yyyy").parse("06-15-2020").getTime(), stored.Date);
		assertTrue(stored.LastSaved >= before);
		// Saved just now, so no new check until a week has passed.
		assertFalse(VersionChecker.needServerCheck());

		// Only the installed code changes, so the same stored server info now makes the release
		// valid.
		installed.versionCode = 161;
		assertEquals(VersionStatus.RELEASE_VALID, VersionChecker.getVersionStatus());
	}
}
