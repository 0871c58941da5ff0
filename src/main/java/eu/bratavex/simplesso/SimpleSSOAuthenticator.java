/*
 * Decodes a Base64 token into a JSON wrapper holding a payload string and a signature, verifies
 * the signature over the payload's UTF-8 bytes with the configured algorithm and certificate, and
 * only then parses the payload into uid, email and roles. Both certificate and algo must be set
 * before decodeToken is called, and rejected tokens surface as IllegalArgumentException.
 */
package eu.bratavex.simplesso;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class SimpleSSOAuthenticator {

    private static final Log log = LogFactory.getLog(SimpleSSOAuthenticator.class);
    private SimpleSSOCertificate certificate;
    private String algo;

    /**
     * Outer JSON of the token: payload is itself JSON text, and signature is Base64 text.
     */
    public static class AuthToken {

        private String payload;
        private String signature;

        public String getSignature() {
            return signature;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        public String getPayload() {
            return payload;
        }

        public void setPayload(String payload) {
            this.payload = payload;
        }

    }

    /**
     * Shape of the signed payload JSON, filled by Gson from the verified payload string.
     */
    public static class AuthPayload {

        private String uid;
        private String email;
        private List<String> roles;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public List<String> getRoles() {
            return roles;
        }

        public void setRoles(List<String> roles) {
            this.roles = roles;
        }

    }

    /**
     * The order matters: decode, parse the wrapper, reject missing fields, verify, and only then
     * parse the payload, so no payload is returned before its signature passes.
     */
    protected AuthPayload decodeToken(String encodedToken) {
        String clearToken = decodeBase64(encodedToken);
        Gson gson = new Gson();
        AuthToken token;
        try {
            token = gson.fromJson(clearToken, AuthToken.class);
        } catch (JsonParseException e) {
            throw new IllegalArgumentException("malformed token", e);
        }
        // Gson returns null for empty input, so an empty token ends here rather than as a
        // NullPointerException.
        if (token == null || token.getPayload() == null || token.getSignature() == null) throw new IllegalArgumentException("malformed token");

        checkSignature(token.getPayload(), token.getSignature());

        return gson.fromJson(token.getPayload(), AuthPayload.class);
    }

    private void checkSignature(String payload, String sig) {
        try {
            log.info("checking signature " + payload);

            // A new Signature is built on each call, and algo must name an algorithm a registered
            // provider supports, such as SHA256withRSA.
            Signature signature = Signature.getInstance(algo);
            // Given a Certificate, initVerify uses its public key.
            signature.initVerify(certificate.getKeyPair());
            signature.update(payload.getBytes(StandardCharsets.UTF_8));
            // Verification covers exactly the payload string's UTF-8 bytes, so even changed
            // whitespace in the payload fails here.
            if (!signature.verify(rawDecodeBase64(sig))) throw new IllegalArgumentException("doesn't validate signature, token forged");

            log.info("Signature verified !!!");

        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("problem verifying singnature", e);
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException("problem verifying singnature", e);
        } catch (SignatureException e) {
            throw new IllegalArgumentException("problem verifying singnature", e);
        }
    }

    /**
     * Returns raw bytes for the signature, while decodeBase64 below turns the bytes into UTF-8
     * text for the JSON wrapper.
     */
    private byte[] rawDecodeBase64(String input) {
        return Base64.decodeBase64(input.getBytes());
    }

    private String decodeBase64(String input) {
        return new String(Base64.decodeBase64(input.getBytes()), StandardCharsets.UTF_8);
    }

    public SimpleSSOCertificate getCertificate() {
        return certificate;
    }

    @Required
    public void setCertificate(SimpleSSOCertificate certificate) {
        this.certificate = certificate;
    }

    public String getAlgo() {
        return algo;
    }

    @Required
    public void setAlgo(String algo) {
        this.algo = algo;
    }

}
