/*
 * Background service driven by broadcasts on the action "action222". An int extra "name" of 75
 * starts a login to the command server, and 76 sends an open-door request for the "deviceid"
 * extra. Login uses the application's shared command TCPClient. mHandler receives numeric status
 * codes: 0 prompts sending the stored credentials, 2 marks login success and 3 marks failure.
 * onHandle turns server replies into those codes. After a successful login the service queries the
 * device list and starts the companion service. It registers as a receive observer on the shared
 * client and removes itself in onDestroy.
 */
package cn.com.quarolin.videolock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.camera.smartring.SmartRingApplication;
import com.camera.smartring.constant.HandlerConstant;
import com.camera.smartring.protocol.DataProtocol;
import com.camera.smartring.protocol.DataResponse;
import com.camera.smartring.service.SmartRingService;
import com.camera.smartring.utils.SharedPreferencesUtil;
import com.camera.smartring.utils.TCPClient;
import com.camera.smartring.utils.Tools;

import cn.com.quarolin.efangpartner.Manifest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ServerVideolock extends Service implements TCPClient.MReceiveObserver {
    /**
     * Set in onCreate and cleared in onDestroy. login uses it as the Context for the network
     * check.
     */
    public static ServerVideolock instance=null;
    /**
     * Created again by every login call, replacing the earlier handler. onHandle and the worker
     * threads post status codes to it.
     */
    public Handler mHandler;

    private BroadcastReceiver receiver;
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("tlog","onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance=this;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing "name" extra defaults to 0, which matches neither branch, so the
                // broadcast is ignored.
                int num = intent.getIntExtra("name",0);
                Log.e("====================getIntExtra: ","num:"+num);
                if (num==75) {
                    login();
                    Log.e("====================login end: ","num:"+num);
                }
                if (num==76) {
                    Log.e("====================opendoor start: ","num:"+num);
                    String deviceidString = intent.getStringExtra("deviceid");
                    openDoor(deviceidString);
                    Log.e("====================opendoor start: ","deviceid:"+deviceidString);
                }
            }
        };
        //注册广播
        registerReceiver(receiver, new IntentFilter("action222"), Manifest.permission.JPUSH_MESSAGE, null);
    }
    public void login()
    {
        int kictout = 0;
        Log.e("====================kictout","kictout:" +kictout);

        // The Handler binds to the looper of the thread calling login, which is the main thread
        // when the broadcast receiver calls it. That is why each network send below runs on its
        // own new Thread.
        mHandler = new Handler(
                new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // Every message that arrives, whatever its code, clears the in-progress
                        // flag checked before connecting.
                        isLogining = false;
                        if (msg.what==0)
                        {
                            // Credentials come from shared preferences. An empty user name skips
                            // sending the login.
                            final String nUserName = SharedPreferencesUtil.getString(ServerVideolock.this,"username");
                            final String nPwd = SharedPreferencesUtil.getString(ServerVideolock.this,"pwd");
                            Log.e("ServerVideolock","333################login startnUserName: " + nUserName);

                            if (!nUserName.equals(""))
                            {
                                final String nLoginStr = DataProtocol.MakeLoginRequest(nUserName,nPwd);
                                new Thread() {
                                    @Override
                                    public void run() {
                                        Log.e("ServerVideolock","111################login start\n");
                                        if (SmartRingApplication.getInstance().mCmdClient==null)
                                            Log.e("ServerVideolock","222################login start\n");
                                        // Registers as observer before sending, so the login reply
                                        // reaches onHandle.
                                        SmartRingApplication.getInstance().mCmdClient.AddReceiveObserver(ServerVideolock.this);
                                        try {
                                            Log.e("ServerVideolock","333################login start\n");
                                            SmartRingApplication.getInstance().mCmdClient.send(nLoginStr.getBytes());

                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            // A failed send is reported as code 3, the same code
                                            // as a rejected login.
                                            mHandler.sendEmptyMessage(0x03);
                                        }
                                    }
                                }.start();
                            }
                        }
                        else if (msg.what==1)//连接服务器失败
                        {
                        }
                        else if (msg.what==2)//登陆成功
                        {
                            Log.e("ServerVideolock","login success\n");
                            // Caches the shared client and registers on it again after login, so
                            // later replies such as the device list reach onHandle.
                            if (SmartRingApplication.getInstance().mCmdClient!=null) {
                                mCmdClient = SmartRingApplication.getInstance().mCmdClient;
                                SmartRingApplication.getInstance().mCmdClient.AddReceiveObserver(ServerVideolock.this);
                            }

                            if(mCmdClient!=SmartRingApplication.getInstance().mCmdClient)
                            {
                                SmartRingApplication.getInstance().mCmdClient.AddReceiveObserver(ServerVideolock.this);
                                mCmdClient = SmartRingApplication.getInstance().mCmdClient;
                            }
                            new Thread()
                            {
                                @Override
                                public void run() {
                                    // The device-list request is built and sent on a worker
                                    // thread, and its reply comes back to onHandle as request 151.
                                    String nDevicelistStr = DataProtocol.DeviceListQuery();
                                    try
                                    {
                                        // Read once: kickout or a network change may clear the field meanwhile.
                                        TCPClient nClient = SmartRingApplication.getInstance().mCmdClient;
                                        if (nClient!=null)
                                            nClient.send(nDevicelistStr.getBytes());
                                    } catch (IOException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                            // The companion service starts only after login success, tagged with
                            // "from" = "activity".
                            Intent intent = new Intent(ServerVideolock.this, SmartRingService.class);
                            intent.putExtra("from","activity");
                            startService(intent);

                        }
                        else if (msg.what==3)//登陆失败
                        {
                        }
                        else if (msg.what == 71)//连接不上WiFi或者路由器
                        {
                        }

                        // DEVICE_QUERY_HAS_DATA (device list with body) falls to default and is
                        // only logged.
                        switch (msg.what)
                        {
                            case HandlerConstant.DEVICE_QUERY_NO_DATA:
                            {
                                Log.e("device","111################DEVICE_QUERY_NO_DATA end\n");
                            } break;

                            default:
                                break;
                        }
                        Log.e("handleMessage", "========================" + msg.what );
                        // Returning false lets Handler.handleMessage run as well, which does
                        // nothing for a plain Handler.
                        return false;
                    }
                });
        // Connects only when no login is marked in progress.
        if (!isLogining)
        {
            // With no network, code 71 is posted, and the callback only logs it.
            if (Tools.isNetworkConnected(instance))//是否连接上路由器或者wifi
            {
                String nServerIp = "";

                try {
                    // If resolution fails, nServerIp stays empty and is still passed to
                    // connectServer.
                    nServerIp = InetAddress.getByName("server.example").getHostAddress();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }

                // Passes mHandler to connectServer. Its callback above sends the login on code 0
                // and treats code 1 as a failed server connection.
                SmartRingApplication.getInstance().connectServer(mHandler, nServerIp);
            }
            else
                mHandler.sendEmptyMessage(71);
        }

    }
    public void openDoor(String deviceid)
    {
        // Sent on a worker thread, since socket I/O on the main thread throws
        // NetworkOnMainThreadException. Any exception, including a null client, is caught and only
        // printed.
        final String nOpenCmd = DataProtocol.OpenDoorRequest(deviceid);

        new Thread() {
            @Override
            public void run() {
                try
                {
                    // Any exception here, including a missing client, is printed and not reported
                    // through mHandler.
                    SmartRingApplication.getInstance().mCmdClient.send(nOpenCmd.getBytes());
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing instance and unregistering the receiver stop further broadcasts from reaching
        // this destroyed service.
        instance = null;
        unregisterReceiver(receiver);
        // Removes this service from the shared client, so replies no longer reach its onHandle.
        if (SmartRingApplication.getInstance().mCmdClient != null)
            SmartRingApplication.getInstance().mCmdClient.RemoveReceiveObserver(this);
    }

    /**
     * Cleared by the handler callback on every message it handles.
     */
    private boolean isLogining =false;
    /**
     * The shared client this service last registered on. After login success it is compared with
     * the application's current client.
     */
    private TCPClient mCmdClient = null;
    @Override
    public void onHandle(DataResponse aResponse) {
        // Null responses are ignored, as are responses flagged as cancel-call, kickout or call.
        if (aResponse==null || aResponse.isCancelCall || aResponse.kickout || aResponse.mIsCall) {
            return;}
        Log.e("ServerVideolock", "mResonseReq:" + aResponse.mResonseReq + "\r\n" + aResponse.mValues.getAsString("ResponseHead"));
        // Only a "RTSP/1.0 200 OK" head, in any letter case, counts as success. Any other head, or
        // none at all, posts 3.
        if ("RTSP/1.0 200 OK".equalsIgnoreCase(aResponse.mValues.getAsString("ResponseHead"))) {
            // With a 200 head, request numbers other than 1 and 151 post nothing.
            if (aResponse.mResonseReq == 1)//登录反馈
            {
                mHandler.sendEmptyMessage(0x02);
            } else if (aResponse.mResonseReq == 151)//DEVICEListQuery
            {
                // A missing body posts DEVICE_QUERY_NO_DATA instead of DEVICE_QUERY_HAS_DATA.
                String body = aResponse.mValues.getAsString("RtspBody");
                if(body!=null) {
                    // The body is carried to the handler as msg.obj.
                    mHandler.sendMessage(mHandler.obtainMessage(HandlerConstant.DEVICE_QUERY_HAS_DATA, body));
                }else {
                    mHandler.sendEmptyMessage(HandlerConstant.DEVICE_QUERY_NO_DATA);
                }

            }
        }
        else {
            mHandler.sendEmptyMessage(0x03);
        }
    }
}
