/*
 * Gson model for a response that carries a single app id, read from the "app_id" JSON field.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppInfo implements Serializable{

    @SerializedName("app_id")
    @Expose
    private String appId;

    public String getAppId() {
        return appId;
    }

}
