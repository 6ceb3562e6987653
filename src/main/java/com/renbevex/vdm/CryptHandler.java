package com.renbevex.vdm;

/**
 * This interface contains a pair of encrypt/decrypt funcions
 * which are used to encrypt/decrypt the message before/after it's been
 * stored to/loaded from the file system
 *
 */
public interface CryptHandler {
/**
  * Function returns the encrypted buffer
  * @param buffer Data buffer that should be encrypted
  * @param isLargeBuffer When set to true, the function expects the returned
  *                      buffer to be prepended with length header.
  */
    byte[] encrypt(byte[] buffer, boolean isLargeBuffer);

/**
  * Function returns the decrypted data
  * @param encryptedBuffer Data buffer that should be decrypted
  * @param isLargeBuffer When set to true, the function is responsible
  *                      for checking the buffer's integrity using the length
  *                      attached to the beginning of the buffer.
  */
    byte[] decrypt(byte[] encryptedBuffer, boolean isLargeBuffer);
}
