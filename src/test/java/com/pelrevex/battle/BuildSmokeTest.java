package com.pelrevex.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;

import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Temporary build check: aapt's resources reach Robolectric, the AAR classes and the
 * viewpagerindicator build load. Replaced by the real tests later.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildSmokeTest {

	@Test
	public void resourcesAndLibrariesLoad() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("com.pelrevex.battle", app.getPackageName());
		assertEquals("http://127.0.0.1:8765/", app.getString(R.string.server_url));
		new SwipeRefreshLayout(app);
		new ViewPager(app);
		assertTrue(new CirclePageIndicator(app).isCentered());
		Notification n = new NotificationCompat.Builder(app, "smoke").setContentTitle("x")
				.setStyle(new NotificationCompat.BigTextStyle().bigText("y")).build();
		assertEquals("x", n.extras.getString(Notification.EXTRA_TITLE));
	}
}
