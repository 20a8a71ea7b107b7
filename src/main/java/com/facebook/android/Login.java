package com.facebook.android;

import android.app.Activity;
import android.content.Intent;

import unnamed.LoginHelper;
import unnamed.LoginResultHandler;

/**
 * Passes this activity to LoginHelper with a byte flag of 0; the helper instance is not kept.
 */
public class Login extends Activity {

  public Login()  {
    new LoginHelper(this, (byte)0);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    ((LoginResultHandler) null).handleActivityResult(requestCode, resultCode, data);
  }
}
