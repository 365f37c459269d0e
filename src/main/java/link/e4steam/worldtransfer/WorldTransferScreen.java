/*
 * Builds a world-transfer panel whose buttons and text labels come from the shared transfer client
 * state each time init runs. init picks one layout: an exit choice when an exit action is set, a
 * cleanup notice, a checking or failed notice, a status view for a running, offered or finished
 * transfer, or a paged list of participants. It stores the engine state and the client revision it
 * was built from, and advance rebuilds the screen through navigate when either has changed.
 * background and labels draw the panel, the wrapped labels and a progress bar, and onClose cancels
 * a pending offer before leaving.
 */
package link.e4steam.worldtransfer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import link.e4steam.MinecraftUiCompat;
import link.e4steam.Mirror;
import link.e4steam.lan.LanScreenGraphics;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;

public final class WorldTransferScreen extends Screen {
  private final Screen parent;
  private final IntegratedServer server;
  private final int page;
  private Runnable exitAction;
  /**
   * Client revision and engine state seen by the last init; advance compares against both to
   * decide whether to rebuild.
   */
  private long revision;
  private TransferEngine.State displayed;
  private int left, top, panelWidth, panelHeight;
  /**
   * Filled by init and drawn by labels(); both wrap them at the same width, so the list placement
   * in init matches the drawn text height.
   */
  private final List<String> labels = new ArrayList<>();

  public WorldTransferScreen(Screen parent, IntegratedServer server, int page) {
    super(text("title"));
    this.parent = parent;
    this.server = server;
    this.page = Math.max(0, page);
  }

  /**
   * The exit action is set after construction, so exit mode starts on page 0 and navigate carries
   * the action over to later pages.
   */
  public static WorldTransferScreen exit(Screen parent, IntegratedServer server, Runnable action) {
    WorldTransferScreen result = new WorldTransferScreen(parent, server, 0);
    result.exitAction = action;
    return result;
  }

  public static Component text(String key) {
    return Mirror.translatable("text.e4steam_minecraft.transfer." + key);
  }

