package com.valrerix.weixiaocardjar;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

/**
 * Static driver for the USB card reader. Every method shares usbCtrl, dev and card_num_buf, so
 * hy_init_card must succeed before any command is sent.
 */
public class CardAPI {
	//Packet command    
	static final public byte COM_PKT_CMD_CARD_TYPE= (byte) 0X0F;             //Card type query
		
	public final static byte COM_PKT_CMD_INIT_TYPEA        = (byte) 0X1E;    //MIFARE Typea reset
	
	public final static byte COM_PKT_CMD_INIT_TYPEB        = (byte) 0X1F;    //MIFARE Typeb reset
	
	public final static byte COM_PKT_CMD_REQA              = (byte) 0X20;    //MIFARE Typea request
	
	public final static byte COM_PKT_CMD_TYPEA_HALT        = (byte) 0X21;    //Typea Halt Card
	
	public final static byte COM_PKT_CMD_TYPEA_MF1_READ    = (byte) 0X22;    //Mifare Typea read block
	
	public final static byte COM_PKT_CMD_TYPEA_MF1_WRITE   = (byte) 0X23;    //Mifare Typea write block
	
	public final static byte COM_PKT_CMD_TYPEA_MF1_WALLET_INIT = (byte) 0X24;//Mifare Typea wallet init
	
	public final static byte COM_PKT_CMD_TYPEA_MF1_WALLET_INCREMENT = (byte) 0X25; //Mifare Typea wallet increment
	
	public final static byte COM_PKT_CMD_TYPEA_MF1_WALLET_DECREMENT = (byte) 0X26; //Mifare Typea wallet decrement
	
	public final static byte COM_PKT_CMD_TYPEA_MF1_WALLET_READ      = (byte) 0X27; //Mifare Typea wallet read
	
	public final static byte COM_PKT_CMD_TYPEA_MF0_READ      = (byte) 0X28;        //Ultralight Card read command
	
	public final static byte COM_PKT_CMD_TYPEA_MF0_WRITE     = (byte) 0X29;        //Ultralight Card write command
	
	public final static byte COM_PKT_CMD_TYPEA_RATS          = (byte) 0X2A;        //CPU Card rats request
		
	public final static byte COM_PKT_CMD_EXCHANGE            = (byte) 0X2B;        //CPU Card data exchange
	
	public final static byte COM_PKT_CMD_DESELECT            = (byte) 0X2C;        //CPU Card turn sleep state
	
	public final static byte COM_PKT_CMD_MULTI_EXCHANGE_TEST = (byte) 0X2D;        //CPU COS card fuzz
	
	public final static byte COM_PKT_CMD_TEST_STOP           = (byte) 0X2E;        //Stop the test process
	
	public final static byte COM_PKT_CMD_REQB                = (byte) 0X30;        //MIFARE Typeb request
	
	public final static byte COM_PKT_CMD_TYPEB_HALT          = (byte) 0X31;        //Typeb Halt Card
	
	public final static byte COM_PKT_CMD_TYPEB_UID           = (byte) 0X37;        //Request the unique serial number of COS card
	
	public final static byte COM_PKT_CMD_OUTPUT_MODE         = (byte) 0X38;        //Set output mode
	
	public final static byte COM_PKT_CMD_BEER_ON_OFF         = (byte) 0X39;       //Open/close or set the Beep time
	
	public final static byte COM_PKT_CMD_DATA_POLAR          = (byte) 0X3A;       //Data polarity
	
	public final static byte COM_PKT_CMD_DATA_FORMAT         = (byte) 0X3B;      //Get format data cardanddevice by fixed format
	
	public final static byte COM_PKT_CMD_CPU_RST             = (byte) 0X3C;      //RF High frequency reset
	
	public final static byte COM_PKT_CMD_CPU_COS             = (byte) 0X3D;      //RF High frequency cos command
	
	public final static byte COM_PKT_CMD_CPU_CLOSE           = (byte) 0X3E;     //RF High frequency power-down
	
	public final static byte COM_PKT_CMD_REQUEST             = (byte) 0X3F;     //Card Request
	
	public final static byte COM_PKT_CMD_ANTICOLL            = (byte) 0X40;     //Card Anticoll
	
	public final static byte COM_PKT_CMD_SELECT              = (byte) 0X41;     //Card select
	
	public final static byte COM_PKT_CMD_AUTHENTA            = (byte) 0X42;     //Mifare A authention
	
	public final static byte COM_PKT_CMD_AUTHENTB            = (byte) 0X43;     //Mifare B authention
	
