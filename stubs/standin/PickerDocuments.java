// Stand-in for the phone's documents app behind the file picker: serves a local file, its name and its bytes,
// as content://standin.documents/<path>.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class PickerDocuments extends ContentProvider
{
	public static final String AUTHORITY = "standin.documents";

	public static Uri uriFor(File file) { return Uri.parse("content://" + AUTHORITY + file.getAbsolutePath()); }

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
		cursor.addRow(new Object[] {new File(uri.getPath()).getName()});
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public boolean onCreate() { return true; }

	@Override
	public String getType(Uri uri) { return "text/plain"; }

	@Override
	public Uri insert(Uri uri, ContentValues values) { return null; }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
