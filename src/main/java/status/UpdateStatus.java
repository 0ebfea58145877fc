package status;

/**
 * Set by PerformBLEUpdateActivity once every configuration part of a resource has been applied,
 * so the update lists know to reload.
 */
public class UpdateStatus {

    public static boolean resourcesUpdated = false;
}