  @Override protected void init() {
    revision = WorldTransferClient.revision();
    TransferEngine engine = WorldTransferClient.engine();
    displayed = engine == null ? null : engine.view().state;
    // The panel is capped at 360 by 260 and otherwise keeps an 8 pixel side margin and 6 pixel top
    // margin, e.g. a window 300 wide gives panelWidth 284 and left 8.
    panelWidth = Math.min(360, width - 16);
    panelHeight = Math.min(260, height - 12);
    left = (width - panelWidth) / 2;
    top = (height - panelHeight) / 2;
    // Row for the bottom buttons, 26 pixels above the panel's lower edge.
    int bottom = top + panelHeight - 26;
    labels.clear();
    if (exitAction != null) {
      labels.add(text("exitHelp").getString());
      // The new screen gets no exit action, so it opens in the normal send layout.
      Button send = button(text("sendFriend"), left + 12, top + panelHeight / 2 - 22, panelWidth - 24, () ->
          MinecraftUiCompat.setScreen(minecraft, new WorldTransferScreen(parent, server, 0)));
      send.active = !WorldTransferClient.participants().isEmpty() && engine != null && !engine.busy();
      if (WorldTransferClient.participants().isEmpty()) labels.add(text("noPlayers").getString());
      button(text("exitOnly"), left + 12, top + panelHeight / 2 + 2, panelWidth - 24, exitAction);
      button(text("back"), left + 12, bottom, panelWidth - 24, this::onClose);
      return;
    }
    // While housekeeping runs only a notice is shown, and onClose also returns early, so the
    // screen stays open.
    if (WorldTransferClient.housekeeping()) {
      labels.add(text("cleanup").getString());
      return;
    }
    if (engine == null) {
      // An empty preparation error means the check is still running rather than failed.
      labels.add(text(WorldTransferClient.preparationError().isEmpty() ? "checking" : "checkFailed").getString());
      button(text("back"), left + 12, bottom, panelWidth - 24, this::onClose);
      return;
    }
    TransferEngine.View view = engine.view();
    boolean terminal = displayed == TransferEngine.State.COMPLETE || displayed == TransferEngine.State.FAILED
        || displayed == TransferEngine.State.CANCELLED;
    // The status layout covers running, listening and finished transfers; only an idle engine
    // falls through to the participant list.
    if (engine.busy() || terminal || displayed == TransferEngine.State.LISTENING) {
      if (view.offer != null) labels.add(view.offer.name);
      // Extra help appears when a world server is present and the offer came from the same peer it
      // is being exchanged with.
      if (view.offer != null && server != null && view.offer.origin == view.peer)
        labels.add(text("returnHelp").getString());
      String friend = WorldTransferClient.friends().get(view.peer);
      if (friend != null) labels.add(friend);
      if (displayed == TransferEngine.State.OFFERED)
        labels.add(Long.toUnsignedString(view.peer));
      // The label key comes from the enum name, e.g. OFFERED looks up "state.offered".
      labels.add(text("state." + displayed.name().toLowerCase(Locale.ROOT)).getString());
      if ("SOURCE_BACKUP_FAILED".equals(WorldTransferClient.preparationError()))
        labels.add(text("cleanupFailed").getString());
      if ("PLAYER_IDENTITY_UNAVAILABLE".equals(WorldTransferClient.preparationError()))
        labels.add(text("playerIdentityUnavailable").getString());
      if (!view.error.isEmpty()) labels.add(text(errorKey(view.error)).getString());
      if (displayed == TransferEngine.State.OFFERED) {
        labels.add(text("receiveHelp").getString());
        int half = (panelWidth - 32) / 2;
        button(text("accept"), left + 12, bottom, half, WorldTransferClient::acceptIncoming);
        button(text("decline"), left + 20 + half, bottom, half, engine::cancel);
      } else if (displayed == TransferEngine.State.COMPLETE && view.installed != null) {
        labels.add(text("openingWorld").getString());
        if (!WorldTransferClient.preparationError().isEmpty()) {
          labels.add(text("autoOpenFailed").getString());
          button(text("back"), left + 12, bottom, panelWidth - 24, this::onClose);
        }
      } else button(text(terminal ? "back" : "cancel"), left + 12, bottom, panelWidth - 24, () -> {
        // Leaving a finished transfer clears the engine first; for a live transfer the button only
        // cancels and the screen stays.
        if (terminal) { engine.clear(); onClose(); } else engine.cancel();
      });
      return;
    }
    // Sending is offered only when the given server is the one currently running and the client
    // allows sending from it; otherwise the list is for receiving.
    boolean sending = server != null && minecraft.getSingleplayerServer() == server
        && WorldTransferClient.canSend(server);
    labels.add(text(sending ? "sendHelp" : "receiveHelp").getString());
    Map<Long, String> participants = WorldTransferClient.participants();
    if (!WorldTransferClient.preparationError().isEmpty()) labels.add(text("steamUnavailable").getString());
    else if (participants.isEmpty()) labels.add(text("noPlayers").getString());
    int labelLines = 0;
    for (String label : labels) labelLines += wrap(label, panelWidth - 24).size();
    // List starts below the wrapped labels, which are drawn 11 pixels apart from top + 30, plus an
    // 8 pixel gap.
    int listTop = top + 30 + labelLines * 11 + 8;
    // Between 1 and 6 rows of 24 pixels; with top 0, panelHeight 260 and two label lines, listTop
    // is 60 and (234 - 60 - 8) / 24 gives 6 rows.
    int rows = Math.max(1, Math.min(6, (bottom - listTop - 8) / 24));
    int offset = page * rows;
    List<Map.Entry<Long, String>> entries = new ArrayList<>(participants.entrySet());
    // In send mode recipients the client rejects are removed before paging, so page offsets count
    // only usable entries.
    if (sending) entries.removeIf(entry -> !WorldTransferClient.canSendTo(server, entry.getKey()));
    for (int i = 0; i < rows && offset + i < entries.size(); i++) {
      Map.Entry<Long, String> friend = entries.get(offset + i);
      String label = font.plainSubstrByWidth(friend.getValue(), Math.max(20, panelWidth - 50));
      button(Mirror.literal(label), left + 12, listTop + i * 24, panelWidth - 24, () -> {
        // In receive mode the participant buttons do nothing when pressed.
        if (sending) WorldTransferClient.send(server, friend.getKey());
      });
    }
    // Four equal buttons share the width after 12 pixel margins and three 6 pixel gaps (12 + 18 +
    // 12 = 42).
    int quarter = (panelWidth - 42) / 4;
    Button previous = button(Mirror.literal("←"), left + 12, bottom, quarter, () -> navigate(page - 1));
    previous.active = page > 0;
    Button next = button(Mirror.literal("→"), left + 18 + quarter, bottom, quarter, () -> navigate(page + 1));
    // Next stays active only while entries remain past the current page.
    next.active = offset + rows < entries.size();
    button(text("refresh"), left + 24 + quarter * 2, bottom, quarter, () -> navigate(page));
    button(text("back"), left + 30 + quarter * 3, bottom, quarter, this::onClose);
  }

