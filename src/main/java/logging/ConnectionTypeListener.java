package logging;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.files.StoragePaths;

/**
 * The connection log of the keep-alive service: one timestamped line per event, appended to
 * keepalive.log in the folder where the app writes its error log. The constructor throws when the
 * file cannot be opened, and the service then runs without a log.
 */
public class ConnectionTypeListener {
    public final String fileName;
    public final FileWriter writer;
    public final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss: ", Locale.US);

    public ConnectionTypeListener() throws IOException {
        fileName = (StoragePaths.useInternalStorage ? StoragePaths.exportDir : StoragePaths.rootDir) + "keepalive.log";
        writer = new FileWriter(fileName, true);
    }

    public void log(String message) throws IOException {
        writer.write(format.format(new Date()) + message + "\n");
        writer.flush();
    }
}
