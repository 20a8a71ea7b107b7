package com.facebook.android;

import android.app.Activity;
import android.content.Intent;

import unnamed.LoginHelper;
import unnamed.LoginResultHandler;

/**
 * Passes this activity to LoginHelper with a byte flag of 0; the helper handles the sign-in result.
 */
public class Login extends Activity {

  private final LoginHelper helper;

  public Login()  {
    helper = new LoginHelper(this, (byte)0);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    ((LoginResultHandler) helper).handleActivityResult(requestCode, resultCode, data);
  }
}
