/*
 * Prepares the map data the app reads from disk, using directories supplied by NMSApplicationPath.
 * copyRawProtoPlani copies a raw resource and unpacks the plani asset archive into both the plani
 * and the basemap directories. initBasemaps unpacks the basemaps asset archive into the rpd
 * directory, either from scratch or only to replace missing or wrongly sized files. unzipBasemaps
 * expands .zip files already present in the basemap directory. copyRawProtoPlani throws unless the
 * basemap directory exists, which checkBasemapDir can create; initBasemaps calls checkBasemapDir
 * itself.
 */
package com.brinotor.android.nms.core.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.brinotor.android.nms.R;
import com.brinotor.android.nms.core.NMSApplicationPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

//----------------------------------------------------------------------------------------------------------------------

public class NMSBasemapUtils {

  //----------------------------------------------------------------------------------------------------------------------

  private static final String TAG = NMSBasemapUtils.class.getSimpleName();

  /**
   * These names are checked by copyRawProtoPlani after its steps; the plani file counts as present
   * only if unpacking planiAssetFile produced it.
   */
  public static final String planiFile = "PL013G08.nv2";
  public static final String protoCkAssets = "nav.ck";
  public static final String planiAssetFile = "basemap/plani.zip";

  /**
   * initBasemaps reads this asset archive entry by entry.
   */
  public static final String BASEMAP_ASSET = "basemap/basemaps.zip";

  //----------------------------------------------------------------------------------------------------------------------

  private static boolean isInsideDir(File dir, File file) throws IOException {
    // Uses the same canonical-path containment test as FileUtils; extractZipFile relies on it to
    // drop entries that would land outside the destination.
    String base = dir.getCanonicalPath();
    String path = file.getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return path.equals(base) || path.startsWith(prefix);
  }

  //----------------------------------------------------------------------------------------------------------------------

  public static boolean checkBasemapDir(boolean autoCreate) {
        // An existing folder returns true at once. With autoCreate, mkdirs is tried and existence
        // is checked again, so a failed creation yields false rather than an exception.
        File basemapFolder = new File(NMSApplicationPath.getInstance().basemap);
        if (basemapFolder.exists()) {
            return true;
        }
        if (autoCreate) {
            basemapFolder.mkdirs();

            return basemapFolder.exists();
        }
        return false;
    }

  //----------------------------------------------------------------------------------------------------------------------

