package de.ralrazo;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PToolsTest {

    private final List<String> picked = new ArrayList<>();
    private final PTools.DialogCallback pick = (dI, path, which) -> picked.add(path);

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Host.idle();
    }

    private static File dir(File parent, String name) {
        File d = new File(parent, name);
        d.mkdirs();
        return d;
    }

    @Test
    public void dialogsListPickMakeAndGoUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File root = Environment.getExternalStorageDirectory().getCanonicalFile();
        File base = dir(root, "scans");
        dir(base, "sub");
        new File(base, "a.dp").createNewFile();
        new File(base, "b.txt").createNewFile();

        PTools.createDialog(activity, PTools.dialogType_SelectFolder, base.getPath(), null, "t", pick);
        AlertDialog folder = latest();
        assertArrayEquals(new CharSequence[] {"sub"}, shadowOf(folder).getItems());
        shadowOf(folder).clickOnItem(0);
        click(folder, AlertDialog.BUTTON_POSITIVE);
        ((EditText) shadowOf(latest()).getView()).setText("new");
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(base + "/sub", base + "/new"), picked);
        assertTrue(new File(base, "new").isDirectory());

        PTools.createDialog(activity, PTools.dialogType_SelectFolder, base.getPath(), null, "t", pick);
        click(latest(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Select Folder. Current: " + root, shadowOf(latest()).getTitle());
        assertTrue(Arrays.asList(shadowOf(latest()).getItems()).contains("scans"));
        assertEquals(View.GONE, latest().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        PTools.createDialog(activity, PTools.dialogType_SimpleInput, null, "pre", "t", pick);
        click(latest(), AlertDialog.BUTTON_POSITIVE);

        PTools.createDialog(activity, PTools.dialogType_SelectFile, base.getPath(), ".dp", "t", pick);
        assertArrayEquals(new CharSequence[] {"a.dp"}, shadowOf(latest()).getItems());
        shadowOf(latest()).clickOnItem(0);
        PTools.createDialog(activity, PTools.dialogType_SelectFile, base.getPath(), null, "t", pick);
        assertEquals(2, shadowOf(latest()).getItems().length);
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Select File. Current folder: " + root, shadowOf(latest()).getTitle());

        PTools.createSearchableDialog(activity, new ArrayList<>(Arrays.asList("x", "y")), "t", pick);
        shadowOf(latest()).clickOnItem(1);
        assertEquals(Arrays.asList("pre", base + "/a.dp", "y"), picked.subList(2, 5));
    }

    @Test
    public void filePathFromUriCopiesDpUnderAFreeNameAndRefusesOthers() throws Exception {
        File cached = dir(Host.context().getCacheDir(), "Cached");
        Uri uri = Scans.uri(Scans.file("a:b.dp"));

        assertEquals(cached + "/ab.dp", PTools.filePathFromUri(uri, cached.getPath(), Host.context()));
        assertEquals(cached + "/ab_1.dp", PTools.filePathFromUri(uri, cached.getPath(), Host.context()));
        assertEquals("a:b.dp", Scans.read(cached + "/ab_1.dp"));
        assertNull(PTools.filePathFromUri(Scans.uri(Scans.file("c.txt")), cached.getPath(), Host.context()));
        assertEquals(2, cached.list().length);

        boolean[] closed = {false};
        uri = Uri.fromFile(new File("/sdcard/in.dp"));
        shadowOf(Host.context().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("dp".getBytes()) {
            @Override
            public void close() {
                closed[0] = true;
            }
        });
        assertEquals(cached + "/in.dp", PTools.filePathFromUri(uri, cached.getPath(), Host.context()));
        assertTrue(closed[0]);
    }

    @Test
    public void fauxSysfsUsbWritesBothDirectories() throws Exception {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/012", 0x1d27, 0x601, 0, 0, 0, null, null, "1",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbDeviceConnection connection = new UsbDeviceConnection(device) {
            @Override
            public byte[] getRawDescriptors() {
                return new byte[] {18, 1, -1};
            }
        };
        File base = dir(Host.context().getFilesDir(), "DpUSB");
        new File(base, "stale").createNewFile();

        assertEquals("1-1", PTools.createFauxSysfsUSB(base.getPath(), device, connection, 1));
        assertEquals(Arrays.asList("1-1", "usb1"), sorted(base.list()));
        for (String d : new String[] {"1-1", "usb1"}) {
            File f = new File(base, d);
            assertEquals("12\n1\n0601\n1d27\n1\n", Scans.read(f + "/devnum") + Scans.read(f + "/busnum")
                    + Scans.read(f + "/idProduct") + Scans.read(f + "/idVendor") + Scans.read(f + "/bConfigurationValue"));
            assertArrayEquals(new byte[] {18, 1, -1}, Files.readAllBytes(new File(f, "descriptors").toPath()));
        }
    }

    private static List<String> sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    @Test
    public void hashesAndChecksumsGiveTheirHex() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", PTools.hashMD5("abc"));
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", PTools.hashSHA1("abc"));
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", PTools.byteArrayToHexString(PTools.hashSHA1AsBytes("abc")));
        File f = new File(Host.context().getFilesDir(), "abc");
        Files.write(f.toPath(), "abc".getBytes());
        assertEquals("900150983CD24FB0D6963F7D28E17F72", PTools.computeCheckSumForFile(f));
        try {
            PTools.computeCheckSumForFile(new File(f + "x"));
            throw new AssertionError("no exception");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().endsWith(f + "x"));
        }
    }

    @Test
    public void ipAndPrecisionRules() {
        for (String ip : new String[] {"localhost", "255.0.10.1"}) {
            assertTrue(ip, PTools.isValidIP(ip));
        }
        for (String ip : new String[] {null, "", "256.1.1.1", "1.2.3", "1.2.3.4.", "1.-2.3.4", "a.b.c.d"}) {
            assertFalse(ip, PTools.isValidIP(ip));
        }
        assertEquals("2", PTools.toMillimeterPrecision(1.5, 1));
        assertEquals("1.2", PTools.toMillimeterPrecision(1.2345, 10));
        assertEquals("1.235", PTools.toMillimeterPrecision(1.2345, 1000));
    }

    @Test
    public void pngConversionsPickTheirChannels() {
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(1, 0, 0xFF102030);
        bitmap.setPixel(0, 1, 0xFFA0B0C0);
        assertArrayEquals(new short[] {0, 0x2030, (short) 0xB0C0, 0}, PTools.grey16PngToShortArray(bitmap));
        assertArrayEquals(new byte[] {0, 0x10, (byte) 0xA0, 0}, PTools.grey8PngToByteArray(bitmap));
        assertArrayEquals(new byte[] {0, 0, 0, 0x10, 0x20, 0x30, (byte) 0xA0, (byte) 0xB0, (byte) 0xC0, 0, 0, 0},
                PTools.rgbPngToByteArray(bitmap));
    }

    @Test
    public void numberAndStringHelpers() throws Exception {
        assertEquals("ab.dp", PTools.cleanFileName("a:<b>|*?\"/\\\n\u0001.dp"));
        assertTrue(PTools.doesFileNameHaveExtension("x.y.dp", "dp") && PTools.doesFileNameHaveExtension("x.dp", ".dp"));
        assertFalse(PTools.doesFileNameHaveExtension("x.dpx", "dp") || PTools.doesFileNameHaveExtension("dp", "dp"));
        assertEquals(-12, PTools.extractIntFromString("a-12b"));
        assertEquals(12, PTools.extractIntFromString("v1.2"));
        assertEquals(1.5, PTools.toDouble("1.5", 0), 0);
        assertEquals(2, PTools.toDouble("x", 2), 0);
        assertTrue(PTools.isAsciiOnly("a~ ") && !PTools.isAsciiOnly("\u00e4"));
        assertArrayEquals(new String[] {"a", "b", "c"}, PTools.concat(new String[] {"a"}, new String[] {"b", "c"}));
        assertArrayEquals(new String[] {"a", "b"}, PTools.concatElement(new String[] {"a"}, "b"));
        assertEquals(Arrays.asList(0, 1, 2, 0), Arrays.asList(PTools.axisStringToInt("X"), PTools.axisStringToInt("y"),
                PTools.axisStringToInt("Z"), PTools.axisStringToInt("w")));
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.densityDpi = 480;
        assertEquals(30, PTools.getDPI(10, metrics));
        assertEquals("abcd", PTools.convertStreamToStringAndClose(
                new SequenceInputStream(new ByteArrayInputStream("ab".getBytes()), new ByteArrayInputStream("cd".getBytes()))));
    }
}
