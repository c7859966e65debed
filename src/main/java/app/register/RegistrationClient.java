/*
 * Sends a status or registration request for a product installation to a configurable HTTP server,
 * keeps the outcome in one shared static RegistrationState, and separately extracts zip archives
 * into a target directory. sendRegistration resets lastState, then either runs the GET on a
 * low-priority background thread, where parseResponse or the error branches fill in the result, or
 * fills fixed values at once. In both cases it then posts a Handler message whose what is the
 * action code. buildSummary reads lastState, so callers should read it after that message arrives.
 */
package app.register;

import android.os.Handler;
import android.preference.PreferenceManager;

import app.files.Logger2;
import de.dortetia.synovia.SynoVia;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RegistrationClient {

    /**
     * Query-string fragments joined with '&' in sendRegistration; the ones ending in '=' get their
     * value appended directly.
     */
    public static String userParam    = "user=SynoVia";
    public static String authParam    = "auth=YOUR_AUTH_TOKEN";
    public static String statAction    = "action=STAT";
    public static String regAction    = "action=CREG";
    public static String productParam    = "prdid=";
    public static String installParam    = "instid=";
    public static String name1Param    = "name1=";
    public static String name2Param    = "name2=";
    public static String emailParam    = "email=";

    /**
     * Shared result of the latest sendRegistration call; null until the first call and written by
     * the background thread, so readers should wait for the handler message.
     */
    public static RegistrationState lastState;

    /**
     * resultCode holds the server's code, an HTTP status on a non-200 reply, -2 after an I/O error
     * or -3 after any other exception.
     */
    public static class RegistrationState {
        public String productId       = "";
        public String installId       = "";
        public String payload         = null;
        public String state           = null;
        public int     resultCode     = 0;
    }

    /**
     * With no call made yet every field shows None and the result 0, e.g. "<br/>Product
     * None<br/>Installation None<br/>Result 0<br/>State None".
     */
    public static String buildSummary() {
        return "<br/>Product " +
                (lastState == null ? "None" : lastState.productId) +
                "<br/>Installation " +
                (lastState == null ? "None" : lastState.installId) +
                "<br/>Result " +
                (lastState == null ? 0 : lastState.resultCode) +
                "<br/>State " +
                (lastState == null ? "None" : lastState.state);
    }
    /**
     * Always returns false; the result arrives later in lastState, signalled by a handler message
     * whose what equals action. Action 0 sends STAT and any other value CREG; alive above 0 goes
     * online.
     */
    public static boolean sendRegistration(final int action, final String name1, final String
            name2, final String email,
                                            final String productId, final String installationId,
                                            final int alive, final android.os.Handler handler) {

        if ( lastState == null )
        {
            lastState = new RegistrationState();
        }

        // Reset before the request so payload or state from an earlier call is not reported; state
        // starts empty rather than null.
        lastState.payload     = null;
        lastState.state       = "";
        lastState.installId   = installationId;
        lastState.productId   = productId;
        lastState.resultCode  = 0;

        if ( alive > 0 ) {

            Thread receiverThread = new Thread() {
                public void run() {
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                    StringBuilder sb = new StringBuilder();
                    HttpURLConnection urlConnection = null;
                    try {
                        // The registration server is a setting ("nvc_server"), so a run can point the
                        // client at a server on this machine.
                        String part1 = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext())
                                .getString("nvc_server", "http://registration.example/register/eregister3.php") + "?purpose=1";
                        // Example: action 0, product p1, install i1, names A and B, email e gives
                        // ...&action=STAT&user=...&auth=...&prdid=p1&instid=i1&name1=A&name2=B&email=e;
                        // only spaces are escaped, to %20, on the next line.
                        String part2 = "&" + (action == 0 ? statAction : regAction) + "&" + userParam +
                                "&" + authParam + "&" + productParam + lastState.productId + "&" +
                                installParam + lastState.installId + "&" + name1Param + name1 + "&" +
                                name2Param + name2 + "&" + emailParam + email;

                        URL url = new URL((part1 + part2).replace(" ", "%20"));
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setRequestProperty("User-Agent", "SynoVia");
                        urlConnection.setDoOutput(true);
                        urlConnection.connect();
                        // Only a 200 reply is parsed; the body lines are rejoined with newlines,
                        // which parseResponse trims away at the ends.
                        if (urlConnection.getResponseCode() == 200) {
                            BufferedReader br = new BufferedReader(
                                    new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                            String ln;
                            while (null != (ln = br.readLine())) {
                                sb.append(ln);
                                sb.append("\n");
                            }
                            parseResponse(action, sb.toString());
                        } else {
                            // Other statuses keep the HTTP code and reason phrase as the result,
                            // with an empty payload.
                            lastState.resultCode = urlConnection.getResponseCode();
                            lastState.state      = urlConnection.getResponseMessage();
                            lastState.payload    = "";
                        }
                    } catch (java.io.IOException ex) {
                        Logger2.logError("SynoVia SE", "NVC: error " + ex.getMessage());
                        // Connection and read failures land here with code -2.
                        lastState.resultCode = -2;
                        lastState.state      = "Error";

                    } catch (Exception ex) {
                        Logger2.logError("SynoVia SE", "NVC: error " + ex.getMessage());
                        // Also catches the NumberFormatException or
                        // StringIndexOutOfBoundsException that parseResponse throws on a malformed
                        // body, giving code -3.
                        lastState.resultCode = -3;
                        lastState.state      = "Error";
                    }
                    finally {
                        if (urlConnection != null)
                            urlConnection.disconnect();
                    }

                    // Posted after each of the outcomes above, so the handler learns the request
                    // finished even on error.
                    handler.obtainMessage(action).sendToTarget();
                }
            };

            receiverThread.setPriority(Thread.MIN_PRIORITY);
            receiverThread.start();
        }
        else {
            // Offline: fill in fixed registration values
            lastState.payload     = "4b85421f5dd863a30001";
            lastState.state       = "Ok";
            lastState.installId   = "27a9fccc";
            lastState.productId   = "f93d2505355cf0d1";
            lastState.resultCode  = 200;
            // Enqueued before sendRegistration returns, unlike the online path.
            handler.obtainMessage(action).sendToTarget();
        }

        return false;
    }

    // Response format: "<code> <text>"
    public static void parseResponse(int action, String text )
    {
        text = text.trim();
        // Splits at the first space: "200 abc def" gives resultCode 200 and, for a non-zero
        // action, payload "abc def" with state Ok; for action 0 or another code the rest becomes
        // state. A body with no space or a non-numeric code throws.
        lastState.resultCode = Integer.parseInt(text.substring(0, text.indexOf(' ')));
        if ( action == 0 || lastState.resultCode != 200 ) {
            lastState.state = text.substring(text.indexOf(' ') + 1);
        }
        else {
            lastState.payload    = text.substring(text.indexOf(' ')+1);
            lastState.state      = "Ok";
        }
    }

    /**
     * Extracts every entry of the zip at dbFile under trgtPath, returning false if the file is
     * missing or any entry fails. trgtPath is joined by plain concatenation, so it needs a
     * trailing separator, e.g. "/data/out/" plus "a/b.txt".
     */
    public static boolean unzipArchive(String trgtPath, String dbFile ) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(dbFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        final int buffer = 8192;
        BufferedInputStream bis = new BufferedInputStream(fis);
        ZipInputStream zis = new ZipInputStream(bis);
        ZipEntry ze;
        try {
            while ((ze = zis.getNextEntry()) != null) {
                int count;
                byte data[] = new byte[buffer];

                String nm = ze.getName();
                String name = ze.getName();
                // Rejects any entry whose resolved path leaves trgtPath, such as one starting with
                // ../; the IOException stops extraction and the method returns false, leaving
                // already written files in place.
                if (!isWithinTarget(trgtPath, name)) {
                    throw new IOException("Entry outside target directory: " + name);
                }
                if (ze.isDirectory()) {
                    // Directory entries only create folders and write nothing.
                    File fmd = new File(trgtPath + name);
                    fmd.mkdirs();
                    continue;
                }

                // write the current file to the output
                FileOutputStream fos = new FileOutputStream(trgtPath + name);
                // Reads the current entry until read returns -1, which marks the end of that
                // entry, not of the archive.
                while ((count = zis.read(data)) != -1) {
                    fos.write(data, 0, count);
                }

                fos.close();
                zis.closeEntry();
            }
        }
        catch (IOException ioex) {
            ioex.printStackTrace();
            return false;
        }
        finally {
            try {
                // Closing zis also closes bis and fis beneath it.
                zis.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    private static boolean isWithinTarget(String trgtPath, String name) throws IOException {
        // Canonical paths resolve .. and symbolic links, so "/t/" with "../x" resolves outside and
        // fails; an empty trgtPath means the current directory.
        String root = new File(trgtPath.isEmpty() ? "." : trgtPath).getCanonicalPath();
        String target = new File(trgtPath + name).getCanonicalPath();
        // The separator keeps a sibling such as /target2 from passing as inside /target.
        String prefix = root.endsWith(File.separator) ? root : root + File.separator;
        return target.equals(root) || target.startsWith(prefix);
    }
}
