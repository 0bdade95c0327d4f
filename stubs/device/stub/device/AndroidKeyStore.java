// Stand-in for the phone's key store ("AndroidKeyStore"), which Robolectric lacks: a JCA provider
// with a key store of secret keys kept in memory (as long as the test's process, like the device's
// across app restarts) and an AES key generator that takes a KeyGenParameterSpec and stores the key
// under its alias. The key's use is not bound to the user's fingerprint, as the device's is.
package stub.device;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStore extends Provider
{
	static final Map<String, SecretKey> KEYS = new HashMap<>();

	private AndroidKeyStore()
	{
		super("AndroidKeyStore", "1.0", "key store stand-in");
		putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null)
		{
			@Override
			public Object newInstance(Object param)
			{
				return new Store();
			}
		});
		putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null)
		{
			@Override
			public Object newInstance(Object param)
			{
				return new Generator();
			}
		});
	}

	/** Puts the stand-in in place, once. */
	public static synchronized void install()
	{
		if (Security.getProvider("AndroidKeyStore") == null)
			Security.addProvider(new AndroidKeyStore());
	}

	static final class Generator extends KeyGeneratorSpi
	{
		private String alias;
		private SecureRandom random = new SecureRandom();

		@Override
		protected void engineInit(SecureRandom r)
		{
			throw new IllegalStateException("a KeyGenParameterSpec is needed");
		}

		@Override
		protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r)
		{
			alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
		}

		@Override
		protected void engineInit(int size, SecureRandom r)
		{
			throw new IllegalStateException("a KeyGenParameterSpec is needed");
		}

		@Override
		protected SecretKey engineGenerateKey()
		{
			byte[] b = new byte[32];
			random.nextBytes(b);
			// The key's bytes always number 32 and stay readable through getEncoded, whatever size
			// or purposes the spec names, and nothing restricts its use; the device's key store
			// ignores none of the spec and never hands out a key's material, so its getEncoded
			// gives null.
			SecretKey k = new SecretKeySpec(b, "AES");
			synchronized (KEYS)
			{
				KEYS.put(alias, k);
			}
			return k;
		}
	}

	static final class Store extends KeyStoreSpi
	{
		@Override
		public Key engineGetKey(String alias, char[] password)
		{
			synchronized (KEYS)
			{
				return KEYS.get(alias);
			}
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias)
		{
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String alias)
		{
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias)
		{
			// In this stub a key has no creation date, unlike the device's key store, which gives
			// the date the entry was made.
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
		{
			synchronized (KEYS)
			{
				KEYS.put(alias, (SecretKey) key);
			}
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineDeleteEntry(String alias)
		{
			synchronized (KEYS)
			{
				KEYS.remove(alias);
			}
		}

		@Override
		public Enumeration<String> engineAliases()
		{
			synchronized (KEYS)
			{
				return Collections.enumeration(new java.util.ArrayList<>(KEYS.keySet()));
			}
		}

		@Override
		public boolean engineContainsAlias(String alias)
		{
			synchronized (KEYS)
			{
				return KEYS.containsKey(alias);
			}
		}

		@Override
		public int engineSize()
		{
			synchronized (KEYS)
			{
				return KEYS.size();
			}
		}

		@Override
		public boolean engineIsKeyEntry(String alias)
		{
			return engineContainsAlias(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias)
		{
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert)
		{
			return null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password)
		{
		}

		@Override
		public void engineLoad(InputStream stream, char[] password)
		{
		}
	}
}
