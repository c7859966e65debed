package de.dortetia.synovia.util;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import androidx.annotation.RequiresApi;

import de.dortetia.synovia.sailtimer.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Set;

import app.geo.FileUriUtil;

/**
 * Exposes the files under rootDirectory through the storage access framework. Document ids take
 * the form "root:" plus a path relative to that directory.
 */
@RequiresApi(api = 21)
public class MapDocumentProvider extends DocumentsProvider {

    // use these as the default columns to return information about a root if no specific
    // columns are requested in a query.
    public final static String[] rootColumns = new String[] {
            Root.COLUMN_ROOT_ID, Root.COLUMN_MIME_TYPES, Root.COLUMN_FLAGS,
            Root.COLUMN_ICON, Root.COLUMN_TITLE, Root.COLUMN_SUMMARY,
            Root.COLUMN_DOCUMENT_ID, Root.COLUMN_AVAILABLE_BYTES
    };
    // use these as the default columns to return information about a document if no specific
    // columns are requested in a query.
    public final static String[] documentColumns = new String[] {
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE
    };
    // Directory whose contents are exposed by this provider
    public File rootDirectory;

    /**
     * Uses the text after the last dot. "chart.kml" gives "kml", and "a.tar.gz" gives only "gz". A
     * name without a dot, or an unmapped extension, falls back to octet-stream.
     */
    public static String getMimeType(File file) {
        if (file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        } else {
            String name = file.getName();
            final int lastDot = name.lastIndexOf('.');
            if (lastDot >= 0) {
                final String extension = name.substring(lastDot + 1);
                final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mime != null) {
                    return mime;
                }
            }
            return "application/octet-stream";
        }
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // create a cursor with either the requested fields, or the default projection if "projection" is null.
        final MatrixCursor result = new MatrixCursor(projection != null ? projection : rootColumns);

        // add one row to this cursor (a root is a row here)
        final MatrixCursor.RowBuilder row = result.newRow();

