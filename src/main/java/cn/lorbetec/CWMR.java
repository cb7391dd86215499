/*
 * Wraps a single WSR instance in a flat, C-style API for a card reader. Each ws_ method forwards
 * its arguments to the matching WSR call and returns that call's int status unchanged. Query
 * methods then copy results from WSR's public ret_ fields into one-element arrays or caller
 * buffers, but only when the status is zero or greater, so on failure those outputs keep whatever
 * the caller put in them. Every call on the same instance overwrites the shared ret_ fields, so a
 * result must be copied out before the next call. A few helpers format bytes as hex text without
 * contacting the device.
 */
package cn.lorbetec;

import android.content.Context;

public class CWMR {
	
	/**
	 * These selector values 0 to 7 are plain instance fields, not static constants, so they are
	 * reached through a CWMR object and can be reassigned per instance.
	 */
	public int MODE_CARDBYTES = 0;
	public int MODE_CARDTYPE = 1;
	public int MODE_CARDSEQ = 2;
	public int MODE_DATATYPE = 3;
	public int MODE_TIMEOUT = 4;
	public int MODE_COMMAND = 5;
	public int MODE_MULTI_PORT = 6;
	public int MODE_REQUEST = 7;
	
	/**
	 * The single WSR object backs every method here: it holds the connection state and the ret_
	 * result fields read back after each call, so one CWMR should stay with one reader session.
	 */
	private WSR m_wsr = new WSR();
	private CMD m_cmd = new CMD();
	
	public void ws_set_context(Context	ct){
		m_wsr.setContext(ct);
	}

	public int ws_setBaud(int Port, int Baud) {
		return m_wsr.setBaud(Port, Baud);
	}

	public int ws_getBaud(int Port, int[] Baud) {
		// Output pattern used throughout: the status from WSR decides whether Baud[0] is written,
		// so a failed call leaves the caller's array untouched, and Baud must have at least one
		// element.
		int rt = m_wsr.getBaud(Port);
		if(rt>=0) Baud[0]=m_wsr.ret_baud;
		return rt;
	}

	public int ws_openPort(int Port) {
		// Port 0 takes the HID route instead of openPort, so any other number is handed to WSR as
		// a port number.
		if(Port==0)
			return m_wsr.openHID();
		else
			return m_wsr.openPort(Port);
	}

   
	public int ws_openPortE(int Port, String port_name) {	
		// Neither CMD result is checked: openPortE runs whether or not the two preceding calls
		// succeed, and those calls always happen before the port is opened.
		CMD.haveRoot();
		CMD.execRootPort(port_name);
		return m_wsr.openPortE(Port, port_name);
	}


	public int ws_closePort(int Port) {
		return m_wsr.closePort(Port);
	}

	public int ws_initHID() {
		return m_wsr.initHID();
	}

	public int ws_callDevice(int Port) {
		return m_wsr.callDevice(Port);
	}

	public int ws_callDeviceE(int Port,String[] dev_model,int[] dev_cputype,double[] dev_version) {
		int rt = m_wsr.callDeviceE(Port);
		// All three outputs are filled together only on success, each from its ret_dev_ field, so
		// the caller should read none of them when rt is negative.
		if(rt>=0)
		{
			dev_model[0] = new String(m_wsr.ret_dev_model);
			dev_cputype[0] = m_wsr.ret_dev_cputype;
			dev_version[0] = m_wsr.ret_dev_version;
		}
		return rt;
	}

	public int ws_beep(int Port) {
		return m_wsr.beep(Port);
	}

	public int ws_beepex(int Port, int delaytime) {
		return m_wsr.beepex(Port, delaytime);
	}

	public int ws_setNumber(int Port, int Number) {
		return m_wsr.setNumber(Port, Number);
	}

	public int ws_get_dev_id(int Port, String[] id) {
		int rt = m_wsr.getDevID(Port);
		if(rt>=0) id[0]=new String(m_wsr.ret_dev_id);
		return rt;
	}

	public int ws_get_dev_info(int Port, String[] info) {
		int rt = m_wsr.getDevInfo(Port);
		if(rt>=0) info[0]=new String(m_wsr.ret_dev_info);
		return rt;
	}

