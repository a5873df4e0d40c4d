/*
 * Stand-in for the USB RF card reader (0x28E9:0x0380), for tests and the example only; it is
 * never part of the library. Under Robolectric it lists the reader in the UsbManager and answers,
 * through the Connection shadow, the frames that CardAPI sends, from the state of the card in its
 * field (a Mifare 1K with a reset answer and one transparent file).
 */
package com.valrerix.weixiaocardjar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

public class StandInReader {
    /** A Mifare 1K card: 64 blocks of 16 bytes, keys A and B in each sector's last block. */
    public static class Card {
        public final byte[] uid;
        public final byte[][] blocks = new byte[64][16];
        public final byte[] atr;
        public final byte[] file = new byte[512];

        public Card(byte[] uid, byte[] atr) {
            this.uid = uid;
            this.atr = atr;
        }
    }

    /** The reader's side of the connection: given to Robolectric with @Config(shadows = ...). */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        /**
         * UsbDeviceConnection.bulkTransfer waits up to timeout milliseconds for data, but this
         * ignores timeout and answers at once: an IN transfer with no pending answer gives -1
         * immediately, and an OUT transfer reports all len bytes sent even when the frame is
         * malformed and gets no answer.
         */
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return current.transfer(endpoint, buffer, length);
        }

        /**
         * The real claimInterface can fail and return false; this one ignores intf and force,
         * always returns true and only sets claimed.
         */
        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            current.claimed = true;
            return true;
        }

        /**
         * Likewise always true, whereas the real releaseInterface returns false when the release
         * fails.
         */
        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            current.claimed = false;
            return true;
        }
    }

    static StandInReader current;
    public Card card;
    /** Command bytes of the frames received, in order. */
    public final List<Integer> commands = new ArrayList<>();
    public int beepTime = -1;
    /** Whether a connection holds the reader's interface. */
    public boolean claimed;
    private byte[] pending;
    private int openSector = -1;
    private final UsbDevice device;
    private final UsbManager usbManager;

    private StandInReader(Context context, Card card) {
        this.card = card;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        intf.setEndpoints(new Parcelable[] {
            new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(new Parcelable[] {intf});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x28E9, 0x0380, 0, 0, 0, null, null,
                "1.0", new UsbConfiguration[] {config}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
    }

    /** Lists the reader, with permission, and makes it the one that answers. */
    public static StandInReader plugIn(Context context, Card card) {
        current = new StandInReader(context, card);
        shadowOf(current.usbManager).addOrUpdateUsbDevice(current.device, true);
        return current;
    }

    public void unplug() {
        shadowOf(usbManager).removeUsbDevice(device);
    }

    public UsbDevice device() {
        return device;
    }

    int transfer(UsbEndpoint endpoint, byte[] buf, int len) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            if (pending == null)
                return -1;
            int n = Math.min(pending.length, len);
            System.arraycopy(pending, 0, buf, 0, n);
            pending = null;
            return n;
        }
        byte[] frame = Arrays.copyOf(buf, len);
        pending = null;
        if (len >= 4 && frame[0] == 0x68 && (frame[1] & 0xff) == len
                && frame[len - 1] == CardAPI.check_sum(frame, len - 1)) {
            commands.add(frame[2] & 0xff);
            pending = answer(frame[2], frame);
        }
        return len;
    }

    private byte[] answer(byte cmd, byte[] f) {
        switch (cmd) {
            case 0x3F: //request: the card's type (Mifare 1K)
                return card == null ? frame(cmd, 1) : frame(CardAPI.COM_PKT_CMD_CARD_TYPE, 0x04, 0x00);
            case 0x40: //anticoll
                return card == null ? frame(cmd, 1) : frame(cmd, 0, card.uid[0], card.uid[1], card.uid[2], card.uid[3]);
            case 0x41: //select
                return frame(cmd, card != null && Arrays.equals(card.uid, Arrays.copyOfRange(f, 3, 7)) ? 0 : 1);
            case 0x42:
            case 0x43: //key check: block, UID, key
                openSector = keyFits(f[3] / 4, cmd == 0x42, f, 4) ? f[3] / 4 : -1;
                return frame(cmd, openSector < 0 ? 1 : 0);
            case 0x22: //read block in the open sector
                if (card == null || f[3] / 4 != openSector)
                    return frame(cmd, 1);
                return frame(cmd, concat(new byte[] {0}, card.blocks[f[3]]));
            case 0x23: //write block in the open sector
                if (card == null || f[3] / 4 != openSector)
                    return frame(cmd, 1);
                System.arraycopy(f, 5, card.blocks[f[3]], 0, 16);
                return frame(cmd, 0);
            case 0x45: //read sector: sector, mode, UID, key
                if (!keyFits(f[3], f[4] == 1, f, 5))
                    return frame(cmd, 1);
                byte[] sector = new byte[64];
                for (int i = 0; i < 4; i++)
                    System.arraycopy(card.blocks[f[3] * 4 + i], 0, sector, i * 16, 16);
                return frame(cmd, concat(new byte[] {0}, sector));
            case 0x46: //write sector: sector, mode, UID, key, 64 bytes
                if (!keyFits(f[3], f[4] == 1, f, 5))
                    return frame(cmd, 1);
                for (int i = 0; i < 4; i++)
                    System.arraycopy(f, 15 + i * 16, card.blocks[f[3] * 4 + i], 0, 16);
                return frame(cmd, 0);
            case 0x3C: //reset: the reset answer
                return card == null ? frame(cmd, 1) : frame(cmd, card.atr);
            case 0x3D: //card command: length, APDU
                return card == null ? frame(cmd, 1) : cardAnswer(apdu(Arrays.copyOfRange(f, 4, 4 + (f[3] & 0xff))));
            case 0x3E: //power-down
                return frame(cmd, 0);
            case 0x44: //beep: no answer
                beepTime = ((f[3] & 0xff) << 8) | (f[4] & 0xff);
                return null;
            default:
                return null;
        }
    }

    /** The UID at f[uidAt..uidAt+4) is the card's and the key after it is the sector's key A (or key B). */
    private boolean keyFits(int sector, boolean keyA, byte[] f, int uidAt) {
        if (card == null || !Arrays.equals(card.uid, Arrays.copyOfRange(f, uidAt, uidAt + 4)))
            return false;
        byte[] trailer = card.blocks[sector * 4 + 3];
        int k = keyA ? 0 : 10;
        return Arrays.equals(Arrays.copyOfRange(trailer, k, k + 6), Arrays.copyOfRange(f, uidAt + 4, uidAt + 10));
    }

    /** READ BINARY and UPDATE BINARY on the card's file. */
    private byte[] apdu(byte[] a) {
        int offset = ((a[2] & 0xff) << 8) | (a[3] & 0xff);
        int n = a[4] == 0 ? 256 : a[4] & 0xff;
        if (a[1] == (byte) 0xB0)
            return concat(Arrays.copyOfRange(card.file, offset, offset + n), new byte[] {(byte) 0x90, 0});
        if (a[1] == (byte) 0xD6) {
            System.arraycopy(a, 5, card.file, offset, a[4] & 0xff);
            return new byte[] {(byte) 0x90, 0};
        }
        return new byte[] {0x6D, 0};
    }

    /** Up to 249 bytes in a normal frame (status, length, data); longer in a 0xFE or 0xFF frame. */
    private static byte[] cardAnswer(byte[] r) {
        if (r.length <= 249)
            return frame(CardAPI.COM_PKT_CMD_CPU_COS, concat(new byte[] {0, (byte) r.length}, r));
        byte[] f = new byte[r.length + 5];
        f[0] = 0x68;
        f[1] = (byte) (r.length == 254 ? 0xFE : 0xFF);
        f[2] = (byte) (r.length == 254 ? 5 : r.length - 250);
        f[3] = CardAPI.COM_PKT_CMD_CPU_COS;
        System.arraycopy(r, 0, f, 4, r.length);
        f[f.length - 1] = CardAPI.check_sum(f, f.length - 1);
        return f;
    }

    private static byte[] frame(byte cmd, int... body) {
        byte[] b = new byte[body.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) body[i];
        return frame(cmd, b);
    }

    private static byte[] frame(byte cmd, byte[] body) {
        byte[] payload = concat(new byte[] {cmd}, body);
        byte[] f = new byte[payload.length + 3];
        CardAPI.make_packet(payload, f, (byte) payload.length);
        return f;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
