/*
 * Static helpers the app calls from many places. They clean file names and copy .dp files from
 * file, http or content URIs into a folder under a free name. They build AlertDialogs for picking
 * a folder, a file or a list entry, or for typing text, and write a sysfs-like folder tree
 * describing a USB device. They also hash, hex-encode, parse numbers, join arrays and turn bitmaps
 * into flat arrays. The only state the class keeps is the sorted illegal-character table, the hex
 * digit table and four public byte buffers. The folder and file dialogs reopen themselves one
 * level up, and every choice goes back through a caller-supplied DialogCallback.
 */
package de.ralrazo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

// Utility class containing frequently used functions used throughout the program
public class PTools {

    /**
     * Characters cleanFileName strips: the control codes up to 0x1F plus reserved path and shell
     * punctuation. The static block below sorts the table because Arrays.binarySearch only gives
     * correct answers on a sorted array; unsorted, some of these characters could slip through.
     */
    private static int[] fileNameIllegalChars = {'"', '<', '>', '|', 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B, 0x1C, 0x1D, 0x1E, 0x1F, ':', '*', '?', '\\', '/'};
    static { Arrays.sort(fileNameIllegalChars); }

    /**
     * Copies name in order, dropping every character found in the table, so "a:b/c.dp" becomes
     * "abc.dp" and a name made only of illegal characters becomes "". Each char is widened to int
     * so it can be searched in the int table; a null name throws NullPointerException at
     * name.length().
     */
    public static String cleanFileName(String name) {
        StringBuilder cleanName = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            int c = name.charAt(i);
            if (Arrays.binarySearch(fileNameIllegalChars, c) < 0)
                cleanName.append((char) c);
        }
        return cleanName.toString();
    }

    /**
     * Logs msg at error level, then "throw null" raises a NullPointerException, so this method
     * never returns normally and the caller's code after it does not run.
     */
    public static void crashWithMessage(String msg) {
        Log.e("FATAL ERROR", msg);
        throw null;
    }

    /**
     * Only a missing file gives false, with an error log. The result of delete() is not checked,
     * so true means only that the file existed when tested.
     */
    public static boolean deleteFile(File f) {
        if (!f.exists()) {
            Log.e("ERROR", "Error accessing file " + f.getAbsolutePath() + " or " + f.getPath());
            return false;
        }
        f.delete();
        return true;
    }

    /**
     * Takes the text from the last dot on, e.g. ".dp" for "dir/scan.dp", and matches extension
     * written as ".dp", "dp" or "*.dp"; the starred tests reduce to the first two. Matching is
     * case-sensitive, and a path with no dot gives false.
     */
    public static boolean doesFileNameHaveExtension(String filePath, String extension) {
        int dotIndex = filePath.lastIndexOf(".");
        if (dotIndex == -1)
            return false;
        String extInclDot = filePath.substring(dotIndex);
        return (extInclDot.equals(extension) || (extInclDot.equals("." + extension)) || (("*" + extInclDot).equals("*" + extension)) || (("*" + extInclDot).equals("*." + extension)));
    }

    /**
     * Copies the .dp file behind uri into targetDir and returns the new path. It returns null when
     * no name can be found, the name has no dot, the extension is not ".dp", no free name is left,
     * or the copy fails. The name comes from the last path segment for file and http URIs and from
     * the DISPLAY_NAME column for content URIs; other schemes leave it null.
     */
    public static String filePathFromUri(Uri uri, String targetDir, Context context) {
        String baseName = null;

        String scheme = uri.getScheme();
        if (scheme.equals("file") || scheme.equals("http")) {
            baseName = getFileNameFromFileUri(uri);
        } else if (scheme.equals("content")) {
            // Only the display-name column is requested and only the first row is read; if the
            // column is absent baseName stays null and the method returns null below.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (columnIndex >= 0)
                baseName = new String(cursor.getString(columnIndex));
            cursor.close();
        }
        if (baseName == null)
            return null;
        // Cleaning comes before the split so both the extension test and the created file use the
        // cleaned name.
        baseName = cleanFileName(baseName);

        int dotIndex = baseName.lastIndexOf(".");
        if (dotIndex == -1)
            return null;
        // The part before the last dot, e.g. "scan.v2" for "scan.v2.dp", names the numbered copies.
        String stem = baseName.substring(0, dotIndex);
        // The extension keeps its dot and is compared case-sensitively, so "scan.DP" is rejected.
        String extension = baseName.substring(dotIndex);
        // Only .dp files are accepted
        if (!extension.equals(".dp"))
            return null;

        // If targetDir/scan.dp exists, the loop tries scan_1.dp, scan_2.dp and so on, keeping the
        // first name that does not exist. Once suffix 999 has been set, i is 1000 and the method
        // returns null.
        String newPath = targetDir + "/" + baseName;
        int i = 1;
        while ((new File(newPath)).exists() && i < 1000) {
            newPath = targetDir + "/" + stem + "_" + i + extension;
            i++;
        }
        if (i >= 1000)
            return null;

        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        boolean success = false;
        try {
            // http is opened through java.net.URL; file and content URIs both go through
            // ContentResolver.openInputStream, which accepts both schemes.
            if (scheme.equals("http"))
                inputStream = (new URL(uri.toString())).openStream();
            else
                inputStream = context.getContentResolver().openInputStream(uri);
            outputStream = new FileOutputStream(newPath);
            // success is set only after copyStreams has read to end of stream, so any exception
            // during open or copy leaves it false for the cleanup below.
            PTools.copyStreams(inputStream, outputStream);
            success = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Both streams are closed, and on failure any partly written copy is deleted, so a null
        // result leaves no new file behind.
        try {
            if (inputStream != null)
                inputStream.close();
            if (outputStream != null)
                outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!success) {
            if ((new File(newPath)).exists())
                (new File(newPath)).delete();
        }
        return success ? newPath : null;
    }

     /**
      * Maps a value 0–15 to its uppercase hex digit; shared by byteArrayToHexString and hashSHA1.
      */
     protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String getFileNameFromFileUri(Uri uri) {
        if (uri == null) return null;
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 0)
            return segments.get(segments.size() - 1);
        return null;
    }

    public static String getPathFromFileUri(Uri uri) {
        return uri.getPath();
    }

    /**
     * path carries the chosen folder, the chosen file, the typed text or the list entry, depending
     * on the dialog; whichButton is the list position or button value given to the click listener.
     */
    public interface DialogCallback {
        void callback(DialogInterface dI, String path, int whichButton);
    }
    /**
     * Builds and shows an AlertDialog chosen by dialogType. SelectFolder reads its start folder
     * from data0. SimpleInput reads its prefill from data1. SelectFile reads its folder from data0
     * and a name substring filter from data1. DialogException is thrown before anything is shown
     * when the folder does not exist.
     */
    public static void createDialog(final Context context, int dialogType, Object data0, Object data1, String title, final DialogCallback cB) throws DialogException {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(title);
        switch (dialogType) {
            case dialogType_SelectFolder: {
                File f = new File((String) data0);
                // The existence check comes before f.list(), so a bad start folder is reported as
                // a DialogException instead of producing an empty or failing list.
                if (!f.exists()) {
                    Log.e("ERROR", "Error accessing dir " + f.getAbsolutePath() + " or " + f.getPath());
                    throw new DialogException("Can't access base directory " + f.getAbsolutePath() + " or " + f.getPath());
                }

                try {
                    // The canonical path resolves the "/.." left by Up Dir, so the root comparison
                    // below can match; on IOException data0 keeps the original string.
                    data0 = f.getCanonicalPath();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // mainFilePath, the external storage root, is where Choose Home Dir leads and
                // where Up Dir is hidden.
                File secondF = new File(Environment.getExternalStorageDirectory().getPath());
                final String mainFilePath = secondF.getPath();
                final String directory = (String) data0;
                // Only subdirectories pass the filter, so this list shows folders only.
                final String[] strEntries = f.list(
                        new FilenameFilter() {
                            public boolean accept(File dir, String file) { return (new File(dir, file)).isDirectory(); }
                        }
                );
                PLog.i(Arrays.toString(strEntries));

                // Tapping an entry returns the folder path plus the entry, e.g.
                // "/storage/emulated/0" and "Docs" give "/storage/emulated/0/Docs".
                alertBuilder.setAdapter(new ArrayAdapter(context, android.R.layout.simple_selectable_list_item, strEntries), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dI, int which) { cB.callback(dI, directory + "/" + strEntries[which], which); }});
                // Opens a text-input dialog; the typed name is appended to the current folder and
                // created with mkdirs. The callback fires only when mkdirs returns true, so an
                // existing name or a failed create gives no callback.
                alertBuilder.setPositiveButton("New Subfolder..", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        try {
                            // SimpleInput takes its prefill from data1, which is null here, so the
                            // field starts empty; the "" in data0 is not read.
                            PTools.createDialog(context, dialogType_SimpleInput, "", null, "Name New Folder", new DialogCallback() { @Override public void callback(DialogInterface dI, String path, int whichButton) {
                                String newDirName = directory + "/" + path;
                                boolean b = (new File(newDirName)).mkdirs();
                                if (b) {
                                    PLog.i(newDirName);
                                    cB.callback(dI, newDirName, whichButton);
                                }
                            }});
                        } catch (DialogException e) {
                            Log.e("ERROR", e.msg);
                        }
                    }});
                // Up Dir is offered only below the storage root, compared both with and without a
                // trailing slash.
                if (!directory.equals(mainFilePath) && !directory.equals(mainFilePath + "/")) {
                    alertBuilder.setNegativeButton("Up Dir..", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            try {
                                // For "/storage/emulated/0/Docs" this resolves to
                                // "/storage/emulated/0"; a fresh SelectFolder dialog opens there
                                // with the same callback and data1.
                                String upDir = (new File(directory + "/..")).getCanonicalPath();
                                String title = "Select Folder. Current: " + upDir;
                                PTools.createDialog(context, dialogType_SelectFolder, upDir, data1, title, cB);
                            } catch (IOException e) {
                                // crashWithMessage throws, so nothing after it in this handler
                                // runs.
                                PTools.crashWithMessage("Error during path operation");
                            } catch (DialogException e) {
                                Log.e("ERROR", e.msg);
                            }
                        }
                    });
                }
                // Returns the storage root straight to the callback without opening another
                // dialog.
                alertBuilder.setNeutralButton("Choose Home Dir", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dI, int which) { cB.callback(dI, mainFilePath, which); }});
                break;
            }
            case dialogType_SimpleInput: {
                // Putting the cursor at the end of the prefill lets the user keep typing after the
                // given text.
                String prefill = (String) data1;
                final EditText textField = new EditText(context);
                if (prefill != null) {
                    textField.setText(prefill);
                    textField.setSelection(prefill.length());
                }
                alertBuilder.setView(textField).setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dI, final int which) {
                        String str = textField.getText().toString();
                        // The text is passed unchanged and may be empty; it is not trimmed.
                        cB.callback(dI, str, which);
                    }
                });
                break;
            }
            // Lists files in data0, optionally filtered by the substring in data1, and offers only
            // an Up Dir button. Folders are filtered out, so this dialog can only move upward from
            // where it starts.
            case dialogType_SelectFile: {
                final String mainFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                final String currentDir = (String) data0;
                final String suffix = (String) data1;

                File f = new File(currentDir);
                if (!f.exists()) {
                    Log.e("ERROR", "Error accessing dir " + f.getAbsolutePath() + " or " + f.getPath());
                    throw new DialogException("Can't access base directory " + f.getAbsolutePath() + " or " + f.getPath());
                }

                final String[] strEntries = f.list(
                        new FilenameFilter() {
                            public boolean accept(File dir, String file) {
                                File f = new File(dir, file);
                                if (f.isDirectory())
                                    return false;
                                // contains matches anywhere in the name, so suffix ".dp" accepts
                                // both "a.dp" and "a.dp.bak"; a null suffix accepts every file.
                                if (suffix != null)
                                    return file.contains(suffix);
                                return true;
                            }
                        }
                );

                alertBuilder.setAdapter(new ArrayAdapter(context, android.R.layout.simple_selectable_list_item, strEntries), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dI, int which) { cB.callback(dI, currentDir + "/" + strEntries[which], which); }});
                if (!currentDir.equals(mainFilePath) && !currentDir.equals(mainFilePath + "/")) {
                    alertBuilder.setPositiveButton("Up Dir..", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            try {
                                String upDir = (new File(currentDir + "/..")).getCanonicalPath();
                                String title = "Select File. Current folder: " + upDir;
                                // data1 is passed again so the name filter survives the move up.
                                PTools.createDialog(context, dialogType_SelectFile, upDir, data1, title, cB);
                            } catch (IOException e) {
                                PTools.crashWithMessage("Error during path operation");
                            } catch (DialogException e) {
                                Log.e("ERROR", e.msg);
                            }
                        }
                    });
                }
                break;
            }
        }
        // Shown for every type; dialogType_SelectFromList and any other value match no case and
        // give a dialog with only the title.
        alertBuilder.show();
    }

    /**
     * Shows sL as a plain tappable list; the tapped entry's string goes back as path, along with
     * its position.
     */
    public static void createSearchableDialog(Context cT, ArrayList<String> sL, String title, final DialogCallback cB) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(cT);
        alertBuilder.setTitle(title);

        final ArrayAdapter strEntries = new ArrayAdapter(cT, android.R.layout.simple_selectable_list_item, sL);
        alertBuilder.setAdapter(strEntries, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dI, int which) {
            String text = (String) strEntries.getItem(which);
            cB.callback(dI, text, which);
        }});

        alertBuilder.show();
    }

    /**
     * Writes two sibling folders under basePath, "<bus>-1" and "usb<bus>", each holding devnum,
     * busnum, idProduct, idVendor, descriptors and bConfigurationValue files for the device. It
     * returns only the name "<bus>-1", not a full path. Existing folders are emptied first, and an
     * existing plain file with any of these names raises IOException.
     */
    public static String createFauxSysfsUSB(String basePath, UsbDevice device, UsbDeviceConnection usbDeviceConnection, int configurationValue) throws IOException {
        File tryParent = new File(basePath);
        if (tryParent.exists()) {
            if (!tryParent.isDirectory())
                throw new IOException("createFauxSysfsUSB(): File " + tryParent.getName() + " found. Cannnot create folder of the same name.");
            else
                deleteFolderContent(tryParent);
        }
        else
            tryParent.mkdirs();

        // Get information from device
        String sep = "\\" + System.getProperty("file.separator");
        // The separator is backslash-escaped so split reads it literally; "/dev/bus/usb/001/002"
        // gives bus token "001" and device token "002", which parseInt turns into 1 and 2.
        String[] pathTokens = device.getDeviceName().split(sep);
        if (pathTokens.length < 2)
            throw new IOException("createFauxSysfsUSB(): Bad usbfs path!");
        int devNum = Integer.parseInt(pathTokens[pathTokens.length - 1]);
        int busNum = Integer.parseInt(pathTokens[pathTokens.length - 2]);
        // Ids are written as lowercase hex padded to four digits, e.g. a product id of 0x2d5 gives
        // "2d5" and then "02d5".
        String idProduct = Integer.toHexString(device.getProductId());
        int idProductPadding = 4 - idProduct.length();
        if (idProductPadding > 0) {
            for (int i = 0; i < idProductPadding; i++)
                idProduct = "0" + idProduct;
        }
        String idVendor = Integer.toHexString(device.getVendorId());
        int idVendorPadding = 4 - idVendor.length();
        if (idVendorPadding > 0) {
            for (int i = 0; i < idVendorPadding; i++)
                idVendor = "0" + idVendor;
        }
        // The raw descriptor bytes are written unchanged into both descriptors files.
        byte[] descriptors = usbDeviceConnection.getRawDescriptors();

        // Generate names
        String upperDir = (busNum) + "-1";
        String lowerDir = "usb" + busNum;
        String upperPath = basePath + "/" + upperDir;
        String lowerPath = basePath + "/" + lowerDir;

        // Create directory structure
        File parent = new File(upperPath);
        // Emptying basePath above cannot remove these two folders when they still hold files,
        // since File.delete fails on non-empty folders; clearing each folder here removes the
        // stale attribute files.
        if (parent.exists()) {
            if (!parent.isDirectory())
                throw new IOException("createFauxSysfsUSB(): File " + parent.getName() + " found. Cannnot create folder of the same name.");
            else
                deleteFolderContent(parent);
        }
        else
            parent.mkdirs();

        File child = new File(lowerPath);
        if (child.exists()) {
            if (!child.isDirectory())
                throw new IOException("createFauxSysfsUSB(): File " + child.getName() + " found. Cannnot create folder of the same name.");
            else
                deleteFolderContent(child);
        }
        else
            child.mkdirs();

        // Write out content
        try {
            // Upper directory
            File devnum = new File(upperPath + "/" + "devnum");
            // createNewFile is not required for writing; PrintWriter creates or truncates the
            // file, and println adds a line separator, so devnum holds e.g. "2" plus newline.
            devnum.createNewFile();
            PrintWriter pw1 = new PrintWriter(devnum, "UTF-8");
            pw1.println(devNum);
            pw1.close();
            File busnum = new File(upperPath + "/" + "busnum");
            busnum.createNewFile();
            PrintWriter pw2 = new PrintWriter(busnum, "UTF-8");
            pw2.println(busNum);
            pw2.close();
            File idprod = new File(upperPath + "/" + "idProduct");
            idprod.createNewFile();
            PrintWriter pw3 = new PrintWriter(idprod, "UTF-8");
            pw3.println(idProduct);
            pw3.close();
            File idvend= new File(upperPath + "/" + "idVendor");
            idvend.createNewFile();
            PrintWriter pw4 = new PrintWriter(idvend, "UTF-8");
            pw4.println(idVendor);
            pw4.close();
            File descrip = new File(upperPath + "/" + "descriptors");
            descrip.createNewFile();
            FileOutputStream fos = new FileOutputStream(descrip);
            fos.write(descriptors);
            fos.close();
            File confVal = new File(upperPath + "/" + "bConfigurationValue");
            confVal.createNewFile();
            PrintWriter pwc = new PrintWriter(confVal, "UTF-8");
            pwc.println(configurationValue);
            pwc.close();

            // Lower directory
            devnum = new File(lowerPath + "/" + "devnum");
            devnum.createNewFile();
            pw1 = new PrintWriter(devnum, "UTF-8");
            pw1.println(devNum);
            pw1.close();
            busnum = new File(lowerPath + "/" + "busnum");
            busnum.createNewFile();
            pw2 = new PrintWriter(busnum, "UTF-8");
            pw2.println(busNum);
            pw2.close();
            idprod = new File(lowerPath + "/" + "idProduct");
            idprod.createNewFile();
            pw3 = new PrintWriter(idprod, "UTF-8");
            pw3.println(idProduct);
            pw3.close();
            idvend = new File(lowerPath + "/" + "idVendor");
            idvend.createNewFile();
            pw4 = new PrintWriter(idvend, "UTF-8");
            pw4.println(idVendor);
            pw4.close();
            descrip = new File(lowerPath + "/" + "descriptors");
            descrip.createNewFile();
            fos = new FileOutputStream(descrip);
            fos.write(descriptors);
            fos.close();
            confVal = new File(lowerPath + "/" + "bConfigurationValue");
            confVal.createNewFile();
            pwc = new PrintWriter(confVal, "UTF-8");
            pwc.println(configurationValue);
            pwc.close();
        } catch (Exception e) {
            throw new IOException("createFauxSysfsUSB(): An error occured while writing the output files.");
        }
        return upperDir;
    }

    /**
     * Deletes only the direct entries of file. File.delete fails on a non-empty subfolder, so
     * nested content stays; a missing folder is only logged.
     */
    public static void deleteFolderContent(File file) {
        if (!file.exists()) {
            Log.e("ERROR", "Error accessing dir " + file.getAbsolutePath() + " or " + file.getPath());
            return;
        }
        final String[] strEntries = file.list();
        if (strEntries != null) {
            for (int i = 0; i < strEntries.length; i++) {
                File f = new File(file, strEntries[i]);
                f.delete();
            }
        }
    }

    /**
     * Rewrites every "/sdcard" in the path to the device's external storage path, then asks the
     * media scanner to index that file or folder. A missing path throws RuntimeException. The scan
     * runs asynchronously, and its completion handler only logs.
     */
    public static void updateFileSystem(Context context, String fileLocation) {
        String fileLoc = new String(fileLocation);
        fileLoc = fileLoc.replace("/sdcard", Environment.getExternalStorageDirectory().getAbsolutePath());
        File f = new File(fileLoc);
        if (f.exists()) {
            // Update file system
            String[] fileLocList = {fileLoc};
            // The values "file" and "folder" go into the scanner's MIME type list as given.
            String[] mimeTypeList = {"file"};
            if (f.isDirectory())
                mimeTypeList[0] = "folder";

            MediaScannerConnection.scanFile(context, fileLocList, mimeTypeList, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    Log.i("ExternalStorage", "Scanned " + path + ":");
                    Log.i("ExternalStorage", "-> uri=" + uri);
                }
            });
        }
        else
            throw new RuntimeException("updateFileSystem(): Could not find the file or folder provided!");
    }

    /**
     * Shows a long toast and centers its text when the toast view holds the standard message
     * TextView.
     */
    public static void toast(String s, Activity act) {
        Toast toast = Toast.makeText(act, s, Toast.LENGTH_LONG);
        TextView toastView = toast.getView().findViewById(android.R.id.message);
        if (toastView != null) toastView.setGravity(Gravity.CENTER);
        toast.show();
    }

    /**
     * Shows s as a toast and also writes it to PLog.i.
     */
    public static void toastAndLog(String s, Activity act) {
        toast(s, act);
        PLog.i(s);
    }

    /**
     * Grants execute, write and read to everyone (ownerOnly false); the boolean results are
     * ignored, so failures are silent.
     */
    public static void setPermissions777(String filepath, String filename) {
        File file = new File(filepath + "/" + filename);
        file.setExecutable(true, false);
        file.setWritable(true, false);
        file.setReadable(true, false);
    }
    /**
     * Same grants as the path variant, applied to an existing File object.
     */
    public static void setPermissions777(File file) {
        file.setExecutable(true, false);
        file.setWritable(true, false);
        file.setReadable(true, false);
    }

    /**
     * The one-argument setExecutable(false) is owner-only, so it clears the owner's execute bit
     * and leaves others' execute bits as they were; read and write are granted to everyone.
     */
    public static void setPermissions666(String filepath, String filename) {
        File file = new File(filepath + "/" + filename);
        file.setExecutable(false);
        file.setWritable(true, false);
        file.setReadable(true, false);
    }
    public static void setPermissions666(File file) {
        file.setExecutable(false);
        file.setWritable(true, false);
        file.setReadable(true, false);
    }

    /**
     * Write is granted to the owner only and read to everyone; setWritable(true, true) adds the
     * owner bit and does not remove write access others may already have.
     */
    public static void setPermissions644(String filepath, String filename) {
        File file = new File(filepath + "/" + filename);
        file.setExecutable(false);
        file.setWritable(true, true);
        file.setReadable(true, false);
    }
    public static void setPermissions644(File file) {
        file.setExecutable(false);
        file.setWritable(true, true);
        file.setReadable(true, false);
    }

    /**
     * Execute and read for everyone, write for the owner only.
     */
    public static void setPermissionsLib(String filepath, String filename) {
        File file = new File(filepath + "/" + filename);
        file.setExecutable(true, false);
        file.setWritable(true, true);
        file.setReadable(true, false);
    }
    public static void setPermissionsLib(File file) {
        file.setExecutable(true, false);
        file.setWritable(true, true);
        file.setReadable(true, false);
    }

    /**
     * The caller owns the returned stream and must close it; a missing file throws
     * FileNotFoundException.
     */
    public static FileInputStream openFile(String filename) throws FileNotFoundException {
        File f = new File(filename);
        return new FileInputStream(f);
    }

    /**
     * Converts density-independent units to pixels with integer math: 48 at 480 dpi gives
     * 48*480/160 = 144, and 10 at 240 dpi gives 15; fractions are dropped.
     */
    public static int getDPI(int x, DisplayMetrics displayMetrics) {
        return (x * displayMetrics.densityDpi) / 160;
    }

    /**
     * Replaces any existing layout params of v with wrap-content params carrying the single rule
     * position anchored to the view id zoomButtonsID.
     */
    public static void setRelativePosition(View v, int position, int zoomButtonsID) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(position, zoomButtonsID);
        v.setLayoutParams(params);
    }

    /**
     * Affects direct children only; nested views keep their own enabled state.
     */
    public static void enableAllChildren(LinearLayout linearLayout, boolean tf) {
        for (int i = 0; i < linearLayout.getChildCount(); i++)
            linearLayout.getChildAt(i).setEnabled(tf);
    }

    /**
     * "3.5" gives 3.5 and "abc" gives def; the string is parsed twice, once to test and once to
     * convert.
     */
    public static double toDouble(String string, double def) {
        if (isDouble(string))
            return Double.parseDouble(string);
        else
            return def;
    }

    /**
     * Double.parseDouble also accepts forms such as " 2 ", "1e3" and "NaN", so these count as
     * doubles.
     */
    public static boolean isDouble(String string) {
        try {
            Double.parseDouble(string);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * The message is kept in the package-visible msg field, which the dialog click handlers log.
     */
    public static class DialogException extends Exception {
        String msg;
        public DialogException(String message) {
            super(message);
            msg = message;
        }
    }

    /**
     * Values for createDialog's dialogType; 3 has no case there.
     */
    public static final int dialogType_SelectFolder = 0;
    public static final int dialogType_SimpleInput = 1;
    public static final int dialogType_SelectFile = 2;
    public static final int dialogType_SelectFromList = 3;

    /**
     * Copies in 2048-byte chunks until read returns -1; neither stream is flushed or closed, so
     * the caller owns both.
     */
    public static void copyStreams(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[2048];
        int n;
        while ((n = input.read(buffer)) != -1)
            output.write(buffer, 0, n);
    }

    /**
     * Copies from position 0 up to the source channel's size into dst, which is created or
     * truncated; the finally block closes each channel that was opened, even when the transfer
     * fails.
     */
    public static void copyFdToFile(FileDescriptor src, File dst) throws IOException {
        FileChannel inChannel = null, outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null) inChannel.close();
            if (outChannel != null) outChannel.close();
        }
    }

    /**
     * The decimal count is -ceil(-log10(precision)), which equals floor(log10(precision)) for
     * precision of 1 or more: 100 gives "%.2f", 50 gives "%.1f" and 1 gives "%.0f". String.format
     * uses the default locale, so the decimal separator can be a comma.
     */
    public static String toMillimeterPrecision(double l, float precision) {
        double preMillimeter = -Math.log10(precision);
        int intPreMillimeter = -(int) Math.ceil(preMillimeter);
        return String.format("%." + intPreMillimeter + "f", l);
    }

    public static boolean isValidIP(String ip) {
        if (null == ip || ip.isEmpty()) return false;
        try {
            if (ip.equals("localhost")) return true;
            String[] parts = ip.split("\\.");
            if (parts.length != 4) return false;
            for (String s : parts) {
                int i = Integer.parseInt(s);
                if ((i < 0) || (i > 255)) return false;
            }
            // split drops trailing empty parts, so "1.2.3.4." still has four parts and is rejected
            // only by this check.
            if (ip.endsWith(".")) return false;
        } catch (NumberFormatException nfe) {
            return false;
        }

        return true;
    }

    /**
     * False for a missing path or a regular file.
     */
    public static boolean isValidDirectory(String dir) {
        File file = new File(dir);
        return file.exists() && file.isDirectory();
    }

    /**
     * Returns the file's MD5 as 32 uppercase hex characters. The bytes are read through a
     * DigestInputStream in 16 KiB chunks until read returns -1. Any failure, including a missing
     * file, becomes a RuntimeException naming the path.
     */
    public static String computeCheckSumForFile(File imgFile) {
        try (FileInputStream fis = new FileInputStream(imgFile)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            DigestInputStream dis = new DigestInputStream(fis, md);
            byte[] buf = new byte[16384];
            for (boolean hasMoreData = true; hasMoreData; )
                hasMoreData = (dis.read(buf) > 0);

            byte[] md5Bytes = md.digest();

            dis.close();

            return byteArrayToHexString(md5Bytes);
        } catch (Exception e) {
            throw new RuntimeException("Can't obtain hash of file " + imgFile.getAbsolutePath());
        }
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first, e.g. 0x3F gives "3F". Masking
     * with 0xFF stops a negative byte from sign-extending into a bad index; an empty array gives
     * "".
     */
    public static String byteArrayToHexString(byte[] b){
        char[] hexChars = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xFF;
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * True when the package manager returns info for the name; NameNotFoundException means not
     * installed.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Removes every character except digits, '-' and '?', then parses what remains. "abc-12px"
     * gives -12, while "v1.2" gives 12 because separate digit groups join. A leftover such as ""
     * or "5-3" throws NumberFormatException.
     */
    public static int extractIntFromString(String str) {
        return  Integer.parseInt(str.replaceAll("[^-?0-9]+", ""));
    }

    // key is at "a", value at "b"
    public static void addToAdapterMap(ArrayList<Map<String, String>> adapterMap, String title, String body) {
        Map<String, String> map;
        map = new HashMap<String, String>();
        map.put("a", title);
        map.put("b", body);
        adapterMap.add(map);
    }

    public static ArrayList<Map<String, String>> createAdapterMap() {
        return new ArrayList<Map<String, String>>();
    }

    /**
     * True when every character is in the range 0 to 127; the empty string also matches.
     */
    public static boolean isAsciiOnly(String str) {
        return Pattern.compile("[\\p{ASCII}]*").matcher(str).matches();
    }

    /**
     * When first is null or empty, second itself is returned, possibly null. When second is null
     * or empty, first itself is returned, not a copy. Otherwise a new array of first's runtime
     * type holds first followed by second.
     */
    public static <T> T[] concat(T[] first, T[] second) {
        if (first == null || first.length == 0)
            return second;
        if (second == null || second.length == 0)
            return first;
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
    /**
     * A null first gives null, and a null additional returns first unchanged; otherwise a new
     * array one longer holds additional at the end.
     */
    public static <T> T[] concatElement(T[] first, T additional) {
        if (first == null)
            return null;
        if (additional == null)
            return first;
        T[] result = Arrays.copyOf(first, first.length + 1);
        result[first.length] = additional;
        return result;
    }

    /**
     * Reads to end of stream in 16 KiB chunks and returns everything in memory; an empty stream
     * gives a zero-length array. The stream is left open.
     */
    public static byte[] convertStreamToByteArray(InputStream is) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int bytesRead = is.read(buffer, 0, buffer.length); bytesRead != -1; bytesRead = is.read(buffer, 0, buffer.length))
            baos.write(buffer, 0, bytesRead);
        baos.flush();

        return baos.toByteArray();
    }

    public static String convertStreamToStringAndClose(InputStream is) throws IOException {
        // Reads until end of stream, and the bytes are decoded with the platform default charset.
        byte[] bytes = convertStreamToByteArray(is);
        is.close();
        return new String(bytes);
    }

    /**
     * Returns lowercase hex of the MD5 of the text's UTF-8 bytes; each byte is padded to two
     * digits, so 0x0a becomes "0a", not "a".
     */
    public static String hashMD5(String text) throws java.io.UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");

        if(md5 == null)
            throw new NoSuchAlgorithmException();

        md5.update(text.getBytes("UTF-8"));
        byte[] digest = md5.digest();

        StringBuffer result = new StringBuffer();
        for (int i=0; i < digest.length; i++) {
            String hex = Integer.toHexString(0xFF & digest[i]);
            while(hex.length() < 2)
                hex = "0" + hex;
            result.append(hex);
        }

        return result.toString();
    }

    /**
     * Returns the SHA-1 of the UTF-8 bytes as 40 uppercase hex characters, unlike the lowercase
     * output of hashMD5.
     */
    public static String hashSHA1(String text) throws java.io.UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");

        if (sha1 == null)
            throw new NoSuchAlgorithmException();

        sha1.update(text.getBytes("UTF-8"));
        byte[] bytes = sha1.digest();
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns the raw 20-byte SHA-1 digest of the text's UTF-8 bytes.
     */
    public static byte[] hashSHA1AsBytes(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");

        if (sha1 == null)
            throw new NoSuchAlgorithmException();

        sha1.update(text.getBytes("UTF-8"));
        return sha1.digest();
    }

    /**
     * Keeps the low 16 bits of each ARGB pixel from getPixel, so the short holds green in its high
     * byte and blue in its low byte; e.g. 0xFF123456 gives 0x3456. Pixels are stored row by row at
     * y*w+x.
     */
    public static short[] grey16PngToShortArray(Bitmap bitmap) {
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();

        short[] array = new short[w*h];

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                array[y*w+x] = (short) (bitmap.getPixel(x, y) & 0xFFFF);
            }
        }

        return array;
    }

    /**
     * Stores the red channel of each pixel row by row; values 128 to 255 become negative Java
     * bytes, so readers mask with 0xFF.
     */
    public static byte[] grey8PngToByteArray(Bitmap bitmap) {
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();

        byte[] array = new byte[w*h];

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                array[y*w+x] = (byte) (Color.red(bitmap.getPixel(x, y)));
            }
        }

        return array;
    }

    /**
     * Stores R, G and B interleaved, three bytes per pixel, with alpha dropped; pixel (x, y)
     * starts at (y*w+x)*3, so with w = 4, (1, 2) starts at 27.
     */
    public static byte[] rgbPngToByteArray(Bitmap bitmap) {
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();

        byte[] array = new byte[w*h*3];

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = bitmap.getPixel(x, y);
                array[y*w*3+x*3+0] = (byte) (Color.red(p) & 0xFF);
                array[y*w*3+x*3+1] = (byte) (Color.green(p) & 0xFF);
                array[y*w*3+x*3+2] = (byte) (Color.blue(p) & 0xFF);
            }
        }

        return array;
    }

    /**
     * Maps "x", "y" and "z" in either case to 0, 1 and 2; any other string also gives 0, the same
     * as "x".
     */
    public static int axisStringToInt(String axis) {
        if (axis.toLowerCase().equals("x"))
            return 0;
        if (axis.toLowerCase().equals("y"))
            return 1;
        if (axis.toLowerCase().equals("z"))
            return 2;
        return 0;
    }


    /**
     * Public static buffers shared by the whole program; they start null and any caller can read
     * or replace them.
     */
    public static byte[] testRgb0;
    public static byte[] testRgb1;
    public static byte[] testDepth0;
    public static byte[] testDepth1;
}
