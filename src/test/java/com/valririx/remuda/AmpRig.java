package com.valririx.remuda;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.RadioButton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Test helper: plugs the amp stand-in in and out, starts the app and waits for the amp's replies,
 * which reach the app through USBDevice's poller thread and the main looper.
 */
public class AmpRig {
    private static UsbDevice sDevice;

    /** Plugs in a stand-in of model 4 or 5 (the product id), with permission granted. */
    static AmpStandIn attach(int model) {
        AmpStandIn amp = new AmpStandIn(model);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbInterface hid = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(new Parcelable[]{hid});
        sDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1ED8, model, 0, 0, 0, null, null,
                "1.0", new UsbConfiguration[]{config}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
        AmpStandIn.plugged = amp;
        shadowOf(usbManager()).addOrUpdateUsbDevice(sDevice, true);
        return amp;
    }

    /** Unplugs the stand-in's device. */
    static void detach() {
        shadowOf(usbManager()).removeUsbDevice(sDevice);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, sDevice));
    }

    /** Starts the app with the storage permissions a user grants at first start. */
    static MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Plugs in the stand-in, starts the app and waits until the load has finished. */
    static AmpStandIn launch(int model) {
        AmpStandIn amp = attach(model);
        start();
        waitUntil(() -> MainActivity.amp.isReady());
        return amp;
    }

    /** Runs the main looper, 10 ms of its clock per 10 ms of real time, until cond holds. */
    static void waitUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (cond.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the amp is on slot and the app holds its answer (the pedal is its last section). */
    static void waitForSlot(AmpStandIn amp, int slot) {
        waitUntil(() -> amp.current() == slot && Arrays.equals(amp.edit(10), MainActivity.amp.mPreset.mPedal.mData));
    }

    static MainActivity act() {
        return MainActivity.amp.mActivity;
    }

    static <T extends View> T view(int id) {
        return act().findViewById(id);
    }

    static RadioButton preset(int slot) {
        return view(R.id.fragment_presets_group).findViewWithTag(slot);
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }
}
