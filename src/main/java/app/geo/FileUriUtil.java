package app.geo;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import de.dortetia.synovia.SynoVia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import app.geo2.TileMath;

/**
 * Files behind URIs: file: URIs and plain paths, documents of the external storage provider
 * ("primary:Maps/x.map") and of this app's own document provider ("root:Maps/x.map" under the
 * first external media directory), and the documents of any other provider through DocumentFile.
 */
public class FileUriUtil {

    public static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";
    /** This app's providers share the application id as the start of their authority. */
    public static final String OWN_AUTHORITY_PREFIX = "de.dortetia.synovia.sailtimer";
    /** Name and URI of each document of the folder listed last; the app drops it when it closes. */
    public static Map<String, Uri> documentUris;

    /**
     * The app's external media directory of the given index (0 the primary volume); where the
     * system has none, its external files directory of that index; null when neither exists.
     */
    public static File getExternalMediaDir(Context context, int index) {
        File[] dirs = context.getExternalMediaDirs();
        if (index < dirs.length && dirs[index] != null) {
            return dirs[index];
        }
        dirs = context.getExternalFilesDirs(null);
        return index < dirs.length ? dirs[index] : null;
    }

    public static boolean isEmptyUri(Uri uri) {
        return uri == null || uri.toString().isEmpty();
    }

    private static boolean isFileUri(Uri uri) {
        return uri.getScheme() == null || "file".equals(uri.getScheme());
    }

    /** True for a document of one of this app's own providers. */
    public static boolean isSailtimerUri(Uri uri) {
        return uri != null && "content".equals(uri.getScheme()) && uri.getAuthority() != null
                && uri.getAuthority().startsWith(OWN_AUTHORITY_PREFIX);
    }

    /** True for a file or a document of the external storage provider. */
    public static boolean isLocalStorageUri(Uri uri) {
        return uri != null && (isFileUri(uri) || EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority()));
    }

    /** True when getFilePath can name the file behind the URI. */
    public static boolean isResolvableUri(Uri uri) {
        return isLocalStorageUri(uri) || isSailtimerUri(uri);
    }

    /** The id of a document URI, or of the tree of a tree URI. */
    private static String documentId(Uri uri) {
        try {
            return DocumentsContract.getDocumentId(uri);
        } catch (IllegalArgumentException e) {
            return DocumentsContract.getTreeDocumentId(uri);
        }
    }

    /** The absolute path of the file behind the URI, or null when it has none. */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (isFileUri(uri)) {
            return uri.getPath();
        }
        if (!isResolvableUri(uri)) {
            return null;
        }
        String id;
        try {
            id = documentId(uri);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = id.indexOf(':');
        String volume = colon < 0 ? id : id.substring(0, colon);
        String relative = colon < 0 ? "" : id.substring(colon + 1);
        File base;
        if (isSailtimerUri(uri)) {
            base = getExternalMediaDir(context, 0);
        } else if ("primary".equalsIgnoreCase(volume)) {
            base = Environment.getExternalStorageDirectory();
        } else {
            base = new File("/storage", volume);
        }
        if (base == null) {
            return null;
        }
        return relative.isEmpty() ? base.getAbsolutePath() : new File(base, relative).getAbsolutePath();
    }

    public static String getPath(Context context, Uri uri) {
        return getFilePath(context, uri);
    }

    /** The document of a single file: a file for file: URIs and paths, else the provider's document. */
    public static DocumentFile getSingleDocumentFile(Context context, Uri uri) {
        if (isFileUri(uri)) {
            return DocumentFile.fromFile(new File(uri.getPath()));
        }
        return DocumentFile.fromSingleUri(context, uri);
    }

    /** The document of a folder: a file for file: URIs and paths, else the provider's tree. */
    public static DocumentFile getTreeDocumentFile(Context context, Uri uri) {
        if (isFileUri(uri)) {
            return DocumentFile.fromFile(new File(uri.getPath()));
        }
        return DocumentFile.fromTreeUri(context, uri);
    }

    /** Name and URI of each document in the tree's top folder. */
    public static Map<String, Uri> listDocumentUris(Context context, String treeUri) {
        Map<String, Uri> result = new HashMap<>();
        Uri tree = Uri.parse(treeUri);
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId(tree));
        try (Cursor cursor = context.getContentResolver().query(children, new String[] {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                result.put(cursor.getString(1), DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0)));
            }
        }
        documentUris = result;
        return result;
    }

    public static String readTextFromUri(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TileMath.copyStream(in, out);
            return out.toString("UTF-8");
        }
    }

    /** Writes the text as UTF-8; false when it could not be written. */
    public static boolean writeTextToUri(Context context, Uri uri, String text) {
        try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
            if (out == null) {
                return false;
            }
            out.write(text.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the text as UTF-8; false when it could not be written. */
    public static boolean writeTextToFile(File file, String text) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void copyFile(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            TileMath.copyStream(in, out);
        }
    }

    /** Copies the document's content into the file; false when that failed. */
    public static boolean copyDocumentToFile(Context context, DocumentFile source, File target) {
        try (InputStream in = context.getContentResolver().openInputStream(source.getUri());
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                return false;
            }
            TileMath.copyStream(in, out);
            return true;
        } catch (IOException e) {
            target.delete();
            return false;
        }
    }

    /** Copies the document under its name into the folder of the file URI or path. */
    public static boolean copyDocumentToFolder(Context context, DocumentFile source, Uri folder) {
        File dir = new File(folder.getPath());
        dir.mkdirs();
        return copyDocumentToFile(context, source, new File(dir, source.getName()));
    }

    /** Copies the document into the folder and deletes it when the copy succeeded. */
    public static boolean moveDocumentToFile(Context context, DocumentFile source, Uri folder) {
        return copyDocumentToFolder(context, source, folder) && source.delete();
    }

    /** Copies the document into a temporary file with the given extension; null when that failed. */
    public static FileNameParts copyToTempFile(Uri uri, String extension) {
        Context context = SynoVia.getAppContext();
        try {
            File temp = File.createTempFile("import", "." + extension, context.getCacheDir());
            temp.deleteOnExit();
            if (!copyDocumentToFile(context, getSingleDocumentFile(context, uri), temp)) {
                return null;
            }
            return new FileNameParts(temp.getAbsolutePath());
        } catch (IOException e) {
            return null;
        }
    }
}
