// Stand-in for Huawei HMS Push's RemoteMessage (not served): one data message whose payload is a
// JSON string.
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
