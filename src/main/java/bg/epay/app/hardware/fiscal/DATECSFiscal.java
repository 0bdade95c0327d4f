/*
 * Serves the fiscal printer protocol implemented by Protocol on a local TCP port, so an external
 * client can send commands into the app. startListening first checks for a context and the
 * INTERNET permission. It then opens a ServerSocket on local_PORT on a background thread and
 * handles one connection at a time until stopListening closes the server. Each connection carries
 * a single request, which is read and unpacked, mapped to an EpayFiscal.Command, passed to the
 * listener, and answered before the socket is closed. _lastSeq and _lastProcess cache the last
 * sequence number and its response, so a repeated request is answered again without calling the
 * listener.
 */
package bg.epay.app.hardware.fiscal;

import android.Manifest;
import android.content.Context;

import bg.epay.app.data.EpayData;
import bg.epay.app.hardware.EpayFiscal;
import bg.epay.app.hardware.fiscal.datecs.Protocol;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.Locale;

public final class DATECSFiscal extends EpayFiscal
{
    private ServerSocket           mServer;
    /**
     * The field is public and not final, and the server binds to whatever value it holds when the
     * background thread starts.
     */
    public int                    local_PORT = 9999;
    private EpayFiscal.Status            _initRes;
    /**
     * This is the sequence number of the last handled request, and _lastProcess is its response,
     * which is null when the command was unknown. _reset sets both back to 0 and null.
     */
    private short                  _lastSeq;
    private Safe.Hash                     _lastProcess;

    @Override
    public String getName()
    {
        return "DATECS FP/SK1/FMP";
    }

    @Override
    public EpayFiscal.Status getStatus()
    {
        // Before initialize has run, or after _reset, _initRes is null and the status reads as
        // ECONFIG.
        return _initRes != null ? _initRes : EpayFiscal.Status.ECONFIG;
    }

    @Override
    public EpayFiscal.Status checkAvailable()
    {
        Context context = getContext();

        if (context == null)
        {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "fiscal - error init software - no context!");
            return EpayFiscal.Status.ECONFIG;
        }

