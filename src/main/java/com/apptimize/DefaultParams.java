/*
 * A string map filled at construction by putting three decoded keys, each mapped to
 * Defaults.VALUE.
 */
package com.apptimize;

import java.util.HashMap;

final class DefaultParams extends HashMap<String, String> {
  /**
   * The key names are decoded once, when the class loads.
   */
  private final static String[] keys = { decode(""), decode(""), decode("") };

  // Reverses the XOR encoding of a string literal.
  private static String decode(String encoded) {
    char[] c = encoded.toCharArray();
    for (int i = 0; i < c.length; i++) {
      int mask;
      // The mask repeats every five characters; for example, index 7 gives 7 % 5 = 2, so that
      // character is XORed with 41.
      switch (i % 5) {
        case 0: mask = 40; break;
        case 1: mask = 14; break;
        case 2: mask = 41; break;
        case 3: mask = 26; break;
        default: mask = 122; break;
      }
      c[i] = (char) (c[i] ^ mask);
    }
    // Interning makes equal decoded strings share one instance.
    return new String(c).intern();
  }

  DefaultParams() {
    this.put(keys[1], Defaults.VALUE);
    this.put(keys[2], Defaults.VALUE);
    this.put(keys[0], Defaults.VALUE);
  }
}
