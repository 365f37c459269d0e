// Stand-in for Minecraft's GuiGraphics: records each fill and drawn string instead of painting pixels.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final List<String> drawn = new ArrayList<>();

    /** What was drawn, in order: "fill X1 Y1 X2 Y2 #AARRGGBB" and "text STRING". */
    public List<String> drawn() { return drawn; }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        drawn.add(String.format("fill %d %d %d %d #%08x", x1, y1, x2, y2, color));
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawn.add("text " + text.getString());
    }
}
