/*
 * Pairs a multicast receiver and sender on the default group and port; sendMulticast serializes a
 * DeviceInfo and hands it, with a fresh token, to the repeating sender.
 */
package discovery;

public class DiscoveryUtils {
	public BaseReceiver mReceiver;
	public BaseSender mSender;

	
	public DiscoveryUtils(BaseReceiver.BaseReceiveListener aListener)
	{
		mReceiver=new BaseReceiver(aListener);
		// The sender's thread starts here; the receiver starts only in startReceiver.
		mSender=new BaseSender();
	}
	

	public void startReceiver() {
		mReceiver.start();
	}
	
	public void sendMulticast(DeviceInfo aDevInfo)
	{
		mSender.sendMessage(aDevInfo.toArray(), BaseSender.generateToken());
	}

	/**
	 * 停止发送端和接收端
	 */
	public void Stop() {
		if(mSender!=null)
		{
			mSender.stop();
		}
		if(mReceiver!=null)
		{
			mReceiver.stop();
		}
	}
	
	public interface DiscoveryObserver
	{
		public void onDiscoveryDevInfo(DeviceInfo aInfo);
	}
}
