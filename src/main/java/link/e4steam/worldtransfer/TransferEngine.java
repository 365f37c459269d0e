/*
 * Runs one peer-to-peer world handoff at a time, as either sender or receiver, over a packet
 * transport. A sender goes OFFERING, SAVING, WAITING, SENDING and COMPLETE; a receiver goes
 * LISTENING, OFFERED, SAVING, RECEIVING, VERIFYING and COMPLETE. One single-thread loop owns the
 * mutable fields and runs every public request, every decoded packet and a periodic tick. A second
 * thread only installs the received archive and then posts its result back to the loop. Callers
 * read progress through an immutable View. The epoch counter lets late asynchronous results from
 * an earlier transfer be recognised and dropped.
 */
package link.e4steam.worldtransfer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;

import org.apache.logging.log4j.LogManager;

public final class TransferEngine implements AutoCloseable {
    /**
     * FAILED and CANCELLED are reached only through terminate; COMPLETE is set directly by the two
     * finishing packet handlers. busy() treats IDLE, LISTENING and the three end states as idle.
     */
    public enum State {
        IDLE, LISTENING, OFFERING, OFFERED, SAVING, WAITING, SENDING, RECEIVING, VERIFYING,
        COMPLETE, FAILED, CANCELLED
    }

    /**
     * send completes with true when the transport took the packet. With false, the packet stays at
     * the head of the queue and is sent again by a later flush. release is called once the peer is
     * no longer needed.
     */
    public interface Transport {
        CompletionStage<Boolean> send(long peer, byte[] packet);

        void release(long peer);
    }

    public interface Source {
        CompletionStage<WorldArchive.Snapshot> saveAndSnapshot();
    }

    /**
     * Called on the import thread with the installed world path, the sender's ID as previous and
     * the local ID as next. It runs before the receipt writer, and a thrown exception fails the
     * import.
     */
    public interface PlayerImporter {
        void prepare(Path world, long previous, long next) throws IOException;
    }

    public interface ReceiptWriter {
        void save(Path world, TransferProtocol.Offer offer, long previous, long next) throws IOException;
    }

    /**
     * Immutable snapshot replaced as a whole by publish(), so readers on other threads never see a
     * half-updated set of fields.
     */
    public static final class View {
        public final State state;
        public final TransferProtocol.Offer offer;
        public final long peer;
        /**
         * Bytes acknowledged by the receiver when this side sends, or bytes written to disk when
         * it receives.
         */
        public final long done;
        public final long total;
        public final String error;
        public final Path installed;

        View(State state, TransferProtocol.Offer offer, long peer, long done, long total, String error, Path installed) {
            this.state = state;
            this.offer = offer;
            this.peer = peer;
            this.done = done;
            this.total = total;
            this.error = error;
            this.installed = installed;
        }
    }

    @FunctionalInterface
    private interface Action {
        void run() throws Exception;
    }

    /**
     * Every state change runs on this one thread, so the plain fields below need no locking.
     */
    private final ScheduledExecutorService loop = Executors
            .newSingleThreadScheduledExecutor(r -> daemon(r, "e4steam-world-transfer"));
    /**
     * Kept apart from the loop so that a long install does not stop pings, timeouts and sends.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor(r -> daemon(r, "e4steam-world-import"));
    private final Transport transport;
    private final Path saves;
    private final Path cache;
    private final LongSupplier identity;
    private final String game;
    private final String mods;
    private final PlayerImporter playerImporter;
    private final ReceiptWriter receiptWriter;
    /**
     * Starts IDLE with an empty error and no offer, so view() never returns null.
     */
    private volatile View view = new View(State.IDLE, null, 0, 0, 0, "", null);
    /**
     * Volatile because accepts(), retains() and disconnected() read these peers from caller
     * threads before any task reaches the loop.
     */
    private volatile long listeningPeer, activePeer, localIdentity;
    private volatile boolean closed;
    /**
     * While true, the install's stop check and the snapshot callback stop their work; reset()
     * clears it again.
     */
    private volatile boolean cancelled;
    private long listenUntil, lastReceived, lastPing, lastOffer, terminalAt, offerDeadline,
            startedAt;
    private State state = State.IDLE;
    private TransferProtocol.Offer offer;
    private Source source;
    private WorldArchive.Snapshot snapshot;
    private InputStream sending;
    private OutputStream receiving;
    private Path incoming, installed;
    /**
     * cursor is the next byte offset to read when sending, or to write when receiving;
     * acknowledged only moves forward; total and expanded come from the snapshot or the start
     * packet.
     */
    private long cursor, acknowledged, total, expanded;
    private String expectedHash = "", error = "";
    /**
     * pendingSend allows at most one transport.send in flight; endSent makes the end packet go out
     * only once.
     */
    private boolean pendingSend, endSent;
    private long networkStarted;
    /**
     * The head entry is the one being sent while pendingSend is true.
     */
    private final ArrayDeque<byte[]> outbound = new ArrayDeque<>();
    /**
     * Bumped by reset(); callbacks capture it and return early when it has changed.
     */
    private volatile long epoch;

