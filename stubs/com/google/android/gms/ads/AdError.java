// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a plain ad network with no traffic.
package com.google.android.gms.ads;

public class AdError {
  private final int mCode;
  private final String mMessage;
  private final String mDomain;
  private final AdError mCause;

  public AdError(int code, String message, String domain) {
    this(code, message, domain, null);
  }

  public AdError(int code, String message, String domain, AdError cause) {
    mCode = code;
    mMessage = message;
    mDomain = domain;
    mCause = cause;
  }

  public String getMessage() {
    return mMessage;
  }

  public AdError getCause() {
    return mCause;
  }

  @Override
  public String toString() {
    return "AdError{code=" + mCode + ", message=" + mMessage + ", domain=" + mDomain + "}";
  }
}
