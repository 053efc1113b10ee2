package com.garlania.licensing;

import com.garlania.service.services.license.LicenseService;
import com.anylogic.internal.application.AbstractLicenseContext;
import com.anylogic.internal.application.licenseserver.Product;
import com.anylogic.internal.lm.util.ObfuscatedString;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Singleton license context. The key and trust stores are classpath resources copied to temp
 * files, because the constructor receives file paths rather than streams.
 */
public class LicenseContext extends AbstractLicenseContext
{
    private static LicenseContext context = null;

    private static File keyStoreTempFile = null;
    private static File trustStoreTempFile = null;

    private static final int productType = 74;

    public LicenseContext(String keyStorePath,
                          String keyStorePassword,
                          String trustStorePath,
                          String trustStorePassword,
                          Product product,
                          int productType,
                          String applicationVersion) {
        super(keyStorePath, keyStorePassword, trustStorePath, trustStorePassword,
                product, productType, applicationVersion);
    }

    /**
     * Built once under the class lock, and every later call returns the same context. The
     * application version is the build.version entry of build-info.properties; if that key is
     * absent, null is passed.
     */
    public static synchronized LicenseContext getInstance() throws IOException
    {
        if (context == null)
        {
            Properties properties = new Properties();
            properties.load(LicenseContext.class.getResourceAsStream(
                    "/META-INF/build-info.properties"));
            context = new LicenseContext(
                    defineKeyStorePath(),
                    defineKeyStorePassword(),
                    defineTrustStorePath(),
                    defineTrustStorePassword(),
                    Product.ALX,
                    productType,
                    properties.getProperty("build.version")
            );
        }
        return context;
    }

    /**
     * Extracts the store on the first call only; later calls return the path of the same temp
     * file.
     */
    private static String defineKeyStorePath() throws IOException {
        if (keyStoreTempFile == null) {
            keyStoreTempFile = extractResourceToTempFile(new ObfuscatedString(new long[]{-5949808048597688695L, -2510223363567733632L, -2837191630394560348L}).toString());
        }
        return keyStoreTempFile.getAbsolutePath();
    }

    private static String defineKeyStorePassword() {
        return new ObfuscatedString(new long[]{2341176727858792490L, -3722973333526968857L, -4653926384547292845L}).toString();
    }

    private static String defineTrustStorePath() throws IOException {
        if (null == trustStoreTempFile) {
            trustStoreTempFile = extractResourceToTempFile(new ObfuscatedString(new long[]{-3568748643870612198L, -1460941276915679855L, 7368437534487067343L, 3657580798125694305L}).toString());
        }
        return trustStoreTempFile.getAbsolutePath();
    }

    private static String defineTrustStorePassword() {
        return new ObfuscatedString(new long[]{1481218070482869004L, 5371262131779518899L, 4288518010061928018L}).toString();
    }

    /**
     * Returns the class constant, which is the same value getInstance passes to the constructor.
     */
    @Override
    public int getProductType()
    {
        return productType;
    }

    /**
     * Copies a classpath resource, resolved relative to LicenseService, into a new temp file
     * removed at JVM exit. A missing resource throws FileNotFoundException before any file is
     * created.
     */
    private static File extractResourceToTempFile(String resourcePath) throws IOException
    {
        try (InputStream in = LicenseService.class.getResourceAsStream(resourcePath))
        {
            if (null == in)
            {
                throw new FileNotFoundException("Resource not found: " + resourcePath);
            }

            final File tempFile = File.createTempFile("tmp", null);
            tempFile.deleteOnExit();

            try (FileOutputStream out = new FileOutputStream(tempFile))
            {
                final byte[] buffer = new byte[4096];
                int bytesRead;

                // Copies in 4096-byte chunks until read returns -1, so a zero-length resource
                // gives an empty file.
                while ((bytesRead = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, bytesRead);
                }
            }

            // Restrict read permission to the file owner
            tempFile.setReadable(false, /* ownerOnly */  false);
            // Order matters: read access is cleared for everyone first, then granted back to the
            // owner only. In reverse order the clear would also remove the owner's read access.
            tempFile.setReadable(true, /* ownerOnly */  true);

            return tempFile;
        }
    }
}
