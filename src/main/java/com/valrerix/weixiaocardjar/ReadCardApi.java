/*
 * Wraps the static CardAPI calls for a USB contactless card reader behind instance methods that
 * return hex strings, byte arrays, booleans or raw status codes. The constructor registers a
 * receiver for USB attach and detach events and initializes the reader. On attach of the matching
 * device the receiver re-initializes and runs one request, anticollision and select cycle, and on
 * detach it releases the reader. The two card-search methods share card_tmp, is_anticoll and
 * count_reqCardFaile, so that one card is not reported twice in a row. The keyed block methods
 * derive the sector from the block number and re-select the card when key verification fails.
 */
package com.valrerix.weixiaocardjar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;

//读卡类（华益）
public class ReadCardApi{
    private Context context;
    /**
     * Holds the UID last returned by a search method, in reader byte order; it is compared against
     * new UIDs when duplicate suppression is on.
     */
    byte[] card_tmp=new byte[4];
    /**
     * When true, findM1Card and findCpuCard return null for a UID equal to card_tmp; it starts
     * false and is changed only through setAnticollFlag.
     */
    private boolean is_anticoll;
    /**
     * Counts request failures since the last successful select; the search methods reset it to 0
     * on success.
     */
    int count_reqCardFaile;
    
    public ReadCardApi(Context context){
        this.context=context;
        //注册广播接收
        IntentFilter filter= new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        this.context.registerReceiver(mUsbStateChangeReceiver,filter);
        //初始化
        CardAPI.hy_init_card(context);
        is_anticoll=false;
        card_tmp[0]=0;
        card_tmp[1]=0;
        card_tmp[2]=0;
        card_tmp[3]=0;
        count_reqCardFaile=0;
    }
    
    //广播接收
    private final BroadcastReceiver mUsbStateChangeReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            // The device comes from the intent extras; the handler returns early when no device is
            // attached to the event.
            final UsbDevice mUsbDevice = (UsbDevice) bundle.get(UsbManager.EXTRA_DEVICE);
            
