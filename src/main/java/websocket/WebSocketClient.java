package websocket;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * WebSocket client for the Signal K stream of GpsdService and the Traccar socket. The protocol
 * itself is handed to Java-WebSocket; this class passes its events to a Listener. socket is set
 * from connect() until disconnect(), and handler runs on the client's own thread, so work posted
 * to it (such as a DisconnectTask) stays off the caller's thread.
 */
public class WebSocketClient {

    public interface Listener {
        void onConnect();
        void onTextMessage(String message);
        void onBinaryMessage(byte[] data);
        void onDisconnect(int code, String reason);
        void onError(Exception error);
    }

    public final URI uri;
    public Listener listener;
    public final Map<String, String> extraHeaders;
    public Context context;
    public org.java_websocket.client.WebSocketClient socket;
    public final Handler handler;

    public WebSocketClient(URI uri, Listener listener, Map<String, String> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        this.extraHeaders = extraHeaders;
        HandlerThread thread = new HandlerThread("WebSocket");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public WebSocketClient(Context context, URI uri, Map<String, String> extraHeaders) {
        this(uri, null, extraHeaders);
        this.context = context;
    }

    public synchronized void connect() {
        if (socket != null)
            return;
        socket = new org.java_websocket.client.WebSocketClient(uri, extraHeaders) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                listener.onTextMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onBinaryMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                listener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                listener.onError(ex);
            }
        };
        socket.connect();
    }

    public void send(String text) {
        org.java_websocket.client.WebSocketClient s = socket;
        if (s != null && s.isOpen())
            s.send(text);
    }

    /** Closes the connection and waits for it to end; the client's thread then quits. */
    public synchronized void disconnect() {
        if (socket != null) {
            try {
                socket.closeBlocking();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            socket = null;
        }
        handler.getLooper().quitSafely();
    }
}
