package pl.melterel.template;

/**
 * Wrapper class that exposes the Manifest attributes as constants.
 */
public final class Manifest {
  /**
   * This is a plain string literal. Renaming the permission means editing it here too.
   */
  public static final class permission {
    /**
     * Permission to receive remote push messages.
     */
    public static final String C2D_MESSAGE = "pl.brinoren.permission.C2D_MESSAGE";
  }
}