    public static boolean copyRawProtoPlani(Context context, boolean overwriteFile) throws IOException {
        Log.i(TAG, "copyRawProtoPlani called from thread: " + Thread.currentThread()
            .getId());
        boolean bReturn = false;
        NMSApplicationPath appathManager = NMSApplicationPath.getInstance();
        String destDirStr = appathManager.basemap;
        File basemapFolder = new File(destDirStr);

        // nav.ck and the plani file are looked up in the plani directory, a separate path from
        // basemap, while finalPlaniFile sits directly in basemap.
        File protoDest = new File(appathManager.plani, protoCkAssets);
        File planiDest = new File(appathManager.plani, planiFile);

        // Check if nav.ck and PL013G08.nv2 exist in the folder plani.
        if (basemapFolder.exists() && basemapFolder.isDirectory()) {
            // Copy PL013G08

            File finalPlaniFile = new File(basemapFolder, planiFile);

            InputStream inputStream = null;
            Resources res = context.getResources();
            // Each of the three steps runs only when overwriteFile is set or its target is
            // missing, so a repeated call with false does nothing once all three files exist.
            if (overwriteFile || ! protoDest.exists()) {
                try {
                    // A failed resource copy is logged, not thrown; the missing nav.ck then makes
                    // the final check return false.
                    inputStream = res.openRawResource(R.raw.nav);
                    StreamUtils.copy(inputStream, protoDest);
                } catch (Exception e) {
                    Log.e(TAG, "Failed in copy proto from resources:"  + e.toString(), e);
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            }
            if (overwriteFile || ! planiDest.exists()) {
                try {
                  // A fresh asset stream is opened for each target, because extractFile reads the
                  // previous one to the end and closes it. Since extractFile swallows its own
                  // errors, only opening the asset or closing the stream can throw here.
                  inputStream = context.getAssets().open(planiAssetFile);
                  FileUtils.extractFile(inputStream, context, new File(appathManager.plani).getAbsolutePath());
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            }
            if (overwriteFile || ! finalPlaniFile.exists()) {
                try {
                    inputStream = context.getAssets().open(planiAssetFile);
                    FileUtils.extractFile(inputStream, context, basemapFolder.getAbsolutePath());
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            }
            // Success is judged only by the three files existing, so extraction errors that still
            // left them in place give true.
            bReturn = protoDest.exists() && planiDest.exists() && finalPlaniFile.exists();
            if (bReturn) {
                Log.i(TAG, "copyRawProtoPlani succesfully created files (tid:" + Thread.currentThread().getId() +
                    ")");
            } else {
                Log.e(TAG, "copyRawProtoPlani error creating files (tid:" + Thread.currentThread().getId() + ")");
            }

        } else {
            Log.e(TAG, "destination folder doesn't exists:" + basemapFolder.getName());
            // A missing basemap folder is reported as an exception, not as a false return.
            throw new IOException("destination folder doesn't exists:" + basemapFolder.getName());
        }
        return bReturn;
    }

    //----------------------------------------------------------------------------------------------------------------------

    public static boolean extractZipFile(final ZipInputStream zis, final String destDirectory ) {
        // Null or empty arguments are treated as nothing to extract and report success.
        if (zis == null || destDirectory == null || destDirectory.isEmpty()) {
            return true;
        }
        ZipEntry zipEntry = null;
        try {
            // StreamUtils.copy reads until the current entry ends, since ZipInputStream.read
            // returns -1 at each entry boundary. It leaves zis open, so getNextEntry can continue.
            while ((zipEntry = zis.getNextEntry()) != null) {
                String zipEntryName = zipEntry.getName();
                File newFile = new File(destDirectory, zipEntryName);
                if (!isInsideDir(new File(destDirectory), newFile)) {
                    Log.e(TAG, "Ignoring entry:" + zipEntryName + " path:" + newFile.getCanonicalPath());
                    continue;
                }
                Log.d(TAG, "Extracting basemap file to " + newFile.getAbsolutePath());
                StreamUtils.copy(zis, newFile);
            }
        } catch (Exception e) {
            Log.e("TAG", "Error extracting " + zipEntry + ": " + e.getMessage());
            // The first failure ends extraction and returns false; later entries are not written.
            return false;
        } finally {
                // zis is closed on both success and failure, so callers hand over ownership of the
                // stream.
                StreamUtils.close(zis);
        }
        return true;
    }

    /**
     * Ensure basemaps exists and eventually create them
     * @param context context used to open the basemap asset
     * @param forceCheck Checks the correctness of all zipped files without relying on the presence or not of the files.
     * @return true if at least one file was extracted
     * @throws IOException if the basemap dir cannot be prepared or a file cannot be read or written
     */
    public static boolean initBasemaps(final Context context, final boolean forceCheck) throws IOException {
        // Entries are written into the rpd directory; the basemap directory is only made to exist
        // below.
        File rpdDir = new File(NMSApplicationPath.getInstance().rpd);
        boolean fileExtracted = false;
        Log.d(TAG, "initBasemaps - recovery?" + forceCheck + "thread:" + Thread.currentThread().getId());
        // Without forceCheck the rpd directory is emptied first, so every entry is written anew.
        // With forceCheck, existing files are kept and only verified.
        if (!forceCheck) {
            if (!FileUtils.cleanupDir(rpdDir)) {
                throw new IOException("Basemap dir cannot be cleaned up");
            }
        }
        boolean basemapDirExists = checkBasemapDir(true);
        if (!basemapDirExists) {
            throw new IOException("Basemap dir doesn't exists and cannot be created");
        }
        // Check map contents
        InputStream inputStream = context.getAssets().open(BASEMAP_ASSET);
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(inputStream);
            ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String zipEntryName = zipEntry.getName();
                File newFile = new File(rpdDir, zipEntryName);
                if (forceCheck) {
                    Log.d(TAG, "Consistency check for " + zipEntryName);
                    boolean mustExtract = false;
                    if (!newFile.exists()) {
                        Log.d(TAG, "Recovering missing file " + zipEntryName);
                        mustExtract = true;
                    } else if (!newFile.canRead()) {
                        // An unreadable file stops the whole run with an exception instead of
                        // being rewritten.
                        throw new IOException("Cannot read" + newFile.getAbsolutePath());
                    } else if (newFile.length() != zipEntry.getSize()) {
                        Log.d(TAG, "Recovering corrupted file " + zipEntryName);
                        mustExtract = true;
                    }
                    if (!mustExtract) continue;
                } else {
                    Log.d(TAG, "Extracting basemap file to " + newFile.getAbsolutePath());
                }
                // The copy truncates any existing file and writes only this entry's bytes.
                StreamUtils.copy(zipInputStream, newFile);
                fileExtracted = true;
            }
        }
        finally {
            // Closing the ZipInputStream also closes the asset stream opened above.
            StreamUtils.close(zipInputStream);
        }
        return fileExtracted;
    }

    public static void install(final Context context, final String assetFile, final String outPath) throws IOException {
      Log.i(TAG, "Install " + assetFile + " in " + outPath);
      // FileUtils.extractFile logs and swallows extraction errors, so the declared IOException can
      // come only from opening the asset.
      FileUtils.extractFile(context.getResources().getAssets().open(assetFile), outPath);  }

    public static void unzipBasemaps() {
        // Each .zip found is expanded into the same basemap directory, and the archives are left
        // on disk.
        File basemaps = new File(NMSApplicationPath.getInstance().basemap);
        String [] files = basemaps.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return(filename.endsWith(".zip"));
            }
        });
        for(String filename: files) {
            try {
                // The basemap path is joined to the name without a separator, so it must end with
                // one. extractZipFile closes this stream, and a failed archive does not stop the
                // loop over the rest.
                FileInputStream zipStream = new FileInputStream(NMSApplicationPath.getInstance().basemap + filename);
                boolean result = extractZipFile(new ZipInputStream(zipStream), NMSApplicationPath.getInstance().basemap);
                if (!result) {
                    Log.e(TAG, "Error extracting basemap file:" + filename);
                } else {
                    Log.i(TAG, "Extracted basemap file:" + filename);
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Error extracting basemap file:" + filename);
            }
        }
    }
}
