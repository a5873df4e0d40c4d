/*
 * Runs the library the way an app would and prints each result instead of asserting it: it plugs
 * in a card, finds it, writes and reads back block 5 with a key, beeps, resets the card, writes
 * three bytes of its file with UPDATE BINARY and reads them back with READ BINARY, powers the card
 * down and unplugs the reader.
 */
package com.valrerix.weixiaocardjar;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * An app using the library, against the stand-in reader (stubs/). Run it alone with
 * mvn -B -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInReader.Connection.class)
public class ReaderExample {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        StandInReader.Card card = new StandInReader.Card(new byte[] {0x01, 0x02, (byte) 0xA0, (byte) 0xFF},
                new byte[] {0x3B, 0x6A, 0x00, 0x00});
        byte[] key = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        // Block 7 is sector 1's trailer and bytes 0..5 hold key A, which is what block 5 (sector
        // 1) is opened with under mode 1.
        System.arraycopy(key, 0, card.blocks[7], 0, 6);
        StandInReader reader = StandInReader.plugIn(context, card);

        System.out.println("isExist: " + ReadCardApi.isExist(context));
        ReadCardApi api = new ReadCardApi(context);
        System.out.println("findM1Card: " + api.findM1Card());
        // Sixteen ASCII characters, exactly one block.
        byte[] block = "weixiao card 01!".getBytes();
        System.out.println("cardWriteBlockWithPwd(5): " + api.cardWriteBlockWithPwd((byte) 5, block, key, (byte) 1));
        System.out.println("cardReadBlockWithPwd(5): " + new String(api.cardReadBlockWithPwd((byte) 5, key, (byte) 1)));
        System.out.println("cardBeep(200): " + api.cardBeep(200));
        System.out.println("cpuCardReset: " + api.BytetoHexFan(api.cpuCardReset()));
        byte[] status = new byte[2];
        byte[] update = {0x00, (byte) 0xD6, 0x00, 0x00, 0x03, 0x0A, 0x0B, 0x0C};
        api.cpuCardSendCmd(update, (byte) update.length, status);
        byte[] read = {0x00, (byte) 0xB0, 0x00, 0x00, 0x03};
        System.out.println("cpuCardSendCmd(READ BINARY): " + api.BytetoHexFan(api.cpuCardSendCmd(read, (byte) read.length, status)));
        System.out.println("closeCard: " + api.closeCard());
        reader.unplug();
        // With the device removed from the UsbManager, isExist reports false.
        System.out.println("unplugged, isExist: " + ReadCardApi.isExist(context));
    }
}
