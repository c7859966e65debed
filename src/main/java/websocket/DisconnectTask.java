package websocket;

/** Closes a WebSocketClient; posted to the client's handler so the close runs on its thread. */
public class DisconnectTask implements Runnable {
    public final WebSocketClient client;

    public DisconnectTask(WebSocketClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.disconnect();
    }
}