	public int ws_reset(int Port) {
		return m_wsr.reset(Port);
	}

	public int ws_set_device_mode(int Port, int Mode) {
		return m_wsr.setDeviceMode(Port, Mode);
	}

	public int ws_get_device_mode(int Port, int[] Mode) {
		int rt = m_wsr.getDeviceMode(Port);
		if(rt>=0) Mode[0]=m_wsr.ret_mode;
		return rt;
	}

	public int ws_set_device_default_mode(int Port, int Mode) {
		return m_wsr.setDeviceDefaultMode(Port, Mode);
	}

	public int ws_get_device_default_mode(int Port, int[] Mode) {
		int rt = m_wsr.getDeviceDefaultMode(Port);
		if(rt>=0) Mode[0]=m_wsr.ret_mode;
		return rt;
	}

	public int ws_displayText(int Port, int LineNo, int Length, byte[] Text) {
		return m_wsr.displayText(Port, LineNo, Length, Text);
	}

	public int ws_clearText(int Port) {
		return m_wsr.clearText(Port);
	}

	public int ws_set_mode(int mark_mode, int mode) {
		return m_wsr.setMode(mark_mode, mode);
	}

	public int ws_get_mode(int mark_mode, int[] mode) {
		int rt = m_wsr.getMode(mark_mode);
		if(rt>=0) mode[0]=m_wsr.ret_mode;
		return rt;
	}

	public int ws_set_id_mode(int Port, int mode) {
		return m_wsr.setIdMode(Port, mode);
	}

	public int ws_get_id_mode(int Port, int[] mode) {
		int rt = m_wsr.getIdMode(Port);
		if(rt>=0) mode[0]=m_wsr.ret_mode;
		return rt;
	}

	public int ws_getCardNo_DWORD(int Port, long[] CardNo)
    {
		int rt = m_wsr.getCardNoDWORD(Port);
		if(rt>=0) CardNo[0]=m_wsr.ret_cardno_dword;
		return rt;
    }

	public int ws_getCardNo_Double(int Port, double[] CardNo)
	{
		int rt = m_wsr.getCardNoDouble(Port);
		if(rt>=0) CardNo[0]=m_wsr.ret_cardno_double;
		return rt;
	}

	public int ws_getCardNo_String(int Port, String[] CardNo)
	{
		int rt = m_wsr.getCardNoString(Port);
		if(rt>=0) CardNo[0]=new String(m_wsr.ret_cardno_string);
		return rt;
	}

	public int ws_getCardNo_Hex(int Port, String[] CardNo)
	{
		int rt = m_wsr.getCardNoHex(Port);
		if(rt>=0) CardNo[0]=new String(m_wsr.ret_cardno_hex);
		return rt;
	}

	public int ws_getCardNo_Char(int Port, byte[] CardNo)
	{
		int rt = m_wsr.getCardNoChar(Port);
		// The copy length is the smaller of the two arrays: with 4 result bytes and an 8-byte
		// CardNo, only the first 4 are written and bytes 4 to 7 keep their old values, while a
		// 2-byte CardNo silently receives only the first 2.
		if(rt>=0) System.arraycopy(m_wsr.ret_cardno_char, 0, CardNo, 0, Math.min(m_wsr.ret_cardno_char.length, CardNo.length));
		return rt;
	}

	public int ws_getCardNo_ex(int Port, int[] CardType, int[] CardBytes, byte[] CardNo)
    {
		// CardType and CardBytes come from the same call as the byte copy, so ret_cardno_bytes
		// tells how many copied bytes are meaningful.
		int rt = m_wsr.getCardNoEx(Port);
		if(rt>=0)
		{
			CardType[0]=m_wsr.ret_cardno_type;
			CardBytes[0]=m_wsr.ret_cardno_bytes;
			System.arraycopy(m_wsr.ret_cardno_char, 0, CardNo, 0, Math.min(m_wsr.ret_cardno_char.length, CardNo.length));
		}
		return rt;
    }

