/*
 * Helpers that empty a directory and unpack ZIP archives onto the file system. Each of the three
 * extraction methods reads a ZipInputStream entry by entry and resolves each entry name against a
 * target directory. Any entry whose canonical path lands outside that directory, as judged by
 * isInsideDir, is skipped. The two stream-based overloads log and swallow every exception, so
 * their callers can only judge success by checking for the files afterwards. The path-based
 * overload returns false on an IOException instead. Every extraction method replaces existing
 * files of the same name.
 */
package com.brinotor.android.nms.core.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

//----------------------------------------------------------------------------------------------------------------------

public class FileUtils {

  //----------------------------------------------------------------------------------------------------------------------

  private static final String TAG = FileUtils.class.getSimpleName();

  //----------------------------------------------------------------------------------------------------------------------

  private static boolean isInsideDir(File dir, File file) throws IOException {
    // Canonical paths resolve ".." segments and symbolic links, so an entry "../x" under
    // /data/maps becomes /data/x and is rejected.
    String base = dir.getCanonicalPath();
    String path = file.getCanonicalPath();
    // The trailing separator stops a sibling such as /data/maps2 from passing as inside
    // /data/maps; a path equal to the base itself is still accepted.
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return path.equals(base) || path.startsWith(prefix);
  }

  //----------------------------------------------------------------------------------------------------------------------

  public static boolean cleanupDir(File dir) {
    // A missing directory counts as already clean.
    if(!dir.exists())
      return true;

    if(!dir.isDirectory()) {
      Log.e(TAG, "dir is a file:" + dir.getName());    //$NON-NLS-1$
      return false;
    }

    // Only direct children are deleted. File.delete fails on a non-empty subdirectory, which is
    // only logged, and the method still returns true, so a true result does not mean the directory
    // is empty.
    String[] children = dir.list();
    for (int i = 0; i < children.length; i++) {
      try {
        File tempFile = new File(dir, children[i]);
        if (! tempFile.delete())
        {
          Log.e(TAG, "cannot delete:" + children[i]);
        }
      } catch (Exception e) {
        Log.e(TAG, "Exception:" + e.toString()
                + " while deleting" + children[i]);
      }
    }
    return true;
  }

  //----------------------------------------------------------------------------------------------------------------------

  public static void extractFile(InputStream instream, Context context, String outPath) {
    // Closing zin in the finally block also closes instream, so the caller gets the stream back
    // closed.
    ZipInputStream zin = null;

    Log.d( TAG, "Extracting to " + outPath );

    File cd = new File(outPath);

    try {
      try {
        zin =  new ZipInputStream(instream);

        ZipEntry ze;
        while ((ze = zin.getNextEntry()) != null) {
          File nf = new File(cd, ze.getName() );
          String canonicalPath = nf.getCanonicalPath();

          // Escaping entries are logged and skipped, and the remaining entries are still
          // processed.
          if (!isInsideDir(cd, nf)) {
            Log.e( TAG, "Ignoring entry:" + ze.getName() + " path:" + canonicalPath );
            continue;
          }

          String nfPath = nf.getAbsolutePath();
          // Cutting the path at its last separator gives the parent directory, e.g.
          // /data/maps/a/b.nv2 gives /data/maps/a. That directory is created so the
          // FileOutputStream below can open the file.
          String nfPathStripped = nfPath.substring(0, nfPath.lastIndexOf(File.separator));
          File parentDir = new File(nfPathStripped);

          if (parentDir != null && parentDir.exists() == false)
          {
            parentDir.mkdirs();
          }

          if (ze.isDirectory())
          {
            nf.mkdir();
            continue;
          }

          // The read loop below stops when zin.read returns -1 at the end of the current entry,
          // not of the whole archive, so each file receives only its own bytes.
          if(nf.exists())
          {
            nf.delete();
          }

          FileOutputStream out = new FileOutputStream(nf);
          BufferedOutputStream bufout = new BufferedOutputStream(out, 1024);
          byte buffer[] = new byte[1024];
          int count;
          while ((count = zin.read(buffer, 0, 1024)) != -1) {
            bufout.write(buffer, 0, count);
          }

          bufout.flush();
          // Each output is closed before getNextEntry moves on; an exception in the loop ends the
          // whole extraction.
          bufout.close();
        }
      } finally {
        zin.close();
      }
    }  catch (Exception e) {
      Log.e( TAG, "Exception when extracting:" + e.getMessage(), e );
    }
  }

