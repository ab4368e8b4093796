/*
 * Registers as a server plugin whose setup only logs that the class-file transformer is loaded;
 * the bytecode patching itself is done in StatsClassTransformer.
 */
package evsato.dev.hstats.loader;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import java.util.logging.Level;

public final class HLauncherStatsPlugin extends JavaPlugin {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    public HLauncherStatsPlugin(JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        LOGGER.at(Level.INFO).log("HStats ClassFile transformer is loaded");
    }
}
