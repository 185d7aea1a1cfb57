/*
 * Stand-in for the SM4 (SMS4) library the app was built with (not available here): the phone number
 * is SM4-encrypted before it is posted. The work is handed to BouncyCastle's SM4 engine: ECB, PKCS7
 * padding, a fixed 16-byte key, UTF-8 text, hex output. The backend stand-in decrypts with the same class.
 */
package gaf.mobile.util.crypto;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

public class SMS4 {
	/** 固定密钥 (16 字节) */
	private static final byte[] KEY = "lf-sms4-key-2015".getBytes(StandardCharsets.US_ASCII);

	/** SM4 加密, 返回十六进制字符串 */
	public static String encrypt(String plain) {
		return Hex.toHexString(run(true, plain.getBytes(StandardCharsets.UTF_8)));
	}

	/** SM4 解密十六进制密文 */
	public static String decrypt(String hex) {
		return new String(run(false, Hex.decode(hex)), StandardCharsets.UTF_8);
	}

	private static byte[] run(boolean encrypt, byte[] in) {
		BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
		cipher.init(encrypt, new KeyParameter(KEY));
		byte[] out = new byte[cipher.getOutputSize(in.length)];
		int n = cipher.processBytes(in, 0, in.length, out, 0);
		try {
			n += cipher.doFinal(out, n);
		} catch (Exception e) {
			throw new IllegalArgumentException("SM4: " + e.getMessage(), e);
		}
		byte[] result = new byte[n];
		System.arraycopy(out, 0, result, 0, n);
		return result;
	}
}