  private Button button(Component label, int x, int y, int width, Runnable action) {
    // Every button is 20 pixels high and runs its action with the pressed widget ignored.
    return this.addRenderableWidget(MinecraftUiCompat.button(label, ignored -> action.run(), x, y, width, 20));
  }

  /**
   * Rebuilding means a new screen instance; the constructor clamps a negative page to 0.
   */
  private void navigate(int page) {
    WorldTransferScreen next = new WorldTransferScreen(parent, server, page);
    next.exitAction = exitAction;
    MinecraftUiCompat.setScreen(minecraft, next);
  }

  public void advance() {
    TransferEngine engine = WorldTransferClient.engine();
    TransferEngine.State current = engine == null ? null : engine.view().state;
    // Any change of engine state or client revision rebuilds the same page, so buttons and labels
    // follow the transfer.
    if (current != displayed || revision != WorldTransferClient.revision()) navigate(page);
  }

  public void background(Object graphics) {
    LanScreenGraphics drawer = new LanScreenGraphics(graphics);
    drawer.fill(0, 0, width, height, 0xd90c131c);
    drawer.fill(left, top, left + panelWidth, top + panelHeight, 0xff16222f);
    drawer.fill(left, top, left + panelWidth, top + 2, 0xff75d7ba);
  }

  public void labels(Object graphics) {
    LanScreenGraphics drawer = new LanScreenGraphics(graphics);
    drawer.drawCenteredString(font, title, width / 2, top + 12, 0xffffff);
    int y = top + 30;
    for (String label : labels)
      for (String line : wrap(label, panelWidth - 24)) {
        // Stops text above the progress area; the break leaves only the inner loop, but later
        // lines fail the same test since y no longer grows.
        if (y > top + panelHeight - 56) break;
        drawer.drawCenteredString(font, Mirror.literal(line), width / 2, y, 0xbccbda);
        y += 11;
      }
    TransferEngine engine = WorldTransferClient.engine();
    if (engine == null) return;
    TransferEngine.View view = engine.view();
    // The bar is drawn only during housekeeping or a busy transfer that is not waiting on an
    // incoming offer.
    if (!WorldTransferClient.housekeeping() && (!engine.busy() || view.state == TransferEngine.State.OFFERED)) return;
    long done = view.done, total = view.total;
    String phase = "network";
    if (WorldTransferClient.housekeeping()) {
      phase = "cleanup";
      total = 0;
    } else if (view.state == TransferEngine.State.SAVING) {
      WorldTransferClient.PreparationProgress preparing = WorldTransferClient.preparationProgress();
      // Preparation progress is used only when it belongs to the offer being shown; otherwise the
      // bar is indeterminate.
      if (preparing != null && view.offer != null && preparing.transfer.equals(view.offer.id)) {
        phase = preparing.stage;
        done = preparing.done;
        total = preparing.total;
      } else {
        phase = "waitingSave";
        total = 0;
      }
    } else if (view.state == TransferEngine.State.VERIFYING) {
      phase = "verifying";
      total = 0;
    } else if (view.state == TransferEngine.State.OFFERING) {
      phase = "waitingConsent";
      total = 0;
    }
    int barY = top + panelHeight - 49;
    int barWidth = panelWidth - 24;
    drawer.fill(left + 12, barY, left + panelWidth - 12, barY + 5, 0xff304457);
    String amount;
    if (total > 0) {
      // Fraction is clamped to 0..1; done 524288 of total 1048576 shows "50% · 0.5 / 1.0 MiB".
      double fraction = Math.max(0, Math.min(1, (double) done / total));
      drawer.fill(left + 12, barY, left + 12 + (int) (barWidth * fraction), barY + 5, 0xff75d7ba);
      amount = String.format(Locale.ROOT, "%d%% · %.1f / %.1f MiB", (int) (fraction * 100),
          done / 1048576.0, total / 1048576.0);
    } else {
      int segment = Math.max(16, barWidth / 5);
      // A segment sweeps across the bar every 1800 ms; with barWidth 336 the segment is 67 and at
      // 900 ms it sits at 900 * 269 / 1800 = 134.
      int position = (int) (System.currentTimeMillis() % 1800 * (barWidth - segment) / 1800);
      drawer.fill(left + 12 + position, barY, left + 12 + position + segment, barY + 5, 0xff75d7ba);
      amount = text("working").getString();
    }
    drawer.drawCenteredString(font, text("progress." + phase), width / 2, barY - 25, 0xffffff);
    drawer.drawCenteredString(font, Mirror.literal(amount), width / 2, barY - 12, 0xbccbda);
  }

