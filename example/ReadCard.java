/*
 * Opens port 1 on the device node named by the first argument, prints the reader model and card
 * number, then authenticates sector 1, writes the second argument into that sector's first block
 * and prints what reads back.
 */
import cn.lorbetec.CWMR;

/**
 * Reads a card through the reader on a port's device node, writes a block of sector 1 and reads it back.
 * Run: mvn -B -q compile exec:exec -Dnode=NODE -Dtext=TEXT
 */
public class ReadCard {

	public static void main(String[] args) {
		CWMR reader = new CWMR();
		int port = 1;
		String[] model = new String[1], cardno = new String[1];
		int[] cputype = new int[1];
		double[] version = new double[1];
		byte[] keyA = {-1, -1, -1, -1, -1, -1}, block = new byte[16], data = new byte[2048], text = args[1].getBytes();
		// Text longer than 16 bytes is cut off. Shorter text leaves zero padding, which trim
		// strips when the block is printed.
		System.arraycopy(text, 0, block, 0, Math.min(text.length, block.length));

		check("ws_openPortE", reader.ws_openPortE(port, args[0]));
		check("ws_callDeviceE", reader.ws_callDeviceE(port, model, cputype, version));
		System.out.println("reader: " + model[0].trim() + " " + version[0]);
		check("ws_getCardNo_Hex", reader.ws_getCardNo_Hex(port, cardno));
		System.out.println("card: " + cardno[0].trim());
		check("ws_verifyKey", reader.ws_verifyKey(port, keyA, 0, 1));
		int b = reader.ws_getBlock(1, 0);
		check("ws_writeBlock", reader.ws_writeBlock(port, b, block));
		check("ws_readBlock", reader.ws_readBlock(port, b, data));
		System.out.println("block " + b + ": " + new String(data, 0, 16).trim());
		check("ws_closePort", reader.ws_closePort(port));
	}

	/**
	 * Any negative return counts as failure and exits with status 1, so no later call runs, not
	 * even the port close.
	 */
	private static void check(String call, int rt) {
		if (rt < 0) {
			System.out.println(call + " failed: " + rt);
			System.exit(1);
		}
	}
}
