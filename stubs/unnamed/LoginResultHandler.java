// Stand-in for the Facebook SDK's login result handler (the SDK is not used here).
package unnamed;

import android.content.Intent;

public interface LoginResultHandler {
    void handleActivityResult(int requestCode, int resultCode, Intent data);
}
