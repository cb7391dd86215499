/*
 * Wraps the native card reader library "wsr" (loaded in the static block) and finds this reader's
 * USB devices on Android. The public fields are allocated in the constructor and hold results. The
 * toString and toStringHex helpers write their output into ret_string. USB setup runs in a fixed
 * order: call setContext, then openHID. openHID calls get_usbFileDescriptor to collect descriptors
 * of matching devices that already have permission into p_dev_usb_fd, then passes each descriptor
 * to native openPortE.
 */
package cn.lorbetec;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;

public class WSR {

	/**
	 * Must be set through setContext before get_usbFileDescriptor or openHID runs, because both
	 * getSystemService and PendingIntent.getBroadcast use it; a null context there throws
	 * NullPointerException.
	 */
	public Context   mContext;

	public	double ret_dll_version; // 返回版本号
	public	double ret_dll_builddate; // 返回编译日期
	public	int ret_dll_year;
	public	int ret_dll_month;
	public	int ret_dll_day;
	
	public	int ret_baud; // 波特率
	public	int ret_value; // 返回值

	// 设备
	public 	byte[] ret_dev_model; // 返回型号
	public	int  ret_dev_cputype; // 返回CPU类型
	public	double ret_dev_version; // 返回版本号
	public	byte[] ret_dev_id; // 返回ID号
	public	byte[] ret_dev_info; // 设备信息
	public	int   ret_mode; // 返回设备工作方式
	public	int   ret_dev_usbcount; // 设备数量

	/**
	 * Field initializers such as p_dev_usb_fd run before this body, so the array exists when
	 * inithid clears it. The static block has already loaded the library, so inithid's native
	 * initHID call can link. Buffers have fixed sizes: 100 bytes for ids and card numbers, 2048
	 * for ret_data and 1024 for the ISO15693 multi-tag and block buffers.
	 */
	public WSR(){
		inithid();
		ret_dev_model = new byte[100];
		ret_dev_cputype = 0;
		ret_dev_version = 0.0;
		ret_dev_id = new byte[100];
		ret_dev_info = new byte[100];
		ret_mode = 0;
		ret_data = new byte[2048];
		ret_cardno_string = new byte[100];
		ret_cardno_hex = new byte[100];
		ret_cardno_char = new byte[100];
		ret_iso15693_flag_select = 0;
		ret_iso15693_flag_address = 0;
		ret_iso15693_flag_tagType = 0;
		ret_iso15693_uid = new byte[100];
		ret_iso15693_dsfid = new byte[100];
		ret_iso15693_uids = new byte[1024];
		ret_iso15693_dsfids = new byte[1024];
		ret_iso15693_flag_dsfid = 0;
		ret_iso15693_flag_afi = 0;
		ret_iso15693_flag_memory = 0;
		ret_iso15693_flag_producer = 0;
		ret_iso15693_dsfid1 = 0;
		ret_iso15693_afi1 = 0;
		ret_iso15693_block_count = 0;
		ret_iso15693_block_size = 0;
		ret_iso15693_data = new byte[1024];
		ret_iso15693_status = new byte[1024];
	}
	public void setContext(Context ct){
		mContext = ct;
	}
	
