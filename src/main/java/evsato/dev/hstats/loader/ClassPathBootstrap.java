/*
 * Finds the location this class was loaded from and appends its absolute path to the
 * java.class.path system property, unless the path already appears there. ownJar throws
 * IllegalStateException when the code source, its location or its URI is unavailable, and
 * appendOwnJarToClassPath lets that propagate.
 */
package evsato.dev.hstats.loader;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.security.CodeSource;

public final class ClassPathBootstrap {
    private ClassPathBootstrap() {
    }

    public static Path ownJar() {
        CodeSource codeSource = ClassPathBootstrap.class.getProtectionDomain().getCodeSource();
        if (codeSource == null) {
            throw new IllegalStateException("HLauncherStats JAR code source is unavailable");
        }
        URL location = codeSource.getLocation();
        if (location == null) {
            throw new IllegalStateException("HLauncherStats JAR location is unavailable");
        }
        try {
            return Path.of(location.toURI());
        } catch (URISyntaxException exception) {
            throw new IllegalStateException("HLauncherStats JAR URI is invalid", exception);
        }
    }

    public static void appendOwnJarToClassPath() {
        Path jar = ownJar();
        String current = System.getProperty("java.class.path", "");
        String jarPath = jar.toAbsolutePath().toString();
        // Any occurrence of the path in the current value skips the append, so repeated calls add
        // it only once.
        if (current.contains(jarPath)) {
            return;
        }
        if (current.isBlank()) {
            System.setProperty("java.class.path", jarPath);
        } else {
            // Example: on Unix a value "a.jar" becomes "a.jar:/srv/h.jar"; on Windows the
            // separator is ";".
            System.setProperty("java.class.path", current + File.pathSeparator + jarPath);
        }
    }
}
