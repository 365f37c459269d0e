// Stand-in for Minecraft's Language: en_us translations from every assets/*/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.minecraft.network.chat.Component;

public class Language {
    private static volatile Language instance;
    private final Map<String, String> translations;

    private Language(Map<String, String> translations) {
        this.translations = translations;
    }

    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language(load());
                current = instance;
            }
        }
        return current;
    }

    public String getOrDefault(String key) {
        return translations.getOrDefault(key, key);
    }

    public String format(String key, Object[] args) {
        String pattern = getOrDefault(key);
        if (args.length == 0) return pattern;
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            plain[i] = args[i] instanceof Component component ? component.getString() : args[i];
        try {
            return String.format(pattern, plain);
        } catch (IllegalFormatException badPattern) {
            return pattern;
        }
    }

    /** Every assets/NAMESPACE/lang/en_us.json: the class path lists each assets folder root. */
    private static Map<String, String> load() {
        // Unlike Minecraft's default language, which reads only the minecraft namespace's
        // en_us.json, this stub merges the keys of every namespace found on the class path, so a
        // key that appears in two files keeps the value from whichever file is read later.
        Map<String, String> result = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                for (URL file : langFiles(root)) {
                    try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = new Gson().fromJson(reader, JsonObject.class);
                        for (Entry<String, JsonElement> entry : json.entrySet())
                            result.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return result;
    }

    private static List<URL> langFiles(URL root) throws IOException {
        List<URL> files = new ArrayList<>();
        if (root.getProtocol().equals("file")) {
            Path assets;
            try { assets = Path.of(root.toURI()); }
            catch (URISyntaxException bad) { throw new IOException(bad); }
            try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets)) {
                for (Path namespace : namespaces) {
                    Path lang = namespace.resolve("lang/en_us.json");
                    if (Files.isRegularFile(lang)) files.add(lang.toUri().toURL());
                }
            }
        } else if (root.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection) root.openConnection();
            String base = root.toString().substring(0, root.toString().indexOf("!/") + 2);
            var entries = connection.getJarFile().entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith("assets/") && name.endsWith("/lang/en_us.json")
                        && name.chars().filter(c -> c == '/').count() == 3)
                    files.add(new URL(base + name));
            }
        }
        return files;
    }
}