    public TransferEngine(Transport transport, Path saves, Path cache, LongSupplier identity, String game, String mods) {
        // The default importer ignores both host IDs and passes only the world path on.
        this(transport, saves, cache, identity, game, mods,
                (world, from, to) -> WorldPlayerData.prepareImportedWorld(world));
    }

    public TransferEngine(Transport transport, Path saves, Path cache, LongSupplier identity, String game, String mods,
            PlayerImporter playerImporter) {
        this(transport, saves, cache, identity, game, mods, playerImporter,
                (world, offer, from, to) -> new TransferReceipt(offer.worldId, offer.origin, offer.generation)
                .save(world));
    }

    public TransferEngine(Transport transport, Path saves, Path cache, LongSupplier identity, String game, String mods,
            PlayerImporter playerImporter, ReceiptWriter receiptWriter) {
        // A 20 ms tick is the default maintenance interval.
        this(transport, saves, cache, identity, game, mods, playerImporter, receiptWriter, 20L);
    }

    TransferEngine(Transport transport, Path saves, Path cache, LongSupplier identity, String game, String mods,
            PlayerImporter playerImporter, ReceiptWriter receiptWriter, long maintenanceMillis) {
        // A 0 or 10_000 ms interval is rejected here, before any field or task is set up.
        if (maintenanceMillis < 1 || maintenanceMillis > 5_000)
            throw new IllegalArgumentException("maintenanceMillis");
        this.transport = transport;
        this.saves = saves;
        this.cache = cache;
        this.identity = identity;
        this.game = game;
        this.mods = mods;
        this.playerImporter = Objects.requireNonNull(playerImporter);
        this.receiptWriter = Objects.requireNonNull(receiptWriter);
        // A fixed delay means a slow tick postpones the next one instead of letting ticks overlap.
        loop.scheduleWithFixedDelay(() -> guarded(this::tick), 0, maintenanceMillis, TimeUnit.MILLISECONDS);
    }

    private static Thread daemon(Runnable action, String name) {
        Thread t = new Thread(action, name);
        t.setDaemon(true);
        return t;
    }

    public View view() {
        return view;
    }

    public boolean accepts(long peer) {
        // Zero is never a valid peer, so an unset activePeer or listeningPeer never matches a zero
        // sender.
        return !closed && (peer == activePeer && peer != 0 || peer == listeningPeer && peer != 0);
    }

    public boolean retains(long peer) {
        return !closed && peer != 0 && peer == activePeer;
    }

    /**
     * Either entry may be 0 when that role is not in use.
     */
    public long[] expectedPeers() {
        return new long[] { activePeer, listeningPeer };
    }

    public boolean busy() {
        // Reads the published view rather than the loop's state field, so it can be called from
        // any thread; on the loop it reflects the last publish().
        State s = view.state;
        return s != State.IDLE && s != State.LISTENING && s != State.COMPLETE && s != State.FAILED && s != State.CANCELLED;
    }

    public void clear() {
        // Runs on the loop and does nothing while a transfer is in progress.
        execute(() -> { if (!busy()) { reset(); publish(); } });
    }

