// Stand-in for the game server's API (stubs/): a named logger, handing on to java.util.logging.
package com.hypixel.hytale.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class HytaleLogger {
    private final Logger logger;

    private HytaleLogger(String name) {
        this.logger = Logger.getLogger(name);
    }

    /** A logger named after the class that calls this. */
    public static HytaleLogger forEnclosingClass() {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        return new HytaleLogger(caller.getName());
    }

    public Api at(Level level) {
        return message -> logger.log(level, message);
    }

    public interface Api {
        void log(String message);
    }
}
