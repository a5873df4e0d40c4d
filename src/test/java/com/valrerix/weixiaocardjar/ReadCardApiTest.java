/*
 * Runs ReadCardApi under Robolectric with StandInReader.Connection shadowing UsbDeviceConnection,
 * so every bulk transfer the library makes is answered by the StandInReader built in setUp. Each
 * test starts with a fresh card and a newly constructed api, and checks both the values the api
 * returns and what the reader recorded: the command bytes received, the beep time, whether the
 * interface is claimed, and the card's blocks.
 */
package com.valrerix.weixiaocardjar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The jobs, as an app calls them, against the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInReader.Connection.class)
public class ReadCardApiTest {
    /**
     * findM1Card reports these bytes reversed as lowercase hex, so 11 22 33 A4 becomes "a4332211".
     */
    static final byte[] UID = {0x11, 0x22, 0x33, (byte) 0xA4};
    static final byte[] ATR = {0x3B, 0x6A, 0x00, 0x00};
    static final byte[] KEY_A = {(byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5};
    static final byte[] KEY_B = {(byte) 0xB0, (byte) 0xB1, (byte) 0xB2, (byte) 0xB3, (byte) 0xB4, (byte) 0xB5};

    Context context;
    StandInReader.Card card;
    StandInReader reader;
    ReadCardApi api;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        card = new StandInReader.Card(UID, ATR);
        // Block sector*4+3 is each sector's trailer; StandInReader reads key A from its bytes 0..5
        // and key B from bytes 10..15, so every sector opens with these two keys.
        for (int sector = 0; sector < 16; sector++) {
            System.arraycopy(KEY_A, 0, card.blocks[sector * 4 + 3], 0, 6);
            System.arraycopy(KEY_B, 0, card.blocks[sector * 4 + 3], 10, 6);
        }
        // The reader has to be listed with permission before the api is built, because the
        // constructor already opens and claims it.
        reader = StandInReader.plugIn(context, card);
        api = new ReadCardApi(context);
    }

    /**
     * Values wrap through the byte cast, so bytes(0, 256) runs 0x00 to 0xFF.
     */
    static byte[] bytes(int from, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (from + i);
        return b;
    }

    @Test
    public void isExistFollowsThePlugAndThePermission() {
        assertTrue(ReadCardApi.isExist(context));
        // Listing the same device with permission false keeps it attached but makes isExist false,
        // just as removing it does below.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(reader.device(), false);
        assertFalse(ReadCardApi.isExist(context));
        reader.unplug();
        assertFalse(ReadCardApi.isExist(context));
    }

    @Test
    public void newReadCardApiOpensTheReader() {
        assertTrue(reader.claimed);
        assertEquals("a4332211", api.findM1Card());
    }

    @Test
    public void hotPlugReinitsOnAttachAndClosesOnDetach() {
        // Idling the main looper delivers the broadcast to its receiver before the assertion;
        // claimed turning false shows the interface was released.
        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, reader.device());
        context.sendBroadcast(detached);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(reader.claimed);

