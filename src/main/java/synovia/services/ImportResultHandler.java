package synovia.services;

import android.os.Handler;
import android.os.Message;

import de.dortetia.synovia.SynoVia;

/**
 * Handler callback that opens the import dialog for the path carried by message 0; every message
 * is reported as consumed.
 */
public class ImportResultHandler implements Handler.Callback {

	public final SynoVia track;
	
	public ImportResultHandler (final SynoVia track) {
		this.track = track;
	}
	
	@Override
	public boolean handleMessage(final Message msg) {
		if (msg.what == 0) { // successfully
			final String path = (String) msg.obj;
			SynoVia.showImportDialog(track, path);
		}
		return true;
	}

}
