// Stand-in for the Fabric loader's launcher: reads fabric.mod.json, applies the mixin configs, starts the game.
package net.fabricmc.loader.launch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.ClassInfo;
import org.spongepowered.asm.mixin.transformer.Config;

/**
 * Usage: {@code client --gameDir DIR --username NAME} or
 * {@code server --gameDir DIR --port N --online-mode true|false}. Prints
 * "mixins applied: A, B, ..." once every mixin of the configs for this side is applied, or exits
 * with status 1 naming the mixin that failed.
 */
public final class StandInLauncher implements FabricLoader {
    private static volatile StandInLauncher loader;
    private final Path gameDir;
    private final List<JsonObject> mods;
    private final StandInClassLoader gameLoader;
    private volatile Object gameInstance;

    private StandInLauncher(Path gameDir, List<JsonObject> mods, StandInClassLoader gameLoader) {
        this.gameDir = gameDir;
        this.mods = mods;
        this.gameLoader = gameLoader;
    }

    public static FabricLoader loader() { return loader; }

    static StandInClassLoader gameLoader() {
        StandInLauncher current = loader;
        return current == null ? null : current.gameLoader;
    }

    /** Called by the dedicated server's main once it built the server. */
    public static void setGameInstance(Object instance) { loader.gameInstance = instance; }

    public static void main(String[] args) throws Throwable {
        if (args.length == 0 || !(args[0].equals("client") || args[0].equals("server"))) {
            System.err.println("usage: client --gameDir DIR --username NAME | server --gameDir DIR --port N --online-mode true|false");
            System.exit(2);
        }
        EnvType environment = args[0].equals("client") ? EnvType.CLIENT : EnvType.SERVER;
        String[] gameArgs = Arrays.copyOfRange(args, 1, args.length);
        Path gameDir = Path.of(option(gameArgs, "--gameDir", ".")).toAbsolutePath();
        loader = new StandInLauncher(gameDir, readMods(),
                new StandInClassLoader(StandInLauncher.class.getClassLoader()));
        Thread.currentThread().setContextClassLoader(loader.gameLoader);

        System.setProperty("mixin.service", StandInMixinService.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(environment == EnvType.CLIENT
                ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        List<String> configs = loader.mixinConfigs();
        for (String config : configs) Mixins.addConfiguration(config);
        // Mixin takes each config out of this set once it selected it; keep them to check later.
        List<Config> added = new ArrayList<>(Mixins.getConfigs());
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        String main = environment == EnvType.CLIENT ? "net.minecraft.client.main.Main" : "net.minecraft.server.Main";
        Set<String> applied = new TreeSet<>();
        try {
            // The first class through the transformer makes Mixin select and prepare the configs.
            Class.forName(main, false, loader.gameLoader);
            applied = applyAll(added, loader.expectedMixins(configs, environment));
        } catch (Throwable failure) {
            System.out.println("mixin launch failed: " + failure);
            failure.printStackTrace();
            System.exit(1);
        }
        System.out.println("mixins applied: " + String.join(", ", applied));

        try {
            Class.forName(main, true, loader.gameLoader).getMethod("main", String[].class).invoke(null, (Object) gameArgs);
        } catch (java.lang.reflect.InvocationTargetException failure) {
            throw failure.getCause();
        }
    }

    /**
     * Loads every target class of every config, so Mixin transforms it, then checks that each
     * expected mixin was applied (Mixin records that on the mixin's own ClassInfo).
     */
    private static Set<String> applyAll(List<Config> configs, Set<String> expected) throws ClassNotFoundException {
        for (Config config : configs)
            for (String target : config.getConfig().getTargets()) Class.forName(target.replace('/', '.'), false, loader.gameLoader);
        Set<String> applied = new TreeSet<>();
        Set<String> missing = new TreeSet<>();
        for (String mixin : expected) {
            ClassInfo info = ClassInfo.fromCache(mixin.replace('.', '/'));
            if (info == null || info.getAppliedMixins().isEmpty()) missing.add(mixin);
            else applied.add(mixin.substring(mixin.lastIndexOf('.') + 1));
        }
        if (!missing.isEmpty()) throw new IllegalStateException("mixins not applied: " + String.join(", ", missing));
        return applied;
    }

    /** The value after the named option in a game's arguments, or the fallback. */
    public static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals(name)) return args[i + 1];
        return fallback;
    }

    private static List<JsonObject> readMods() throws IOException {
        List<JsonObject> result = new ArrayList<>();
        Enumeration<URL> files = StandInLauncher.class.getClassLoader().getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                result.add(new JsonParser().parse(reader).getAsJsonObject());
            }
        }
        return result;
    }

    /** The "mixins" entries: mixin config names. */
    private List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (JsonObject mod : mods) {
            if (!mod.has("mixins")) continue;
            for (JsonElement entry : mod.getAsJsonArray("mixins")) configs.add(entry.getAsString());
        }
        return configs;
    }

    /** Fully qualified names of the mixins each config lists for this side ("mixins" plus "client" or "server"). */
    private Set<String> expectedMixins(List<String> configs, EnvType side) throws IOException {
        Set<String> expected = new LinkedHashSet<>();
        for (String name : configs) {
            try (InputStream input = StandInLauncher.class.getClassLoader().getResourceAsStream(name)) {
                if (input == null) throw new IOException("mixin config not found: " + name);
                JsonObject config = new JsonParser().parse(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
                String prefix = config.has("package") ? config.get("package").getAsString() + "." : "";
                for (String list : new String[] {"mixins", side == EnvType.CLIENT ? "client" : "server"}) {
                    if (!config.has(list)) continue;
                    JsonArray mixins = config.getAsJsonArray(list);
                    for (JsonElement mixin : mixins) expected.add(prefix + mixin.getAsString());
                }
            }
        }
        return expected;
    }

    /** Instances of the "KEY" entrypoint classes of every mod, made through the game class loader. */
    @Override public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (JsonObject mod : mods) {
            if (!mod.has("entrypoints") || !mod.getAsJsonObject("entrypoints").has(key)) continue;
            for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray(key)) {
                String name = entry.getAsString();
                try {
                    result.add(type.cast(Class.forName(name, true, gameLoader).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException failure) {
                    throw new IllegalStateException("Cannot create entrypoint " + name, failure);
                }
            }
        }
        return result;
    }

    @Override public Path getGameDir() { return gameDir; }

    @Override public Object getGameInstance() { return gameInstance; }
}
