package com.google.snippet.telecom;

/** Declares static fields for the resource IDs. */
public final class R {
  public static final class id {
    public static final int myTextView = 0x7f010000;
  }

  public static final class layout {
    public static final int activity_call_screen = 0x7f020000;
  }

  public static final class raw {
    public static final int telecom_test_call_audio = 0x7f030000;
  }

  public static final class string {
    public static final int ongoing_call_message = 0x7f040000;
  }
}