	public int ws_loadKey(int Port, byte[] key, int keyType)
	{
		return m_wsr.loadKey(Port,key,keyType);
	}

	public int ws_loadKeyE(int Port, byte[] key, int keyType)
	{
		return m_wsr.loadKeyE(Port,key,keyType);
	}

	public int ws_verifyKey(int Port, byte[] key, int keyType, int Sector)
	{
		return m_wsr.verifyKey(Port,key,keyType, Sector);
	}

	public int ws_verifyKeyE(int Port, byte[] key, int keyType, int Sector)
	{
		return m_wsr.verifyKeyE(Port,key,keyType, Sector);
	}
	
	public int 	ws_changeKey(int  Port,int Sector,byte[] NewKeyA,byte[] NewAC, byte[] NewKeyB)
	{
		return m_wsr.changeKey(Port, Sector, NewKeyA, NewAC, NewKeyB);
	}
	
	public int ws_readBlock(int Port, int Block, byte[] data)
	{
		int rt = m_wsr.readBlock(Port, Block);
		if(rt>=0) System.arraycopy(m_wsr.ret_data, 0, data, 0, Math.min(m_wsr.ret_data.length, data.length));
		return rt;
	}

	public int 	ws_readData(int Port, int Block, byte[] data, int Len)
	{
		// Len goes only to WSR; the amount copied back is still bounded by the lengths of ret_data
		// and data, not by Len.
		int rt = m_wsr.readData(Port, Block, Len);
		if(rt>=0) System.arraycopy(m_wsr.ret_data, 0, data, 0, Math.min(m_wsr.ret_data.length, data.length));
		return rt;
	}

	public int ws_readSector(int Port, int Sector, byte[] data)
	{
		int rt = m_wsr.readSector(Port, Sector);
		if(rt>=0) System.arraycopy(m_wsr.ret_data, 0, data, 0, Math.min(m_wsr.ret_data.length, data.length));
		return rt;
	}

	public int ws_writeBlock(int Port, int Block, byte[] data)
	{
		return m_wsr.writeBlock(Port, Block, data);
	}

	public int ws_writeData(int Port, int Block, byte[] Data, int Len)
	{
		return m_wsr.writeData(Port, Block, Data, Len);
	}

	public int ws_writeSector(int Port, int Sector, byte[] Data)
	{
		return m_wsr.writeSector(Port, Sector, Data);
	}

	public int	ws_readBlock_3(int Port, int Block1, int Block2, int Block3, int BlockCount, byte[] cardno, byte[] data)
	{
		// cardno is an input here, passed straight to WSR; only data is filled, from ret_data, and
		// only on success.
		int rt = m_wsr.readBlock3(Port, Block1, Block2, Block3, BlockCount, cardno);
		if(rt>=0) System.arraycopy(m_wsr.ret_data, 0, data, 0, Math.min(m_wsr.ret_data.length, data.length));
		return rt;
	}

	public int	ws_readData_3(int Port, int Block, int BlockCount, byte[] cardno, byte[] data)
	{
		int rt = m_wsr.readData3(Port, Block, BlockCount, cardno);
		if(rt>=0) System.arraycopy(m_wsr.ret_data, 0, data, 0, Math.min(m_wsr.ret_data.length, data.length));
		return rt;
	}

	public int	ws_writeBlock_3(int Port, int Block1, int Block2, int Block3, int BlockCount, byte[] cardno, byte[] data)
	{
		return m_wsr.writeBlock3(Port, Block1, Block2, Block3, BlockCount, cardno, data);
	}

	public int	ws_writeData_3(int Port, int Block, int BlockCount, byte[] cardno, byte[] data)
	{
		return m_wsr.writeData3(Port, Block, BlockCount, cardno, data);
	}

	public int ws_initValue(int Port, int Block, int Value)
	{
		return m_wsr.initValue(Port, Block, Value);
	}

	public int	ws_readValue(int Port, int Block, int[] Value)
	{
		int rt = m_wsr.readValue(Port,Block);
		if(rt>=0) Value[0]=m_wsr.ret_value;
		return rt;
	}

