package de.ralrazo;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Resolves picked files to local paths and installs or removes files in local folders.
 */
public class PathUtil
{
	private static final String PROJ_DB_ASSET_DIR = "proj_db";

	/**
	 * Returns the local path of a file: or content: URI, or null when the provider exposes none.
	 */
	public static String getPath(Context context, Uri uri)
	{
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		if ("content".equals(uri.getScheme()))
			return queryColumn(context, uri, MediaStore.MediaColumns.DATA);
		return null;
	}

	public static String getDisplayName(Context context, Uri uri)
	{
		return queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
	}

	private static String queryColumn(Context context, Uri uri, String column)
	{
		String value = null;
		try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null))
		{
			if (cursor != null && cursor.moveToFirst())
			{
				int columnIndex = cursor.getColumnIndex(column);
				if (columnIndex >= 0)
					value = cursor.getString(columnIndex);
			}
		}
		catch (Exception e)
		{
			PLog.e("PathUtil: could not query " + column + " of " + uri + ": " + e);
		}
		return value;
	}

	/**
	 * Copies the content behind the URI into the cache folder under the given name.
	 *
	 * @return the path of the copy, or "" if it could not be made
	 */
	public static String downloadFromRemote(Context context, Uri uri, String name)
	{
		if (name == null || name.isEmpty())
			return "";
		File file = new File(context.getCacheDir(), PTools.cleanFileName(name));
		try (InputStream in = context.getContentResolver().openInputStream(uri);
		     OutputStream out = new FileOutputStream(file))
		{
			PTools.copyStreams(in, out);
			return file.getAbsolutePath();
		}
		catch (Exception e)
		{
			PLog.e("PathUtil: could not download " + uri + ": " + e);
			file.delete();
			return "";
		}
	}

	/**
	 * Copies the bundled PROJ data files into dir, replacing older copies.
	 */
	public static void installProjDbFromAssets(AssetManager assets, String dir)
	{
		try
		{
			new File(dir).mkdirs();
			for (String name : assets.list(PROJ_DB_ASSET_DIR))
			{
				try (InputStream in = assets.open(PROJ_DB_ASSET_DIR + "/" + name);
				     OutputStream out = new FileOutputStream(new File(dir, name)))
				{
					PTools.copyStreams(in, out);
				}
			}
			PLog.i("PROJ data installed in " + dir);
		}
		catch (IOException e)
		{
			PLog.e("PathUtil: could not install the PROJ data in " + dir + ": " + e);
		}
	}

	public static void deleteFolderContents(Context context, String dir)
	{
		try
		{
			FileUtils.cleanDirectory(new File(dir));
		}
		catch (Exception e)
		{
			PLog.e("PathUtil: could not empty " + dir + ": " + e);
		}
	}
}
