/*
 * Wraps an untyped graphics object and draws fills and centered text by looking up methods on it
 * by name at each call. Each drawing method offers a readable name and then a numbered name with
 * the same parameter types, and the first one that exists is invoked.
 */
package link.e4steam.lan;

import java.lang.reflect.Method;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * Draws through whichever graphics object the render hook hands in, by reflection, so the same
 * screens work with every renderer shape.
 */
public final class LanScreenGraphics {
    private final Object graphics;

    public LanScreenGraphics(Object graphics) {
        this.graphics = graphics;
    }

    public void fill(int left, int top, int right, int bottom, int color) {
        call(new String[] {"fill", "method_25294"},
                new Class<?>[] {int.class, int.class, int.class, int.class, int.class},
                left, top, right, bottom, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        call(new String[] {"drawCenteredString", "method_27534"},
                new Class<?>[] {Font.class, Component.class, int.class, int.class, int.class},
                font, text, x, y, color);
    }

    /**
     * Tries the names in order. A missing method moves on to the next name, but any other
     * reflective failure, including an exception thrown by the draw itself, stops with
     * IllegalStateException. When no name matches, the call also fails.
     */
    private void call(String[] names, Class<?>[] parameters, Object... arguments) {
        for (String name : names) {
            try {
                // getMethod finds only public methods, inherited ones included, and the parameter
                // types must match exactly, so int.class is used rather than Integer.
                Method method = graphics.getClass().getMethod(name, parameters);
                method.invoke(graphics, arguments);
                return;
            } catch (NoSuchMethodException tryNext) {
                // Another mapping name may exist.
            } catch (ReflectiveOperationException failed) {
                throw new IllegalStateException("Cannot draw on " + graphics.getClass().getName(), failed);
            }
        }
        throw new IllegalStateException("Unsupported graphics " + graphics.getClass().getName());
    }
}
