package de.ralrazo;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Edits "name=value" entries of the OpenNI 2 ini files in place.
 */
public class OpenNI2ConfigFileEditor
{
	/**
	 * Sets every uncommented "field=..." line of the file to "field=value".
	 *
	 * @return false if the file has no such line
	 */
	public static boolean modifyIntegerField(String file, String field, int value) throws IOException
	{
		return FileContentReplacer.replaceInFile(file, file, "(?m)^" + Pattern.quote(field) + "=.*$", field + "=" + value);
	}
}