	public final static byte COM_PKT_CMD_BEER                = (byte) 0X44;     //RF beer
	
	public final static byte COM_PKT_CMD_TYPEA_MF1_READ_SECTOR  = (byte) 0X45;  //Mifare Typea read sector
	
	public final static byte COM_PKT_CMD_TYPEA_MF1_WRITE_SECTOR = (byte) 0X46;  //Mifare Typea write sector
	
	public final static byte COM_PKT_CMD_GET_VERSION            = (byte) 0X47;  //Get firmware version
	
    //Packet status
    public final static byte REV_CMD_ERR         =(byte) 0xff;    //Command state error
    /**
     * Returned as int, these sign-extend: REV_CMD_ERR becomes -1 and PKT_ERR becomes -2, which are
     * the "-1" and "-2" in the method headers.
     */
    public final static byte PKT_ERR             =(byte) 0xfe;    //Check packet error
    
    public static UsbController usbCtrl=null;
    public static UsbDevice dev=null;
    public static int[][] u_infor ;
    /**
     * Filled by hy_rf_Anticoll. hy_rf_verifyPwd, hy_rf_read_sector and hy_rf_write_sector send
     * these bytes as the card serial, so anticollision has to run first.
     */
    static byte[] card_num_buf=new byte[4];
    static byte[] card_type=new byte[2];
    static byte card_cap=0;
    static byte[] btPwd=new byte[6];
    
    /**
     * Returns 1 only when the frame starts with 0x68, its length fits in buff, and its last byte
     * equals the wrapping sum of all bytes before it. Otherwise it returns 0.
     */
    static int check_pkg(byte[] buff)
    {
    	int rflag=0;
    	int cLen;
    	// A normal frame holds its total length in byte 1. For example, 68 05 3C 00 A9 is 5 bytes:
    	// header, length, command, status and checksum.
    	cLen = buff[1]&0xff;
    	// Long frames use byte 1 as a marker. 0xFE with 5 and 0x3D gives 254 + 5 = 259. 0xFF with
    	// 0x3D gives 255 + buff[2]; buff[2] is added as a signed byte, so buff[2] = 10 gives 265.
    	if((buff[1] == (byte)(0xfe))&&(buff[2] == 5)&&(buff[3] == COM_PKT_CMD_CPU_COS))
    		cLen += 5;
    	else if((buff[1] == (byte)(0xff))&&(buff[3] == COM_PKT_CMD_CPU_COS))
    		cLen = 255 + buff[2];
    	if(buff[0] == 0x68)
    	{
    		// A reply longer than the receive buffer fails here. The size of each caller's bits
    		// array therefore caps the reply it accepts.
    		if(cLen > 0 && cLen <= buff.length)
    		{
    			byte cs=check_sum(buff, cLen-1);
    			if(buff[cLen-1] == cs)
    				rflag=1;
    		}
    	}
    	return rflag;
    }
    