    public void listen(long peer) {
        execute(() -> {
            if (busy()) {
                return;
            }
            // The reset comes before validation, so a bad peer turns an IDLE engine FAILED with
            // INVALID_TRANSFER_PEER through guarded; with no offer, no cancel packet is sent.
            reset();
            if (!TransferProtocol.validSteam(peer) || peer == identity.getAsLong()) {
                throw new IOException("INVALID_TRANSFER_PEER");
            }
            listeningPeer = peer;
            // Listening lapses back to IDLE in tick after two minutes without an offer.
            listenUntil = System.currentTimeMillis() + 120_000L;
            state = State.LISTENING;
            publish();
        });
    }

    public void offer(long peer, TransferProtocol.Offer value, Source source) {
        execute(() -> {
            if (busy()) {
                return;
            }
            reset();
            // Offers whose game version or mod list differ from this side's values are refused
            // before anything is sent.
            if (!TransferProtocol.validSteam(peer) || peer == identity.getAsLong() || !value.gameVersion.equals(game) || !value.mods.equals(mods)) {
                throw new IOException("INVALID_TRANSFER_PEER");
            }
            offer = value;
            this.source = Objects.requireNonNull(source);
            activePeer = peer;
            // Recorded so that tick can fail the transfer if the local account changes midway.
            localIdentity = identity.getAsLong();
            lastOffer = startedAt = lastReceived = System.currentTimeMillis();
            offerDeadline = startedAt + 120_000L;
            state = State.OFFERING;
            // Type 1 is queued now and sent again every three seconds by tick until the peer
            // answers.
            queue(TransferProtocol.offer(value));
            publish();
        });
    }

    public void packet(long peer, byte[] packet) {
        // Packets from unexpected peers, null packets and oversized packets are dropped on the
        // caller's thread without using the loop.
        if (!accepts(peer) || packet == null || packet.length > 24726) {
            return;
        }
        // When 128 packets are already waiting for the loop, the sender is treated as
        // disconnected, which fails the transfer if it is the active peer.
        if (!packetBudget.tryAcquire()) {
            disconnected(peer);
            return;
        }
        // Copying means later changes the caller makes to its buffer cannot reach the queued task.
        byte[] safe = packet.clone();
        try {
            loop.execute(() -> {
                try {
                    guarded(() -> receive(peer, safe));
                } finally {
                    packetBudget.release();
                }
            });
        } catch (RejectedExecutionException ignored) {
            packetBudget.release();
        }
    }

    /**
     * Bounds the receive tasks queued on the loop; each permit is released when its task finishes.
     */
    private final Semaphore packetBudget = new Semaphore(128);

    public void accept() {
        execute(() -> {
            // Only an offer received while listening can be accepted; a repeated call is a no-op.
            if (state != State.OFFERED) {
                return;
            }
            localIdentity = identity.getAsLong();
            state = State.SAVING;
            // Type 2 tells the sender to save its world; this side waits in SAVING for the type 4
            // start packet.
            queue(empty(2));
            publish();
        });
    }

    public void cancel() {
        execute(() -> terminate(State.CANCELLED, "TRANSFER_CANCELLED", true));
    }

    public void disconnected(long peer) {
        // Disconnects of any other peer, including the listening peer, are ignored.
        if (peer == activePeer) {
            execute(() -> terminate(State.FAILED, "STEAM_DISCONNECTED", false));
        }
    }

    public void stopped() {
        execute(() -> terminate(State.FAILED, "STEAM_UNAVAILABLE", false));
    }