	public int ws_incValue(int Port, int Block, int Value)
	{
		return m_wsr.incValue(Port, Block, Value);
	}

	public int ws_decValue(int Port, int Block, int Value)
	{
		return m_wsr.decValue(Port, Block, Value);
	}

	public int ws_get_dev_usbcount(){
		return m_wsr.getDevUsbCount();
	}

	public int ws_set_dev_usbindex(int index){
		return m_wsr.setDevUsbIndex(index);
	}

	public int ws_get_dev_usbindex(){
		return m_wsr.getDevUsbIndex();
	}

	public int ws_getKeyBlock(int sector){
		return m_wsr.getKeyBlock(sector);
	}

    public int ws_getBlock(int Sector, int SectorBlock)
    {
        return m_wsr.getBlock(Sector, SectorBlock);
    }

	public void ws_strHexToChar(byte[] in, int Len, byte[] out)
	{
		// These conversions return no status, so ret_data is copied out unconditionally after the
		// call, truncated to the shorter array.
		m_wsr.strHexToChar(in, Len);
		System.arraycopy(m_wsr.ret_data, 0, out, 0, Math.min(m_wsr.ret_data.length, out.length));
	}

	public void ws_charToStrHex(byte[] in, int Len, byte[] out)
	{
		m_wsr.charToStrHex(in, Len);
		System.arraycopy(m_wsr.ret_data, 0, out, 0, Math.min(m_wsr.ret_data.length, out.length));
	}

	public void ws_getDLLInfo(double[] Version, double[] BuildDate)
	{
		// Like the hex helpers, this has no status; both outputs are always overwritten.
		m_wsr.getDLLInfo();
		Version[0]=m_wsr.ret_dll_version;
		BuildDate[0]=m_wsr.ret_dll_builddate;
	}
	
	//chars to String
	public String toStringHex(byte[] value, int len){
		String tmpstr = "";
		// Each byte becomes two uppercase hex digits with no separators, and %X prints a negative
		// byte as its unsigned value: {0x0A, (byte)0xFF} with len 2 gives "0AFF". A len above
		// value.length throws ArrayIndexOutOfBoundsException.
		for (int i=0; i<len; i++){
			tmpstr+=String.format("%02X", value[i]);
		}	
		return tmpstr;
	}

	public String toStringHex(byte[] value){
		String tmpstr = "";
		// A zero byte ends the output early, and each byte is padded with a space on both sides,
		// so {0x0A, 0x1B, 0, 0x2C} gives " 0A  1B ", with a double space between entries; an empty
		// array gives "".
		for(byte b : value){
			if(b==0) {
				return tmpstr;
			}
			tmpstr += String.format(" %02X ", b);
		}
		return tmpstr;
	}
	
	public String toStringHex(char[] value){
		String tmpstr = "";
		for(char b : value){
			if(b==0) {
				return tmpstr;
			}
			tmpstr += String.format(" %02X ", (byte)b);
		}
		return tmpstr;
	}

	public int ws_iso14443b_get_uid_2(int Port, String[] uid) {
		// uid[0] is reset first, so a failed read leaves it empty rather than holding a previous
		// value.
		uid[0] ="";
        int rt = m_wsr.iso14443bGetUID2(Port);
        if (rt >= 0){
        	// Only ret_cardno_bytes entries are formatted. Integer.toHexString gives lowercase,
        	// unpadded digits, so 0x05 becomes "5" and is padded to "05"; the result, such as
        	// "05a1ff", is lowercase, unlike the uppercase toStringHex helpers.
        	for(int i = 0; i < m_wsr.ret_cardno_bytes;i++){
				String tmpstr=Integer.toHexString(m_wsr.ret_cardno_char[i] & 0xFF);
				if(tmpstr.length()<2)
					tmpstr="0"+tmpstr;
				uid[0]+=tmpstr;
			}
        }
        return rt;
	}