  //----------------------------------------------------------------------------------------------------------------------

  public static void extractFile(InputStream instream, String outPath) {
    // The entry-by-entry logic matches the overload above but takes no Context; errors are
    // likewise logged and swallowed.
    ZipInputStream zin = null;

    Log.d( TAG, "Extracting to " + outPath );

    File cd = new File(outPath);

    try {
      try {
        zin =  new ZipInputStream(instream);

        ZipEntry ze;
        while ((ze = zin.getNextEntry()) != null) {
          File nf = new File(cd, ze.getName() );
          String canonicalPath = nf.getCanonicalPath();

          if (!isInsideDir(cd, nf)) {
            Log.e( TAG, "Ignoring entry:" + ze.getName() + " path:" + canonicalPath );
            continue;
          }

          String nfPath = nf.getAbsolutePath();
          String nfPathStripped = nfPath.substring(0, nfPath.lastIndexOf(File.separator));
          File parentDir = new File(nfPathStripped);

          if (parentDir != null && parentDir.exists() == false)
          {
            parentDir.mkdirs();
          }

          if (ze.isDirectory())
          {
            nf.mkdir();
            continue;
          }

          if(nf.exists())
          {
            nf.delete();
          }

          FileOutputStream out = new FileOutputStream(nf);
          BufferedOutputStream bufout = new BufferedOutputStream(out, 1024);
          byte buffer[] = new byte[1024];
          int count;
          while ((count = zin.read(buffer, 0, 1024)) != -1) {
            bufout.write(buffer, 0, count);
          }

          bufout.flush();
          bufout.close();
        }
      } finally {
        zin.close();
      }
    }  catch (Exception e) {
      Log.e( TAG, "Exception when extracting:" + e.getMessage(), e );
    }
  }

  //----------------------------------------------------------------------------------------------------------------------

  public static boolean extractFile(String fileDir,String zipname) {

        // fileDir is joined to names by plain concatenation, so it must end with a separator. For
        // example, "/sdcard/maps/" with "a.zip" opens /sdcard/maps/a.zip, and an entry "x/y.bin"
        // lands at /sdcard/maps/x/y.bin.
        InputStream is = null;
        ZipInputStream zis = null;

        try {
            String filename;
            is = new FileInputStream(fileDir + zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();

                File entryFile = new File(fileDir + filename);
                if (!isInsideDir(new File(fileDir), entryFile)) {
                  Log.e(TAG, "Ignoring entry:" + ze.getName() + " path:" + entryFile.getCanonicalPath());
                  continue;
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    entryFile.mkdirs();
                    continue;
                }

                // File entries need their parent directory to exist already, for example from an
                // earlier directory entry; otherwise this open throws and the method returns
                // false.
                FileOutputStream fout = new FileOutputStream(fileDir + filename);

                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }
            zis.close();
            // True is returned once every entry is handled; entries skipped by the path check do
            // not count as a failure.
            return true;
        } catch (IOException ioe) {
            Log.d(TAG, "Exception during unzipping " + ioe);
            return false;
        } finally {
            // Closing is again harmless after zis.close above, and covers the path where an
            // IOException skipped that call.
            if (is != null) {
              try {
                is.close();
              } catch (IOException e) {
                Log.e( TAG, "Exception during unzipping ", e );
              }
            }
        }
    }

}
