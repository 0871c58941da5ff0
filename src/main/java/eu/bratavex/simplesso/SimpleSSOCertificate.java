/*
 * Loads a PEM certificate from a Spring resource once the bean's properties are set and exposes it
 * as keyPair for signature checks.
 */
package eu.bratavex.simplesso;

import java.io.InputStreamReader;
import java.security.Security;
import java.security.cert.Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;

public class SimpleSSOCertificate implements InitializingBean {

    Resource certFile;
    private Certificate keyPair;

    static {
        // Runs once at class load, so Bouncy Castle is registered before PEMReader or Signature
        // lookups use it.
        Security.addProvider(new BouncyCastleProvider());
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Only the first PEM object is read. A non-certificate object fails the cast, and the
        // reader closes the stream.
        try (PEMReader reader = new PEMReader(new InputStreamReader(certFile.getInputStream()))) {
            keyPair = (Certificate) reader.readObject();
        }
    }

    public Certificate getKeyPair() {
        return keyPair;
    }

    /**
     * Any value set here is replaced when afterPropertiesSet reads certFile.
     */
    public void setKeyPair(Certificate keyPair) {
        this.keyPair = keyPair;
    }

    public Resource getCertFile() {
        return certFile;
    }

    @Required
    public void setCertFile(Resource certFile) {
        this.certFile = certFile;
    }
}