	public int ws_iso14443b_get_uid(int Port, String[] uid)
    {
		uid[0] ="";
		int rt = m_wsr.iso14443bGetUID(Port);
		if (rt >= 0){
			// Same formatting as ws_iso14443b_get_uid_2, differing only in the WSR call that fills
			// ret_cardno_char and ret_cardno_bytes.
			for(int i = 0; i < m_wsr.ret_cardno_bytes;i++){
				String tmpstr=Integer.toHexString(m_wsr.ret_cardno_char[i] & 0xFF);
				if(tmpstr.length()<2)
					tmpstr="0"+tmpstr;
				uid[0]+=tmpstr;
			}
		}
        return rt;
    }


	public int ws_iso15693_setFlag(int Port, int flag_select, int flag_address, int flag_tagType)
	{
		return m_wsr.iso15693setFlag(Port, flag_select, flag_address, flag_tagType);
	}

	public int ws_iso15693_getFlag(int Port, int[] flag_select, int[] flag_address, int[] flag_tagType)
	{
		// The three flags are copied as a set on success; iso15693setFlag takes the same three
		// values in the same order.
		int rt = m_wsr.iso15693getFlag(Port);
		if(rt>=0)
		{
			flag_select[0] = m_wsr.ret_iso15693_flag_select;
			flag_address[0] = m_wsr.ret_iso15693_flag_address;
			flag_tagType[0] = m_wsr.ret_iso15693_flag_tagType;
		}
		return rt;
	}

	public int ws_iso15693_getTag(int Port, byte[] uid)
	{
		int rt = m_wsr.iso15693getTag(Port);
		// The uid buffer is filled from ret_iso15693_uid, truncated to the shorter array; the E
		// variant below also fills dsfid from a separate field.
		if(rt>=0) System.arraycopy(m_wsr.ret_iso15693_uid, 0, uid, 0, Math.min(m_wsr.ret_iso15693_uid.length, uid.length));
		return rt;
	}

	public int ws_iso15693_getTagE(int Port, byte[] uid, byte[] dsfid)
	{
		int rt = m_wsr.iso15693getTagE(Port);
		if(rt>=0)
		{
			System.arraycopy(m_wsr.ret_iso15693_uid, 0, uid, 0, Math.min(m_wsr.ret_iso15693_uid.length, uid.length));
			System.arraycopy(m_wsr.ret_iso15693_dsfid, 0, dsfid, 0, Math.min(m_wsr.ret_iso15693_dsfid.length, dsfid.length));
		}
		return rt;
	}

	public int ws_iso15693_getTags(int Port, byte[] uids)
	{
		int rt = m_wsr.iso15693getTags(Port);
		// uids receives the concatenated contents of ret_iso15693_uids as one flat byte array;
		// this wrapper does not split it per tag, so the caller must size and slice it.
		if(rt>=0) System.arraycopy(m_wsr.ret_iso15693_uids, 0, uids, 0, Math.min(m_wsr.ret_iso15693_uids.length, uids.length));
		return rt;
	}

	public int ws_iso15693_getTagsE(int Port, byte[] uids, byte[] dsfids)
	{
		int rt = m_wsr.iso15693getTagsE(Port);
		if(rt>=0)
		{
			System.arraycopy(m_wsr.ret_iso15693_uids, 0, uids, 0, Math.min(m_wsr.ret_iso15693_uids.length, uids.length));
			System.arraycopy(m_wsr.ret_iso15693_dsfids, 0, dsfids, 0, Math.min(m_wsr.ret_iso15693_dsfids.length, dsfids.length));
		}
		return rt;
	}

	public int ws_iso15693_select(int Port, byte[] uid)
	{
		return m_wsr.iso15693select(Port, uid);
	}

	public int ws_iso15693_setUID(int Port, byte[] uid)
	{
		return m_wsr.iso15693setUID(Port, uid);
	}

	public int ws_iso15693_reset(int Port)
	{
		return m_wsr.iso15693reset(Port);
	}

	public int ws_iso15693_quiet(int Port)
	{
		return m_wsr.iso15693quiet(Port);
	}

