// Part of the sign-in stand-ins (Facebook, Instagram, and the Google+ and Foursquare servers): reads the identities
// they answer, signin.properties (stubs/, read from the class path).
package signin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Identities {

    public static Properties load() throws IOException {
        Properties identity = new Properties();
        try (InputStream in = Identities.class.getResourceAsStream("/signin.properties")) {
            identity.load(in);
        }
        return identity;
    }
}
