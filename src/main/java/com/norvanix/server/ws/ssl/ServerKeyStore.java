/*
 * Loads the PKCS12 key store at the configured path, or creates it on first use, and exposes a
 * KeyManagerFactory built from it. getInstance builds this once under a lock and returns the same
 * object afterwards. A single password from the settings guards both the store and its key.
 */
package com.norvanix.server.ws.ssl;

import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;

import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The key and certificate of the server's TLS listeners, from the key store its settings name. When
 * there is none, a self-signed one for this machine is made and kept there.
 */
public final class ServerKeyStore {
    private static final Logger log = LoggerFactory.getLogger("ServerKeyStore");
    /**
     * Entry name of the generated key only; a loaded store is used with whatever aliases it holds.
     */
    private static final String ALIAS = "server";
    private static ServerKeyStore instance;

    private final KeyManagerFactory keyManagerFactory;

    private ServerKeyStore() throws Exception {
        File file = new File(Config.getFullPath(Settings.KEYSTORE_FILE.getValue()));
        char[] password = Settings.KEYSTORE_PASSWORD.getValue().toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, password);
            }
        } else {
            // Netty makes a new key pair and a certificate for host name "localhost".
            SelfSignedCertificate certificate = new SelfSignedCertificate("localhost");
            // Loading from null gives an empty store, which is needed before entries can be set.
            keyStore.load(null, password);
            keyStore.setKeyEntry(ALIAS, certificate.key(), password, new Certificate[] {certificate.cert()});
            // Creates any missing parent folders so the store file can be written.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                keyStore.store(out, password);
            }
            log.info("Made a self-signed key store {}", file);
        }
        keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The store's password must also open its key entries, or init fails.
        keyManagerFactory.init(keyStore, password);
    }

    public static synchronized ServerKeyStore getInstance() throws Exception {
        // If construction throws, instance stays null and the next call tries again.
        if (instance == null) {
            instance = new ServerKeyStore();
        }
        return instance;
    }

    public KeyManagerFactory getKeyManagerFactory() {
        return keyManagerFactory;
    }
}
