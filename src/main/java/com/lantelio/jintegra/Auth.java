package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Authentication of a client connection. Instances are keys of the connection handler table,
 * so each subclass gives value equals/hashCode.
 */
public abstract class Auth {

  /**
   * No credentials give NullAuth. With credentials, native mode uses the native library when it
   * loads (it authenticates as the logged-on user), otherwise NTLM in pure Java.
   */
  static Auth getAuth(AuthInfo authInfo) {
    if (authInfo == null) {
      return new NullAuth();
    }
    // initalise is only tried in native mode; when the library fails to load, PureAuth is used
    // with the given credentials.
    if (Dispatch.isNativeMode() && NativeAuth.initalise()) {
      return new NativeAuth();
    }
    return new PureAuth(authInfo);
  }

  /**
   * The impersonation level sent as clientImpLevel when activating.
   */
  int getImpLevel() {
    // The base value is AuthInfo.DEFAULT_IMP_LEVEL, identify.
    return AuthInfo.DEFAULT_IMP_LEVEL;
  }

  abstract void readChallengeMessage(NDRInputStream in) throws IOException;

  abstract void writeAuthenticateMessage(NDROutputStream out) throws IOException;

  abstract void writeNegociateMessage(NDROutputStream out) throws IOException;
}
