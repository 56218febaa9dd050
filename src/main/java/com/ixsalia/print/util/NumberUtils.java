package com.ixsalia.print.util;

public final class NumberUtils {

  private NumberUtils() {
  }

  /**
   * Returns value with its bits i and j (0 = lowest) exchanged.
   */
  public static int swapBits(int value, int i, int j) {
    // Only differing bits need flipping. For 0b01 with i = 0 and j = 1, the result is 0b10.
    if (((value >> i) & 1) != ((value >> j) & 1)) {
      value ^= (1 << i) | (1 << j);
    }
    return value;
  }
}
