package status;

/**
 * Set by PerformBLEUpdateActivity once every configuration part of a resource has been applied.
 */
public class UpdateStatus {

    public static boolean resourcesUpdated = false;
}
