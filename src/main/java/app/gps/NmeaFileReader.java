/*
 * Replays or follows a recorded position log on a background thread and feeds each line into a
 * shared GpsState. startReading opens the source, either as a content URI through the
 * application's content resolver or as a file path. It then starts a minimum-priority thread that
 * reads line by line and picks a parser by the line's prefix. On a successful parse the thread
 * notifies the service and posts message 1000 to the handler. At end of input the thread waits and
 * keeps polling for new lines until running is cleared, so callers stop it by setting running to
 * false.
 */
package app.gps;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import app.files.Logger2;
import app.track.GpsState;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.gps.GPSService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class NmeaFileReader {

    public GPSService service;
    public GpsState state;
    public String source;
    /**
     * Static, so each new reader replaces the handler for every reader's thread; when it is null,
     * no messages are posted.
     */
    public static Handler handler;

    /**
     * Set true by the thread when reading begins and checked before each line; clearing it ends
     * the loop and closes the reader.
     */
    public boolean running;

    public NmeaFileReader(GPSService service, String source, GpsState state, boolean fileFormatIsNmea, Handler h) {
        this.service = service;
        this.state = state;
        this.source = source;
        handler = h;
    }

    public boolean startReading() {
        // Returns false without starting a thread when the source is null, is a missing file, or
        // cannot be opened; true only means the thread was started.
        if (source == null) return false;
        InputStreamReader isr;
        try {
            // Sources starting with content: are opened as URIs, and anything else is opened as a
            // file path.
            if (source.startsWith("content:")) {
                ContentResolver contentResolver = SynoVia.getAppContext().getContentResolver();
                Uri uri = Uri.parse(source);
                isr = new InputStreamReader(contentResolver.openInputStream(uri));
            } else {
                File f = new File(source);
                if (!f.exists()) {
                    return false;
                }
                isr = new InputStreamReader(new FileInputStream(f));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // now create the thread which reads in the file:

        Thread nmeaThread = new Thread() {
            @Override
            public void run() {
                BufferedReader br = null;
                try {
                    br = new BufferedReader(isr, 8192);
                    br.mark(0);
                    String strLine;
                    running = true;
                    while (running) {
                        if ((strLine = br.readLine()) != null) {
                            try {
                                // A 100 ms pause before each $GPRMC sentence paces replay; since
                                // every line also waits 10 ms, a log with one RMC per fix plays
                                // back at under ten fixes per second.
                                if (strLine.startsWith("$GPRMC")) {
                                    sleep(100);
                                }
                                // Prefix order matters: gpsd JSON lines, which start with
                                // {"class":, must be tested before the generic { or [ check that
                                // sends lines to the SignalK parser.
                                if (strLine.startsWith("$") || strLine.startsWith("!"))  {
                                    if (SentenceParser.parseNmea(strLine, state, false)) {
                                        service.onLocationUpdate(null);
                                        if (handler != null) {
                                            Message.obtain(handler, 1000).sendToTarget();
                                        }
                                    }
                                } else if(strLine.startsWith("{\"class\":")) {
                                    if (SentenceParser.parseGpsdJson(strLine, state)) {
                                        service.onLocationUpdate(null);
                                        if (handler != null) {
                                            Message.obtain(handler, 1000).sendToTarget();
                                        }
                                    }
                                } else if(strLine.startsWith("{") || strLine.startsWith("[")) {
                                    if (SentenceParser.parseSignalK(strLine, state)) {
                                        service.onLocationUpdate(null);
                                        if (handler != null) {
                                            Message.obtain(handler, 1000).sendToTarget();
                                        }
                                    }
                                } else if (strLine.startsWith("7E") && strLine.endsWith("7E")) {
                                    if (SentenceParser.parseHexFrame(strLine, state)) {
                                        service.onLocationUpdate(null);
                                        if (handler != null) {
                                            Message.obtain(handler, 1000).sendToTarget();
                                        }
                                    }
                                }
                            }
                            catch (Exception ex) {
                                // A failing line is logged and skipped, and the loop goes on with
                                // the next line.
                                Logger2.logError("SynoVia", "line error " + strLine);
                                ex.printStackTrace();
                            }
                        } else {
                            // end of input: wait a second, then read on with a new reader over
                            // the same stream, which stays open for lines added to the log
                            sleep(1000);
                            br = new BufferedReader(isr, 8192);
                        }
                        // Every pass of the loop sleeps 10 ms, including passes after end of
                        // input.
                        sleep(10);
                    }
                    // Reached only after running has been set to false.
                    br.close();
                } catch (IOException e) {
                    // A read error or any other failure ends the thread after logging and closing
                    // the reader.
                    Logger2.logError("SynoVia", e.getLocalizedMessage());
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e3) {
                            e3.printStackTrace();
                        }
                    }
                } catch (Exception e2) {
                    Logger2.logError("SynoVia", e2.getLocalizedMessage());
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e3) {
                            e3.printStackTrace();
                        }
                    }
                }
            }
        };
        // The thread runs at minimum priority and no reference to it is kept, so the running flag
        // is the only way to stop it.
        nmeaThread.setPriority(Thread.MIN_PRIORITY);
        nmeaThread.start();


        return true;
    }

}
