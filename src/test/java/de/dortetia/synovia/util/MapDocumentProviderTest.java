/*
 * Checks a MapDocumentProvider built by Robolectric and called directly. A file written into its
 * root directory must show up among the children of the root document that queryRoots reports, and
 * createDocument must neither overwrite an existing name nor fail to make a directory. Each test
 * builds its own provider and creates rootDirectory before using it.
 */
package de.dortetia.synovia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

/** The document provider's root lists the map files in it. */
@RunWith(RobolectricTestRunner.class)
public class MapDocumentProviderTest {

    @Test
    public void rootListsItsFiles() throws Exception {
        MapDocumentProvider provider = Robolectric.buildContentProvider(MapDocumentProvider.class)
                .create().get();
        // The result of mkdirs is not checked, so an already existing directory does no harm.
        provider.rootDirectory.mkdirs();
        try (FileWriter writer = new FileWriter(new File(provider.rootDirectory, "chart.kml"))) {
            writer.write("<kml/>");
        }

        String rootDocument;
        try (Cursor roots = provider.queryRoots(null)) {
            assertTrue(roots.moveToFirst());
            // The root's document id is read from the cursor rather than written out, so the child
            // query uses whatever id queryRoots reports.
            rootDocument = roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_DOCUMENT_ID));
        }
        boolean listed = false;
        try (Cursor children = provider.queryChildDocuments(rootDocument, null, (String) null)) {
            while (children.moveToNext()) {
                // The |= keeps listed true once any row matches, so other files in the root do not
                // change the result.
                listed |= "chart.kml".equals(children.getString(children.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME)));
            }
        }
        assertTrue(listed);
    }

    @Test
    public void createDocumentKeepsAnExistingFile() throws Exception {
        MapDocumentProvider provider = Robolectric.buildContentProvider(MapDocumentProvider.class)
                .create().get();
        provider.rootDirectory.mkdirs();
        new File(provider.rootDirectory, "chart.kml").createNewFile();

        // The returned id is the parent id "root:" followed by the name. Because chart.kml already
        // exists, " (1)" goes before the extension and the first file is left untouched.
        assertEquals("root:chart (1).kml", provider.createDocument("root:", "application/vnd.google-earth.kml+xml", "chart.kml"));
    }

    @Test
    public void createDocumentMakesAFolder() throws Exception {
        MapDocumentProvider provider = Robolectric.buildContentProvider(MapDocumentProvider.class)
                .create().get();
        provider.rootDirectory.mkdirs();

        String folder = provider.createDocument("root:", Document.MIME_TYPE_DIR, "tracks");
        // The id is mapped back to a File, so the check is made on disk and not on the id string.
        assertTrue(provider.getFileForDocumentId(folder).isDirectory());
    }
}
