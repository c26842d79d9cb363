package de.ralrazo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbSensorTest.OpenedDevice.class, UsbSensorTest.AskedUsb.class})
public class UsbSensorTest {

    /** Robolectric has no usbfs: an opened device gives its descriptors and a file descriptor. */
    @Implements(UsbDeviceConnection.class)
    public static class OpenedDevice extends ShadowUsbDeviceConnection {
        @Implementation
        protected byte[] getRawDescriptors() {
            // Just the first two bytes of a device descriptor under the USB standard: length 18,
            // type 1.
            return new byte[] {18, 1};
        }

        @Implementation
        protected int getFileDescriptor() {
            // The first test finds this 42 in usbfd.txt, which shows that the activity passed on
            // the opened connection's descriptor.
            return 42;
        }
    }

    /** Keeps the intent that the system's permission dialog would send. */
    @Implements(UsbManager.class)
    public static class AskedUsb extends ShadowUsbManager {
        /**
         * Static so the test can reach what the shadow caught; setup resets it to null.
         */
        static PendingIntent asked;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) {
            asked = intent;
        }
    }

    private Dot3dActivity activity;
    private UsbManager usb;

    // The serial is "SN" plus the decimal product id, so 0xB07 gives SN2823; permitted sets
    // whether the shadow manager reports permission for the device.
    private UsbDevice attach(String name, int vendor, int product, boolean permitted) {
        UsbDevice device = new UsbDevice.Builder(name, vendor, product, 0, 0, 0, "maker", "cam", "1.0", new UsbConfiguration[0],
                "", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN" + product;
                    }
                });
        shadowOf(usb).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    // Clears the caught intent and the recorded calls before running setupUSBSensorConnections, so
    // later checks see only what this scan and later broadcasts produced.
    private void setup() throws Exception {
        AskedUsb.asked = null;
        NativeCore.clear();
        Host.offMain(activity::setupUSBSensorConnections);
        Host.idleFor(500);
    }

    private void broadcast(String action, UsbDevice device) {
        activity.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        Host.idleFor(500);
    }

    private void launch() {
        activity = Host.launch();
        usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    }

    @Test
    public void attachedSensorsConnectAndDetachDisconnects() throws Exception {
        launch();
        UsbDevice astra = attach("/dev/bus/usb/001/002", 0x2BC5, 0x401, true);
        UsbDevice d435 = attach("/dev/bus/usb/002/003", 0x8086, 0xB07, true);
        setup();
        // The RealSense camera comes first although it was attached second: vendor 0x8086 = 32902,
        // path and serial both SN2823, and an empty config path. The Astra follows with its device
        // id as path, no serial and OpenNI.ini in niDrivers.
        List<Object[]> connected = NativeCore.callsOf("onJavaSensorConnected");
        assertArrayEquals(new Object[] {32902, 0xB07, "SN2823", "SN2823", ""}, connected.get(0));
        String drivers = activity.getFilesDir() + "/niDrivers";
        assertArrayEquals(new Object[] {0x2BC5, 0x401, "" + astra.getDeviceId(), "", drivers + "/OpenNI.ini"}, connected.get(1));
        String sysfs = Dot3dActivity.fauxSysfsUSBDir;
        // Vendor 0x2BC5 = 11205 and product 0x401 = 1025, then the file descriptor 42 from
        // OpenedDevice and the faux sysfs dir.
        assertEquals("11205 1025 42 " + sysfs + "\n", Scans.read(Environment.getExternalStorageDirectory() + "/usbfd.txt"));
        // Ids are written as four hex digits; bus 1 and device 2 match the path
        // /dev/bus/usb/001/002.
        assertEquals("2bc5\n0401\n1\n2\n", Scans.read(sysfs + "/1-1/idVendor") + Scans.read(sysfs + "/usb1/idProduct")
                + Scans.read(sysfs + "/1-1/busnum") + Scans.read(sysfs + "/usb1/devnum"));

        // Disconnects arrive in detach order with the ids and path from the connect, but without
        // serial or config path.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, astra);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, d435);
        List<Object[]> gone = NativeCore.callsOf("onJavaSensorDisconnected");
        assertArrayEquals(new Object[] {0x2BC5, 0x401, "" + astra.getDeviceId()}, gone.get(0));
        assertArrayEquals(new Object[] {32902, 0xB07, "SN2823"}, gone.get(1));
    }

    @Test
    public void permissionIsAskedAndGrantedWhileUnsupportedIdsAreIgnored() throws Exception {
        launch();
        // Vendor 0x1234 and RealSense product 0xB03 are outside the id rules, and carmine has no
        // permission, so neither the scan nor the attach broadcast connects any of them.
        UsbDevice other = attach("/dev/bus/usb/001/004", 0x1234, 0x401, true);
        attach("/dev/bus/usb/001/005", 0x8086, 0xB03, true);
        UsbDevice carmine = attach("/dev/bus/usb/003/006", 0x1D27, 0x600, false);
        setup();
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, other);
        assertTrue(NativeCore.callsOf("onJavaSensorConnected").isEmpty());

        // Answers the captured permission request as the system would, granting carmine; only
        // after this is it connected, with product 0x600.
        Intent grant = new Intent().putExtra(UsbManager.EXTRA_DEVICE, carmine).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        AskedUsb.asked.send(activity, 0, grant);
        Host.idleFor(500);
        assertEquals(0x600, NativeCore.callsOf("onJavaSensorConnected").get(0)[1]);

        // Attached after setup, so only the attach broadcast can connect it; 0xB3A = 2874 gives
        // SN2874 as its path.
        UsbDevice d435i = attach("/dev/bus/usb/002/007", 0x8086, 0xB3A, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, d435i);
        assertEquals("SN2874", NativeCore.callsOf("onJavaSensorConnected").get(1)[2]);
        // Detaching a device that never connected reports no disconnect.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, other);
        assertTrue(NativeCore.callsOf("onJavaSensorDisconnected").isEmpty());
    }

    @Test
    public void idRulesAcceptTheListedSensorsOnly() {
        assertTrue(UsbConnectionManager.isSupportedDevice(0x1D27, 0x600) && UsbConnectionManager.isSupportedDevice(0x1D27, 0x601)
                && UsbConnectionManager.isSupportedDevice(0x1D27, 0x609) && UsbConnectionManager.isSupportedDevice(0x2BC5, 0x401));
        assertFalse(UsbConnectionManager.isSupportedDevice(0x2BC5, 0x402) || UsbConnectionManager.isSupportedDevice(0x1234, 0x401));
        assertEquals(-1, UsbConnectionManager.identifyDevice(0x1234, 0x600));
        assertTrue(UsbConnectionManager.isSupportedRealsenseDevice(0x8086, 0xAD1) && UsbConnectionManager.isSupportedRealsenseDevice(0x8086, 0xB64)
                && UsbConnectionManager.isSupportedRealsenseDevice(0x8086, 0xB0C));
        assertFalse(UsbConnectionManager.isSupportedRealsenseDevice(0x8086, 0xB00) || UsbConnectionManager.isSupportedRealsenseDevice(0x8086, 0xB03)
                || UsbConnectionManager.isSupportedRealsenseDevice(0x2BC5, 0xB07));
    }
}
