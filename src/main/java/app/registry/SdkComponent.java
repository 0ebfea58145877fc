package app.registry;

import app.resource.ApduCallback;

/**
 * A component registered in the ComponentRegistry that receives the device layer's events.
 */
public interface SdkComponent {

    ApduCallback getApduCallback();
}