	public int ws_iso15693_getTagInfo(int Port, byte[] uid, int[] flag_memory, int[] block_count, int[] block_size)
	{
		// uid is passed to WSR as the tag to query; this wrapper writes only the three int
		// outputs.
		int rt = m_wsr.iso15693getTagInfo(Port, uid);
		if (rt >= 0)
		{
			flag_memory[0] = m_wsr.ret_iso15693_flag_memory;
			block_count[0] = m_wsr.ret_iso15693_block_count;
			block_size[0] = m_wsr.ret_iso15693_block_size;
		}
		return rt;
	}

	public int ws_iso15693_getTagInfoE(int Port, int[] flag_dsfid, int[] flag_afi, int[] flag_memory, int[] flag_producer, byte[] uid, int[] dsfid, int[] afi, int[] block_count, int[] block_size)
	{
		// Eight int outputs are filled from separate ret_iso15693_ fields on success; uid is only
		// forwarded, never written here.
		int rt = m_wsr.iso15693getTagInfoE(Port, uid);
		if(rt>=0)
		{
			flag_dsfid[0]=m_wsr.ret_iso15693_flag_dsfid;
			flag_afi[0]=m_wsr.ret_iso15693_flag_afi;
			flag_memory[0]=m_wsr.ret_iso15693_flag_memory;
			flag_producer[0]=m_wsr.ret_iso15693_flag_producer;
			dsfid[0]=m_wsr.ret_iso15693_dsfid1;
			afi[0]=m_wsr.ret_iso15693_afi1;
			block_count[0]=m_wsr.ret_iso15693_block_count;
			block_size[0]=m_wsr.ret_iso15693_block_size;
		}
		return rt;
	}


	public int ws_iso15693_readBlock_security(int Port, int block, int block_count, byte[] data)
	{
		int rt = m_wsr.iso15693readBlocksecurity(Port, block, block_count);
		// The security, E and plain block reads all copy from the same ret_iso15693_data field;
		// only the E form also returns ret_iso15693_status.
		if(rt>=0) System.arraycopy(m_wsr.ret_iso15693_data, 0, data, 0, Math.min(m_wsr.ret_iso15693_data.length, data.length));
		return rt;
	}

	public int ws_iso15693_readBlockE(int Port, int block, int block_count, byte[] data, byte[] status)
	{
		int rt = m_wsr.iso15693readBlockE(Port, block, block_count);
		if(rt>=0)
		{
			System.arraycopy(m_wsr.ret_iso15693_data, 0, data, 0, Math.min(m_wsr.ret_iso15693_data.length, data.length));
			System.arraycopy(m_wsr.ret_iso15693_status, 0, status, 0, Math.min(m_wsr.ret_iso15693_status.length, status.length));
		}
		return rt;
	}

	public int ws_iso15693_readBlock(int Port, int block, int block_count, byte[] data)
	{
		int rt = m_wsr.iso15693readBlock(Port, block, block_count);
		if(rt>=0) System.arraycopy(m_wsr.ret_iso15693_data, 0, data, 0, Math.min(m_wsr.ret_iso15693_data.length, data.length));
		return rt;
	}

	public int ws_iso15693_writeBlock(int Port, int block, int block_count, byte[] data)
	{
		return m_wsr.iso15693writeBlock(Port, block, block_count, data);
	}

	public int ws_iso15693_lockBlock(int Port, int block)
	{
		return m_wsr.iso15693lockBlock(Port, block);
	}

	public int ws_iso15693_writeDSFID(int Port, int dsfid)
	{
		return m_wsr.iso15693writeDSFID(Port, dsfid);
	}

	public int ws_iso15693_lockDSFID(int Port)
	{
		return m_wsr.iso15693lockDSFID(Port);
	}

	public int ws_iso15693_writeAFI(int Port, int afi)
	{
		return m_wsr.iso15693writeAFI(Port, afi);
	}

	public int ws_iso15693_lockAFI(int Port)
	{
		return m_wsr.iso15693lockAFI(Port);
	}


	public int ws_getJniInfo(double[] v, double[] d) {
		// Returns fixed values without calling WSR, so the result does not depend on the device or
		// on any prior call, and the status is always 1.
		v[0]=0.11;d[0]=20191008;
		return 1;
	}
	


}