        // The root id "root" is also accepted as a document id by getFileForDocumentId, which maps
        // it straight to rootDirectory.
        row.add(Root.COLUMN_ROOT_ID, "root");
        row.add(Root.COLUMN_SUMMARY, "Map Data");  // sub-title
        row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_RECENTS | Root.FLAG_SUPPORTS_SEARCH);
        row.add(Root.COLUMN_TITLE, "SynoVia SE");  // Title
        row.add(Root.COLUMN_DOCUMENT_ID, getDocumentId(rootDirectory));

        // Supported MIME types, one per line
        Set<String> mimes = new HashSet<>();
        mimes.add("image/*");
        mimes.add("text/*");
        mimes.add("application/zip");
        mimes.add("application/octet-stream");
        mimes.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        mimes.add("application/vnd.google-earth.kml+xml");
        StringBuilder mimeColumn = new StringBuilder();
        // The MIME column is newline separated. Iteration over the HashSet gives no fixed order.
        for (String mime : mimes) {
            mimeColumn.append(mime).append("\n");
        }
        row.add(Root.COLUMN_MIME_TYPES, mimeColumn.toString());

        // Free space of the volume holding rootDirectory, in bytes.
        row.add(Root.COLUMN_AVAILABLE_BYTES, rootDirectory.getFreeSpace());
        row.add(Root.COLUMN_ICON, R.drawable.icon);

        return result;
    }

    public static String[] defaultDocumentColumns(String[] projection) {
        return projection != null ? projection : documentColumns;
    }

    /**
     * The file must lie under rootDirectory, since its path is cut by the root's length. With root
     * "/m/maps", "/m/maps/a/b.kml" gives "root:a/b.kml", and the root itself gives "root:".
     */
    public final String getDocumentId(File file) {
        final String documentId;

        String path = file.getAbsolutePath();
        String rootPath = rootDirectory.getPath();

        // Remove root path from the document ID
        if (rootPath.equals(path)) {
            path = "";
        } else if (rootPath.endsWith("/")) {
            path = path.substring(rootPath.length());
        } else {
            path = path.substring(rootPath.length() + 1);
        }

        documentId = "root:" + path;

        return documentId;
    }

    /**
     * Reverse of getDocumentId. Only the text after the first colon is used, so any prefix before
     * it is accepted. "root:a/b.kml" gives rootDirectory/a/b.kml.
     */
    public final File getFileForDocumentId(String documentId) throws FileNotFoundException {
        String filePath;
        File target = rootDirectory;
        if (documentId.equals("root")) {
            return rootDirectory;
        }
        // The search starts at index 1, so a colon in the first position is not taken as the
        // separator.
        final int splitIndex = documentId.indexOf(':', 1);
        if (splitIndex < 0) {
            throw new FileNotFoundException("Missing root for " + documentId);
        } else {
            filePath = documentId.substring(splitIndex + 1);
        }
        target = new File(target, filePath);
        // The containment check runs before the existence check, so a path resolving outside the
        // root is refused without echoing where it points.
        if (!isInsideRoot(target)) {
            throw new FileNotFoundException("Missing file for " + documentId);
        }
        if (!target.exists()) {
            throw new FileNotFoundException("Missing file for " + documentId + " at " + target);
        }
        return target;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links leading out of the root are
     * refused. The trailing separator keeps "/maps2" from passing as inside "/maps". A failure to
     * resolve counts as outside.
     */
    private boolean isInsideRoot(File file) {
        try {
            String rootPath = rootDirectory.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
            return filePath.equals(rootPath) || filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Create a new document and return its documentId. Once the client receives this
     * value, it can invoke openDocument with documentId to create a new ParcelFileDescriptor.
     */
    @Override
    public String createDocument(String documentId, String mimeType, String displayName)
            throws FileNotFoundException {
        // mimeType only tells a folder from a file; a file's type reported later comes from the
        // name's extension.
        File newFile, parent;
        parent = getFileForDocumentId(documentId);

        newFile = new File(parent.getPath(), displayName);
        // A taken name gets a number before its extension, "chart (1).kml", so that no existing
        // document is handed out as the new one.
        for (int n = 1; newFile.exists(); n++) {
            newFile = new File(parent.getPath(), displayName.replaceFirst("(\\.[^./]*)?$", " (" + n + ")$1"));
        }
        // displayName comes from the client and may contain separators or "..", so the result is
        // checked against the root again.
        if (!isInsideRoot(newFile)) {
            throw new FileNotFoundException("Failed to create document with name " +
                    displayName + " and documentId " + documentId);
        }

        try {
            if (!Document.MIME_TYPE_DIR.equals(mimeType)) {
                newFile.createNewFile();
            } else if (!newFile.mkdir()) {
                // mkdir reports a failure by its result, where createNewFile throws.
                throw new IOException("Failed to create directory " + newFile);
            }
            newFile.setWritable(true);
            newFile.setReadable(true);
        } catch (IOException e) {
            throw new FileNotFoundException("Failed to create document with name " +
                    displayName + " and documentId " + documentId);
        }

        return getDocumentId(newFile);
    }

    /**
     * Utility method to add information regarding the file (as specified by parameter "file")
     * to the cursor represented by parameter "result".
     *
     * @param result The cursor used to return information about the files queried from the
     *               document provider.
     * @param docId The unique ID of the file whose information is being retrieved.
     * @param file The file whose information is being retrieved.
     * @throws FileNotFoundException Thrown to indicate that the specified file was not found.
     */
    public final void includeFile(MatrixCursor result, String docId, File file)
            throws FileNotFoundException {
        // With a null docId the id is derived from the file; otherwise the file is looked up from
        // the id and the file argument is ignored.
        if (docId == null) {
            docId = getDocumentId(file);
        } else {
            file = getFileForDocumentId(docId);
        }
        int flags = 0;
        // Directories get only the create flag and files only write and delete, both depending on
        // write access.
        if (file.isDirectory()) {
            if (file.isDirectory() && file.canWrite()) {
                flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
            }
        } else if (file.canWrite()) {
            flags |= Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE;
        }
        final String displayName = file.getName();
        final String mimeType = getMimeType(file);

        if (mimeType.startsWith("image/")) {
            flags |= Document.FLAG_SUPPORTS_THUMBNAIL;
        }

        MatrixCursor.RowBuilder row = result.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, docId);  // The unique ID for a document.
        row.add(Document.COLUMN_DISPLAY_NAME, displayName);  // The user-facing display name of the document.
        row.add(Document.COLUMN_SIZE, file.length()); // The size of the document, in bytes.
        row.add(Document.COLUMN_MIME_TYPE, mimeType); // The MIME type of the document.
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified()); // The timestamp when the document was last modified, in milliseconds since January 1, 1970 00:00:00.0 UTC.
        // MatrixCursor skips values for columns not in the projection, so extra columns here are
        // harmless.
        row.add(Root.COLUMN_FLAGS, flags);
        row.add(Document.COLUMN_ICON, R.drawable.ic_launcher);   //  A Drawable resource representing the document.
    }

    /**
     * Delete a document. This removes it from the document provider, using its documentId.
     */
    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        File file = getFileForDocumentId(documentId);

        // File.delete fails on a non-empty directory, which surfaces as FileNotFoundException.
        if (file.delete()) {
            Uri parentUri = Uri.fromFile(file.getParentFile());
            // Observers of the parent directory's file Uri are told that the listing changed.
            getContext().getContentResolver().notifyChange(parentUri, null, false);
        } else {
            throw new FileNotFoundException("Failed to delete document with id " + documentId);
        }
    }

    /**
     * Retrieve the MIME type for a file.
     * @param documentId The document for which to retrieve the MIME type.
     * @return the MIME type for a file.
     * @throws FileNotFoundException Thrown to indicate that the specified file was not found.
     */
    @Override
    public String getDocumentType(String documentId) throws FileNotFoundException {
        File file = getFileForDocumentId(documentId);
        return getMimeType(file);
    }

    /**
     * Instantiate the document provider.
     */
    @Override
    public boolean onCreate() {

        // Every other method resolves ids against this directory, so it must be set before any
        // query arrives.
        rootDirectory = FileUriUtil.getExternalMediaDir(getContext(), 0);
        return true;
    }

    /**
     * Return a ParcelFileDescriptor to a file. Mode indicates how to interact with the file.
     *
     * @param documentId identifies the file document handed out by the provider.
     * @param mode r → read, w → write, wa → append to end of file, rw → r/w to existing file, rwt → r/w and truncate
     * @param signal for cancellation, not used.
     * @return a ParcelFileDescriptor to a file.
     * @throws FileNotFoundException
     */
    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        final File file = getFileForDocumentId(documentId);
        // parseMode rejects an unknown mode string with IllegalArgumentException before any file
        // is opened.
        final int pfdMode = ParcelFileDescriptor.parseMode(mode);
        int flagWrite = mode.indexOf('w');
        // Any mode containing 'w' ("w", "wa", "rw", "rwt") takes the listener path.
        final boolean isWrite = (flagWrite != -1);
        if (isWrite) {
            // Attach a close listener if the document is opened in write mode.
            try {
                // The close callback is delivered on the main thread.
                Handler handler = new Handler(getContext().getMainLooper());
                return ParcelFileDescriptor.open(file, pfdMode, handler,
                        new ParcelFileDescriptor.OnCloseListener() {
                            @Override
                            public void onClose(IOException e) {
                                // Nothing to do when the client is done writing.
                            }
                        });
            } catch (IOException e) {
                throw new FileNotFoundException("Failed to open document with id " + documentId +
                        " and mode " + mode);
            }
        } else {
            return ParcelFileDescriptor.open(file, pfdMode);
        }
    }

    /**
     * Return a thumbnail for a document; the document file itself is opened read-only as the thumbnail.
     *
     * @param documentId
     * @param sizeHint hint as to the size of the desired thumbnail.
     * @param signal for cancellation
     * @return AssetFileDescriptor for the whole file.
     *
     * @throws FileNotFoundException
     */
    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint, CancellationSignal signal)
    throws FileNotFoundException {
        File file = getFileForDocumentId(documentId);
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_ONLY);
        // The whole file is handed out from offset 0 with unknown length; sizeHint is not applied.
        return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    /**
     *  Returns all files in the directory identified by documentId.
     */
    @Override
    public Cursor queryChildDocuments(String documentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(defaultDocumentColumns(projection));
        final File parent = getFileForDocumentId(documentId);

        // documentId must name a directory. Each child is included with an id derived from its own
        // path.
        for (File file : parent.listFiles()) {
            includeFile(result, null, file);
        }
        return result;
    }

    /**
     * Query the document provider for a single document
     *
     * @param documentId The document for which to retrieve information.
     * @param projection Either be null, or contain a list of Document columns whose values are to be associated with the document.
     * @return Cursor object pointing to the row representing the document.
     * @throws FileNotFoundException Thrown to indicate that the specified file was not found.
     */
    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(defaultDocumentColumns(projection));
        includeFile(result, documentId, null);
        return result;
    }

    /**
     * Retrieve the most recently modified documents under the specified root.
     */
    @Override
    public Cursor queryRecentDocuments(String rootId, String[] projection) throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(defaultDocumentColumns(projection));
        // Passing "root" as rootId resolves to rootDirectory.
        final File root = getFileForDocumentId(rootId);

        // The 5 is only the initial capacity, not a limit. The comparator puts the newest file at
        // the head, and equal times are unordered.
        final PriorityQueue<File> lastModifiedFiles = new PriorityQueue<>(5,
            new Comparator<File>() {
                /**
                 * Sorts recently modified files to the top.
                 */
                @Override
                public int compare(File i, File j) {
                    long iModified = i.lastModified();
                    long jModified = j.lastModified();
                    if (iModified < jModified) {
                        return 1;
                    } else if (iModified == jModified) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });

        // Walks the directory tree from the root and collects all files, sorted by most recently modified.
        final LinkedList<File> pending = new LinkedList<>();
        pending.add(root);
        // Breadth-first walk over the whole tree. Every file is queued before the newest six are
        // taken, so cost grows with the tree size.
        while (!pending.isEmpty()) {
            final File file = pending.removeFirst();

            // If the file is a directory, add its contents to the files still to be examined.
            if (file.isDirectory()) {
                Collections.addAll(pending, file.listFiles());
            } else {
                lastModifiedFiles.add(file);
            }
        }

        // Shows the six most recently modified files.
        for (int i = 0; i < 6 && !lastModifiedFiles.isEmpty(); i++) {
            includeFile(result, null, lastModifiedFiles.remove());
        }
        return result;
    }

    /**
     * Return a list of documents that match a given query.
     *
     * @param rootId The root to search.
     * @param query The string to search for.
     * @param projection List of Document columns to put into the cursor. If null all supported
     *  columns should be included.
     */
    @Override
    public Cursor querySearchDocuments(String rootId, String query, String[] projection)
            throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(defaultDocumentColumns(projection));
        final File parent = getFileForDocumentId(rootId);

        // Case insensitive search of the display name of all files in the directory tree
        // (navigating down through all sub-directories from the specified root directory);
        // all files with matching display names are added to the cursor.
        final LinkedList<File> pending = new LinkedList<File>();
        // Start by adding the parent to the list of files to be processed.
        pending.add(parent);

        // Do while we still have unexamined files. Only return 20 results.
        while (!pending.isEmpty() && result.getCount() < 20) {
            // Take a file from the list of unprocessed files
            final File file = pending.removeFirst();
            if (file.isDirectory()) {
                // Iterates over and adds all files in a directory to the list of unprocessed files.
                Collections.addAll(pending, file.listFiles());
            } else {
                // Both sides are lowercased with the default locale, making a plain substring
                // match case-insensitive.
                if (file.getName().toLowerCase().contains(query.toLowerCase())) {
                    // If the file meets the query add it to the result.
                    includeFile(result, null, file);
                }
            }
        }
        return result;
    }
}
