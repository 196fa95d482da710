package au.com.velnelor.selfcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EntryJobsTest extends SelfCareTestSupport {

	@Test
	public void newInstallOpensLicence() {
		VelnelorSelfCare main = Robolectric.buildActivity(VelnelorSelfCare.class).setup().get();
		assertStarts(VelnelorLicense.class, nextStarted(main));
		assertEquals(10, prefs().getInt("last_version_code", -1));
	}

	@Test
	public void postpaidLoginOpensUsage() {
		assertStarts(VelnelorPostpaidUsage.class, logInPostpaid());
	}
}
