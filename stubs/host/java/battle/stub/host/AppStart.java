/*
 * Stand-in for the phone's home screen: starts the app under Robolectric. The Host readies the device
 * (stand-in game server, SIM, network, location fix) and opens the launcher activity; this prints the
 * screen the app settles on and writes it as a PNG. Not a test: its name keeps it out of the test run.
 * Run: mvn -q test -Dtest=AppStart [-Dlogin=alice -Dpassword=secret] [-Dpng=file]
 */
package battle.stub.host;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Opens BSplashActivity as the home screen does and shows where the app goes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		String login = System.getProperty("login");
		if (login != null)
			Host.loginAs(login, System.getProperty("password", ""));
		Activity activity = Host.launch();
		File png = new File(System.getProperty("png", System.getProperty("buildDir", "target") + "/app-start.png"));
		Host.screenshot(activity, png);
		System.out.println("Stand-in game server: " + Host.server().baseUrl());
		System.out.print(Host.describe(activity));
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
