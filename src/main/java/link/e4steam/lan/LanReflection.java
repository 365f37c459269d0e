package link.e4steam.lan;

import java.lang.reflect.Field;

/** Finds a field by any of its names across mappings, searching the class and its superclasses. */
public final class LanReflection {
    private LanReflection() {
    }

    /**
     * Returns the first declared field matching one of the names, made accessible, or null when none
     * exists.
     */
    public static Field field(Object target, String... names) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (String name : names) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException tryNext) {
                    // Another name or a superclass may hold it.
                }
            }
        }
        return null;
    }
}
