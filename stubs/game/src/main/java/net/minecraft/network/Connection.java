// Plain stand-in for the host (game): one TCP connection between the client and server programs.
// Frames: [int length][byte kind][body] with DataOutputStream: HELLO (name, configuration and play
// channels), PAYLOAD (channel id, codec bytes), PLAY (configuration finished), DISCONNECT (reason).
package net.minecraft.network;

import java.io.*;
import java.net.Socket;
import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import org.slf4j.LoggerFactory;

/**
 * Uses its own framing over a blocking socket; the game's Connection runs on Netty.
 */
public class Connection {
    public static final byte HELLO = 0, PAYLOAD = 1, PLAY = 2, DISCONNECT = 3;

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final AtomicBoolean closed = new AtomicBoolean();
    /** The listener of the current phase (configuration or play). */
    public volatile Object listener;
    /** Run once, by whoever closes the connection first. */
    public volatile Runnable onClose;
    public volatile String reason = "Connection closed";
    /** The channels the other side registered receivers for. */
    public volatile Set<Identifier> configChannels = Set.of(), playChannels = Set.of();

    public Connection(Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    public interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    public interface Handler {
        void handle(byte kind, DataInputStream frame) throws IOException;
    }

    /** Sends one frame; a failed write closes the connection. */
    public void send(byte kind, Body body) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream frame = new DataOutputStream(bytes);
            frame.writeByte(kind);
            body.write(frame);
            synchronized (out) {
                out.writeInt(bytes.size());
                bytes.writeTo(out);
                out.flush();
            }
        } catch (IOException e) {
            close();
        }
    }

    /** Reads frames (a DISCONNECT sets the reason) until either side ends the connection, then closes it. */
    public void readLoop(Handler handler) {
        try {
            while (isOpen()) {
                byte[] bytes = in.readNBytes(in.readInt());
                DataInputStream frame = new DataInputStream(new ByteArrayInputStream(bytes));
                byte kind = frame.readByte();
                if (kind == DISCONNECT) {
                    reason = frame.readUTF();
                    break;
                }
                handler.handle(kind, frame);
            }
        } catch (Exception e) {
            if (isOpen()) {
                LoggerFactory.getLogger("Connection").warn("Connection error", e);
                reason = "Internal exception: " + e;
            }
        } finally {
            close();
        }
    }

    /** Encodes the payload with its registered codec (unknown type: IllegalArgumentException) and sends it. */
    public void sendPayload(PayloadTypeRegistry registry, CustomPacketPayload payload) {
        byte[] bytes = registry.encode(payload);
        send(PAYLOAD, o -> {
            o.writeUTF(payload.type().id().toString());
            o.writeInt(bytes.length);
            o.write(bytes);
        });
    }

    /** The payload of a PAYLOAD frame; null for a type not registered in this registry. */
    public static CustomPacketPayload readPayload(PayloadTypeRegistry registry, DataInputStream frame) throws IOException {
        Identifier id = Identifier.parse(frame.readUTF());
        return registry.decode(id, frame.readNBytes(frame.readInt()));
    }

    /** Sends the reason to the other side, then closes. */
    public void disconnect(String reason) {
        if (!isOpen()) return;
        this.reason = reason;
        send(DISCONNECT, o -> o.writeUTF(reason));
        close();
    }

    public boolean isOpen() {
        return !closed.get();
    }

    public void close() {
        if (!closed.compareAndSet(false, true)) return;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        Runnable action = onClose;
        if (action != null) action.run();
    }

    public static void writeIds(DataOutputStream out, Set<Identifier> ids) throws IOException {
        out.writeInt(ids.size());
        for (Identifier id : ids) out.writeUTF(id.toString());
    }

    public static Set<Identifier> readIds(DataInputStream in) throws IOException {
        Set<Identifier> ids = new LinkedHashSet<>();
        for (int i = in.readInt(); i > 0; i--) ids.add(Identifier.parse(in.readUTF()));
        return ids;
    }
}