  /**
   * Greedy word wrap on single spaces; a word wider than the maximum stays unbroken on its own
   * line, and empty text gives no lines.
   */
  private List<String> wrap(String text, int maximum) {
    List<String> lines = new ArrayList<>();
    String line = "";
    for (String word : text.split(" ")) {
      if (!line.isEmpty() && font.width(line + " " + word) > maximum) {
        lines.add(line);
        line = word;
      } else line = line.isEmpty() ? word : line + " " + word;
    }
    if (!line.isEmpty()) lines.add(line);
    return lines;
  }

  /**
   * Engine error codes collapse to a few label keys, and any unknown code shows the generic
   * failure text.
   */
  private static String errorKey(String code) {
    return switch (code) {
      case "STEAM_UNAVAILABLE", "STEAM_DISCONNECTED", "STEAM_ACCOUNT_CHANGED" -> "steamUnavailable";
      case "MODPACK_MISMATCH" -> "modpackMismatch";
      case "NOT_ENOUGH_SPACE" -> "diskFull";
      case "TRANSFER_TIMEOUT" -> "timeout";
      case "WORLD_SAVE_FAILED", "WORLD_STILL_OPEN" -> "saveFailed";
      case "TRANSFER_CANCELLED", "PEER_DECLINED" -> "cancelled";
      default -> "failed";
    };
  }

  @Override public void onClose() {
    if (WorldTransferClient.housekeeping()) return;
    TransferEngine engine = WorldTransferClient.engine();
    // Closing while an offer is pending declines it by cancelling the engine.
    if (engine != null && engine.view().state == TransferEngine.State.OFFERED) engine.cancel();
    // If the server this screen was opened for is no longer the running one, the title screen
    // replaces the parent.
    Screen next = server != null
        && minecraft.getSingleplayerServer() != server ? new TitleScreen() : parent;
    MinecraftUiCompat.setScreen(minecraft, next);
  }

  /**
   * Returning false keeps the game running while the panel is open.
   */
  @Override public boolean isPauseScreen() { return false; }
}
