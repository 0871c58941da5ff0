/*
 * Tests SimpleSSOAuthenticator as wired by Spring, with a fresh factory per authenticator,
 * covering certificate loading from classpath PEM resources and token decoding. Tokens are built
 * by hand as a Base64-encoded JSON object holding a payload string and a SHA256withECDSA signature
 * made with the private key from key.pem. Valid tokens must decode to their fields, while a
 * changed payload, a foreign key or an unknown algorithm must raise IllegalArgumentException.
 */
package eu.bratavex.simplesso;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.beans.factory.support.BeanDefinitionBuilder.genericBeanDefinition;

import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.openssl.PEMReader;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

class SimpleSSOAuthenticatorTest {

    /**
     * The "ö" is two bytes in UTF-8 but one in ISO-8859-1, so signing and verifying agree only
     * when both sides encode the payload the same way.
     */
    private static final String PAYLOAD = "{\"uid\":\"jörg\",\"email\":\"jörg@example.org\",\"roles\":[\"user\"]}";

    /**
     * Each call gets its own factory and certificate bean; getBean creates both, and a certificate
     * load failure surfaces as BeanCreationException, as the key.pem test shows.
     */
    private static SimpleSSOAuthenticator authenticator(String certFile, String algo) {
        DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
        beans.registerBeanDefinition("certificate", genericBeanDefinition(SimpleSSOCertificate.class)
                .addPropertyValue("certFile", certFile).getBeanDefinition());
        beans.registerBeanDefinition("authenticator", genericBeanDefinition(SimpleSSOAuthenticator.class)
                .addPropertyReference("certificate", "certificate").addPropertyValue("algo", algo).getBeanDefinition());
        return beans.getBean(SimpleSSOAuthenticator.class);
    }

    /**
     * The first PEM object in key.pem is a key pair; only its private half is needed for signing.
     */
    private static PrivateKey serverKey() throws Exception {
        try (PEMReader reader = new PEMReader(new InputStreamReader(
                SimpleSSOAuthenticatorTest.class.getResourceAsStream("/key.pem"), UTF_8))) {
            return ((KeyPair) reader.readObject()).getPrivate();
        }
    }

    /** A token holding payload, signed by key over signed. */
    private static String token(String payload, String signed, PrivateKey key) throws Exception {
        // The signature covers signed, not payload, so passing different strings yields a token
        // whose signature does not match its payload.
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key);
        signer.update(signed.getBytes(UTF_8));
        JsonObject token = new JsonObject();
        token.addProperty("payload", payload);
        token.addProperty("signature", Base64.getEncoder().encodeToString(signer.sign()));
        // The outer Base64 wraps the whole JSON text, so one string carries both the payload and
        // its Base64 signature.
        return Base64.getEncoder().encodeToString(token.toString().getBytes(UTF_8));
    }

    @Test
    void loadsCertificateFromPemResource() {
        SimpleSSOCertificate certificate = authenticator("classpath:cert.pem", "SHA256withECDSA").getCertificate();
        assertEquals("CN=sso", ((X509Certificate) certificate.getKeyPair()).getSubjectX500Principal().getName());
    }

    @Test
    void pemWhoseFirstObjectIsNoCertificateFails() {
        // key.pem starts with a key pair, not a certificate, so loading fails inside bean
        // creation; getMostSpecificCause unwraps to that root cause.
        BeanCreationException e = assertThrows(BeanCreationException.class,
                () -> authenticator("classpath:key.pem", "SHA256withECDSA"));
        assertInstanceOf(ClassCastException.class, e.getMostSpecificCause());
    }

    @Test
    void decodesTokenSignedByServerUnderNonUtf8PlatformCharset() throws Exception {
        SimpleSSOAuthenticator.AuthPayload payload = authenticator("classpath:cert.pem", "SHA256withECDSA")
                .decodeToken(token(PAYLOAD, PAYLOAD, serverKey()));
        assertEquals("jörg", payload.getUid());
        assertEquals("jörg@example.org", payload.getEmail());
        assertEquals(List.of("user"), payload.getRoles());
    }

    @Test
    void rejectsChangedPayloadOtherKeyAndUnknownAlgorithm() throws Exception {
        SimpleSSOAuthenticator authenticator = authenticator("classpath:cert.pem", "SHA256withECDSA");
        // The signature still covers the original payload, but the token now claims the role root.
        String changed = PAYLOAD.replace("\"user\"", "\"root\"");
        assertThrows(IllegalArgumentException.class,
                () -> authenticator.decodeToken(token(changed, PAYLOAD, serverKey())));

        // A fresh EC key on the provider's default curve, whose signatures the certificate's
        // public key cannot verify.
        PrivateKey otherKey = KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate();
        assertThrows(IllegalArgumentException.class,
                () -> authenticator.decodeToken(token(PAYLOAD, PAYLOAD, otherKey)));

        // Creating this bean succeeds; the unknown algorithm fails only once decodeToken runs.
        SimpleSSOAuthenticator unknownAlgorithm = authenticator("classpath:cert.pem", "SHA256withNoSuchAlgo");
        assertThrows(IllegalArgumentException.class,
                () -> unknownAlgorithm.decodeToken(token(PAYLOAD, PAYLOAD, serverKey())));
    }
}
