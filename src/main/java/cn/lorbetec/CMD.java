/*
 * Runs commands through su by writing them to its standard input, and returns su's exit code, or
 * -1 if starting or waiting fails. Root access, or a chmod 666 of a port, counts only on 0.
 */
package cn.lorbetec;

import java.io.DataOutputStream;

public class CMD {

	public static boolean haveRoot(){ // 能否获得root权限
		return execRoot("exit\n") == 0;
	}

	public static boolean execRootPort(String port){ // 以root权限使串口设备可读写
		return execRoot("chmod 666 " + port + "\nexit\n") == 0;
	}

	private static int execRoot(String cmd){ // 通过su执行命令，返回其退出码
		try {
			Process process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(cmd);
			os.flush();
			os.close();
			return process.waitFor();
		} catch (Exception e) {
			return -1;
		}
	}
}
