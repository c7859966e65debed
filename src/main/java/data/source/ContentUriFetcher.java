package data.source;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;
import java.io.InputStream;

import app.resource.StreamOpener;

/**
 * Opens the files that a map theme names (symbols, patterns) from the document tree that holds
 * the theme: basePath and fileName are taken relative to the tree's root document.
 */
public class ContentUriFetcher implements StreamOpener {
	public final ContentResolver resolver;
	public final Uri treeUri;

	public ContentUriFetcher(ContentResolver resolver, Uri treeUri) {
		this.resolver = resolver;
		this.treeUri = treeUri;
	}

	@Override
	public InputStream open(String basePath, String fileName) throws FileNotFoundException {
		String documentId = DocumentsContract.getTreeDocumentId(treeUri) + "/" + (basePath == null ? "" : basePath) + fileName;
		return resolver.openInputStream(DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId));
	}
}
