/*
 * Moves a selected map file, plus its companion file when one is expected, into the maps root
 * directory and registers the moved map. The companion type comes from
 * MapManager.getCompanionTypes, and its name is the target fileName with the extension replaced,
 * looked up in targetDir. The companion is moved first. If it is missing or unreadable, the
 * handler returns early, leaving the source in place and the dialog open.
 */
package app.ui;

import android.content.DialogInterface;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import app.files.StoragePaths;
import app.geo.FileUriUtil;
import app.track.MapManager;
import de.dortetia.synovia.SynoVia;

import java.io.File;

public class ExportClickListener implements DialogInterface.OnClickListener
{

	private final String fileName; //the name of desired target file
	private final DocumentFile sourceDoc; //the selected file
	private final DocumentFile targetDir;  //folder for dialog

	public ExportClickListener(final RouteFilterFragment fragment, final DocumentFile selectedDoc,final  String selectedFileName, final DocumentFile selectedFolder)
	{
		sourceDoc = selectedDoc;
		fileName = selectedFileName;
		targetDir = selectedFolder;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		Uri targetDirectory = Uri.parse(StoragePaths.mapsRootDir);
		
		String type = MapManager.getCompanionTypes(sourceDoc.getName());
		
		if(type != null)
			{
				String docIdS, companionName;
				
				docIdS= DocumentsContract.getDocumentId(sourceDoc.getUri());
				
				// Keeps everything up to and including the last dot, so chart.kap with type bsb
				// gives chart.bsb; a name without a dot yields just the type, since lastIndexOf
				// returns -1 and the prefix is empty.
				companionName = fileName.substring(0,fileName.lastIndexOf(".") + 1);
				companionName+= type;
				
				DocumentFile targetDoc = targetDir.findFile(companionName);
				
				if(targetDoc == null)
					return;
								
               targetDoc.getName();
                targetDoc.canRead();
                targetDoc.canWrite();
				
                if(targetDoc.exists() && targetDoc.canRead())
                	{
                		
	                	boolean res1 = FileUriUtil.moveDocumentToFile(SynoVia.getAppContext(), targetDoc, targetDirectory);
                	}
                else
                	{
                		return;
                	}
			}

		
			boolean res = FileUriUtil.moveDocumentToFile(SynoVia.getAppContext(), sourceDoc, targetDirectory);

			// Only a successful move registers the new path, built from the maps root and
			// fileName; the dialog is dismissed either way.
			if(res)
			{
	    	    File file = new File(targetDirectory.toString(), fileName);
	    	    file.getAbsolutePath();
	    	    file.canRead();
	    	    file.canWrite();

                MapManager.addMapPath(file.getAbsolutePath());
			}

		dialog.dismiss();
	}
}
