// Stand-in for the Fabric loader's transforming class loader: defines game and mod classes after Mixin transformed them.
package net.fabricmc.loader.launch;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Child-first for everything except the Java platform, the libraries and the loader itself,
 * which come from the parent so both sides share them.
 */
final class StandInClassLoader extends ClassLoader {
    private static final String[] PARENT_PACKAGES = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.xml.", "org.w3c.",
        "net.fabricmc.", "org.spongepowered.", "org.objectweb.", "com.google.", "org.apache.",
        "io.netty.", "org.tukaani."
    };

    static {
        registerAsParallelCapable();
    }

    volatile IMixinTransformer transformer;

    StandInClassLoader(ClassLoader parent) {
        super("stand-in-game", parent);
    }

    static boolean fromParent(String name) {
        for (String prefix : PARENT_PACKAGES) if (name.startsWith(prefix)) return true;
        return false;
    }

    @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) loaded = fromParent(name) ? getParent().loadClass(name) : findClass(name);
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    @Override protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes;
        try {
            bytes = classBytes(name);
        } catch (IOException failure) {
            throw new ClassNotFoundException(name, failure);
        }
        IMixinTransformer current = transformer;
        if (current != null) {
            byte[] transformed = current.transformClassBytes(name, name, bytes);
            if (transformed != null) bytes = transformed;
        }
        if (bytes == null) throw new ClassNotFoundException(name);
        return defineClass(name, bytes, 0, bytes.length);
    }

    /** The class file as found on the class path, untransformed; null when absent. */
    byte[] classBytes(String name) throws IOException {
        try (InputStream input = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return input == null ? null : input.readAllBytes();
        }
    }
}
