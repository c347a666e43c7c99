/* Stand-in for the card terminal SDK's string helper (see JTNetPosManager): terminal messages are EUC-KR. */
package net.jt.pos.utils;

import java.nio.charset.Charset;

public class StringUtil {

	public static final Charset CHARSET = Charset.forName("EUC-KR");

	public static String byteArrayToString(byte[] data) {
		return new String(data, CHARSET);
	}
}
