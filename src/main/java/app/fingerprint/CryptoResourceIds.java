package app.fingerprint;

/**
 * This class contains the IDs needed to create a Cipher.
 */
public class CryptoResourceIds {

  /**
   * These alias ResourceIds, so they always follow any change made there.
   */
  public static final int algorithmId = ResourceIds.algorithmStringId;
  public static final int paddingId = ResourceIds.paddingStringId;
  public static final int blockModeId = ResourceIds.blockModeStringId;
  public static final int providerId = ResourceIds.providerStringId;
}