	public int ret_data_len;
	public byte[] ret_data;
	public String ret_string;
	/**
	 * Stops at the first zero byte, so an array starting with 0 gives "". {0x41,0x42,0,0x43} gives
	 * "AB". Casting a negative byte to char sign-extends, so 0xFF becomes U+FFFF rather than
	 * U+00FF.
	 */
	public void toString(byte[] data){ // 将字节数组转成字符串---结尾是\0
		ret_string = "";
		for ( byte b:data ){
			if ( b==0 ){
				break;
			}
			ret_string += (char) b;
		}
	}	
	/**
	 * Each byte is padded by a space on both sides, so neighbours are two spaces apart:
	 * {0x12,0xAB} gives " 12  AB ". A zero byte ends the output, so binary data containing 0 is
	 * cut short. %X prints a negative byte as its unsigned value, so -85 prints as AB.
	 */
	public void toStringHex(byte[] data){ // 将字节数组转成16进制字串---结尾是\0
		ret_string = "";
		for ( byte b:data ){
			if ( b==0 ){
				break;
			}
			ret_string += String.format(" %02X ", b);
		}
	}	
	/**
	 * len must not exceed data.length or ArrayIndexOutOfBoundsException is thrown. Zero bytes are
	 * printed here, with no separator: {0x01,0xFF},2 gives "01FF", and len 0 gives "".
	 */
	public void toStringHex(byte[] data,int len){ // 将前len个字节转成16进制字串
		ret_string = "";
		for ( int i = 0; i < len; i++ ){
			ret_string += String.format("%02X", data[i]);
		}
	}	
	/**
	 * The separator follows every byte, including the last: {0x01,0xFF},2,":" gives "01:FF:".
	 */
	public void toStringHex(byte[] data,int len,String split_str){ // 将前len个字节转成16进制字串，每个字节后接split_str
		ret_string = "";
		for ( int i = 0; i < len; i++ ){
			ret_string += String.format("%02X%s", data[i], split_str);
		}
	}	
	/**
	 * NumberFormat.getInstance follows the default locale, so the decimal separator varies by
	 * device. Its default keeps at most three fraction digits: 1234567.8912 prints as 1234567.891
	 * in an English locale, with grouping off.
	 */
	public void toString(double data){ // 不分组格式化数字
		DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
	    df.setGroupingUsed(false);
	    ret_string = df.format(data);
	}	
	
	//
	public long ret_cardno_dword; 	// DWORD
	public double ret_cardno_double;
	public byte[] ret_cardno_string; 
	public byte[] ret_cardno_hex; 	// hex
	public byte[] ret_cardno_char; 	// char 
    public int  ret_cardno_type; // 返回卡类型
    public int  ret_cardno_bytes; // 返回卡号的字节数量
		
	public	byte[] ret_iso15693_data; // ISO15693读写数据	
	
    public int ret_iso15693_block_size;  // 最大块大小
    public int ret_iso15693_block_count; /* 最大块数量 */

	// ISO15693读取
	public int ret_iso15693_flag_select;
	public int ret_iso15693_flag_address;
	public int ret_iso15693_flag_tagType;
	public int ret_iso15693_flag_dsfid;  // 是否支持DSFID
	public int ret_iso15693_flag_afi;    // 是否支持AFI
	public int ret_iso15693_flag_memory; // 是否支持内存
    public int ret_iso15693_flag_producer; // 是否支持生产商
    public int ret_iso15693_dsfid1;        // DSFID值
    public int ret_iso15693_afi1;          // AFI值
	public byte[] ret_iso15693_uids;
	public byte[] ret_iso15693_dsfids;
	public byte[] ret_iso15693_uid;
	public byte[] ret_iso15693_dsfid;
	public byte[] ret_iso15693_status;