        // Clearing the log leaves only what the attach does: request 0x3F, anticoll 0x40, select
        // 0x41, then power-down 0x3E.
        reader.commands.clear();
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, reader.device());
        context.sendBroadcast(attached);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.claimed);
        assertEquals(List.of(0x3F, 0x40, 0x41, 0x3E), reader.commands);
    }

    @Test
    public void findM1CardWithoutCardAndTheAnticollFlag() {
        // With the flag set, the same card found twice in a row gives its UID only the first time.
        api.setAnticollFlag(true);
        assertEquals("a4332211", api.findM1Card());
        assertNull(api.findM1Card());
        // Six failed requests are not enough to forget the card, the seventh is.
        reader.card = null;
        for (int i = 0; i < 6; i++)
            assertNull(api.findM1Card());
        reader.card = card;
        // After only six misses the card is still remembered, so it is not reported again; after
        // seven it is.
        assertNull(api.findM1Card());
        reader.card = null;
        for (int i = 0; i < 7; i++)
            assertNull(api.findM1Card());
        reader.card = card;
        assertEquals("a4332211", api.findM1Card());
    }

    @Test
    public void findCpuCardGivesTheUid() {
        assertEquals("a4332211", api.findCpuCard());
        api.setAnticollFlag(true);
        // The flag also suppresses findCpuCard for the card found just before.
        assertNull(api.findCpuCard());
    }

    @Test
    public void beepSendsTheTimeBelow0xFFFF() {
        // The reader decodes the time as a big-endian 16-bit value from frame bytes 3 and 4, so
        // 500 arrives as 0x01F4.
        assertEquals(1, api.cardBeep(500));
        assertEquals(500, reader.beepTime);
        reader.commands.clear();
        // 0xFFFF is refused with 0 before any frame is sent, so the command log stays empty.
        assertEquals(0, api.cardBeep(0xFFFF));
        assertTrue(reader.commands.isEmpty());
    }

    @Test
    public void verifyPwdWithKeyAOrKeyB() {
        api.findM1Card();
        // Block 2 lies in sector 0; mode 1 checks against key A and mode 0 against key B, so KEY_A
        // with mode 0 fails.
        assertEquals(0, api.cardverifyPwd(KEY_A, (byte) 2, (byte) 1));
        assertEquals(0, api.cardverifyPwd(KEY_B, (byte) 2, (byte) 0));
        assertNotEquals(0, api.cardverifyPwd(KEY_A, (byte) 2, (byte) 0));
    }

    @Test
    public void readAndWriteBlockAfterAKeyCheck() {
        api.findM1Card();
        api.cardverifyPwd(KEY_A, (byte) 1, (byte) 1);
        // Block 5 is in sector 1, opened by the key check on block 1. The write gives 0 on success
        // while the read gives 1.
        assertEquals(0, api.cardWriteBlock((byte) 5, bytes(1, 16)));
        byte[] data = new byte[16];
        assertEquals(1, api.cardReadBlock((byte) 5, data));
        assertArrayEquals(bytes(1, 16), data);
    }

    @Test
    public void readAndWriteBlockWithItsKey() {
        api.findM1Card();
        assertTrue(api.cardWriteBlockWithPwd((byte) 9, bytes(7, 16), KEY_B, (byte) 0));
        assertArrayEquals(bytes(7, 16), api.cardReadBlockWithPwd((byte) 9, KEY_B, (byte) 0));

        reader.commands.clear();
        // A wrong key ends after the failed key check 0x43 and a new request, anticoll and select;
        // no write 0x23 is sent, so block 9 keeps what was written before.
        assertFalse(api.cardWriteBlockWithPwd((byte) 9, bytes(0, 16), KEY_A, (byte) 0));
        assertEquals(List.of(0x43, 0x3F, 0x40, 0x41), reader.commands);
        assertNull(api.cardReadBlockWithPwd((byte) 9, KEY_A, (byte) 0));
        assertArrayEquals(bytes(7, 16), card.blocks[9]);
    }

    @Test
    public void readAndWriteSectorWithItsKey() {
        api.findM1Card();
        byte[] sector = bytes(20, 64);
        // Sector 3 covers blocks 12..15; copying the current trailer into bytes 48..63 keeps the
        // keys intact, so the read with KEY_A still succeeds after the write.
        System.arraycopy(card.blocks[15], 0, sector, 48, 16);
        assertEquals(0, api.cardWriteSector((byte) 3, sector, KEY_A, (byte) 64, (byte) 1));
        byte[] data = new byte[64];
        assertEquals(1, api.cardReadSector((byte) 3, data, KEY_A, (byte) 1));
        assertArrayEquals(sector, data);
        // KEY_B under mode 1 is compared with key A and fails, which cardReadSector reports as -1.
        assertEquals(-1, api.cardReadSector((byte) 3, data, KEY_B, (byte) 1));
    }

    @Test
    public void cpuCardResetGivesTheResetAnswer() {
        api.findCpuCard();
        assertArrayEquals(ATR, api.cpuCardReset());
        // An answer longer than the 30 bytes read is rejected.
        reader.card = new StandInReader.Card(UID, bytes(0, 27));
        assertNull(api.cpuCardReset());
        reader.card = null;
        assertNull(api.cpuCardReset());
    }

    @Test
    public void cpuCardSendCmdInNormalAndLongFrames() {
        api.findCpuCard();
        api.cpuCardReset();
        byte[] status = new byte[2];
        // UPDATE BINARY writing DE AD BE EF at offset 0x10; the length passed is the whole 9-byte
        // APDU.
        byte[] update = {0x00, (byte) 0xD6, 0x00, 0x10, 0x04, (byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF};
        assertArrayEquals(new byte[] {(byte) 0x90, 0}, api.cpuCardSendCmd(update, (byte) update.length, status));
        byte[] read = {0x00, (byte) 0xB0, 0x00, 0x10, 0x04};
        assertArrayEquals(new byte[] {(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF, (byte) 0x90, 0},
                api.cpuCardSendCmd(read, (byte) read.length, status));
        assertArrayEquals(new byte[] {(byte) 0x90, 0}, status);

        // 256 bytes and 90 00 come in a 0xFF frame, 252 bytes and 90 00 in a 0xFE frame.
        System.arraycopy(bytes(0, 256), 0, card.file, 0, 256);
        // Le 0 asks for 256 bytes; 256 data plus 2 status bytes is 258, more than the 249 that fit
        // a normal frame.
        byte[] answer = api.cpuCardSendCmd(new byte[] {0x00, (byte) 0xB0, 0x00, 0x00, 0x00}, (byte) 5, status);
        assertArrayEquals(bytes(0, 256), Arrays.copyOf(answer, 256));
        assertEquals(258, answer.length);
        // 252 data plus 2 status bytes is 254, the one length sent in a 0xFE frame.
        answer = api.cpuCardSendCmd(new byte[] {0x00, (byte) 0xB0, 0x00, 0x04, (byte) 252}, (byte) 5, status);
        assertArrayEquals(bytes(4, 252), Arrays.copyOf(answer, 252));
        assertEquals(254, answer.length);
        assertArrayEquals(new byte[] {(byte) 0x90, 0}, status);
    }

    @Test
    public void closeCardGivesThePowerDownStatus() {
        api.findCpuCard();
        // The card answers power-down with status 0, which closeCard passes through.
        assertEquals(0, api.closeCard());
    }

    @Test
    public void bytesFormatReversedAndInOrder() {
        // BytetoHex reverses the byte order and adds no spaces; BytetoHexFan keeps the order and
        // puts a space after each byte.
        assertEquals("ffa00201", api.BytetoHex(new byte[] {0x01, 0x02, (byte) 0xA0, (byte) 0xFF}));
        assertEquals("01 a0 ", api.BytetoHexFan(new byte[] {0x01, (byte) 0xA0}));
    }
}
