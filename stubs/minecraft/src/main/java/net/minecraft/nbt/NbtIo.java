// Stand-in for Minecraft's NbtIo: reads and writes gzip-compressed NBT files.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Values read back as Integer, Long, String, CompoundTag and int[]: the tag types level.dat and player files hold here. */
public class NbtIo {
    public static CompoundTag readCompressed(Path file) throws IOException {
        try (DataInputStream input = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            if (input.readUnsignedByte() != 10) throw new IOException("Root tag must be a compound");
            input.readUTF();
            return (CompoundTag) read(input, 10, 0);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (DataOutputStream output = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
            output.writeByte(10);
            output.writeUTF("");
            write(output, tag);
        }
    }

    private static Object read(DataInputStream input, int type, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT too deep");
        switch (type) {
            case 3: return input.readInt();
            case 4: return input.readLong();
            case 8: return input.readUTF();
            case 10: {
                CompoundTag compound = new CompoundTag();
                for (int child = input.readUnsignedByte(); child != 0; child = input.readUnsignedByte())
                    compound.tags.put(input.readUTF(), read(input, child, depth + 1));
                return compound;
            }
            case 11: { int[] value = new int[input.readInt()]; for (int i = 0; i < value.length; i++) value[i] = input.readInt(); return value; }
            // Byte, short, float, double, byte-array, list and long-array tags all land here and
            // fail the load in this stub, while Minecraft reads every one of them.
            default: throw new IOException("Unknown NBT tag " + type);
        }
    }

    private static int type(Object value) {
        if (value instanceof Integer) return 3;
        if (value instanceof Long) return 4;
        if (value instanceof String) return 8;
        if (value instanceof CompoundTag) return 10;
        return 11;
    }

    private static void write(DataOutputStream output, Object value) throws IOException {
        if (value instanceof Integer v) output.writeInt(v);
        else if (value instanceof Long v) output.writeLong(v);
        else if (value instanceof String v) output.writeUTF(v);
        else if (value instanceof CompoundTag v) {
            for (Map.Entry<String, Object> entry : v.tags.entrySet()) {
                output.writeByte(type(entry.getValue()));
                output.writeUTF(entry.getKey());
                write(output, entry.getValue());
            }
            output.writeByte(0);
        } else { int[] v = (int[]) value; output.writeInt(v.length); for (int i : v) output.writeInt(i); }
    }
}