	// ==============================================
	static final int MAX_USB_COUNT = 20;
	public int p_dev_usbcount = 0;
	public int p_dev_usbindex = 0;
	/**
	 * Slots at and beyond p_dev_usbcount hold 0 after inithid; only the first p_dev_usbcount
	 * entries are valid.
	 */
	public 	int p_dev_usb_fd[] = new int[MAX_USB_COUNT];
	/**
	 * Returns 1 if at least one matching device was opened, otherwise -1. A matching device
	 * without permission is only asked for it and skipped. A later call, after the user agrees,
	 * can open it.
	 */
	public int get_usbFileDescriptor(){
        UsbManager usbmanager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
		String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
		int vendorId = 0x5131;
		int productId = 0x2007;
		HashMap<String, UsbDevice> deviceList = usbmanager.getDeviceList();// android传递设备对象接口方法
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		UsbDeviceConnection connection = null;
		// Android broadcasts this PendingIntent when the user answers the permission prompt.
		// FLAG_IMMUTABLE meets the Android 12 and later rule that every PendingIntent state its
		// mutability.
		PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
		// Clears the table first, so each scan rebuilds the list instead of adding to an earlier
		// one. It also calls native initHID.
		inithid();
		   while(deviceIterator.hasNext()){
		    	UsbDevice device  = deviceIterator.next();
				 // Only devices with vendor ID 0x5131 and product ID 0x2007 are collected.
				 if(device.getVendorId() == vendorId && device.getProductId() == productId){
					// Permission is granted asynchronously: ask for it and open the device on a later scan.
					if (!usbmanager.hasPermission(device)) {
						usbmanager.requestPermission(device, mPermissionIntent);
						continue;
					}
					connection = usbmanager.openDevice(device);
					if (connection == null) {
						// Ends the whole scan, not just this device: descriptors already collected
						// are kept, and later matching devices are not tried on this call.
						break;
					} 
		        	// Only the integer descriptor is recorded; openHID later hands it to openPortE
		        	// as decimal text.
		        	p_dev_usb_fd[p_dev_usbcount] = connection.getFileDescriptor();
		            p_dev_usbcount++ ;
		            if ( p_dev_usbcount>=MAX_USB_COUNT ){
		            	break;
		            }
		        }
		   }
		if ( p_dev_usbcount>0 ){
		  return 1;	
		}else {
		  return -1;	
		}
	}
	/**
	 * Clears all descriptor slots and both counters, then returns whatever native initHID returns.
	 */
	public int inithid(){
		for (int i=0;i<MAX_USB_COUNT;i++){
			p_dev_usb_fd[i] = 0;
		}
		p_dev_usbcount = 0;
		p_dev_usbindex = 0;
		return initHID();
	}
	/**
	 * Returns -1 when no device could be opened. Otherwise it opens each collected descriptor in
	 * table order and returns the first negative openPortE result, leaving later devices unopened.
	 * It returns 1 only if every open succeeds.
	 */
	public int openHID(){
		int rt  = get_usbFileDescriptor();
		if ( rt<0 ){
			return -1;
		}
        // Calls native initHID directly, not inithid, so the descriptors just collected in
        // p_dev_usb_fd survive.
        initHID();
		// 逐个打开已获得的USB设备
		for (int i=0;i<p_dev_usbcount;i++){
			            // Every device is opened on port 0, with its descriptor as a string: fd 57
			            // is passed as "57".
			            rt = openPortE(0,String.valueOf(p_dev_usb_fd[i]));
			            if ( rt<0 ){
			            	return rt;
			            }
		}
		return 1;
	}
	
	
	
