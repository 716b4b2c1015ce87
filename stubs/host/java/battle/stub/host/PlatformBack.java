/*
 * The phone's part of Back: Activity.onBackPressed (the app's super call) as the platform of the app's
 * target (API 26) runs it, for every activity under Robolectric (robolectric.properties names it).
 */
package battle.stub.host;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Pops the fragment back stack, else finishes. Robolectric's own only finishes; the real one of API 35
 * moves a root activity's task back instead of finishing it.
 */
@Implements(Activity.class)
public class PlatformBack extends ShadowActivity {
	@Implementation
	protected void onBackPressed() {
		FragmentManager fm = realActivity.getFragmentManager();
		if (!fm.isStateSaved() && fm.popBackStackImmediate())
			return;
		realActivity.finishAfterTransition();
	}
}
