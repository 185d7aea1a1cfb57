package com.mobile.liangfang.util;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES(DESede/ECB/PKCS5Padding)加密, 结果为大写十六进制串(可直接放进URL参数)
 */
public class ThreeDES {
	private static final String ALGORITHM = "DESede";

	/**
	 * @param keybyte 密钥: 取前24字节; 16字节时按K1K2K1补足, 其余不足24字节的以0补足
	 * @param src 明文(UTF-8)
	 * @return 密文的十六进制串, 出错返回null
	 */
	public static String encryptMode(byte[] keybyte, String src) {
		try {
			byte[] key = new byte[24];
			System.arraycopy(keybyte, 0, key, 0, Math.min(24, keybyte.length));
			if (keybyte.length == 16) {
				System.arraycopy(keybyte, 0, key, 16, 8);
			}
			Cipher c = Cipher.getInstance(ALGORITHM + "/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, ALGORITHM));
			byte[] out = c.doFinal(src.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : out) {
				sb.append(String.format(Locale.US, "%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
