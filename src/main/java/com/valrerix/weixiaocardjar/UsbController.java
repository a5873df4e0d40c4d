/*
 * Finds the reader among the attached USB devices by vendor and product ID, opens it, claims
 * interface 0 and keeps its IN and OUT endpoints in static fields. sendByte and revByte then run
 * one bulk transfer of the whole buffer on that shared connection, waiting at most TIMEOUT
 * milliseconds. getDev must succeed before either transfer, since both use conn and the endpoints
 * directly, and after close another getDev is needed.
 */
package com.valrerix.weixiaocardjar;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Moves CardAPI's frames to and from the reader over Android's USB host API. The open connection
 * is shared by every controller, so close() on a new controller disconnects the one opened before.
 */
public class UsbController {
    static final int TIMEOUT = 500;      //ms per transfer
    private static UsbDeviceConnection conn=null;
    private static UsbInterface intf=null;
    private static UsbEndpoint epIn=null;
    private static UsbEndpoint epOut=null;
    private UsbManager usbManager;

    public UsbController(Context context){
        usbManager=(UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    //Open the listed device with this vendor/product pair, null when it is absent or not permitted
    public UsbDevice getDev(int vendorId, int productId){
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() != vendorId || device.getProductId() != productId
                    || !usbManager.hasPermission(device))
                continue;
            UsbDeviceConnection c = usbManager.openDevice(device);
            // A match that is listed and permitted but cannot be opened ends the search at once,
            // so later matching devices are not tried.
            if (c == null)
                return null;
            conn=c;
            intf=device.getInterface(0);
            conn.claimInterface(intf, true);
            // Every endpoint that is not IN is taken as OUT, and when two endpoints share a
            // direction the later one wins.
            for (int i = 0; i < intf.getEndpointCount(); i++) {
                UsbEndpoint ep = intf.getEndpoint(i);
                if (ep.getDirection() == UsbConstants.USB_DIR_IN)
                    epIn=ep;
                else
                    epOut=ep;
            }
            return device;
        }
        return null;
    }

    public void sendByte(byte[] buf, UsbDevice dev){
        conn.bulkTransfer(epOut, buf, buf.length, TIMEOUT);
    }

    //On a timeout buf keeps what it held
    public void revByte(UsbDevice dev, byte[] buf){
        conn.bulkTransfer(epIn, buf, buf.length, TIMEOUT);
    }

    public void close(){
        if (conn != null) {
            conn.releaseInterface(intf);
            conn.close();
            // Only conn is cleared, so a second close does nothing; intf and the endpoints keep
            // the old objects until the next getDev replaces them.
            conn=null;
        }
    }
}