    private void receive(long peer, byte[] bytes) throws Exception {
        // Packets that were already queued when the transfer failed or was cancelled are dropped
        // here.
        if (!accepts(peer) || state == State.FAILED || state == State.CANCELLED) {
            return;
        }
        TransferProtocol.Packet packet = TransferProtocol.decode(bytes);
        // A type 1 packet is read as an offer only while listening and only from the expected
        // peer; it turns that peer into the active peer.
        if (packet.type == 1 && state == State.LISTENING && peer == listeningPeer) {
            TransferProtocol.Offer proposed = TransferProtocol.offer(packet);
            offer = proposed;
            activePeer = peer;
            listeningPeer = 0;
            lastReceived = startedAt = System.currentTimeMillis();
            offerDeadline = startedAt + 120_000L;
            localIdentity = identity.getAsLong();
            // On mismatch, type 3 is queued first, and queue starts sending it at once, before
            // terminate clears the queue.
            if (!proposed.gameVersion.equals(game) || !proposed.mods.equals(mods)) {
                queue(empty(3));
                terminate(State.FAILED, "MODPACK_MISMATCH", false);
                return;
            }
            state = State.OFFERED;
            publish();
            return;
        }
        // After the offer stage, only the active peer's packets carrying this offer's ID are
        // handled.
        if (offer == null || peer != activePeer || !packet.id.equals(offer.id)) {
            return;
        }
        lastReceived = System.currentTimeMillis();
        // Only types 1, 4, 6 and 7 may carry a payload; any other type with bytes fails the
        // transfer.
        if (packet.type != 1 && packet.type != 4
                && packet.type != 6 && packet.type != 7
                && packet.payload.length != 0) {
            throw new IOException("INVALID_TRANSFER_PACKET");
        }
        switch (packet.type) {
            // Both a decline and a peer's cancel end this side as CANCELLED without sending
            // anything back.
            case 3, 10 -> terminate(State.CANCELLED, "PEER_DECLINED", false);
            case 2 -> {
                // Repeated type 2 packets are ignored because the state has already left OFFERING.
                if (state != State.OFFERING) return;
                state = State.SAVING;
                publish();
                long token = epoch;
                // The save may finish on any thread; the result is moved to the loop before any
                // field is touched.
                source.saveAndSnapshot().whenComplete((value, failure) -> {
                    // After close() the loop takes no tasks, so the snapshot is closed right here.
                    if (closed) {
                        closeQuietly(value);
                        return;
                    }
                    execute(() -> {
                        // A result from an older epoch, a cancelled transfer or a changed state is
                        // closed and thrown away.
                        if (token != epoch || cancelled || state != State.SAVING) {
                            closeQuietly(value);
                            return;
                        }
                        if (failure != null || value == null) {
                            diagnostic(failure);
                            terminate(State.FAILED, "WORLD_SAVE_FAILED", true);
                            return;
                        }
                        snapshot = value;
                        total = value.size;
                        expanded = value.expanded;
                        expectedHash = value.sha256;
                        // Opened now and read in chunks by pump() once the receiver sends type 5.
                        sending = Files.newInputStream(value.path);
                        // The payload is two longs and a UTF string; with a 64-character hash that
                        // is 8 + 8 + 2 + 64 = 82 bytes, within the receiver's 128-byte limit.
                        ByteArrayOutputStream metadata = new ByteArrayOutputStream();
                        try (DataOutputStream output = new DataOutputStream(metadata)) {
                            output.writeLong(total);
                            output.writeLong(expanded);
                            output.writeUTF(expectedHash);
                        }
                        state = State.WAITING;
                        queue(TransferProtocol.packet(4, offer.id, metadata.toByteArray()));
                        publish();
                    });
                });
            }
            case 4 -> {
                // Only the receiver, which is in SAVING with no source, may accept a start packet;
                // a sender getting one fails.
                if (state != State.SAVING || source != null || packet.payload.length > 128) throw new IOException("UNEXPECTED_TRANSFER_START");
                try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(packet.payload))) {
                    total = input.readLong();
                    expanded = input.readLong();
                    expectedHash = input.readUTF();
                    // Trailing bytes, sizes outside the archive limits or a hash that is not 64
                    // lowercase hex digits all fail with WORLD_TOO_LARGE.
                    if (input.available() != 0 || total < 1 || total > WorldArchive.MAX_ARCHIVE
                            || expanded < 1 || expanded > WorldArchive.MAX_EXPANDED || !expectedHash.matches("[0-9a-f]{64}")) {
                        throw new IOException("WORLD_TOO_LARGE");
                    }
                }
                Files.createDirectories(cache);
                Files.createDirectories(saves);
                FileStore cacheStore = Files.getFileStore(cache);
                FileStore saveStore = Files.getFileStore(saves);
                // With total 1 GiB and expanded 3 GiB on one file store, the cache needs 1 + 0.125
                // + 3 = 4.125 GiB and the saves check needs 3.125 GiB, each compared with usable
                // space on its own.
                long cacheNeeded = total + 128L * 1024 * 1024
                        + (cacheStore.equals(saveStore) ? expanded : 0L);
                if (Files.isSymbolicLink(cache) || Files.isSymbolicLink(saves)
                        || cacheStore.getUsableSpace() < cacheNeeded
                        || saveStore.getUsableSpace() < expanded + 128L * 1024 * 1024) {
                    throw new IOException("NOT_ENOUGH_SPACE");
                }
                // The partial file stays in the cache directory and is deleted by cleanupFiles or
                // by the import task.
                incoming = Files.createTempFile(cache, "incoming-", ".zip.part");
                receiving = new BufferedOutputStream(Files.newOutputStream(incoming));
                state = State.RECEIVING;
                queue(empty(5));
                publish();
            }
            case 5 -> {
                // Type 5 means the receiver has its file ready; only a sender waiting with a
                // source starts pumping.
                if (state != State.WAITING || source == null) return;
                state = State.SENDING;
                networkStarted = System.currentTimeMillis();
                LogManager.getLogger("e4steam").info("World handoff: sending {} bytes", total);
                pump();
                publish();
            }
            case 6 -> {
                if (state != State.RECEIVING || receiving == null) throw new IOException("UNEXPECTED_TRANSFER_DATA");
                // The first 8 payload bytes hold the offset. With cursor 4096 and a 1000-byte
                // payload, offset must be 4096, count is 992 and the new cursor is 5088.
                long offset = TransferProtocol.dataOffset(packet);
                int count = packet.payload.length - 8;
                if (offset != cursor || count > total - cursor) throw new IOException("TRANSFER_OFFSET_MISMATCH");
                receiving.write(packet.payload, 8, count);
                cursor += count;
                queueAcknowledgement();
                publish();
            }
            case 7 -> {
                if (state != State.SENDING) return;
                // An acknowledgement beyond the bytes already sent fails the transfer.
                long ack = TransferProtocol.offset(packet);
                if (ack > cursor) throw new IOException("TRANSFER_OFFSET_MISMATCH");
                if (ack == total && acknowledged < total) {
                    LogManager.getLogger("e4steam").info(
                            "World handoff: network acknowledged {} bytes in {} ms",
                            total, System.currentTimeMillis() - networkStarted);
                }
                // Using the maximum means an acknowledgement that arrives late and lower cannot
                // pull progress back.
                acknowledged = Math.max(acknowledged, ack);
                pump();
                publish();
            }
            case 8 -> {
                // The end packet is valid only once every byte has been written; closing the
                // stream flushes the buffered tail to disk.
                if (state != State.RECEIVING || cursor != total) throw new IOException("TRANSFER_INCOMPLETE");
                receiving.close();
                receiving = null;
                state = State.VERIFYING;
                publish();
                // Values are copied into locals because the import runs on another thread while
                // the loop may reset these fields.
                long installationEpoch = epoch;
                Path archive = incoming;
                TransferProtocol.Offer acceptedOffer = offer;
                long acceptedExpanded = expanded;
                String acceptedHash = expectedHash;
                long previousHost = peer;
                long newHost = localIdentity;
                long importStarted = System.currentTimeMillis();
                LogManager.getLogger("e4steam").info(
                        "World handoff: received data; verifying and installing {} bytes", total);
                // Installation runs on the separate import worker so the transfer loop keeps running.
                disk.submit(() -> {
                    Path result = null;
                    Throwable failed = null;
                    try {
                        result = WorldArchive.install(archive, saves, acceptedOffer.id, acceptedExpanded,
                                acceptedHash, () -> closed || cancelled || installationEpoch != epoch,
                                path -> {
                            playerImporter.prepare(path, previousHost, newHost);
                            receiptWriter.save(path, acceptedOffer, previousHost, newHost);
                        });
                    } catch (Throwable e) {
                        failed = e;
                    } finally {
                        // The archive is removed whether the install succeeded or failed;
                        // cleanupFiles keeps it during VERIFYING for that reason.
                        try { Files.deleteIfExists(archive); } catch (IOException ignored) {}
                    }
                    Path committed = result;
                    Throwable failure = failed;
                    execute(() -> {
                        // A result for a transfer that was reset in the meantime is dropped.
                        if (installationEpoch != epoch) {
                            return;
                        }
                        if (failure != null) {
                            diagnostic(failure);
                            terminate(State.FAILED, "WORLD_IMPORT_FAILED", true);
                            return;
                        }
                        LogManager.getLogger("e4steam").info(
                                "World handoff: archive installation completed in {} ms",
                                System.currentTimeMillis() - importStarted);
                        installed = committed;
                        state = State.COMPLETE;
                        terminalAt = System.currentTimeMillis();
                        // Type 9 tells the sender the world is installed, so it can finish too.
                        queue(empty(9));
                        cleanupFiles();
                        publish();
                    });
                });
            }
            case 9 -> {
                // The sender completes only after every byte was acknowledged and its end packet
                // was sent.
                if (state == State.SENDING && acknowledged == total && endSent) {
                    state = State.COMPLETE;
                    terminalAt = System.currentTimeMillis();
                    cleanupFiles();
                    publish();
                }
            }
            // A ping has already refreshed lastReceived above and needs nothing more.
            case 11 -> { }
            default -> {
            }
        }
    }

    private void pump() throws IOException {
        if (state != State.SENDING) {
            return;
        }
        // Chunks are read on demand, bounded by unacknowledged bytes and queue length.
        while (cursor < total && cursor - acknowledged < 1572864L
                && outbound.size() < 20) {
            // The last chunk is sized to the remaining bytes; a short read just sends fewer bytes
            // and loops again.
            byte[] buffer = new byte[(int) Math.min(TransferProtocol.MAX_DATA, total - cursor)];
            int count = sending.read(buffer);
            if (count < 1) {
                throw new IOException("ARCHIVE_TRUNCATED");
            }
            queue(TransferProtocol.data(offer.id, cursor, buffer, count));
            cursor += count;
        }
        // With nothing left unacknowledged, the end packet is queued exactly once.
        if (acknowledged == total && !endSent) {
            endSent = true;
            queue(empty(8));
        }
    }

    private void tick() throws Exception {
        if (closed) {
            return;
        }
        long now = System.currentTimeMillis();
        // An unanswered listen window drops back to IDLE without going through FAILED.
        if (state == State.LISTENING && now > listenUntil) {
            listeningPeer = 0;
            state = State.IDLE;
            publish();
        }
        // Abort if the local SteamID changes after it was recorded for this transfer.
        if (activePeer != 0 && localIdentity != 0 && identity.getAsLong() != localIdentity) {
            terminate(State.FAILED, "STEAM_ACCOUNT_CHANGED", true);
        }
        // Two minutes without any packet from the peer, pings included, times out a running
        // transfer.
        if (busy() && now - lastReceived > 120_000L) {
            terminate(State.FAILED, "TRANSFER_TIMEOUT", true);
        }
        // Pending offers expire, and no transfer may run longer than three hours.
        if ((state == State.OFFERING || state == State.OFFERED) && now > offerDeadline
                || busy() && startedAt > 0 && now - startedAt > 3L * 60 * 60_000L) {
            terminate(State.FAILED, "TRANSFER_TIMEOUT", true);
        }
        // A ping every five seconds keeps the other side's inactivity timer from expiring during
        // long saves or installs.
        if (activePeer != 0 && busy() && now - lastPing > 5_000L
                && outbound.size() < 20) {
            queue(empty(11));
            lastPing = now;
        }
        // The offer is resent every three seconds until the receiver replies with type 2 or
        // declines.
        if (state == State.OFFERING && now - lastOffer >= 3000L
                && outbound.size() < 20) {
            queue(TransferProtocol.offer(offer));
            lastOffer = now;
        }
        if (state == State.SENDING) {
            pump();
        }
        flush();
        // A receiver that installed a world waits 15 seconds before releasing the peer, so the
        // type 9 packet can arrive; other endings wait 3 seconds.
        long grace = state == State.COMPLETE && installed != null ? 15_000L : 3_000L;
        // The peer is released only when no send is in flight, so a final cancel or completion
        // packet is not cut off.
        if (!busy() && activePeer != 0 && terminalAt > 0 && now - terminalAt > grace && !pendingSend) {
            long peer = activePeer;
            activePeer = 0;
            outbound.clear();
            transport.release(peer);
        }
    }

    private void flush() {
        // Sends one packet at a time; the next send is started from the completion callback.
        if (pendingSend || outbound.isEmpty() || activePeer == 0) {
            return;
        }
        byte[] next = outbound.peekFirst();
        pendingSend = true;
        long token = epoch;
        // The token check drops callbacks that belong to a transfer that has since been reset.
        withSendTimeout(transport.send(activePeer, next)).whenComplete((sent, failure) -> execute(() -> {
            if (token != epoch) {
                return;
            }
            pendingSend = false;
            // A transport error or a send timeout fails the transfer without notifying the peer
            // and drops every queued packet.
            if (failure != null) {
                terminate(State.FAILED, "STEAM_UNAVAILABLE", false);
                outbound.clear();
                return;
            }
            // When sent is false, the packet stays at the head and pendingSend is cleared, so the
            // next tick sends it again.
            if (Boolean.TRUE.equals(sent)) {
                // Compared by reference so that a packet is not removed when the queue was cleared
                // or refilled during the send.
                if (outbound.peekFirst() == next) {
                    outbound.removeFirst();
                }
                if (state == State.SENDING) {
                    pump();
                }
                flush();
            }
        }));
    }

    private CompletableFuture<Boolean> withSendTimeout(CompletionStage<Boolean> sending) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        // Whichever comes first, the 10-second timeout or the send result, completes the future;
        // the later one has no effect.
        ScheduledFuture<?> deadline = loop.schedule(() -> result.completeExceptionally(
                new TimeoutException("TRANSFER_SEND_TIMEOUT")), 10, TimeUnit.SECONDS);
        sending.whenComplete((sent, failure) -> {
            deadline.cancel(false);
            if (failure != null) {
                result.completeExceptionally(failure);
            } else {
                result.complete(sent);
            }
        });
        return result;
    }

    private byte[] empty(int type) throws IOException {
        return TransferProtocol.packet(type, offer.id, new byte[0]);
    }

    private void queue(byte[] packet) throws IOException {
        // Exceeding 32 queued packets throws, and guarded turns that into a TRANSFER_QUEUE_FULL
        // failure.
        if (outbound.size() >= 32) {
            throw new IOException("TRANSFER_QUEUE_FULL");
        }
        outbound.addLast(packet);
        flush();
    }

    private void queueAcknowledgement() throws IOException {
        // ACK is cumulative, so older queued ones are dropped; the one already in flight is kept.
        Iterator<byte[]> it = outbound.iterator();
        boolean first = true;
        while (it.hasNext()) {
            byte[] queued = it.next();
            boolean inFlight = first && pendingSend;
            first = false;
            if (!inFlight && TransferProtocol.decode(queued).type == 7) {
                it.remove();
            }
        }
        // The new acknowledgement carries the full byte count, so one queued entry stands for all
        // writes so far.
        queue(TransferProtocol.offset(7, offer.id, cursor));
    }

    private void terminate(State terminal, String reason, boolean notify) throws IOException {
        // Once a transfer has ended, later failures or cancels cannot change its result or error.
        if (state == State.COMPLETE) {
            return;
        }
        if (state == State.FAILED || state == State.CANCELLED) {
            return;
        }
        // Set before cleanup so that a running install or a pending snapshot callback sees the
        // stop.
        cancelled = true;
        state = terminal;
        error = reason;
        terminalAt = System.currentTimeMillis();
        listeningPeer = 0;
        LogManager.getLogger("e4steam").warn("World transfer stopped: {}", reason);
        outbound.clear();
        // The queue was just cleared, so the cancel packet is the only one left to send.
        if (notify && offer != null && activePeer != 0) {
            queue(empty(10));
        }
        cleanupFiles();
        publish();
    }

    private void cleanupFiles() {
        closeQuietly(sending);
        sending = null;
        closeQuietly(receiving);
        receiving = null;
        closeQuietly(snapshot);
        snapshot = null;
        // The partial file is kept during VERIFYING because the import thread is still reading it.
        if (incoming != null && state != State.VERIFYING) {
            try { Files.deleteIfExists(incoming); incoming = null; } catch (IOException ignored) { }
        }
    }

    private void reset() {
        // The new epoch makes every outstanding send, save and install callback return without
        // effect.
        epoch++;
        cancelled = true;
        cleanupFiles();
        if (activePeer != 0) {
            long peer = activePeer;
            activePeer = 0;
            transport.release(peer);
        }
        listeningPeer = 0;
        offer = null;
        source = null;
        snapshot = null;
        installed = null;
        error = "";
        terminalAt = 0;
        expanded = 0;
        total = acknowledged = cursor = 0;
        pendingSend = endSent = false;
        outbound.clear();
        state = State.IDLE;
        // cancelled stays true only during cleanup, so the next transfer starts uncancelled.
        cancelled = false;
    }

    private void publish() {
        // For a receiver cursor equals the bytes written, and for a sender acknowledged counts
        // what the peer confirmed.
        view = new View(state, offer, activePeer != 0 ? activePeer : listeningPeer,
                source != null ? acknowledged : cursor, total, error, installed);
    }

    private void execute(Action action) {
        // After close() every request is silently dropped.
        if (closed) {
            return;
        }
        try {
            loop.execute(() -> guarded(action));
        } catch (RejectedExecutionException ignored) {
        }
    }

    private void guarded(Action action) {
        try {
            action.run();
        } catch (Exception failure) {
            diagnostic(failure);
            // Messages shaped like codes, 3 to 64 uppercase letters and underscores, become the
            // error shown to users; any other failure shows TRANSFER_FAILED.
            String code = failure.getMessage();
            if (code == null || !code.matches("[A-Z_]{3,64}")) {
                code = "TRANSFER_FAILED";
            }
            try {
                terminate(State.FAILED, code, true);
            } catch (IOException ignored) {
            }
        }
    }

    private static void diagnostic(Throwable failure) {
        if (failure == null) {
            return;
        }
        Throwable root = failure;
        // Wrapper exceptions from futures are unwrapped to reach the failure that caused them.
        while ((root instanceof CompletionException || root instanceof ExecutionException)
                && root.getCause() != null) {
            root = root.getCause();
        }
        String code = root.getMessage();
        // Messages that are not code-shaped are logged as DETAILS_REDACTED next to the exception's
        // class name.
        if (code == null || !code.matches("[A-Z_]{3,64}")) {
            code = "DETAILS_REDACTED";
        }
        LogManager.getLogger("e4steam").warn("World transfer failure: {} ({})", code,
                root.getClass().getSimpleName());
    }

    private static void closeQuietly(AutoCloseable value) {
        if (value != null) {
            try { value.close(); } catch (Exception ignored) { }
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        cancelled = true;
        // Set first so that execute() and any late save callback stop queueing work on the loop.
        closed = true;
        loop.shutdownNow();
        disk.shutdownNow();
        // The loop owns the streams and files, so they are closed only once its last task has ended.
        try {
            loop.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        // Runs on the caller's thread once the loop has ended or the 10-second wait has run out.
        cleanupFiles();
        // The active peer is released even if the transfer was still running.
        if (activePeer != 0) {
            transport.release(activePeer);
        }
    }
}
