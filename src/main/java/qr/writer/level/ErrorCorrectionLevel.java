/*
 * Four error-correction levels, each carrying a fixed integer that getBits returns.
 */
package qr.writer.level;

public enum ErrorCorrectionLevel {
  L(1),
  M(0),
  Q(3),
  H(2);

  private final int bits;

  private ErrorCorrectionLevel(int bits) {
    this.bits = bits;
  }

  public int getBits() {
    return this.bits;
  }
}
