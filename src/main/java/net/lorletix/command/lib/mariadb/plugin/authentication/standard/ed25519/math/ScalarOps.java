package net.lorletix.command.lib.mariadb.plugin.authentication.standard.ed25519.math;

/**
 * Scalar operations modulo the Ed25519 group order.
 */
public interface ScalarOps {
  /**
   * Reduce a mod l, where l = 2^252 + 27742317777372353535851937790883648493. Input is 64 bytes of
   * little-endian data. Output is 32 bytes of little-endian data.
   */
  byte[] reduce(final byte[] s);

  /** (a * b) + c Inputs a,b,c must all be less than L. Output will be less than L. */
  byte[] multiplyAndAdd(final byte[] a, final byte[] b, final byte[] c);
}
