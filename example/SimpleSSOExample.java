/*
 * Builds a certificate bean and an authenticator bean in a bare Spring bean factory from the
 * command-line arguments. It then decodes the token given as the third argument and prints its
 * uid, email and roles, or prints the rejection message.
 */
import static org.springframework.beans.factory.support.BeanDefinitionBuilder.genericBeanDefinition;

import eu.bratavex.simplesso.SimpleSSOAuthenticator;
import eu.bratavex.simplesso.SimpleSSOCertificate;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * Plays a service behind the SSO server: wires both beans with Spring and decodes one token.
 * Arguments: certificate location (such as file:cert.pem), JCA algorithm name, token.
 */
public class SimpleSSOExample extends SimpleSSOAuthenticator {

    public static void main(String[] args) {
        DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
        beans.registerBeanDefinition("certificate", genericBeanDefinition(SimpleSSOCertificate.class)
                .addPropertyValue("certFile", args[0]).getBeanDefinition());
        beans.registerBeanDefinition("authenticator", genericBeanDefinition(SimpleSSOExample.class)
                .addPropertyReference("certificate", "certificate").addPropertyValue("algo", args[1]).getBeanDefinition());
        // Lookup by type finds exactly one bean, because only the authenticator bean is a
        // SimpleSSOExample; it and its certificate reference are created here, on first request.
        SimpleSSOExample authenticator = beans.getBean(SimpleSSOExample.class);
        // Autoflush with UTF-8 keeps a non-ASCII uid or email intact whatever the platform default
        // charset is.
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        try {
            // AuthPayload resolves by its simple name because this class inherits the nested type
            // from SimpleSSOAuthenticator.
            AuthPayload payload = authenticator.decodeToken(args[2]);
            out.println("uid: " + payload.getUid());
            out.println("email: " + payload.getEmail());
            out.println("roles: " + payload.getRoles());
        } catch (IllegalArgumentException e) {
            out.println("rejected: " + e.getMessage());
        }
    }
}
