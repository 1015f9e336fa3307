package discovery;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conversions between dotted IPv4 text and its 4 bytes, and this device's own address.
 */
public class IPv4Util {
	private static final Pattern IPV4 = Pattern.compile(
			"^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");

	/**
	 * This device's IPv4 address on its Wi-Fi connection, dotted ("0.0.0.0" when it has none).
	 */
	public static String getIp(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		// WifiInfo keeps the address as an int with the first byte lowest.
		int ip = wifiManager.getConnectionInfo().getIpAddress();
		return bytesToIp(new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
	}

	public static String bytesToIp(byte[] bytes) {
		return (bytes[0] & 0xff) + "." + (bytes[1] & 0xff) + "." + (bytes[2] & 0xff) + "."
				+ (bytes[3] & 0xff);
	}

	/**
	 * "a.b.c.d", each part 0 to 255, to its 4 bytes. Anything else throws IllegalArgumentException.
	 */
	public static byte[] ipToBytesByReg(String ip) {
		Matcher matcher = ip == null ? null : IPV4.matcher(ip);
		if (matcher == null || !matcher.matches()) {
			throw new IllegalArgumentException("not an IPv4 address: " + ip);
		}
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			int part = Integer.parseInt(matcher.group(i + 1));
			if (part > 255) {
				throw new IllegalArgumentException("not an IPv4 address: " + ip);
			}
			bytes[i] = (byte) part;
		}
		return bytes;
	}
}
