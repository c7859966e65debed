package track;

import java.io.PrintWriter;

/**
 * Holds the writer of the storage.xml export (SynoVia.onCreate): the export opens it, writes the
 * list through it and closes it, then sets it back to null.
 */
public class StorageXmlWriter {
    public PrintWriter writer;
}
