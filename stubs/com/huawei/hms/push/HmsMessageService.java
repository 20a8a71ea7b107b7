// Stand-in for Huawei HMS Push's message service (com.huawei.hms.push, not served): a plain
// Service that HMS would call with each data message. Nothing delivers messages here; tests call
// onMessageReceived directly.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
