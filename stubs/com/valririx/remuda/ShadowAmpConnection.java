package com.valririx.remuda;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

/**
 * Stand-in shadow for a USB connection to the amp stand-in: bulkTransfer on the IN endpoint
 * takes the amp's next report (waiting up to the timeout, -1 when none) at most one per endpoint
 * interval (1 ms frames), as a USB interrupt endpoint does; on the OUT endpoint it hands the
 * report to the amp.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowAmpConnection extends ShadowUsbDeviceConnection {
    final AmpStandIn amp = AmpStandIn.plugged;

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            amp.receive(Arrays.copyOf(buffer, length));
            return length;
        }
        try {
            Thread.sleep(endpoint.getInterval());
        } catch (InterruptedException e) {
            return -1;
        }
        byte[] report = amp.next(timeout);
        if (report == null)
            return -1;
        System.arraycopy(report, 0, buffer, 0, Math.min(length, report.length));
        return Math.min(length, report.length);
    }
}
