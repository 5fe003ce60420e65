/*
 * Static helpers that convert between bytes and hex or char-code strings, turn service-type,
 * permission and property codes into names through fixed tables, and handle small Android tasks:
 * dp to pixel conversion, the app's external files path and a battery-range check. The name
 * lookups split a code with no table entry into its set bits and join the name of each bit.
 */
package jaldano.femto.com.rtsp;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Utils {

	/**
	 * Returns the characters at indexes 8 and 9, which is the fifth byte of a hex string:
	 * "aabbccddee" gives "ee". Null or empty gives "", and a string shorter than 10 characters
	 * throws StringIndexOutOfBoundsException.
	 */
	public static String subTow(String hex5c03) {

		if (!TextUtils.isEmpty(hex5c03)) {

			return hex5c03.substring(8, 10);
		} else {
			Log.e("返回码", "--空");

			return "";

		}
	}

	private static final char[] HEX_CHAR = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };


	/**
	 * The byte is promoted to int with sign extension, so the mask after >>> 4 keeps only its high
	 * nibble: -1 (0xFF) becomes "ff". The output is lowercase, an empty array gives "", and null
	 * throws.
	 */
	public static String bytesToHexFun(byte[] bytes) {
		char[] buf = new char[bytes.length * 2];
		int index = 0;
		for (byte b : bytes) { // 利用位运算进行转换
			buf[index++] = HEX_CHAR[b >>> 4 & 0xf];
			buf[index++] = HEX_CHAR[b & 0xf];
		}

		return new String(buf);
	}

	/**
	 * Takes two characters at a time through Integer.parseInt with radix 16, so either case works:
	 * "0aff" gives {10, -1}. An odd final character is ignored ("0a1" gives {10}), a non-hex pair
	 * throws NumberFormatException, and null or blank gives an empty array.
	 */
	public static byte[] toBytes(String str) {
		if (str == null || str.trim().equals("")) {
			return new byte[0];
		}

		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < str.length() / 2; i++) {
			String subStr = str.substring(i * 2, i * 2 + 2);
			bytes[i] = (byte) Integer.parseInt(subStr, 16);
		}

		return bytes;
	}



	/**
	 * Joins each UTF-16 char's numeric code with commas, with no trailing comma: "AB" gives
	 * "65,66". An empty string gives "", and null throws.
	 */
	public static String stringToAscii(String value) {
		StringBuffer sbu = new StringBuffer();
		char[] chars = value.toCharArray(); // 将字符串转为字符数组
		int i = 0;
		for (i = 0; i < chars.length; i++) {
			if (i != chars.length - 1) {
				sbu.append((int) chars[i]).append(",");
			} else {
				sbu.append((int) chars[i]);
			}
		}
		return sbu.toString();
	}





	/**
	 * hex字符串转byte数组
	 *
	 * @param hexString
	 *            hex字符串
	 * @return byte数组
	 */
	public static byte[] hexToBytes(String hexString) {

		int hexStringLength = hexString.length();

		String s = hexString.toUpperCase();

		byte[] d = null;

		if (hexStringLength % 2 != 0 || hexStringLength == 0) {

			return null; // 如果hex字符串长度为单数，或者hex字符串为0，则返回null

		} else {

			d = new byte[hexStringLength / 2];

		}

		int pos = 0;

		char[] hex2char = s.toCharArray();

		for (int i = 0; i < d.length; i++) {

			pos = i * 2;

			int h = 0;

			int l = 0;

			if (hex2char[pos] >= 0x30 && hex2char[pos] <= 0x39) {

				h = hex2char[pos] - 0x30;

			} else if (hex2char[pos] >= 0x41 && hex2char[pos] <= 0x46) {

				h = hex2char[pos] - 0x41 + 10;

			} else {

				return null; // 超出范围直接返回null

			}

			// The high nibble is shifted into place: "1F" gives h = 1 << 4 = 16 and l = 15, so the
			// byte is 31.
			h = h << 4;

			if (hex2char[pos + 1] >= 0x30 && hex2char[pos + 1] <= 0x39) {

				l = hex2char[pos + 1] - 0x30;

			} else if (hex2char[pos + 1] >= 0x41 && hex2char[pos + 1] <= 0x46) {

				l = hex2char[pos + 1] - 0x41 + 10;

			} else {

				return null; // 超出范围直接返回null

			}

			// h + l is at most 255, which the cast wraps to a negative byte: "FF" gives -1.
			d[i] = (byte) (h + l);

		}

		return d;

	}

	private static HashMap<Integer, String> serviceTypes = new HashMap<Integer, String>();
	private static HashMap<Integer, String> charPermissions = new HashMap<Integer, String>();
	private static HashMap<Integer, String> charProperties = new HashMap<Integer, String>();
	private static HashMap<Integer, String> descPermissions = new HashMap<Integer, String>();
	static {
		serviceTypes.put(0, "PRIMARY");
		serviceTypes.put(1, "SECONDARY");

		charPermissions.put(0, "UNKNOW");
		charPermissions.put(1, "READ");
		charPermissions.put(2, "READ_ENCRYPTED");
		charPermissions.put(4, "READ_ENCRYPTED_MITM");
		charPermissions.put(16, "WRITE");
		charPermissions.put(32, "WRITE_ENCRYPTED");
		charPermissions.put(64, "WRITE_ENCRYPTED_MITM");
		charPermissions.put(128, "WRITE_SIGNED");
		charPermissions.put(256, "WRITE_SIGNED_MITM");

		charProperties.put(0x00000001, "BROADCAST");
		charProperties.put(0x00000080, "EXTENDED_PROPS");
		charProperties.put(0x00000020, "INDICATE");
		charProperties.put(0x00000010, "NOTIFY");
		charProperties.put(0x00000002, "READ");
		charProperties.put(0x00000040, "SIGNED_WRITE");
		charProperties.put(0x00000008, "WRITE");
		charProperties.put(0x00000004, "WRITE_NO_RESPONSE");

		descPermissions.put(0, "UNKNOW");
		descPermissions.put(1, "READ");
		descPermissions.put(2, "READ_ENCRYPTED");
		descPermissions.put(4, "READ_ENCRYPTED_MITM");
		descPermissions.put(16, "WRITE");
		descPermissions.put(32, "WRITE_ENCRYPTED");
		descPermissions.put(64, "WRITE_ENCRYPTED_MITM");
		descPermissions.put(128, "WRITE_SIGNED");
		descPermissions.put(256, "WRITE_SIGNED_MITM");
	}

	/**
	 * A direct lookup with no bit splitting, so any type other than 0 or 1 gives null.
	 */
	public static String getServiceType(int type) {
		return serviceTypes.get(type);
	}

	public static String getCharPermission(int permission) {
		return getHashMapValue(charPermissions, permission);
	}

	public static String getCharPropertie(int property) {
		return getHashMapValue(charProperties, property);

	}

	public static String getDescPermission(int permission) {
		return getHashMapValue(descPermissions, permission);

	}

	/**
	 * An exact entry wins. Otherwise the key is split into its set bits, and each bit's name is
	 * added followed by "|". For charProperties, 18 (0x12) gives "READ|NOTIFY|". A bit with no
	 * name adds "null|", and a key with no bits and no entry gives "".
	 */
	private static String getHashMapValue(HashMap<Integer, String> hashMap,
			int key) {
		String value = hashMap.get(key);
		if (TextUtils.isEmpty(value)) {
			List<Integer> keys = getElement(key);
			value = "";
			for (int i = 0; i < keys.size(); i++) {
				int element = keys.get(i);
				value += hashMap.get(element) + "|";
			}
		}
		return value;
	}

	private static List<Integer> getElement(int integer) {
		List<Integer> elements = new ArrayList<Integer>();
		for (int i = 0; i < 32; i++) {
			int element = (integer & (1 << i));
			// 1 << 31 is negative, so bit 31 never passes this test and is left out of the list.
			if (element > 0) {
				elements.add(element);
			}
		}
		return elements;
	}

	/**
	 * Unlike bytesToHexFun, null or empty input gives null here. Values below 0x10 get a leading
	 * zero, so 5 becomes "05".
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	public static int dp2px(Context ctx, float dp){
		final float scale = ctx.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds non-negative results to the nearest pixel: 3 dp at
		// density 1.5 is 4.5 + 0.5, which gives 5.
		return (int)(dp * scale + 0.5f);
	}

	public static String getSDPath(Context context){
		String sdDir = "";
		boolean sdCardExist = Environment.getExternalStorageState().
				equals(Environment.MEDIA_MOUNTED);//判断sd卡是否存在
		if(sdCardExist)
		{
			sdDir = Environment.getExternalStorageDirectory().toString();//获取根目录
			// Replaces the storage-root value just read, so the result is the app's own external
			// files directory.
			sdDir = context.getExternalFilesDir(null).getPath();
		}
		// A path gets a trailing "/" so callers can append a file name; when storage is not
		// mounted, the result is "".
		return sdDir.isEmpty() ? sdDir : sdDir + "/";
	}

	public static boolean isBattery(int per){
		// True only for 1 to 98: 0, 99, 100 and anything outside that range give false.
		if(per > 0 && per < 99){
			return true;
		}
		return false;
	}


}
