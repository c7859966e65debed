package traccar;

/** The live connection that TraccarService holds to a Traccar server; close() ends it. */
public interface TraccarConnection {
    void close();
}
