package com.valririx.remuda;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbRequest;

import java.nio.ByteBuffer;

/**
 * Stand-in shadow for a USB request to the amp stand-in: initialize remembers the endpoint, and
 * queue on the OUT endpoint hands the report to the amp and returns true.
 */
@Implements(UsbRequest.class)
public class ShadowAmpRequest extends ShadowUsbRequest {
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mEndpoint;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        mConnection = connection;
        mEndpoint = endpoint;
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        if (mEndpoint.getDirection() != UsbConstants.USB_DIR_OUT)
            return false;
        byte[] report = new byte[length];
        buffer.duplicate().get(report);
        ((ShadowAmpConnection) Shadow.extract(mConnection)).amp.receive(report);
        return true;
    }
}
