package link.e4steam;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/**
 * A child JVM on the test class path: the stand-in game client or dedicated server with the mod
 * (through the stand-in loader), or any main class. Its standard output and error are read line
 * by line; the console replies of the stand-in game start with "> " (see the stand-in's
 * net.minecraft.client.main.Main and net.minecraft.server.Main for every command and reply).
 */
public final class GameProcess implements AutoCloseable {
    private static final String LAUNCHER = "net.fabricmc.loader.launch.StandInLauncher";
    private final Process process;
    private final Writer console;
    private final List<String> lines = new ArrayList<>();
    private final List<Boolean> consumed = new ArrayList<>();
    private boolean ended;

    private GameProcess(List<String> command) throws IOException {
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(this::read, "game process output");
        reader.setDaemon(true);
        reader.start();
    }

    /** A game client with the mod, started and past its entrypoints ("> ready"). */
    public static GameProcess client(Path gameDir, String username, Map<String, String> properties) {
        return started(java(LAUNCHER, properties, "client", "--gameDir", gameDir.toString(), "--username", username));
    }

    /** A dedicated server with the mod, listening ("> listening on port N", then "> ready"). Port 0 picks a free one. */
    public static GameProcess server(Path gameDir, int port, boolean onlineMode, Map<String, String> properties) {
        return started(java(LAUNCHER, properties, "server", "--gameDir", gameDir.toString(),
                "--port", Integer.toString(port), "--online-mode", Boolean.toString(onlineMode)));
    }

    /** Any main class on the test class path; properties become -D system properties. */
    public static GameProcess java(String mainClass, Map<String, String> properties, String... args) {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-XX:+UseSerialGC");
        command.add("-XX:TieredStopAtLevel=1");
        properties.forEach((key, value) -> command.add("-D" + key + "=" + value));
        command.add("-cp");
        command.add(classPath());
        command.add(mainClass);
        command.addAll(List.of(args));
        try {
            return new GameProcess(command);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    private static GameProcess started(GameProcess process) {
        try {
            process.await(Pattern.compile("^> ready$"), 60_000L);
            return process;
        } catch (RuntimeException | Error failure) {
            process.close();
            throw failure;
        }
    }

    /** The test class path; a surefire manifest-only jar is expanded into its entries. */
    private static String classPath() {
        String classPath = System.getProperty("java.class.path");
        if (classPath.contains(File.pathSeparator) || !classPath.endsWith(".jar")) return classPath;
        try (JarFile jar = new JarFile(classPath)) {
            String entries = jar.getManifest() == null ? null : jar.getManifest().getMainAttributes().getValue("Class-Path");
            if (entries == null) return classPath;
            List<String> paths = new ArrayList<>();
            for (String entry : entries.trim().split("\\s+"))
                paths.add(Path.of(URI.create(entry).isAbsolute() ? URI.create(entry)
                        : Path.of(classPath).toAbsolutePath().getParent().toUri().resolve(entry)).toString());
            return String.join(File.pathSeparator, paths);
        } catch (IOException unreadable) {
            return classPath;
        }
    }

    private void read() {
        try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line = output.readLine(); line != null; line = output.readLine()) {
                synchronized (lines) {
                    lines.add(line);
                    consumed.add(false);
                    lines.notifyAll();
                }
            }
        } catch (IOException closed) {
            // The process ended.
        } finally {
            synchronized (lines) {
                ended = true;
                lines.notifyAll();
            }
        }
    }

    /** Types a line into the process's console. */
    public void send(String consoleLine) {
        try {
            console.write(consoleLine + "\n");
            console.flush();
        } catch (IOException failure) {
            throw new UncheckedIOException("console closed: " + consoleLine, failure);
        }
    }

    /**
     * The first output line, old or new, not returned by an earlier expect, in which regex is
     * found (Matcher.find). Marks it returned. Fails with the recent output after timeoutMillis
     * or when the process ended without such a line.
     */
    public String expect(String regex, long timeoutMillis) {
        return find(Pattern.compile(regex), timeoutMillis, true);
    }

    private void await(Pattern pattern, long timeoutMillis) {
        find(pattern, timeoutMillis, false);
    }

    private String find(Pattern pattern, long timeoutMillis, boolean consume) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (lines) {
            int index = 0;
            while (true) {
                for (; index < lines.size(); index++) {
                    if (!consumed.get(index) && pattern.matcher(lines.get(index)).find()) {
                        if (consume) consumed.set(index, true);
                        return lines.get(index);
                    }
                }
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0 || ended) {
                    throw new AssertionError("no line matching " + pattern + (ended ? " (process ended)" : "")
                            + "; recent output:\n" + String.join("\n", lines.subList(Math.max(0, lines.size() - 80), lines.size())));
                }
                try {
                    lines.wait(wait);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError("interrupted waiting for " + pattern);
                }
            }
        }
    }

    /**
     * Once a world is published, waits until the host's screen shows its Steam address (its Steam
     * session has started) and returns it.
     */
    public String steamAddressShown() throws InterruptedException {
        for (int attempt = 0; attempt < 50; attempt++) {
            send("screen");
            String address = null;
            // The whole rendering is read, so none of its lines is left over for a later expect.
            for (String line = ""; !line.equals("> end screen"); line = expect("^> (text \\d+\\.steam|end screen)$", 10_000))
                if (line.startsWith("> text ")) address = line.substring("> text ".length());
            if (address != null) return address;
            Thread.sleep(200);
        }
        throw new AssertionError("The Steam address never showed");
    }

    /** Destroys the process (and any it started). */
    @Override public void close() {
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
        try {
            if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly().waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
