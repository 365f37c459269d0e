// Stand-in for Minecraft's LevelStorageSource: world folders, their session.lock and level.dat.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public LevelStorageAccess createAccess(String levelId) throws IOException {
        return new LevelStorageAccess(baseDir.resolve(levelId));
    }

    /** An open world: holds session.lock until closed, so no other game opens it meanwhile. */
    public static class LevelStorageAccess implements AutoCloseable {
        private final Path levelDirectory;
        private final FileChannel lockChannel;
        private final FileLock lock;

        LevelStorageAccess(Path levelDirectory) throws IOException {
            this.levelDirectory = levelDirectory;
            Files.createDirectories(levelDirectory);
            lockChannel = FileChannel.open(levelDirectory.resolve("session.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock acquired;
            try {
                acquired = lockChannel.tryLock();
            } catch (OverlappingFileLockException held) {
                acquired = null;
            }
            if (acquired == null) {
                lockChannel.close();
                // Minecraft throws DirectoryLock.LockException, an IOException subclass, with this
                // message; here it is a plain IOException.
                throw new IOException(levelDirectory.resolve("session.lock") + ": already locked (possibly by other Minecraft instance?)");
            }
            lock = acquired;
            lockChannel.write(ByteBuffer.wrap("\u2603".getBytes(StandardCharsets.UTF_8)), 0);
        }

        public String getLevelId() { return levelDirectory.getFileName().toString(); }

        public Path getLevelPath(LevelResource resource) {
            return levelDirectory.resolve(resource.getId());
        }

        /** The level.dat root, or a new empty one when the world has none yet. */
        public CompoundTag getDataTag() throws IOException {
            Path file = getLevelPath(LevelResource.LEVEL_DATA_FILE);
            return Files.isRegularFile(file) ? NbtIo.readCompressed(file) : new CompoundTag();
        }

        /** Writes level.dat through a temporary file, keeping the previous one as level.dat_old. */
        public void saveDataTag(CompoundTag root) throws IOException {
            // Minecraft's saveDataTag builds the root from the world data and registries; this one
            // writes the given tag.
            Path file = getLevelPath(LevelResource.LEVEL_DATA_FILE);
            Path temporary = levelDirectory.resolve("level.dat_new");
            NbtIo.writeCompressed(root, temporary);
            if (Files.exists(file)) Files.copy(file, levelDirectory.resolve("level.dat_old"), StandardCopyOption.REPLACE_EXISTING);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }

        @Override public void close() throws IOException {
            lock.release();
            lockChannel.close();
        }
    }
}
