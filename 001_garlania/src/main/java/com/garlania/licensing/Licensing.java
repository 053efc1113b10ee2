package com.garlania.licensing;

import com.garlania.data.util.StringUtilities;
import com.garlania.service.services.license.LicenseService;
import com.anylogic.internal.application.AbstractLicensing;
import com.anylogic.internal.application.LicenseHelper;
import com.anylogic.internal.lm.license.CipherParam;
import com.anylogic.internal.lm.license.IllegalPasswordException;
import com.anylogic.internal.lm.license.KeyStoreParam;
import com.anylogic.internal.lm.license.LicenseParam;
import com.anylogic.internal.lm.util.ObfuscatedString;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.Preferences;

/**
 * Lazily created singleton that builds the parameter objects for a license manager.
 */
public class Licensing extends AbstractLicensing {
    private static Licensing instance = null;

    private Licensing() {}

    public static synchronized Licensing getInstance() {
        if (instance == null) {
            instance = new Licensing();
        }
        return instance;

    }

    /**
     * Store password and resource path use the same encoded values as the trust store in
     * LicenseContext, so the two must be changed together. Each getStream call opens a new stream,
     * which is null if the resource is absent.
     */
    public KeyStoreParam createKeyStoreParam(final String alias) {
        return new KeyStoreParam() {
            public String getAlias() {
                return alias;
            }

            public String getKeyPwd() {
                return null;
            }

            public String getStorePwd() {
                return new ObfuscatedString(new long[]{1481218070482869004L, 5371262131779518899L, 4288518010061928018L}).toString();
            }

            public InputStream getStream() {
                InputStream stream = LicenseService.class.getResourceAsStream(new ObfuscatedString(new long[]{-3568748643870612198L, -1460941276915679855L, 7368437534487067343L, 3657580798125694305L}).toString());
                return stream;
            }
        };
    }

    /**
     * Alias is fixed. The hex text publicStore is decoded again on every getStream call into a new
     * in-memory stream.
     */
    public KeyStoreParam createDonglelessKeyStoreParam(final String publicStore) {
        return new KeyStoreParam() {
            public String getAlias() {
                return LicenseHelper.PUBLIC_DONGLELESS_INNER_ALIAS;
            }

            public String getKeyPwd() {
                return null;
            }

            public String getStorePwd() {
                return new ObfuscatedString(new long[]{7983174839417503992L, -5364664456120401513L, 512695533853288935L}).toString();
            }

            public InputStream getStream() {
                byte[] bytes = StringUtilities.decodeHex(publicStore);
                return new ByteArrayInputStream(bytes);
            }
        };
    }

    /**
     * Every call of the returned parameter builds the same password string.
     */
    public CipherParam createCipherParam() {
        return () -> new ObfuscatedString(new long[]{-6573663597164929998L, 4810279154202262367L}).toString();
    }

    /**
     * Each license parameter object gets its own in-memory preferences, so nothing is kept between
     * instances or runs.
     */
    public LicenseParam createLicenseParam(final KeyStoreParam publicKeyStoreParam, final CipherParam cipherParam) {
        return new LicenseParam() {
            private final Preferences preferences = new InMemoryUserPreferences();

            public CipherParam getCipherParam() {
                return cipherParam;
            }

            public KeyStoreParam getKeyStoreParam() {
                return publicKeyStoreParam;
            }

            public String getSubject() {
                return "AnyLogistix";
            }

            public Preferences getPreferences() {
                return preferences;
            }
        };
    }

    /**
     * Preferences tree held only in HashMaps. AbstractPreferences serialises the SPI calls on its
     * own lock. Sync and flush have nothing to write.
     */
    public static class InMemoryUserPreferences extends AbstractPreferences
    {
        private final Map<String, String> data = new HashMap<>();
        private final Map<String, AbstractPreferences> children = new HashMap<>();

        public InMemoryUserPreferences()
        {
            // Null parent and empty name make this node a root, as AbstractPreferences requires.
            super(null, "");
        }

        private InMemoryUserPreferences(AbstractPreferences parent, String name)
        {
            super(parent, name);
        }

        @Override
        protected void putSpi(String key, String value) {
            data.put(key, value);
        }

        @Override
        protected String getSpi(String key)
        {
            return data.get(key);
        }

        @Override
        protected void removeSpi(String key)
        {
            data.remove(key);
        }

        @Override
        protected void removeNodeSpi()
        {
            // AbstractPreferences removes child nodes before calling this, so clearing the maps
            // only drops local state.
            data.clear();
            children.clear();
        }

        @Override
        protected String[] keysSpi()
        {
            return data.keySet().toArray(new String[0]);
        }

        @Override
        protected String[] childrenNamesSpi()
        {
            return children.keySet().toArray(new String[0]);
        }

        @Override
        protected AbstractPreferences childSpi(String name)
        {
            // Reuses an existing child for a name, so repeated lookups of a path see the same
            // data.
            return children.computeIfAbsent(name, k -> new InMemoryUserPreferences(this, k));
        }

        @Override
        protected void syncSpi() { /* not applicable */ }

        @Override
        protected void flushSpi() { /* not applicable */ }

        @Override
        public boolean isUserNode()
        {
            return true;
        }
    }

    /**
     * The floating dongleless alias uses the supplied hex store. Any other alias uses the bundled
     * store, and publicKeyStore is then ignored.
     */
    public SkipValidationLicenseManager createSkipValidationLicenseManager(String alias, String publicKeyStore) throws IllegalPasswordException {
        KeyStoreParam publicKeyStoreParam = LicenseHelper.PUBLIC_FLOATING_DONGLELESS_LICENSE_KEY.equals(alias) ?
                createDonglelessKeyStoreParam(publicKeyStore) :
                createKeyStoreParam(alias);
        CipherParam cipherParam = createCipherParam();
        LicenseParam licenseParam = createLicenseParam(publicKeyStoreParam, cipherParam);
        return new SkipValidationLicenseManager(licenseParam);
    }
}
