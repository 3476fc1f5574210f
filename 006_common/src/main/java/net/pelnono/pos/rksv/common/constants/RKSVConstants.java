package net.pelnono.pos.rksv.common.constants;

public class RKSVConstants {

  /** Name of the smartcard used, when the real smartcard can't be accessed. */
  public final static String DAMAGED_SMARTCARD_NAME = "damaged";

  public final static short ALGORITHM_SUITE_VERSION = 1;

  /* Parameters for chaining */
  public final static String HASH_ALGORITHM_FOR_CHAINING = "SHA-256";
  public final static int NUMBER_OF_BYTES_FOR_CHAINING = 8;

  /* Parameters for turnover counter encryption */
  public final static int NUMBER_OF_BYTES_FOR_INITIALISING_TURNOVER_ENCRYPTION = 16;
  public final static int NUMBER_OF_BYTES_FOR_ENCRYPTION_KEY_CHECKSUM = 3;
  // The length of the encrypted turnoverCounter is calculated like a standard
  // long value. Therefore we do not need to bother about the fact, that positive
  // values of this long only require 56bits. But we have to add 8 bits, if the
  // first 8bit value is exactly one. So, only if the remainder of the division of
  // the actual long number grows bigger than
  // 10000000_00000000_00000000_00000000 0000000_00000000_00000000_00000000 (base
  // 2), which is 128 (base 10) times 2^56, we have to add this additional byte.
  public final static int TURNOVER_COUNTER_LENGTH_IN_BYTES = 7; // 7 bytes must
                                                                // be enough. See
                                                                // note above
                                                                // for
                                                                // explanation.

  public final static String ALGORITHM_FOR_TURNOVER_ENCRYPTION = "AES/CTR/NoPadding";
  public final static String KEY_TYPE_FOR_TURNOVER_ENCRYPTION = "AES";
  public final static int KEY_LENGTH_FOR_TURNOVER_ENCRYPTION_IN_BIT = 256;

  /* Turnover Types */
  public final static String CANCELLATION_TURNOVER_CODE = "STO";
  public final static String TRAINING_TURNOVER_CODE = "TRA";
  
  /* Some Strings */
  public final static String SMARTCARD_NOT_ACCESSIBLE = "Sicherheitseinrichtung ausgefallen";
}