    //HEX to String
    public static String BytetoHex(byte[] b) {
        // Lower-case two-digit hex, each followed by a space. For example, {0x0A, 0xFF} gives "0a
        // ff ".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            sb.append(String.format("%02x ", b[i]));
        }
        return sb.toString();
    }
    
    /**
     * Sums the first `in` bytes and lets the byte overflow, so the result is the sum mod 256.
     */
    static byte check_sum(byte[] data, int in) {
    	byte bSum = 0;
    	for(int i = 0; i < in; i++)
    	    bSum += data[i];
    	return bSum;
    }
    
    /****************************************************************************
     bracket type  : GB 
     function name : make_packet
     role          : Generate packets sending to USB
     input         : byte[] buf  Packets input
	 output        : byte[] send_buff  Packets sending to USB
     input         : byte len      The length of packets input
     return        : void
    *****************************************************************************/
	public static void make_packet(byte[] buf,byte[] send_buff, byte len ){    
		// Frame layout is 0x68, length, payload, checksum. send_buff must hold len + 3 bytes.
		int m;
		byte fp;//current byte
		int i = 0;
		byte bSum=0;
		// This start byte is included in the checksum.
		fp = (byte)0x68;
		bSum += fp;
		send_buff[i++]=fp;
		m = (len&0xFF);
		// The length byte counts the whole frame (payload + 3), so len must be at most 252 to fit.
		// For example, a 3-byte payload gives 0x06.
		fp = (byte)(m + 3);
		m = (fp&0xFF);
		bSum += m; 
		send_buff[i++]=fp;
		for(int k = 0; k < (len&0xFF); k++)
		{
			fp = buf[k];
			bSum += fp;
			send_buff[i++]=fp;
		}
		// Sum mod 256 of every byte before it. For example, beep 500 is 68 06 44 01 F4:
		// 104+6+68+1+244 = 423, which is 0xA7.
		send_buff[i++]=bSum;
    }  
		
	/*****************************************************************************
	bracket type  : GB 
	function name : HY_InitCard
	role          : Init interface and device
	return        : int
	        int 1   ->success
		        0 ->failure
	*****************************************************************************/
	static int hy_init_card(Context context){
		// Creates a new controller on every call. close() below runs before the device search.
		usbCtrl = new UsbController(context);
		
		// Vendor/product pairs tried in row order; the first one getDev finds wins. Row 4 is never
		// assigned, so it keeps Java's default zeros.
		u_infor = new int[5][2];
		u_infor[0][0]=0x28E9;u_infor[0][1]=0x0380; u_infor[1][0]=0x28E9;u_infor[1][1]=0x028A;
		u_infor[2][0]=0x1CB0;u_infor[2][1]=0x0003; u_infor[3][0]=0x0525;u_infor[3][1]=0xA702;
		
		//Disconnect any devices that already exist
        usbCtrl.close(); 		
		int i=0;
		for(i=0;i<5;i++){
			dev = usbCtrl.getDev(u_infor[i][0],u_infor[i][1]);
			   if(dev!=null)
				   break; 
		}	        	  
	   // dev keeps the result of the last lookup, so it is null when no listed pair matched.
	   if(dev==null)
			return 0;
	   return 1;		   
	}
	
	/*****************************************************************************
    bracket type  : GB 
    function name : HY_ExitCard
    role          :  Exit interface and device
    return        : void
    *****************************************************************************/
	static void hy_exit_card(){
	   //Disconnect any devices that already exist
       usbCtrl.close(); 
	}
	
	/*****************************************************************************
	 bracket type  : GB 
	 function name : HY_Beep
	 role          : Buzz with special time
	 Input         : time   buzz time
	 return        : int
		     = (1)command sent
		     = (0)time out of range
	 *****************************************************************************/
	static int hy_beep(int time){
		int rflag=1;
		// Values from 0xFFFF up are rejected. Lower values are sent as two bytes, high byte first.
		if(time>=0xffff)
			return 0;
		byte[] cmd=new byte[3];
		cmd[0]=COM_PKT_CMD_BEER;
		// For example, 500 gives 0x01, 0xF4.
		cmd[1]=(byte) ((time>>8)&0xff);
		cmd[2]=(byte) (time&0xff);
		byte[] send_buff=new byte[cmd.length+3];
		make_packet(cmd,send_buff,(byte)cmd.length);
		// No reply is read, so 1 only means the packet was handed to the controller.
		usbCtrl.sendByte(send_buff, dev); 
	
		return rflag;
	}
	
	/******************************************************************************************
	 bracket type  : GB 
	 function name : HY_RF_Request
	 role          : Get the card's information meeting the current frequency.
	 input         : byte[] type (2 bytes)returned type struct
	 input         : byte mode (1 bytes) 0-Get the card in the whole field
				     1-Only get cards entering normal state
	 return        : int
				= (1) success
				= (-1) cmd error
				= (-2) Sending packets data format error

	 *****************************************************************************************/
	static int hy_rf_request(byte[] type,byte mode){
		int rflag=1;
		byte[] buff=new byte[2];
		byte bLen = 2;
		byte[] send_buff=new byte[buff.length+3];
		buff[0] = COM_PKT_CMD_REQUEST;
		buff[1] = mode;
		make_packet(buff,send_buff,bLen);
		usbCtrl.sendByte(send_buff, dev); 
		// A reply must fit in 20 bytes to pass check_pkg.
		byte[] bits=new byte[20]; 
		usbCtrl.revByte(dev,bits);	
		if(1 == check_pkg(bits))
		{
			int k=0;
			// A 5-byte reply carries only a status byte, so it cannot contain the 2 type bytes.
			// type needs room for 2.
			if((bits[2] == COM_PKT_CMD_CARD_TYPE) && (bits[1] != 0x05))
			{
				type[k++] = bits[3];
				type[k++] = bits[4];
			}
			else
				rflag=REV_CMD_ERR;			
		}
		else
			rflag=PKT_ERR;

		return rflag;
	}
	
	/**************************************************************************
	 bracket type  : GB 
	 function name : HY_RF_anticoll
	 role          : Card anticollision, get the card serial number
	 input         : card_no (card serial number, 4 bytes)
	 return        : int = (1)Success and serial number effective
			           = (-1)cmd error
			           = (-2)Sending packets data format error
	 **************************************************************************/
	static int hy_rf_Anticoll(byte[] card_no){
        int rflag=1;
		byte[] buff=new byte[2];
		byte bLen = 2;  
		byte[] send_buff=new byte[buff.length+3];
		buff[0] = COM_PKT_CMD_ANTICOLL;
		buff[1] = 0x00;
		make_packet(buff,send_buff,bLen);
		usbCtrl.sendByte(send_buff, dev); 
		byte[] bits=new byte[20]; 
		usbCtrl.revByte(dev,bits);		
		if(1 == check_pkg(bits))
		{
			if((bits[2] == COM_PKT_CMD_ANTICOLL) && (bits[1] != 0x05))
			{
				// Serial is bits[4..7]. It is copied to the caller and kept in card_num_buf for
				// the authentication and sector commands.
				for(int i=0;i<4;i++){
					card_no[i]=bits[4+i];
					card_num_buf[i]=bits[4+i];
				}
			}
			else
				rflag=REV_CMD_ERR;
		}
		else
			rflag=PKT_ERR;
		
		return rflag;		
	}		
	
	/*****************************************************************************
	 bracket type  : GB 
	 function name : HY_RF_SelectCard
	 role          : Select a card with serial number card_no (4 bytes)
	 return        : int
			        = status byte returned by the device
			        = (-1)cmd error
			        = (-2)Sending packets data format error
	 *****************************************************************************/
	static int hy_rf_SelectCard(byte[] card_no ){
        int rflag=1;
		byte[] buff=new byte[5];
		byte bLen = 5;
		buff[0] = COM_PKT_CMD_SELECT;
		buff[1] = card_no[0];
		buff[2] = card_no[1];
		buff[3] = card_no[2];
		buff[4] = card_no[3];
		byte[] send_buff=new byte[buff.length+3];
		make_packet(buff,send_buff,bLen);		
		usbCtrl.sendByte(send_buff, dev); 
		byte[] bits=new byte[20]; 
		usbCtrl.revByte(dev,bits);	
		if(1 == check_pkg(bits))
		{
			// The device's status byte is returned as is, so "success" depends on the device's own
			// code.
			if(bits[2] == COM_PKT_CMD_SELECT)
				rflag=bits[3];
			else
				rflag=REV_CMD_ERR;
		}
		else
			rflag=PKT_ERR;

		return rflag;
	}

	/*****************************************************************************
	 bracket type  : GB 
	 function name : HY_Rf_verifyPwd
	 role          : Mifare verify password
	 input         : key_buf (pwd)
	 input         : mode   (Verify pwd type 1: key A, otherwise key B) 
	 input         : sector   (sector num)
	 return        : int = status byte returned by the device
                       = (-1)cmd error
                       = (-2)Sending packets data format error

	 *****************************************************************************/
	static int hy_rf_verifyPwd(byte[] key_buf, byte sector, byte mode){
        int rflag = 1;
		byte[] buff1=new byte[12];
		byte bLen = 12; 
		byte cmd;
		byte[] send_buff=new byte[buff1.length+3];
		// Mode 1 sends COM_PKT_CMD_AUTHENTA, and any other value sends COM_PKT_CMD_AUTHENTB.
		if(mode == 1)
		cmd = COM_PKT_CMD_AUTHENTA;
		else
		cmd = COM_PKT_CMD_AUTHENTB;
		buff1[0] = cmd;
		// Converts the sector number to the address of its last block. For example, sector 2 gives
		// block 11.
		buff1[1] = (byte)(sector*4+3);
		for(int i=0; i<4; i++)
			buff1[2+i]=card_num_buf[i];
		for(int i=0; i<6; i++)
			btPwd[i]=key_buf[i];
		// Payload is command, block, 4 serial bytes and a 6-byte key: 12 bytes. key_buf must be
		// exactly 6 bytes; a longer key overruns buff1.
		System.arraycopy(key_buf, 0, buff1, 6,key_buf.length);
		make_packet(buff1, send_buff, bLen);
		usbCtrl.sendByte(send_buff, dev); 
		byte[] bits=new byte[20]; 
		usbCtrl.revByte(dev,bits);
		if(1 == check_pkg(bits))
		{
			if(bits[2] != cmd)
				rflag=REV_CMD_ERR;
			else
				rflag=bits[3];
		}
		else
			rflag=PKT_ERR;
		return rflag;
		
	}
			
	/*****************************************************************************
	 bracket type  : GB 
	 function name : HY_Rf_M1_read
	 role          : Mifare read block
	 input         : block   (block addr)
	 input         : data    (receives the block data)
	 return        : int = (1)success
               		     = (-1)failure  cmd error
		                 = (-2)failure  Sending packets data format error
	 *****************************************************************************/
	static int hy_rf_read(byte block, byte[] data){
        int rflag = 1;
		byte[] buff1=new byte[3];
		byte bLen = 3;  
		byte[] send_buff=new byte[buff1.length+3];
		buff1[0] = COM_PKT_CMD_TYPEA_MF1_READ;
		buff1[1] = block;
		// Block count; this reads one block.
		buff1[2] = 1;
		// 21 = 16 data bytes plus header, length, command, status and checksum.
		byte[] bits=new byte[21]; 
		make_packet(buff1, send_buff, bLen);
		usbCtrl.sendByte(send_buff, dev); 		
		usbCtrl.revByte(dev,bits);
		if(1 == check_pkg(bits))
		{
			if(bits[2] != COM_PKT_CMD_TYPEA_MF1_READ)
				rflag=REV_CMD_ERR;
			else if(bits[1] <= 6)
				rflag=REV_CMD_ERR;
			else
			{
				// Data runs from bits[4] for bits[1] - 5 bytes. For example, bits[1] = 21 copies
				// 16 bytes. Copying stops early if data is shorter.
				for(int i=0; i<(bits[1] - 5) && i<data.length; i++)
					data[i]=bits[i+4];
			}
		}
		else
			rflag=PKT_ERR;	
		
		return rflag;
	}
	
	/*****************************************************************************
	 bracket type  : GB 
	 function name : HY_RF_ReadSector
	 role          : Mifare read sector
	 input         : sector     (sector addr)
	 input         : data       (receives the sector data)
	 input         : key_buf    (Authentication password)
	 input         : mode       (Authentication mode)
	 return        : int = (1)success
		                 = (-1)cmd error
		                 = (-2)Sending packets data format error
	 *****************************************************************************/
	 static int hy_rf_read_sector(byte sector, byte[] data,byte[] key_buf, byte mode){
        int rflag = 1;
		byte[] buff1=new byte[13];
		byte bLen = 13;
		byte i;
		byte[] send_buff=new byte[buff1.length+3];		 
		buff1[0] = COM_PKT_CMD_TYPEA_MF1_READ_SECTOR;
		buff1[1] = sector;
		buff1[2] = mode;
		for(i=0; i<4; i++)
		buff1[3+i] = card_num_buf[i];
		System.arraycopy(key_buf, 0, buff1, 7,key_buf.length);
		// 69 = 64 sector bytes (4 blocks of 16) plus 5 framing bytes.
		byte[] bits=new byte[69];
		make_packet(buff1, send_buff, bLen);
		usbCtrl.sendByte(send_buff, dev); 
		usbCtrl.revByte(dev,bits);
		if(1 == check_pkg(bits))
		{
			if(bits[2] != COM_PKT_CMD_TYPEA_MF1_READ_SECTOR)	
				rflag=REV_CMD_ERR;
			else if(bits[1] <= 6)
				rflag=REV_CMD_ERR;
			else
			{
				// A 5- or 6-byte reply is rejected above, so at least 2 data bytes reach here.
				for(i=0; i<(bits[1] - 5) && i<data.length; i++)
					data[i]=bits[i+4];
			}
		}
		else
			rflag=PKT_ERR;				 
		  return  rflag;
			
	}
	 
	/*****************************************************************************
	 bracket type  : GB 
	 function name : HY_Rf_M1_sector_write
	 role          : RF-card write sector
	 input         : sector            ( sector addr)
	 input         : data              ( sector data )
	 input         : key               ( Authentication password )
	 input         : data_len          ( data length)
	 input         : mode              ( Authentication mode)
	 *****************************************************************************/
   static int hy_rf_write_sector(byte sector, byte[] data,byte[] key, byte data_len, byte mode){
	int rflag =1;
	// 13 header bytes (command, sector, mode, 4 serial bytes, 6 key bytes) plus up to 64 data
	// bytes. data_len must not exceed 64.
	byte[] buff1=new byte[77];
	byte bLen = (byte)(buff1.length);
	byte[] send_buff=new byte[buff1.length+3];
	buff1[0] = COM_PKT_CMD_TYPEA_MF1_WRITE_SECTOR;
	buff1[1] = sector;
	buff1[2] =  mode;
	for(int i=0; i<4; i++)
		buff1[3+i] = card_num_buf[i];
	// key must be 6 bytes so the data still starts at offset 13.
	System.arraycopy(key, 0, buff1, 7,key.length);
	byte i;
	for(i=0; i<data_len; i++)
		buff1[13+i] = data[i];
	// Only a reply of at most 6 bytes can pass check_pkg here.
	byte[] bits=new byte[6];
	make_packet(buff1, send_buff, bLen);
	usbCtrl.sendByte(send_buff, dev); 
	usbCtrl.revByte(dev,bits);
	if(1 == check_pkg(bits))
	{
		if(bits[2] != COM_PKT_CMD_TYPEA_MF1_WRITE_SECTOR)	
			rflag=REV_CMD_ERR;
		else
			rflag=bits[3];
	}
	else
		rflag=PKT_ERR;	
	return rflag;
   
   }
   /*****************************************************************************
    bracket type  : GB 
    function name : HY_Rf_M1_write
    role          : RF-card write 
    input         : block        (block addr)
    input         : data         (data to write card)
    *****************************************************************************/
   static int hy_rf_write(byte block, byte[] data){
	   int rflag =1;
	   // 3 header bytes plus one 16-byte block. data longer than 16 overruns buff1, and shorter
	   // data leaves the rest of the block zero.
	   byte[] buff1=new byte[19];
	   byte bLen = (byte)(buff1.length);
	   byte[] send_buff=new byte[buff1.length+3];
	 	buff1[0] = COM_PKT_CMD_TYPEA_MF1_WRITE;
		buff1[1] = block;
		buff1[2] =  1;
		for(int i=0; i< data.length; i++)
			buff1[3+i] = data[i];
		byte[] bits=new byte[6];
		make_packet(buff1, send_buff, bLen);
		usbCtrl.sendByte(send_buff, dev); 
		usbCtrl.revByte(dev,bits);
		if(1 == check_pkg(bits))
		{
			if(bits[2] != COM_PKT_CMD_TYPEA_MF1_WRITE)	
				rflag=REV_CMD_ERR;
			else
				rflag=bits[3];
		}
		else
			rflag=PKT_ERR;	
		return rflag;
   }
   
   /*****************************************************************************
	 bracket type  : GB 
	 function name : HY_RF_Halt
	 role          : Halt the card who is effective
	 return        : int  = status byte returned by the device
		                  = (-1)cmd error
		                  = (-2)packet error
	 *****************************************************************************/
   static int hy_halt_a_card()
   {
         int rflag ;
         byte[] buff=new byte[1];
		 byte bLen = 1;    
		 // Sends COM_PKT_CMD_CPU_CLOSE, the same packet as hy_rf_CpuCardPowerDown.
		 buff[0] = COM_PKT_CMD_CPU_CLOSE;
		 byte[] send_buff=new byte[buff.length+3];
		 make_packet(buff,send_buff,bLen);      
		 usbCtrl.sendByte(send_buff, dev); 
			
		 byte[] bits=new byte[6]; 
		 usbCtrl.revByte(dev,bits);
         if(1 == check_pkg(bits))
         {
 			// Only an exact 5-byte status reply returns the device status. Any other length with
 			// the right command byte is reported as PKT_ERR.
 			if(bits[2] != COM_PKT_CMD_CPU_CLOSE)
 				rflag=REV_CMD_ERR;        		  
 			else if(bits[1] == 0x05)
 			{       
 				rflag= bits[3];   			
 			}
 			else
 				rflag=PKT_ERR;			 				 
			
         }
         else 
        	 rflag=PKT_ERR;			 		        			
         return rflag;
    }
    
	/*****************************************************************************
	 bracket type  : GB 
	 function name : HY_RF_CpuCardReset
	 role          : rf_reset request action
	 return type   : byte[]
					 reset response data, null on failure
     *****************************************************************************/
	static byte[] hy_rf_CpuCardReset(){
		byte[] buff=new byte[1];
		byte bLen = 1;  
		byte[] send_buff=new byte[buff.length+3];
		byte[] str_resp = null ;
		buff[0] = COM_PKT_CMD_CPU_RST;
		make_packet(buff,send_buff,bLen);
		usbCtrl.sendByte(send_buff, dev); 
		// Caps the reply at 30 bytes, so the reset response is at most 26 bytes.
		byte[] bits=new byte[30]; 
		usbCtrl.revByte(dev,bits);
		int m=0;
		if(1 == check_pkg(bits))
		{
			m=(bits[1]&0xff);
		 	if((bits[2] == COM_PKT_CMD_CPU_RST) && (bits[1] != 0x05) && (m >= 4))
			{
				   // Drops header, length, command and checksum. For example, bits[1] = 20 returns
				   // 16 bytes from bits[3]. A 5-byte status-only reply returns null.
				   str_resp = new byte[m-4];
				   for (int i = 0; i < bits[1]-4; i++)
						str_resp[i] = bits[3+i];
			}        
		 }
        
		return str_resp;
	}

	/********************************************************************************
	 bracket type  : GB 
	 function name : HY_RF_CallCard
	 role          : Card send command
	 input         : byte[] cpu_cmd    input command
	 input         : lenght   command length
	 return        : response data, null on failure
	********************************************************************************/
	static byte[] hy_rf_CpuCardSendCmd(byte[] cpu_cmd,byte lenght){
		// Payload is 0x3D, the command length, then the command. cpu_cmd must hold at least lenght
		// bytes.
		byte[] buff=new byte[2+(lenght&0xff)];
        byte bLen = (byte)(2+(lenght&0xff)); 
        int m=0,i=0;      
        byte[] send_buff=new byte[buff.length+3];
        byte[] str_resp=null;      	
		buff[0] = COM_PKT_CMD_CPU_COS;
		buff[1]= lenght;
		for(i = 0; i<(lenght&0xFF); i++)
		    buff[2+i] = cpu_cmd[i];
		make_packet(buff,send_buff,bLen);
		usbCtrl.sendByte(send_buff, dev); 
        // Sized for the long frames, which check_pkg can read as up to 255 + 127 bytes.
        byte[] bits=new byte[512]; 
		usbCtrl.revByte(dev,bits);
        if(1 == check_pkg(bits)){
        	// Both sides are signed bytes, so (byte)0xFA is -6.
        	if((bits[1]>(byte)(0xfa))&&(bits[2] == 0x05)&&(bits[3] == COM_PKT_CMD_CPU_COS))//Long packet, data length in bits[1]
        	{       
       			m=(bits[1]&0xff);	        
    			if(bits[3] == COM_PKT_CMD_CPU_COS)
    			{      
        			str_resp = new byte[m];
        			for (i = 0; i< m; i++)
        				str_resp[i] = bits[i+4];
        			Log.e("HGT","0xFA ast bits:"+(BytetoHex(str_resp)));
        		}
        	}
            else if((bits[1]==(byte)(0xff))&&(bits[3] == COM_PKT_CMD_CPU_COS))//Long packet, data length 250 + bits[2]
            {
            	// This is five less than the 255 + bits[2] frame length check_pkg used, leaving
            	// out header, marker, extension byte, command and checksum. For example, bits[2] =
            	// 10 gives 260 data bytes.
            	m=250 + bits[2]; 
      			if(bits[3] == COM_PKT_CMD_CPU_COS)
      			{      				
                	str_resp = new byte[m];
                	for (i = 0; i<m; i++)
                	str_resp[i] = bits[i+4];
                	Log.e("HGT","0xff ast bits:"+(BytetoHex(str_resp)));	
                }	
            }	
            else
            {      
            	m=(bits[1]&0xff);
        		// Normal frames carry one extra byte at bits[3], so data starts at bits[5]. For
        		// example, m = 20 returns 14 bytes.
        		if((bits[2] == COM_PKT_CMD_CPU_COS) && (m != 0x05) && (m >= 6))
    			{      	   				
             	   	str_resp = new byte[m-6];
                	for (i = 0; i<m-6; i++)
                	    str_resp[i] = bits[i+5];       			
    	        }        
           }
        }   
		
		return str_resp;
	}
	
	/**************************************************************************************
	 bracket type  : GB 
	 function name : hy_rf_pg_CpuCardPowerDown
	 role          : Switch off power
	 return        : rflag   status byte returned by the device
                             = (-1)cmd error
                             = (-2)packet error
    **************************************************************************************/		
	 static int hy_rf_CpuCardPowerDown()  
     {
         int rflag ;
         byte[] buff=new byte[1];
		 byte bLen = 1;    
		 buff[0] = COM_PKT_CMD_CPU_CLOSE;
		 byte[] send_buff=new byte[buff.length+3];
		 make_packet(buff,send_buff,bLen);      
		 usbCtrl.sendByte(send_buff, dev); 
			
		 byte[] bits=new byte[6]; 
		 usbCtrl.revByte(dev,bits);
         if(1 == check_pkg(bits))
         {
 			if(bits[2] != COM_PKT_CMD_CPU_CLOSE)
 				rflag=REV_CMD_ERR;        		  
 			else if(bits[1] == 0x05)
 			{       
 				rflag= bits[3];   			
 			}
 			else
 				rflag=PKT_ERR;			 				 
			
         }
         else 
        	 rflag=PKT_ERR;			 		        			
         return rflag;
     }	

	/*****************************************************************************
	 bracket type  : GB 
	 function name : rf_select_protocal
	 role          : select CPU card's protocal
	 input         : String protocal    protocal name
	 return        : void
	*****************************************************************************/  
    static void rf_select_protocal(String protocal) {
		byte[] buf=new byte[1];
		byte bLen = 1;
		byte[] send_buff=new byte[buf.length+3];
		 // Any string other than "A" or "B" leaves buf[0] at 0, and that packet is still sent. No
		 // reply is read.
		 if(protocal.equals("A"))
			 buf[0] = COM_PKT_CMD_INIT_TYPEA;
		 else if(protocal.equals("B"))
			 buf[0] = COM_PKT_CMD_INIT_TYPEB; 
		 
		 make_packet(buf, send_buff, bLen);
		 usbCtrl.sendByte(send_buff, dev); 
	}
    
    /*****************************************************************************
	 bracket type  : GB 
	 function name : hy_rf_request_typeb
	 role          : make request ,get the information of all B card in the field
	 input         : mode   0:all cards ,1:card in halt model
	 return        : int rflag 1 Success
	                           -1 cmd error
	                           -2 packet error
	*****************************************************************************/    
    static int hy_rf_request_typeb(byte mode){
		    int rflag=0;
		    byte[] buff =new byte[2];
		    byte bLen = 2; 
		    byte[] send_buff=new byte[buff.length+3];	    
			buff[0] = COM_PKT_CMD_REQB;
			buff[1] = mode;
			make_packet(buff,send_buff,bLen);
			usbCtrl.sendByte(send_buff, dev); 
				
			byte[] bits=new byte[20]; 
			usbCtrl.revByte(dev,bits);
			
			// Only the echoed command byte is checked. No card data is returned to the caller.
			if(1 == check_pkg(bits))
			{
				if(bits[2] != COM_PKT_CMD_REQB)
				    rflag=REV_CMD_ERR;								
				else
					rflag=1;
				    
			}
			else  
				rflag=PKT_ERR;			 
			return rflag;    		   		
    }    
   
	/*****************************************************************************
	 bracket type  : GB 
	 function name : hy_rf_get_typeb_uid
	 role          : get B card's unique UID
	 input         : byte[] uid  receives the UID (10 bytes)
	 return        : int 1 Success, -1 cmd error, -2 packet error
	*****************************************************************************/
   static int hy_rf_get_typeb_uid(byte[] uid)
   {
	   int rflag;           
       byte[] buff=new byte[1];
       byte[]bits =new byte[20];
       byte bLen = 1; 
       byte send_buff[]=new byte[bLen+3];
	   buff[0] = COM_PKT_CMD_TYPEB_UID;
	   make_packet(buff,send_buff,bLen); 
	   usbCtrl.sendByte(send_buff, dev); 	   
	   usbCtrl.revByte(dev,bits);
        
       if(1 == check_pkg(bits))
       {
           // A valid UID reply is 14 bytes: 10 UID bytes plus header, length, command and
           // checksum. uid needs room for 10.
           if(bits[2] != COM_PKT_CMD_TYPEB_UID)
           	rflag=REV_CMD_ERR;
           else if((bits[1]) == 0x0E)
           {
           	for (int i = 0; i < 10; i++)
               	uid[i] = bits[3+i];
               rflag = 1;
           }
           else
           	rflag =REV_CMD_ERR;
       }
       else  
    	   rflag =PKT_ERR;
       return rflag;
   }   
   
    //Get firmware version (5 bytes)
    static int hy_rf_get_firmware_version(byte[] ver){
    	  int rflag; 
          byte[] buff=new byte[1];
          byte[] bits =new byte[20];
          byte bLen = 1; 
          byte send_buff[]=new byte[bLen+3];
   	      buff[0] = COM_PKT_CMD_GET_VERSION;
   	      make_packet(buff,send_buff,bLen); 
   	      usbCtrl.sendByte(send_buff, dev); 	   
   	      usbCtrl.revByte(dev,bits);
           
          if(1 == check_pkg(bits))
          {
	              if(bits[2] != COM_PKT_CMD_GET_VERSION)
	              	rflag=REV_CMD_ERR;
	              else
	              {
	              	// The reply length is not checked. Bytes bits[3..7] are copied even from a
	              	// shorter frame, and ver needs room for 5.
	              	for (int i = 0; i < 5; i++)
	              	     ver[i] = bits[3+i];
	              	rflag = 1;
	              }
          }
          else  
       	   rflag =PKT_ERR;
          return rflag;
    }   
    
	}