            if (mUsbDevice == null)
            {
                return;
            }
            // Only this one product and vendor ID pair is handled; events for any other USB device
            // are ignored.
            if ((mUsbDevice.getProductId() == 0x380) && (mUsbDevice.getVendorId() == 0x28E9)) {
                if (action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
                    Log.e("HGT","ValreRix Usb card attached :");
                    int ret = CardAPI.hy_init_card(context);
                    if (ret == 1) {
                        Log.e("HGT","hy_init_card ok");
                        byte[] card_type = new byte[2];
                        byte mode = (byte) 0x52;
                        // Runs the same request, anticollision and select chain as findM1Card,
                        // with each step only when the previous status is non-negative, but it
                        // keeps no UID.
                        int st= CardAPI.hy_rf_request(card_type,mode);
                        if(st >= 0){
                            byte[] card_no =new byte[4];
                            st = CardAPI.hy_rf_Anticoll(card_no);
                            if(st >= 0){
                                st= CardAPI.hy_rf_SelectCard(card_no);
                            }
                        }
                        // Power-down runs whether or not the select succeeded.
                        st = CardAPI.hy_rf_CpuCardPowerDown();

                    }
                    else{
                        Log.e("HGT","hy_init_card failed" );
                    }
                }else if (action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
                    Log.e("HGT","ValreRix Usb card deattached ");
                    CardAPI.hy_exit_card();

                }
            }
        }
    };

    //检测读卡器是否存在
    public static boolean isExist(Context context){
        boolean cardisExist=false;
                
        // Only a return of exactly 1 counts as present, and the reader is closed again right away,
        // so this leaves no open session.
        int ret=CardAPI.hy_init_card(context);
        if(ret==1){
            cardisExist=true;
            //exit
            CardAPI.hy_exit_card();
        }
        
        return cardisExist;
    }
    
    /*************以下接口供用户使用**********************/
    
    //寻IC卡
    public String findM1Card(){
        byte[] card_type = new byte[2];
        byte mode = (byte) 0x52;
        // For request, anticollision and select, any status of 0 or above counts as success.
        int st= CardAPI.hy_rf_request(card_type,mode);
        if(st >= 0){
            byte[] card_no =new byte[4];
            st = CardAPI.hy_rf_Anticoll(card_no);
            if(st >= 0){
                st= CardAPI.hy_rf_SelectCard(card_no);
                if(st >= 0){
                    count_reqCardFaile=0;
                    if(is_anticoll){
                        //同一张卡不重复返回
                        if(BytetoHex(card_tmp).equals(BytetoHex(card_no))){
                            return null;
                        }
                    }
                    card_tmp[0]=card_no[0];
                    card_tmp[1]=card_no[1];
                    card_tmp[2]=card_no[2];
                    card_tmp[3]=card_no[3];
                    return BytetoHex(card_no);
                }
            }
        }else{
            // Only a failed request counts here; anticollision or select failures leave the
            // counter alone. Starting from 0, failures one to six raise it to 6, and the seventh
            // clears card_tmp, so the same card is reported again when it comes back. The counter
            // then stays at 6, so every later failure clears card_tmp until a select succeeds.
            if(count_reqCardFaile>5){
                card_tmp[0]=0;
                card_tmp[1]=0;
                card_tmp[2]=0;
                card_tmp[3]=0;
            }else{
                count_reqCardFaile=count_reqCardFaile+1;
            }
        }
        return null;
    }
    
    //寻Cpu卡
    public String findCpuCard(){
        byte[] card_type = new byte[2];
        byte mode = (byte) 0x52;
        // Same logic as findM1Card, sharing card_tmp and the counter, so a UID returned by one
        // method is suppressed in the other while is_anticoll is set.
        int st= CardAPI.hy_rf_request(card_type,mode);
        if(st >= 0){
            byte[] card_no =new byte[4];
            st = CardAPI.hy_rf_Anticoll(card_no);
            if(st >= 0){
                st= CardAPI.hy_rf_SelectCard(card_no);
                if(st >= 0){
                    count_reqCardFaile=0;
                    if(is_anticoll){
                        //同一张卡不重复返回
                        if(BytetoHex(card_tmp).equals(BytetoHex(card_no))){
                            return null;
                        }
                    }
                    card_tmp[0]=card_no[0];
                    card_tmp[1]=card_no[1];
                    card_tmp[2]=card_no[2];
                    card_tmp[3]=card_no[3];
                    return BytetoHex(card_no);
                }
            }
        }else{
            if(count_reqCardFaile>5){
                card_tmp[0]=0;
                card_tmp[1]=0;
                card_tmp[2]=0;
                card_tmp[3]=0;
            }else{
                count_reqCardFaile=count_reqCardFaile+1;
            }
        }
        return null;
    }
    
    //寻卡，不检查重复读卡
    private String PfindCard(){
        byte[] card_type = new byte[2];
        byte mode = (byte) 0x52;
        // Unlike the public search methods, this neither checks for duplicates nor touches the
        // counter, but it still overwrites card_tmp. A later search with is_anticoll set therefore
        // treats this card as already reported.
        int st= CardAPI.hy_rf_request(card_type,mode);
        if(st >= 0){
            byte[] card_no =new byte[4];
            st = CardAPI.hy_rf_Anticoll(card_no);
            if(st >= 0){
                st= CardAPI.hy_rf_SelectCard(card_no);
                if(st >= 0){
                    card_tmp[0]=card_no[0];
                    card_tmp[1]=card_no[1];
                    card_tmp[2]=card_no[2];
                    card_tmp[3]=card_no[3];
                    return BytetoHex(card_no);
                }
            }
        }
        return null;
    }
    
    //设置是否允许重复读卡标志
    public void setAnticollFlag(boolean flag){
        is_anticoll=flag;
    }
    
    //设置读卡器蜂鸣时间
    public int cardBeep(int time){
        return CardAPI.hy_beep(time);
    }
    
    //验证密码
    public int cardverifyPwd(byte key_buf[],byte sector,byte mode){
        return CardAPI.hy_rf_verifyPwd(key_buf,sector,mode);
    }
    
    //读数据（未验证密码）
    public int cardReadBlock(byte block,byte[] data){
        // Issues the read without verifying a key itself; any key check must come first through
        // cardverifyPwd.
        return CardAPI.hy_rf_read(block,data);
    }
    
    //写数据（未验证密码）
    public int cardWriteBlock(byte block,byte[] data){
        return CardAPI.hy_rf_write(block,data);
    }
    
    
    //读块 Block数据
    public byte[] cardReadBlockWithPwd(byte block,byte[] key_buf, byte mode){
        // Four blocks map to each sector, so block 9 gives sector 2. Because block is a signed
        // byte, only blocks 0 to 127 give a non-negative sector.
        byte sector=(byte) (block/4);
        // A 16-byte buffer that hy_rf_read fills for one block.
        byte[] data =new byte[16];
        int st=CardAPI.hy_rf_verifyPwd(key_buf,sector,mode);
        // Only a verify status of exactly 0 counts as success. A failed verify or read returns
        // null.
        if(st == 0){
            //密码验证OK
            st= CardAPI.hy_rf_read(block,data);
            if(st<0){
                data=null;
            }
        }else{
            // After a failed verify the card is requested and selected again before null is
            // returned, so the next call starts from a selected card.
            PfindCard();
            data=null;
        }
        return data;
    }

    //写块 Block数据
    public boolean cardWriteBlockWithPwd(byte block, byte[] data, byte[] key_buf, byte mode){
        boolean result=false;
        byte sector=(byte) (block/4);
        int st= CardAPI.hy_rf_verifyPwd(key_buf,sector,mode);
        if(st == 0){
            //密码验证OK
            st = CardAPI.hy_rf_write(block,data);
            // The write is accepted on any non-negative status, while the verify above needs
            // exactly 0.
            if(st>=0){
                result= true;
            }
        }else{
            PfindCard();
        }
        return result;
    }
    
    //读扇区Sector数据
    public int cardReadSector(byte sector, byte[] data,byte[] key_buf, byte mode){
        return CardAPI.hy_rf_read_sector(sector,data,key_buf,mode);
    }
    //写扇区Sector数据
    public int cardWriteSector(byte sector, byte[] data,byte[] key_buf, byte len, byte mode){
        return CardAPI.hy_rf_write_sector(sector,data,key_buf,len,mode);
    }
    
    //cpu复位
    public byte[] cpuCardReset(){
        return CardAPI.hy_rf_CpuCardReset();
    }
    
    //cpu 发数据
    public byte[] cpuCardSendCmd(byte[] cpu_cmd,byte len,byte[] status){
        // Returns the reader's response unchanged and copies its last two bytes into status. This
        // needs a status array of at least two bytes and a response of at least two bytes.
        byte[] ast=CardAPI.hy_rf_CpuCardSendCmd(cpu_cmd,len);
        if(ast !=null){
            //返回状态
            int ast_len=ast.length;
            status[0]=ast[ast_len-2];
            status[1]=ast[ast_len-1];
        }
        return ast;
    }
    
    //关闭卡,释放卡
    public int closeCard(){
        return CardAPI.hy_rf_CpuCardPowerDown();
    }
    

    

    public String BytetoHex(byte[] b){
        StringBuilder sb = new StringBuilder();
        for (int i = b.length - 1; i >= 0; i--) {


            // Bytes are emitted last to first, so {0x12, 0x34, 0xAB, 0xCD} becomes "cdab3412"; an
            // empty array gives "".
            sb.append(String.format("%02x", b[i]));

        }

        return sb.toString();
    }

    public String BytetoHexFan(byte[] b){
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {


            // Bytes keep their order and each is followed by a space, so {0x12, 0x34} becomes "12
            // 34 ", with a trailing space.
            sb.append(String.format("%02x ", b[i]));

        }

        return sb.toString();
    }
    
}
