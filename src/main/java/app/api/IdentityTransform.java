package app.api;

/**
 * A ValueCallback that hands back every value unchanged.
 */
public class IdentityTransform implements ValueCallback {

    /**
     * Returns the passed value unaltered.
     */
    @Override
    public String onValue(String value) {
        return value;
    }

}
