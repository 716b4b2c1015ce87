/*
 * The phone's part of starting the app's process under Robolectric (robolectric.properties names it):
 * each test is a new process, so the process-wide state that the previous test left goes before
 * BApplication starts, as it would with a fresh process.
 */
package battle.stub.host;

import com.pelrevex.battle.BApplication;

/**
 * BApplication, started in a fresh process.
 */
public class HostApplication extends BApplication {
	@Override
	public void onCreate() {
		// The first process has nothing left behind (and the app's classes are not loaded yet).
		if (sharedApplication != null)
			Host.newProcess();
		super.onCreate();
	}
}
