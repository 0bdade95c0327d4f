package bg.epay.app.hardware.nfc;

import android.app.Activity;

import bg.epay.app.hardware.EpayNFC;

public class NullNFC extends EpayNFC
{
    @Override
    public String getName()
    {
        return "Not available";
    }


    @Override
    public Status getStatus()
    {
        return Status.EHARDWARE;
    }


    @Override
    public Status checkAvailable()
    {
        return Status.EHARDWARE;
    }


    @Override
    public Status initialize()
    {
        return Status.EHARDWARE;
    }


    /**
     * Calls onFail and onFinish with FATAL right away and never calls onStart.
     */
    @Override
    public void startListening(Activity activity, Mode mode, Listener listener)
    {
        listener.onFail(Result.FATAL, 0, null);
        listener.onFinish(Result.FATAL);
    }


    @Override
    public void stopListening()
    {
        // stub
    }


    @Override
    public boolean isListening()
    {
        return false;
    }
}
