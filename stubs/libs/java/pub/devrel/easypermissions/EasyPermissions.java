/*
 * Stand-in for easypermissions' EasyPermissions: checks and asks for runtime permissions through
 * the platform (ContextCompat.checkSelfPermission, ActivityCompat.requestPermissions), and sorts
 * the platform's answer into granted and denied lists for PermissionCallbacks.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permission helpers.
 */
public class EasyPermissions {

	/**
	 * Told which of the asked permissions were granted and which denied.
	 */
	public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {
		void onPermissionsGranted(int requestCode, List<String> perms);

		void onPermissionsDenied(int requestCode, List<String> perms);
	}

	private EasyPermissions() {
	}

	/**
	 * True when every permission is held.
	 */
	public static boolean hasPermissions(Context context, String... perms) {
		for (String perm : perms) {
			if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	/**
	 * Asks the platform for the permissions; the answer comes to the activity's
	 * onRequestPermissionsResult. When the platform says a reason should be shown first, the
	 * rationale is shown and the request follows its OK; its Cancel counts as a denial.
	 */
	public static void requestPermissions(final Activity activity, String rationale, final int requestCode, final String... perms) {
		boolean explain = false;
		for (String perm : perms)
			explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);

		if (!explain) {
			ActivityCompat.requestPermissions(activity, perms, requestCode);
			return;
		}
		new AlertDialog.Builder(activity)
				.setMessage(rationale)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(activity, perms, requestCode);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (activity instanceof PermissionCallbacks)
							((PermissionCallbacks) activity).onPermissionsDenied(requestCode, Arrays.asList(perms));
					}
				})
				.show();
	}

	/**
	 * Sorts the platform's answer and tells each receiver that is a PermissionCallbacks: granted
	 * ones first, then denied ones (each only when not empty).
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
		List<String> granted = new ArrayList<String>();
		List<String> denied = new ArrayList<String>();
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
				granted.add(permissions[i]);
			else
				denied.add(permissions[i]);
		}

		for (Object receiver : receivers) {
			if (!(receiver instanceof PermissionCallbacks))
				continue;
			PermissionCallbacks callbacks = (PermissionCallbacks) receiver;
			if (!granted.isEmpty())
				callbacks.onPermissionsGranted(requestCode, granted);
			if (!denied.isEmpty())
				callbacks.onPermissionsDenied(requestCode, denied);
		}
	}
}
