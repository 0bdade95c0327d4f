// Stand-in for an ePay card held to the phone's NFC reader: a Robolectric shadow of IsoDep (used
// with @Config(shadows = EpCard.class)) that answers as the card's chip does. A SELECT of an
// application by name that the card holds is answered with that application's data and status
// 9000; any other command with 6A82 (file not found). tag() makes the Tag that the reader finds;
// answer() serves the card on the USB reader's stand-in (com.acs.smartcard.Reader.setCard).
package stub.device;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IsoDep.class)
public class EpCard extends org.robolectric.shadows.ShadowIsoDep
{
	/** The card's applications: name, then the data its SELECT answers with. */
	public static final Map<String, byte[]> APPS = new HashMap<>();

	/** A card with the wallet application whose data is these bytes. */
	public static void wallet(byte[] data)
	{
		APPS.clear();
		APPS.put("DM.WALLET.001", data);
	}

	/** The tag of a card with the IsoDep technology (3), as the reader reports it. */
	public static Tag tag()
	{
		try
		{
			return (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
				.invoke(null, new byte[]{0x04, 0x5a, 0x17, 0x2c}, new int[]{3}, new Bundle[]{new Bundle()}, 0L);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	@Implementation
	protected byte[] transceive(byte[] apdu) throws java.io.IOException
	{
		if (!isConnected())
			throw new java.io.IOException("not connected");
		return answer(apdu);
	}

	/** The chip's answer to a command (also given through a USB reader's stand-in). */
	public static byte[] answer(byte[] apdu)
	{
		// 00 A4 04 00 Lc name: SELECT by name
		if (apdu.length >= 5 && apdu[1] == (byte) 0xA4 && apdu[2] == 0x04 && apdu.length == 5 + (apdu[4] & 0xff))
		{
			byte[] data = APPS.get(new String(apdu, 5, apdu.length - 5, StandardCharsets.US_ASCII));
			if (data != null)
			{
				byte[] r = Arrays.copyOf(data, data.length + 2);
				r[data.length] = (byte) 0x90;
				r[data.length + 1] = 0x00;
				return r;
			}
		}
		return new byte[]{0x6A, (byte) 0x82};
	}
}
