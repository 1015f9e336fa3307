package discovery;

/**
 * Some common contants class
 */

public class Constants {
	
	/**
	 * Static values only. Sender and receiver both default to DEFAULT_PORT and DEFAULT_SERVER_IP,
	 * so they meet only if these match. Each DEFAULT_DEVICE_HEART_BEAT ms sends
	 * DEFAULT_SEND_COUNT_FOR_ONCE packets.
	 */
	private Constants() {}
	
	/**
	 * device id
	 */
	public static final String KEY_DEVICE_ID = "device_id";
	
	/**
	 * device ip
	 */
	public static final String KEY_DEVICE_IP = "device_ip";
	
	/**
	 * device port
	 */
	public static final String KEY_DEVICE_PORT = "device_port"; 
	
	/**
	 * wifi device name
	 */
	public static final String KEY_DEVICE_NAME = "device_name";
	
	/**
	 * device capabilities
	 */
	public static final String KEY_DEVICE_CAPABILITIES = "device_capabilities";
	
	/**
	 * Msg type
	 */
	public static final String KEY_MSG_TYPE = "msg_type";
	
	/**
	 * Msg version
	 */
	public static final String KEY_MSG_VERSION = "msg_version";
	
	/**
	 * device type
	 */
	public static final String KEY_DEVICE_TYPE = "device_type";
	
	/**
	 * 默认的服务器端端口
	 */
	public static final int DEFAULT_PORT = 24801;
	
	/**
	 * 默认的IP地址
	 */
	public static final String DEFAULT_SERVER_IP = "224.0.0.0";
	/**
	 * 默认的服务器接收消息板体大小
	 */
	public static final int DEFAULT_RECEIVE_PACKET_SIZE = 512;
	
	/**
	 * 默认的3s剔除一次devicelist中没更新的设备
	 */
	public static final int DEFAULT_REMOVE_DEVICE_TIME_OUT = 3000;
	
	/**
	 * 默认的服务器端口
	 */
	public static final int DEFAULT_SERVER_PORT = 24801;
	
	/**
	 * UDP发送间隔时间
	 */
	public static final int DEFAULT_DEVICE_HEART_BEAT = 2000;
	
	
	/**
	 * 默认发送次数
	 */
	public static final int DEFAULT_SEND_COUNT_FOR_ONCE = 5;
	
	public static final int DEFAULT_CLIENT_PORT = 24803;

}
