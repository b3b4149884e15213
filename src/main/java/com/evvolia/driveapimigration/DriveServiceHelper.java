/*
 * Wraps Google Drive REST calls for text files in Play services Tasks, each submitted to one
 * single-thread executor so they run off the caller's thread, one at a time, in submission order;
 * a call that throws fails its Task. The document picker intent is built here too, and a picked
 * document is read through the content resolver on the same executor.
 */
package com.evvolia.driveapimigration;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.util.IOUtils;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

// Drive REST calls for the game's saves, run one after another off the main thread, each answering as a Task.
public class DriveServiceHelper
{
	private final Executor mExecutor = Executors.newSingleThreadExecutor();
	private final Drive mDriveService;

	public DriveServiceHelper(Drive driveService)
	{
		mDriveService = driveService;
	}

	// Answers the new text file in My Drive.
	public Task<File> createFile(String name)
	{
		return Tasks.call(mExecutor, () -> {
			File metadata = new File().setParents(Collections.singletonList("root")).setMimeType("text/plain").setName(name);
			return mDriveService.files().create(metadata).execute();
		});
	}

	public Task<Pair<String, String>> readFile(String fileId)
	{
		// Two requests: one reads the name from the file's metadata, the other downloads its
		// content as media.
		return Tasks.call(mExecutor, () -> Pair.create(mDriveService.files().get(fileId).execute().getName(),
				readText(mDriveService.files().get(fileId).executeMediaAsInputStream())));
	}

	public Task<Void> saveFile(String fileId, String name, String content)
	{
		return Tasks.call(mExecutor, () -> {
			mDriveService.files().update(fileId, new File().setName(name), ByteArrayContent.fromString("text/plain", content)).execute();
			return null;
		});
	}

	public Task<FileList> queryFiles()
	{
		return Tasks.call(mExecutor, () -> mDriveService.files().list().setSpaces("drive").execute());
	}

	public Task<FileList> queryFilesByName(String name)
	{
		// Backslashes are escaped before quotes so the added backslashes are not doubled; it's
		// becomes it\'s inside the query.
		String quoted = name.replace("\\", "\\\\").replace("'", "\\'");
		return Tasks.call(mExecutor, () -> mDriveService.files().list().setSpaces("drive").setQ("name = '" + quoted + "'").execute());
	}

	public Task<Void> deleteFilesByName(List<File> files)
	{
		return Tasks.call(mExecutor, () -> {
			// Deletes in list order; the first failing delete stops the loop and fails the Task,
			// leaving later files in place.
			for (File file : files)
				mDriveService.files().delete(file.getId()).execute();
			return null;
		});
	}

	public Intent createFilePickerIntent()
	{
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("text/plain");
		return intent;
	}

	public Task<Pair<String, String>> openFileUsingStorageAccessFramework(ContentResolver contentResolver, Uri uri)
	{
		return Tasks.call(mExecutor, () -> {
			try (Cursor cursor = contentResolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
				// A null cursor or one with no row means the Uri has no document, and the Task
				// fails.
				if (cursor == null || !cursor.moveToFirst())
					throw new IOException("No document at " + uri);
				// Column 0 is DISPLAY_NAME, the only column requested.
				return Pair.create(cursor.getString(0), readText(contentResolver.openInputStream(uri)));
			}
		});
	}

	private static String readText(InputStream in) throws IOException
	{
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// Reads the whole stream into memory, then decodes it as UTF-8.
		IOUtils.copy(in, text);
		return text.toString("UTF-8");
	}
}
