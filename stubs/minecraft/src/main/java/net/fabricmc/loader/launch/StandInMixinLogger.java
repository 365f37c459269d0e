// Stand-in for the Fabric loader's Mixin logger: Mixin's messages go to log4j.
package net.fabricmc.loader.launch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

final class StandInMixinLogger extends LoggerAdapterAbstract {
    private final Logger logger;

    StandInMixinLogger(String name) {
        super(name);
        this.logger = LogManager.getLogger(name);
    }

    private static org.apache.logging.log4j.Level level(Level level) {
        return org.apache.logging.log4j.Level.getLevel(level.name());
    }

    @Override public String getType() { return "log4j"; }

    @Override public void catching(Level level, Throwable thrown) { logger.catching(level(level), thrown); }

    @Override public void log(Level level, String message, Object... parameters) { logger.log(level(level), message, parameters); }

    @Override public void log(Level level, String message, Throwable thrown) { logger.log(level(level), message, thrown); }

    @Override public <T extends Throwable> T throwing(T thrown) { return logger.throwing(thrown); }
}
