// Stand-in for the Facebook SDK's login helper: a plain sign-in that never signs anybody in. It
// hands the result it gets back to the caller of the login activity and closes it.
package unnamed;

import android.app.Activity;
import android.content.Intent;

public class LoginHelper implements LoginResultHandler {
    private final Activity activity;

    public LoginHelper(Activity activity, byte flags) {
        this.activity = activity;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        activity.setResult(resultCode, data);
        activity.finish();
    }
}
