/*
 * Camera that reports no hardware: every status method returns EHARDWARE, and open returns without
 * calling the listener, so neither onOpen nor onError ever arrives.
 */
package bg.epay.app.hardware.camera;

import bg.epay.app.hardware.EpayCamera;

public final class NullCamera extends EpayCamera {

    @Override
    public String getName() { return "Not available"; }

    @Override
    public Status getStatus() {
        return Status.EHARDWARE;
    }

    @Override
    public Status checkAvailable() {
        return Status.EHARDWARE;
    }

    @Override
    public Status initialize() {
        return Status.EHARDWARE;
    }

    @Override
    public void open(final Type type, final StateListener listener) {
    }

}