    // JNI调用函数
	public native int setBaud(int port,int baud); // 设置波特率
	public native int getBaud(int port); // 获得波特率
    public native int openPort(int port);// 初始化串口
    public native int openPortE(int port,String portname);// 初始化串口hid
    public native int closePort(int port);// 关闭串口
    public native int initHID();// 初始化
    public native int callDevice(int port);// 呼叫设备
    public native int callDeviceE(int port);// 呼叫设备
    public native int beep(int port);// 蜂鸣
    public native int beepex(int port,int time);// 指定时长蜂鸣
    public native int setNumber(int port,int number);//设置指定设备的设备号
    public native int getDevID(int port);//获得设备的唯一号码
    public native int getDevInfo(int port);//获得设备的相关信息
    public native int reset(int port);//重启复位
    public native int setDeviceMode(int port,int mode);//设置设备工作方式
    public native int getDeviceMode(int port);//获得设备的工作方式
    public native int setDeviceDefaultMode(int port,int mode);//设置默认设备的工作方式
    public native int getDeviceDefaultMode(int port);//获得默认设备的工作方式
	// 显示
	public native int displayText(int port,int row,int length,byte[] data);
    public native int clearText(int port);// 清除
    // 基本操作
    public native int setMode(int mark_mode,int mode);//设置卡型
    public native int getMode(int mark_mode);//获得设备当前的卡型
    public native int setIdMode(int port,int idmode);//设置读取卡号的类型
    public native int getIdMode(int port);//获得设备当前的读取卡号的类型
    public native int getCardNoDWORD(int port);//读卡号---十进制卡号
    public native int getCardNoDouble(int port);
    public native int getCardNoString(int port);//读卡号---字符串
    public native int getCardNoHex(int port);//读卡号---十六进制卡号
    public native int getCardNoChar(int port);//读卡号---字符
    public native int getCardNoEx(int port);
    public native int getCardNoByte(int port);
    /**
     * getKeyBlock and getBlock take sector and block numbers but no port argument.
     */
    public native int getKeyBlock(int sector);/* 获得键块 */
    public native int getBlock(int sector,int block);/* 获得块信息 */
	// 读写S50
    public native int loadKey(int port,byte[] key,int type);//装载密码到读卡器内存
    public native int loadKeyE(int port,byte[] key,int type);//装载密码到读卡器内存
    public native int verifyKey(int port,byte[] key,int type,int sec);//验证密码是否正确
    public native int verifyKeyE(int port,byte[] key,int type,int sec);//验证密码是否正确
    public native int changeKey(int port,int sector,byte[] key_a,byte[] access,byte[] key_b);/* 修改密码 */
	//
    public native int readBlock(int port,int block);//读卡
    public native int readData(int port,int block,int len);//读卡
    public native int readSector(int port,int sec);//读卡
    public native int writeBlock(int port,int block,byte[] data);//写卡
    public native int writeData(int port,int block,byte[] data,int len);//写卡
    public native int writeSector(int port,int sector,byte[] data);//写卡
	// S70
    public native int readBlock3(int port,int block1,int block2,int block3,int block_count,byte[] cardno);//S70读卡
    public native int readData3(int port,int block,int block_count,byte[] cardno);//S70读卡---连续读
	public native int writeBlock3(int port,int block1,int block2,int block3,int block_count,byte[] cardno,byte[] data);//S70写卡
    public native int writeData3(int port,int block,int block_count,byte[] cardno,byte[] data);//S70写卡
	// S70 value
    public native int initValue(int port,int block,int value);/* 初始化块值 */
    public native int readValue(int port,int block);/* 读块值 */
    public native int incValue(int port,int block,int value);/* 增加块值 */
    public native int decValue(int port,int block,int value);/* 减少块值 */
	// iso15693基本
	public native int iso15693setFlag(int port,int isselect,int isaddress,int isdatarate);//设置标志
    public native int iso15693getFlag(int port);//获得标志
    public native int iso15693getTag(int port);// 获得标签
    public native int iso15693getTagE(int port);// 获得标签
    public native int iso15693getTags(int port);// 获得多标
    public native int iso15693getTagsE(int port);// 获得多标
    public native int iso15693select(int port,byte[] uid);//选中
    public native int iso15693setUID(int port,byte[] uid);//设置UID
    public native int iso15693reset(int port);/* 复位命令 */
    public native int iso15693quiet(int port);/* 卡静默 */
	// iso15693基本操作
    public native int iso15693getTagInfo(int port,byte[] info);/* 获得激活卡参数 */
    public native int iso15693getTagInfoE(int port,byte[] info);/* 获得激活卡参数 */
    public native int iso15693readBlocksecurity(int port,int block,int block_count);/* 读块内容和块安全状态 */
    // iso15693普通操作
    public native int iso14443bGetUID(int port); // TYPEB 获得卡号
    public native int iso14443bGetUID2(int port); // TYPEB 获得卡号
    public native int iso15693readBlockE(int port,int block,int block_count);/* 读块内容 */
    public native int iso15693readBlock(int port,int block,int block_count);/* 读块内容 */
    public native int iso15693writeBlock(int port,int block,int block_count,byte[] data);/* 写块内容 */
    public native int iso15693lockBlock(int port,int block);/* 块锁定 */
    public native int iso15693writeAFI(int port,int afi);/* 写AFI */
    public native int iso15693lockAFI(int port);/* AFI锁定 */
    public native int iso15693writeDSFID(int port,int dsfid);/* 写DSFID */
    public native int iso15693lockDSFID(int port);/* DSFID锁定 */
    /**
     * These three USB methods take no port.
     */
    public native  int getDevUsbCount();// 返回USB的数量
    public native int  setDevUsbIndex(int index);// 设置USB座位号
    public native int getDevUsbIndex();// 返回USB座位号
    
    /**
     * Both converters take an explicit length and return nothing.
     */
    public native void strHexToChar(byte[] str,int len);//将16进制字串转成字符串
    public native void charToStrHex(byte[] chr,int len);//将字符串转成16进制字串
    public native void getDLLInfo();//获得编译日期函数

    /**
     * If wsr cannot be found, loadLibrary throws UnsatisfiedLinkError and class initialization
     * fails, so no WSR can be constructed.
     */
    static
    {
        // Loads when the class initializes, before the constructor's first native call.
        System.loadLibrary("wsr");//载入本地库
    }
}
