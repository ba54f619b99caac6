/*
 * Returns the messenger held by the core obtained from Apptimize.getCore(). When that messenger is
 * null, an error is logged under the service tag and null is still returned, so callers must
 * handle a null result.
 */
package com.apptimize;

import android.os.Messenger;

class MessengerTask extends SafeTask<Messenger> {
  private final static String nullMessengerMessage = decode("");

  // Reverses the XOR encoding of a string literal.
  private static String decode(String encoded) {
    char[] c = encoded.toCharArray();
    for (int i = 0; i < c.length; i++) {
      int mask;
      switch (i % 5) {
        // The mask repeats every five characters; for example, index 5 gives 5 % 5 = 0, so that
        // character is XORed with 126.
        case 0: mask = 126; break;
        case 1: mask = 72; break;
        case 2: mask = 2; break;
        case 3: mask = 37; break;
        default: mask = 69; break;
      }
      c[i] = (char) (c[i] ^ mask);
    }
    return new String(c).intern();
  }

  final ApptimizeService service;

  MessengerTask(ApptimizeService service) {
    this.service = service;
  }

  @Override
  public Messenger compute() {
    Messenger messenger = Apptimize.getCore().getMessenger();
    // A missing messenger is only logged, not thrown.
    if (messenger == null) {
      SdkLog.error(ApptimizeService.TAG, nullMessengerMessage);
    }
    return messenger;
  }
}