        // Binding the local server socket needs only the INTERNET permission.
        if (!Common.validatePermissions(context, Manifest.permission.INTERNET))
        {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "fiscal - error init software - no permissions");
            return EpayFiscal.Status.ECONFIG;
        }

        return EpayFiscal.Status.OK;
    }

    @Override
    public EpayFiscal.Status initialize()
    {
        _reset();

        EpayLog.debug(EpayLog.Head.SYS_SECURITY, "fiscal - begin init");

        _initRes = checkAvailable();
        if (_initRes != EpayFiscal.Status.OK) return _initRes;

        EpayLog.debug(EpayLog.Head.SYS_SECURITY, "fiscal - init completed successfully");
        _initRes = EpayFiscal.Status.OK;
        return _initRes;
    }

    private void _reset()
    {
        // Closing any open server ends the accept loop on the server thread.
        stopListening();

        _initRes    = null;
        _lastSeq = 0;
        _lastProcess  = null;
    }

    @Override
    public boolean isListening()
    {
        // stopListening both closes the server and sets mServer to null, and either change makes
        // this false.
        return mServer != null && !mServer.isClosed();
    }

    @Override
    public void startListening(final Listener listener)
    {
        if (isListening())
        {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "fiscal - already listening! %s", mServer);
            stopListening();
        }
        // The first call initializes fully; later calls only recheck availability.
        if (_initRes == null) _initRes = initialize();
        else _initRes = checkAvailable();
        if (_initRes != EpayFiscal.Status.OK)
        {
            listener.onStart();
            listener.onError(-1, null);
            listener.onFinish();
            return;
        }

        // The server runs on its own thread because accept blocks. From here on the listener is
        // called on that thread, while the failure path above calls it on the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onStart();

                try {
                    mServer = new ServerSocket(local_PORT);
                    EpayLog.debug(EpayLog.Head.SYS_SECURITY, "fiscal - start listening - %s", mServer);
                }
                catch (Exception exc)
                {
                    // A bind failure, such as a port already in use, is reported as error -1
                    // followed by onFinish.
                    EpayLog.error(EpayLog.Head.SYS_SECURITY, "fiscal - error opening socket [%s] %s", local_PORT, exc);
                    listener.onError(-1, null);
                    listener.onFinish();
                    return;
                }

                // Each pass blocks in accept until a client connects. When stopListening closes
                // the server, accept throws, which is reported as error -2, and the loop then
                // exits because isListening is false.
                while (isListening())
                {
                    _startListening_accept(listener);
                }

                // onFinish runs once the loop has ended, after stopListening.
                listener.onFinish();
            }
        }).start();
    }

    private void _startListening_accept(Listener listener)
    {
        Safe.Hash     response;
        Socket        socket = null;

        try {
            socket = mServer.accept();
            // The unpacked message holds the short sequence in slot 0, the byte command in slot 1
            // and the String data in slot 2.
            Object[] message   = Protocol.unpackMessage(Protocol.readMessage(socket.getInputStream()));

            // a repeated sequence number gets the previous response again
            if (((short)message[0]) == _lastSeq)
            {
                response = _lastProcess;
            }
            else
            {
                // An unknown command still gets a reply, with null data and null status, and its
                // sequence number is still recorded.
                EpayFiscal.Command command = _parseCommand((byte) message[1]);
                if (command == null)
                {
                    EpayLog.warning(EpayLog.Head.SYS_SECURITY, "fiscal - unknown/unsupported command %s - drop", message[1]);
                    response = null;
                }
                else
                {
                    // The listener's Hash may carry a "status" Long, which becomes the status
                    // field of the reply.
                    response = listener.onCommand(command, _parse(message));
                }
                _lastSeq = ((short) message[0]);
                _lastProcess  = response;
            }

            // Only CMD_DIAGNOSTIC produces reply data; every other command is answered with null
            // data.
            String data      = _compile(message, response);
            Long err2        = response != null ? response.P("status", Long.class) : null;

            // The reply echoes the request's sequence number and command byte.
            byte[]  outData  = Protocol.packMessage((short) message[0], (byte) message[1], data, err2);
            Protocol.writeMessage(socket.getOutputStream(), outData);

            socket.close();
        }
        catch (Exception exc)
        {
            // Any failure on one connection, whether read, unpack, listener or write, is logged
            // and reported as -2. The server stays open, so the loop accepts the next connection.
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "fiscal - error %s", exc);
            if (socket != null)
            {
                try { socket.close(); } catch (IOException ignored) { }
            }
            listener.onError(-2, null);
            return;
        }
    }

    @Override
    public void stopListening()
    {
        if (!isListening())
        {
            EpayLog.warning(EpayLog.Head.SYS_SECURITY, "fiscal - already stopped!");
            return;
        }

        EpayLog.debug(EpayLog.Head.SYS_SECURITY, "fiscal - stop listening - %s", local_PORT);

        try
        {
            // Closing the server makes the blocked accept on the server thread throw.
            mServer.close();
        }
        catch (IOException exc)
        {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "fiscal - error closing server - %s", local_PORT);
        }
        mServer = null;
    }

    /**
     * Five protocol codes map to commands; any other byte gives null, and the request is dropped.
     */
    private static EpayFiscal.Command _parseCommand(byte command)
    {
        switch (command)
        {
            case Protocol.CMD_DIAGNOSTIC:
                return EpayFiscal.Command.TEST;

            case Protocol.CMD_FPRINT_BEGIN:
                return EpayFiscal.Command.FISCAL_PRINT_BEGIN;

            case Protocol.CMD_FPRINT_ITEM:
                return EpayFiscal.Command.FISCAL_PRINT_ITEM;

            case Protocol.CMD_FPRINT_END:
                return EpayFiscal.Command.FISCAL_PRINT_END;

            case Protocol.CMD_FPRINT_TOTAL:
                return EpayFiscal.Command.FISCAL_PRINT_TOTAL;

            default:
                return null;
        }
    }

    private static Safe.Hash _parse(Object[] message)
    {
        short seq     = (short)message[0];
        byte  cmd     = (byte)message[1];
        String data    = (String)message[2];

        return null;
    }

    private static String _compile(Object[] message, Safe.Hash data)
    {
        int     seq  = (short)message[0];
        byte    cmd = (byte)message[1];

        String  resData;

        switch (cmd)
        {
            case Protocol.CMD_DIAGNOSTIC:
                // The diagnostic reply is comma-separated: Z6, then Z2 and Z5 joined, a space, Z3,
                // a space and Z4, followed by Z7, Z8, Z9 and Z10.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());

                int     VVVV = EpayData.Device.APP_VERSION_CODE;
                int     Z1   = 0;
                // Z2 is the app version code padded to four digits, so version 42 gives "0042".
                String  Z2   = String.format(Locale.ENGLISH, "%04d", VVVV);
                String  Z6   = "EPAY";
                // Z7 is four characters produced by Protocol.encodeHex from 65535.
                String  Z7   = _compileHexString(65535, 4);
                String  Z8   = String.format(Locale.ENGLISH, "%08d", Z1);
                String  Z9   = String.format(Locale.ENGLISH, "%08d", 1111);
                String  Z10  = String.format(Locale.ENGLISH, "%08d", 2222);

                String days  = String.format(Locale.ENGLISH, "%02d", calendar.get(Calendar.DAY_OF_MONTH));
                String xZ    = String.format(Locale.ENGLISH, "%01d", Z1);
                String month = String.format(Locale.ENGLISH, "%02d", calendar.get(Calendar.MONTH)+1);
                String year  = Integer.toString(calendar.get(Calendar.YEAR));

                // Only the last two digits of the year are kept, so Z3 reads as two-digit day, the
                // digit from Z1, two-digit month and two-digit year.
                year = year.substring(year.length()-2);

                String Z3    = String.format(Locale.ENGLISH, "%s%s%s%s", days, xZ, month, year);
                // Z4 is the current 24-hour time as hhmm with zero padding.
                String Z4    = String.format(Locale.ENGLISH, "%02d%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                String Z5    = "BG";

                resData = String.format(Locale.ENGLISH, "%s,%s%s %s %s,%s,%s,%s,%s", Z6, Z2, Z5, Z3, Z4, Z7, Z8, Z9, Z10);
                break;

            case Protocol.CMD_FPRINT_BEGIN:
            case Protocol.CMD_FPRINT_ITEM:
            case Protocol.CMD_FPRINT_END:
            case Protocol.CMD_FPRINT_TOTAL:
            default:
                return null;
        }

        return resData;
    }

    private static String _compileHexString(int num, int length)
    {
        byte[] buffer = new byte[length];
        // Protocol.encodeHex fills length bytes of the buffer, and each byte is then appended as a
        // single char.
        Protocol.encodeHex(buffer, 0, length, num);

        StringBuilder sb = new StringBuilder();
        for (int i=0; i < length; i++)
        {
            sb.append((char)buffer[i]);
        }
        return sb.toString();
    }
}
