/*
 * Stand-in for the phone's media store provider (authority "media"), of which the app's process needs one
 * call: the platform hands a camera intent's file:// output to MediaStore.scanFile, which asks the provider
 * for a content:// uri of the file.
 */
package battle.stub.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Answers scan_file with a content uri numbered for each file scanned.
 */
public class MediaStoreStandIn extends ContentProvider {
	private int scanned = 0;

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		out.putParcelable("uri", Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), String.valueOf(++scanned)));
		return out;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
