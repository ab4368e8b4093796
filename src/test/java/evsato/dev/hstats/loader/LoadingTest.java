/*
 * Checks how the plugin gets into the server. The class transformer rewrites the permissions
 * module so that its setup installs the stats runtime and its group and permission calls report
 * privileged players as DISQUALIFIED. The jar resources name the plugin main class and the
 * transformer service. The first test loads the server's and the plugin's classes through a loader
 * that runs each through the transformer, and it drives them by reflection because those classes
 * differ from the copies the test itself was compiled against.
 */
package evsato.dev.hstats.loader;

import static evsato.dev.hstats.PipeLines.events;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.plugin.early.ClassTransformer;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import evsato.dev.hstats.PipeLines;
import evsato.dev.hstats.runtime.StatsBootstrap;

import org.junit.jupiter.api.Test;

class LoadingTest {

    @Test
    void rewrittenPermissionsModuleInstallsTheRuntimeAndDisqualifies() throws Exception {
        StatsClassTransformer transformer = new StatsClassTransformer();
        // Bytes for a class the transformer does not rewrite come back as the very same array,
        // which assertSame checks.
        byte[] other = {1, 2, 3};
        assertSame(other, transformer.transform("a.B", "a/B.class", other));

        // Both classes come from the one transforming loader, so the rewritten module and this
        // test read the same static StatsBootstrap; the test's own StatsBootstrap is a separate
        // class with separate state.
        ClassLoader server = transformingLoader(transformer);
        Class<?> module = server.loadClass(PermissionsModule.class.getName());
        Class<?> bootstrap = server.loadClass(StatsBootstrap.class.getName());
        Object permissions = module.getConstructor().newInstance();
        UUID early = UUID.randomUUID();
        UUID admin = UUID.randomUUID();
        UUID root = UUID.randomUUID();
        UUID many = UUID.randomUUID();
        // The early grant happens before setup, while the runtime is still unset; the loop below
        // shows it is still reported once setup installs the runtime.
        module.getMethod("addUserToGroup", UUID.class, String.class).invoke(permissions, early, "hytale:Admin");
        assertNull(bootstrap.getMethod("runtime").invoke(null));

        module.getMethod("setup").invoke(permissions);
        assertNotNull(bootstrap.getMethod("runtime").invoke(null));
        // Reaches every rewritten entry point: addUserToGroup, setUserGroup, and addUserPermission
        // for a single UUID and for a collection, both with the root "*" permission.
        module.getMethod("addUserToGroup", UUID.class, String.class).invoke(permissions, admin, "hytale:Admin");
        module.getMethod("setUserGroup", UUID.class, String.class).invoke(permissions, admin, "hytale:Admin");
        module.getMethod("addUserPermission", UUID.class, Set.class).invoke(permissions, root, Set.of("*"));
        module.getMethod("addUserPermission", Collection.class, Set.class).invoke(permissions, List.of(many), Set.of("*"));

        // Each UUID must get exactly one DISQUALIFIED, so admin's two group calls do not report
        // twice and the pre-install grant to early is not lost.
        for (UUID uuid : List.of(many, early, admin, root)) {
            assertEquals(List.of("DISQUALIFIED"), events(PipeLines.sent(uuid, "DISQUALIFIED")));
        }
    }

    @Test
    void jarResourcesNameThePluginAndTheTransformer() throws Exception {
        String manifest;
        try (InputStream in = getClass().getResourceAsStream("/manifest.json")) {
            manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Captures the quoted value of the "Main" key, allowing whitespace around the colon.
        Matcher main = Pattern.compile("\"Main\"\\s*:\\s*\"([^\"]+)\"").matcher(manifest);
        assertTrue(main.find(), manifest);
        // The main class must have a public constructor taking JavaPluginInit and must be a
        // JavaPlugin.
        Object plugin = Class.forName(main.group(1)).getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit());
        assertTrue(plugin instanceof JavaPlugin);

        // Exactly one ClassTransformer provider is registered for the service loader, and it is
        // StatsClassTransformer.
        assertEquals(List.of(StatsClassTransformer.class),
                ServiceLoader.load(ClassTransformer.class).stream().map(ServiceLoader.Provider::type).toList());
    }

    /** Defines the server's and the plugin's classes itself, each through the transformer. */
    private static ClassLoader transformingLoader(ClassTransformer transformer) {
        // The test's own loader is both the parent for delegation and the place class bytes are
        // read from.
        ClassLoader parent = LoadingTest.class.getClassLoader();
        return new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Every other name, JDK and test libraries included, goes through normal parent
                // delegation, so those classes stay shared with the test.
                if (!name.startsWith("com.hypixel.") && !name.startsWith("evsato.")) {
                    return super.loadClass(name, resolve);
                }
                // The per-name lock and the findLoadedClass check make repeated or concurrent
                // requests return the one defined class; defining the same name twice in one
                // loader throws LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) {
                        return loaded;
                    }
                    // Turns a binary name into its resource path, for example a.B becomes
                    // a/B.class.
                    String path = name.replace('.', '/') + ".class";
                    try (InputStream in = parent.getResourceAsStream(path)) {
                        if (in == null) {
                            throw new ClassNotFoundException(name);
                        }
                        // Every server and plugin class passes through the transformer, which
                        // returns unrelated classes unchanged, as checked at the start of the
                        // test.
                        byte[] bytes = transformer.transform(name, path, in.readAllBytes());
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException error) {
                        throw new ClassNotFoundException(name, error);
                    }
                }
            }
        };
    }
}
