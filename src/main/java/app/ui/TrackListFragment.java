/*
 * Shows the stored tracks in a list and lets the user run, show, profile, edit, delete, export or
 * geotag a track, either one at a time or for a set of checked rows in multi mode. The track data
 * lives in static TrackManager state: the adapter wraps TrackManager.tracks directly, and every
 * action addresses a track by its list position. Two fields carry the UI state between callbacks:
 * selectedId holds the position of the single selected row, and checkedPositions holds the
 * positions checked in multi mode. Most actions end by setting a result Intent whose "track" extra
 * says what to do next and then finishing the host activity. Export runs on a worker thread and
 * reports back through a main-thread Handler, which then shares, opens or uploads the written
 * file.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.sailtimer.R;

import app.track.PositionUploader;
import app.track.ImportHandler;
import app.track.PhotoGeotagger;
import app.track.Track;
import app.track.TrackContract;
import app.track.TrackDatabase;
import app.track.TrackManager;
import app.track.TrackPoint;
import app.settings.AppSettings;
import app.settings.MapPrefsFragment;
import app.files.Logger2;
import app.files.StoragePaths;
import app.files.ToastRunnable;
import app.geo.GeoFormat;
import synovia.tiles.FileViewer;
import synovia.tiles.NoOpClickListener;
import synovia.tiles.OsmUploadListener;
import synovia.tiles.PasswordToggleListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Fragment that hosts the track list and the single-select and multi-select actions on it.
 */
public class TrackListFragment extends Fragment {
	/**
	 * Label string held by the fragment.
	 */
	public String tag = "TrackListFragment";
	/**
	 * Position that becomes selected after a delete when tracks remain.
	 */
	public static final int DEFAULT_INDEX = 0;
	
	/**
	 * List view found in onViewCreated, so it is null until the view exists.
	 */
	public ListView listView;
	/**
	 * Rebuilt after a new track is added, so handlers must read this field rather than keep an
	 * older reference.
	 */
	public ArrayAdapter<Track> adapter;
	public LinearLayout topPanel, listPanel; 
	public TextView countText;
	
	// Selected track
	public long selectedId = -1;
	/**
	 * distFormat indexes the distance-unit string array and is passed to GeoFormat; unitSystem is
	 * passed to GeoFormat.formatElapsed; contextPosition is the row last exported through the
	 * context menu.
	 */
	public int distFormat, unitSystem, contextPosition = 0;
	
	/**
	 * List positions checked in multi mode. Each position is kept once because clicks toggle
	 * membership, and outside multi mode the list holds at most the selected position.
	 */
	public List<Integer> checkedPositions = new ArrayList<Integer>();
	/**
	 * Chooses the choice mode, which panel is visible, how rows are drawn and how clicks are
	 * handled.
	 */
	public boolean multiMode = false;
	
	/**
	 * Exports the track at list position pos through a file dialog. The format argument only picks
	 * which entry the dialog preselects: 6 gives 0, 7 gives 1, 8 gives 4, 9 gives 3, 10 gives 5,
	 * 11 gives 6, and any other value gives 0. A track with no points gets a toast and no dialog.
	 */
	public void exportTrack(final int pos, int format){
		Track track = TrackManager.getTrackAt(pos);
		if(track.pointCount == 0){
			Toast.makeText(getActivity(), R.string.no_position, Toast.LENGTH_LONG).show();
			return;
		}
		
		MapPrefsFragment.loadExportDir(SynoVia.getAppContext()).toString();
		int defaultFormat = 0;

		// Only defaultFormat matters after this switch, because each getTrackName result here is
		// discarded.
		switch(format) {
			case 6: 
				TrackManager.getTrackName(pos);
				break;
			case 7: 
				TrackManager.getTrackName(pos);
				defaultFormat = 1;
				break;
			case 8: 
				TrackManager.getTrackName(pos);
				defaultFormat = 4;
				break;
			case 9: 
				TrackManager.getTrackName(pos);
				defaultFormat = 3;
				break;
			case 10: 
				TrackManager.getTrackName(pos);
				defaultFormat = 5;
				break;
			case 11: 
				TrackManager.getTrackName(pos);
				defaultFormat = 6;
				break;
			default: 
				TrackManager.getTrackName(pos);
				break;
		}
		// The track name is the suggested file name, without an extension.
		String fileNameOnly = TrackManager.getTrackName(pos);
		// Copied into an ArrayList so that an entry can be removed; Arrays.asList alone does not
		// allow removal.
		final ArrayList<String> formatNames = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.format_to)));
		Track t = adapter.getItem(pos);

		// IGC export is only offered when both hashes match
		boolean isIgcAllowed = true;
		final String track_hash = t.hash;
		final String track_hash_salt = t.hashSalt;
		// IGC stays offered only when hash and hashSalt match, compared case-insensitively.
		// Otherwise index 4 is removed, and every later entry moves down by one place.
		if(!track_hash.equalsIgnoreCase(track_hash_salt)) {
			isIgcAllowed = false;
			formatNames.remove(4);
		}

		String title = (String)getResources().getText(R.string.save_file);
		// Effectively final copy so the anonymous callback can read the decision.
		final boolean allowIgc = isIgcAllowed;

		// The dialog returns the chosen file name, the append and metadata flags, whether to
		// share, which share target, and the index of the chosen format in the possibly shortened
		// formatNames list.
		FileDialogFactory.createFileDialog(getActivity(),
			title,
			"Select File",
			true,
			fileNameOnly,
			formatNames,
			new FileDialogFactory.FileDialogCallback() {
				// Maps the dialog result to an extension, a format code, a write mode and an
				// output path, then exports on a background thread and handles the share step when
				// it finishes.
				@Override
				public void onConfirm(String filename,
									  boolean append,
									  boolean addMetadata,
									  final boolean share,
									  final int position,
									  int exportFormat) {
					// Removes the file dialog that was registered with the activity under this
					// layout id.
					getActivity().removeDialog(R.layout.file_dialog);

					String extension = ".tcx";
					int formatInt = 0;
					// exportFormat is an index into the list shown to the user. When IGC was
					// removed, the indices after 3 shift. Index 4 then maps to code 5 with the
					// default ".tcx" extension, and index 5 falls through into case 6 to give
					// ".json" and code 6. With IGC allowed, 4 gives ".igc"/4 and 5 gives ".tcx"/5.
					switch(exportFormat) {
						case 0: extension = ".gpx"; formatInt = 0; break;
						case 1: extension = ".kml"; formatInt = 1; break;
						case 2: extension = ".kml.txt"; formatInt = 2; break;
						case 3: extension = ".ovl"; formatInt = 3; break;
						case 4: if(allowIgc) { extension = ".igc"; formatInt = 4; } else { formatInt = 5; } break;
						case 5: if(allowIgc) { formatInt = 5; break; }
						case 6: extension = ".json"; formatInt = 6; break;
						default: extension = ""; formatInt = 0; break;
					}

					final int formatC = formatInt;
					// For example, filename "Sunday" with index 1 gives "Sunday.kml".
					String fileToWrite = filename + extension;
					// Append takes precedence over metadata. With both checked the mode is 1, with
					// only metadata it is 2, and with neither it is 0.
					final int mode = append ? 1 : addMetadata ? 2 : 0;

					final String outputPath;
					// On Android Q and later, with internal storage selected, the export directory
					// is a stored Uri. It may be a plain writable path or a Storage Access
					// Framework tree.
					if (StoragePaths.useInternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						Uri uri = MapPrefsFragment.loadExportDir(SynoVia.getAppContext());
						File tempFile = new File(uri.toString());
						// The Uri string is first tried as an ordinary file path. When that is
						// writable, the output path is a plain file path.
						if (tempFile.canWrite()) {
							outputPath = tempFile.getAbsolutePath() + "/" + fileToWrite;
						} else {
							// Otherwise the Uri is treated as a document tree. When the tree is
							// not writable, a dialog offers to open the settings and the export is
							// abandoned before any thread starts.
							DocumentFile exportDir = DocumentFile.fromTreeUri(getActivity(), uri);
							if (!exportDir.canWrite()) {
								new AlertDialog.Builder(getActivity())
								.setIcon(R.drawable.icon)
								.setTitle(com.brinotor.android.nms.R.string.app_name)
								.setMessage(getString(R.string.no_export_directory))
								.setPositiveButton(R.string.ok, new SettingsClickListener(TrackListFragment.this))
								.setNegativeButton(R.string.cancel, null)
								.create()
								.show();
								return;
							}
							// Replace an existing file of the same name
							DocumentFile existing = exportDir.findFile(fileToWrite);
							// The existing document is deleted so that createFile does not pick a
							// different name for the new one.
							if (existing != null) {
								existing.delete();
							}
							// An empty MIME type is passed to createFile. From here on outputPath
							// is a content: Uri string, not a file path, and the share step below
							// checks for that prefix.
							DocumentFile created = DocumentFile.fromTreeUri(SynoVia.getAppContext(), uri).createFile("", fileToWrite);
							outputPath = created.getUri().toString();
						}
					} else {
						// Without SAF the export directory string is joined directly to the file
						// name, so it is expected to end with a separator.
						outputPath = StoragePaths.exportDir + fileToWrite;
					}

					// Indeterminate, non-cancelable progress dialog that stays up until the
					// handler below receives the worker's message.
					final OrientationLockProgressDialog dialog = new OrientationLockProgressDialog(getActivity());
					dialog.setMessage(getResources().getText(R.string.waiting_while_loading));
					dialog.setIndeterminate(true);
					dialog.setCancelable(false);
					dialog.show();

					// This Handler is created in a UI callback, so it binds to the main looper and
					// its message arrives on the UI thread. It dismisses the progress dialog and,
					// when share was requested, acts on the chosen target position.
					final Handler handler = new Handler() {
						@Override
						@SuppressLint("HandlerLeak")
						public void handleMessage(Message paramMessage) {
							dialog.dismiss();
							// The share step runs even when the export thread logged an exception,
							// so the file at outputPath may be missing or incomplete.
							if(share) {
								switch (position) {
									// Position 2 asks for a login and uploads the exported file.
									// The name and password fields are prefilled from private
									// preferences after passing through
									// PositionUploader.shiftCharsBack, and empty stored values are
									// shown as they are.
									case 2: {
										Context context = getActivity();
										View loginView = LayoutInflater.from(context).inflate(R.layout.dialog_login, null);
										AlertDialog.Builder builder = new AlertDialog.Builder(context);
										builder.setTitle(R.string.osmupload);
										builder.setView(loginView);
										builder.create();
										EditText nameEdit = (EditText) loginView.findViewById(R.id.name_edit);
										EditText pwdEdit = (EditText) loginView.findViewById(R.id.pwd_edit);
										((CheckBox) loginView.findViewById(R.id.showpwd))
												.setOnClickListener(new PasswordToggleListener(pwdEdit));
										// The same preferences object goes to the OK listener, so
										// that listener can store what the user enters.
										SharedPreferences uploadPrefs = context.getSharedPreferences("wikiloc_upload", Context.MODE_PRIVATE);
										String userName = uploadPrefs.getString("user_name", "");
										nameEdit.setText(userName.length() > 0 ? PositionUploader.shiftCharsBack(userName) : userName);
										String userPwd = uploadPrefs.getString("user_pwd", "");
										pwdEdit.setText(userPwd.length() > 0 ? PositionUploader.shiftCharsBack(userPwd) : userPwd);
										builder.setPositiveButton(R.string.ok,
												new OsmUploadListener(nameEdit, pwdEdit, outputPath, uploadPrefs));
										builder.setNegativeButton(R.string.cancel, new NoOpClickListener());
										builder.show();
										break;
									}
									// Position 1 opens the written file in a viewer.
									case 1:
										FileViewer.openFile(getActivity(), outputPath);
										break;
									// Position 0 sends the file with an ACTION_SEND chooser.
									case 0:
										Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
										sharingIntent.setType("text/plain");
										sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "SynoVia");
										sharingIntent.putExtra(Intent.EXTRA_TEXT, "Data comes here");
										sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

										try {
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
												Uri urlToFile = outputPath.startsWith("content:") ?
														Uri.parse(outputPath) :
														FileProvider.getUriForFile(
																getActivity(),
																"com.example.tracker.sailtimer",
																new File(outputPath));
												sharingIntent.putExtra(Intent.EXTRA_STREAM, urlToFile);
												sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
											} else {
												sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + outputPath));
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
										// If the chooser cannot be started, the error is logged
										// and the intent is started directly.
										try {
											startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.send_mail)));
										} catch (Exception e) {
											Logger2.logErrorWithException("SynoVia SE", "track export", e);
											startActivity(sharingIntent);
										}
										break;
								}
							}
						}
					};

					// The export runs off the UI thread. The track is looked up again by position
					// at run time, not captured when the dialog was confirmed.
					new Thread(){
						public void run() {
							try {
								TrackManager.exportTrack(TrackManager.getTrackAt(pos), formatC, mode, outputPath);
							} catch (Exception localException) {
								Logger2.logError("export", localException.getLocalizedMessage());
							}
							// Sent after success or failure, so the progress dialog is always
							// dismissed.
							handler.sendEmptyMessage(0);
						}
					}.start();
				}

				// Cancelling only removes the dialog, and nothing is written.
				@Override
				public void onCancel() {
					getActivity().removeDialog(R.layout.file_dialog);
				}
			},
		"title", "xxx", defaultFormat, 0).show();
	}

	/**
	 * Handles the context menu item ids added in onCreateContextMenu, routing each to the matching
	 * action for the pressed row. Unknown ids return false so that other handlers can see them.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    switch (item.getItemId()) {
	    case 3:
	    	showTrack(info.position);
	    	return true;
	    case 2: 
	    	editTrack(info.position);
	    	return true;
	    case 1:
	    	confirmDelete(info.position);
	    	return true;
	    // Remembers the row so that the follow-up export ids 6 to 10 act on the same track. Export
	    // from here preselects format entry 0.
	    case 5:
	    	contextPosition = info.position;
	    	exportTrack(contextPosition, 0);
	    	return true;
		case 4:
			showProfile(info.position);
			return true;
		// These ids use contextPosition, which is the row stored by the last id 5 selection, not
		// info.position.
		case 6:
			exportTrack(contextPosition, 6);
			return true;
		case 7:
			exportTrack(contextPosition, 7);
			return true;
		case 8:
			exportTrack(contextPosition, 8);
			return true;
		case 9:
			exportTrack(contextPosition, 9);
			return true;
		case 10:
			exportTrack(contextPosition, 10);
			return true;
		// Geotags photos with this track. It reads the picture folder from preferences, or falls
		// back to the camera folder found through MediaStore, and needs at least one loaded point.
		case 13: {
			// Sync Pictures and Tracks
			int position = info.position;
			if (TrackManager.getTrackAt(position).pointCount == 0) {
				Toast.makeText(getActivity(), R.string.no_position, Toast.LENGTH_LONG).show();
			} else {
				String path = PreferenceManager.getDefaultSharedPreferences(getActivity())
						.getString("picturepath", null);

				// No folder configured, so the folder of a camera image path is used. If
				// MediaStore yields no image path, nothing is started.
				if (path == null) {
					Activity myActivity = getActivity();
					String camdir = findCameraPath(myActivity);

					// substring up to and including the last slash keeps the folder. For example,
					// "/storage/DCIM/Camera/IMG_1.jpg" becomes "/storage/DCIM/Camera/".
					if (camdir == null) {
						return true;
					}

					// Take path to image folder otherwise
					path = camdir.substring(0, camdir.lastIndexOf("/") + 1);
				}

				int timeoffset = 0;

				// The offset preference is a string. A non-numeric value leaves the offset at 0.
				try {
					timeoffset = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity())
							.getString("pictime_offset", "0"));
				} catch (NumberFormatException localNumberFormatException) {
					// Do nothing here
				}

				boolean pic_addgps = PreferenceManager.getDefaultSharedPreferences(getActivity())
						.getBoolean("pic_add_gps", false);
				TrackManager manager = SynoVia.navigationState;
				Track track = manager.getTrackAt(position);

				// pointCount can be non-zero while points are not yet loaded, so the points are
				// loaded from the database first.
				if (track.points.size() == 0) {
					track.points.clear();
					TrackManager.database.loadTrackPoints(track, 0, false);
				}

				ArrayList<TrackPoint> points = track.points;

				// Without points there are no first and last timestamps to bound the photo search,
				// so nothing starts.
				if (points.size() == 0)
					return true;
				// The geotagger gets the time window from the first and last points, the offset,
				// and the add-GPS flag. It runs as its own thread and reports through an
				// ImportHandler bound to the manager.
				new PhotoGeotagger(
						manager,
						"TrackManager Pic--Thread",
						timeoffset,
						new File(path),
						points.get(0).timestamp,
						points.get(points.size() - 1).timestamp,
						points,
						track.id,
						track.state,
						pic_addgps,
						new ImportHandler(manager)
				).start();
			}
			return true;
		}
		// Removes photo tags from the track, both the stored rows and the in-memory tags on each
		// point.
		case 14: {
			// Drop Pictures Tags
			int position = info.position;
			if (TrackManager.getTrackAt(position).pointCount == 0) {
				Toast.makeText(getActivity(), R.string.no_position, Toast.LENGTH_LONG).show();
			} else {
				TrackDatabase trkDB = TrackManager.database;
				long sel_trk = TrackManager.getTrackAt(position).id;
				Track track = trkDB.findTrack(sel_trk);
				if (track != null) {
					// Deletes extension rows with trkext_id 4 for this track id, and only when the
					// database still knows the track.
					trkDB.database.delete(
							TrackContract.extensionUri,
							"track_id=" + sel_trk + " AND " + "trkext_id=4", null
					);
				}

				// The in-memory tags are cleared whether or not database rows were deleted.
				ArrayList<TrackPoint> tpoints = TrackManager.getTrackAt(position).points;
				for (TrackPoint trackPoint : tpoints) {
					if (trackPoint.tags != null) {
						trackPoint.tags.clear();
					}
					trackPoint.tags = null;
				}
				// Marks the map overlay for redrawing so the removed tags disappear.
				TrackManager.overlayDirty = true;
			}
			return true;
		}
	    }
		return false;
	}

	/**
	 * Adapter over the shared track list. It draws each row with a checked state and background
	 * that follow the selection, and wires the action buttons only on the selected row in single
	 * mode.
	 */
	public class TrackAdapter extends ArrayAdapter {
		public ArrayList<Track> tracks;
		/**
		 * Obtained from the activity when the adapter is built, so the fragment must be attached
		 * at that time.
		 */
		public LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		public String distanceUnit;
		
		public TrackAdapter(Context context, int textViewResourceId, ArrayList<Track> items) {
			super(context, textViewResourceId, items);
		    this.tracks = items;
		    // The unit label is the distFormat entry of the distance format values. If the
		    // application-context lookup throws, the fragment's own resources are used.
		    try{ 
		    	distanceUnit = SynoVia.getAppContext().getResources().getStringArray(R.array.entryvalues_list_distformat)[distFormat];
		    } catch (Exception e) {
		    	distanceUnit = getResources().getStringArray(R.array.entryvalues_list_distformat)[distFormat];
		    }
		}
		
		@Override
		public Object getItem(int i) {
            // Reads the list given to the constructor, so it reflects later changes TrackManager
            // makes to that same list.
            return tracks.get(i);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
	        View view;
	        ViewHolder holder;
	        // Recycled rows reuse the ViewHolder stored in their tag, which saves repeated
	        // findViewById calls.
	        if (convertView == null) { // if it's not recycled, initialize some attributes
	        	view = inflater.inflate(R.layout.list_row_2_track, null);
	        	holder = new ViewHolder();
	        	holder.nameView = (CheckedTextView) view.findViewById(R.id.textoben);
	        	holder.entryLayout = (LinearLayout) view.findViewById(R.id.entry);
	        	holder.editFieldLayout = (LinearLayout) view.findViewById(R.id.editfield);
	        	holder.runButton = (ImageView) view.findViewById(R.id.showrun);
	        	holder.mapButton = (ImageView) view.findViewById(R.id.showmap);
	            holder.editButton = (ImageView) view.findViewById(R.id.showedit);
	            holder.profileButton = (ImageView) view.findViewById(R.id.showprofile);
	            holder.exportButton = (ImageView) view.findViewById(R.id.showexport);
	            holder.deleteButton = (ImageView) view.findViewById(R.id.showdelete);
	            holder.moreButton = (ImageView) view.findViewById(R.id.showmore);

	            view.setTag(holder);
	        } else {
	        	view = convertView;
	        	holder = (ViewHolder) view.getTag();
	        }
	        
	    	// The row text is the name on the first line, then the point count, the distance with
	    	// its unit, the elapsed time and the description, joined by dashes.
	    	final String item = tracks.get(position).name + '\n' +
	    			tracks.get(position).pointCount + " - " +
	    			GeoFormat.formatDistanceNumber(tracks.get(position).getDistanceKm(), distFormat) + " " +
	    			distanceUnit + " -  " +
	    			GeoFormat.formatElapsed(tracks.get(position).stats.duration, unitSystem) + " - " +
	    			tracks.get(position).description;
	    	
	        if (item != null) {
	        	if (holder.nameView != null){
	                holder.nameView.setText(item);
	            }

	        	// In multi mode a row is checked when its position is in checkedPositions. In
	        	// single mode only the row whose position equals selectedId is checked.
	        	if (multiMode ? checkedPositions.contains(position) : position == selectedId) {
	        		holder.nameView.setChecked(true);
	        	} else {
	        		holder.nameView.setChecked(false);
	        	}
	        	
	            if (holder.entryLayout != null) {
	            	// Only the selected row in single mode gets the lighter background, and every
	            	// other row gets the darker one.
	            	holder.entryLayout.setBackgroundResource(multiMode ? R.color.darkergray :(position == selectedId ? R.color.darkgray : R.color.darkergray));
	            }

	            if (holder.editFieldLayout != null) {
	            	// The button strip is shown only on the selected row in single mode. Recycled
	            	// rows are hidden again here.
	            	if (multiMode || position != selectedId) {
		                holder.editFieldLayout.setVisibility(View.GONE);
	            	} else {
		                holder.editFieldLayout.setVisibility(View.VISIBLE);
	            	}
	            }
	        }
	        
            // Click listeners are set only for the selected row. A recycled row keeps its old
            // listeners, but its strip was hidden above.
            if (holder != null && !multiMode && position == selectedId) {
            	if (holder.runButton != null) {
	            	// The icon shows whether recording is running.
	            	holder.runButton.setImageDrawable(getActivity().getResources().getDrawable(
			                        SynoVia.trackRecording ? R.drawable.anchor_red32 : R.drawable.run_green32));
	            	holder.runButton.setOnClickListener(new View.OnClickListener() {
	            		public void onClick(View v) {
	            	  			int pos = position;
	            				Intent data = new Intent();
	            				// Selects the track, stores it as the last selection, and returns
	            				// "run" to the caller before finishing.
	            				if(pos != -1){
	            					TrackManager.selectTrack(pos);
	            					AppSettings.setLastTrackSelection(getActivity(), pos);
	            					data.putExtra("track", "run");
	            				}
	            				getActivity().setResult(Activity.RESULT_OK, data);
	            				getActivity().finish();
	            			}
	            	});
            	}

	            if (holder.mapButton != null) {
	            	holder.mapButton.setOnClickListener(new View.OnClickListener() {
	            		public void onClick(View v) {
	            			showTrack(position);
	            		}
	            	});
	            }
	            
	            if (holder.editButton != null) {
	            	holder.editButton.setOnClickListener(new View.OnClickListener() {
	            		public void onClick(View v) {
	            			editTrack(position);
	            		}
	            	});
	            }
	            
	            if (holder.profileButton != null) {
	            	holder.profileButton.setOnClickListener(new View.OnClickListener() {
	            		public void onClick(View v) {
	            			showProfile(position);
	            		}
	            	});
	            }
	            
	            if (holder.exportButton != null) {
	            	holder.exportButton.setOnClickListener(new View.OnClickListener() {
	            		public void onClick(View v) {
	            			exportTrack(position, 0);
	            		}
	            	});
	            }
	            
	            if (holder.deleteButton != null) {
	            	holder.deleteButton.setOnClickListener(new View.OnClickListener() {
	            		public void onClick(View v) {
	            			confirmDelete(position);
	            		}
	            	});
	            }
	            
	            if (holder.moreButton != null) {
	            	holder.moreButton.setOnClickListener(new View.OnClickListener() {
	            		public void onClick(View v) {
	            			// Opens the list's context menu for this row, with the same items as a
	            			// long press.
	            			v.showContextMenu();
	            		}
	            	});
	            }
            }
            
            return view;
        }
	}

	/**
	 * Returns the path of the first MediaStore image whose path contains "camera/" in any letter
	 * case. If none matches it returns the last row read, and it returns null when the query
	 * yields no rows or throws IllegalArgumentException.
	 */
	public static String findCameraPath(Activity myActivity) {
		final String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = null;
		String lastFile = null;

		try {
			cursor = myActivity.getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
			if (cursor != null) {
				final int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);           
				
				while (cursor.moveToNext()) {
					lastFile = cursor.getString(column_index_data);
					// Stops at the first match. Without a match the loop runs to the end, and
					// lastFile holds the final row.
					if (lastFile.toLowerCase().contains("camera/")) {
						break;
					}
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed in every case, including after an exception.
			if (cursor != null) {
				cursor.close();
			}
		}

		return lastFile;
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_tracks, container, false);
	}
	
	/**
	 * Asks before deleting the track at pos. After removal the first row is selected when tracks
	 * remain, and the list is redrawn.
	 */
	public final void confirmDelete(final int pos){
		new AlertDialog.Builder(getActivity())
		.setIcon(android.R.drawable.ic_menu_delete)
		.setTitle(R.string.delete_dialog)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				TrackManager.removeTrack(pos);
				if (TrackManager.tracks.size() > 0) {
					selectedId = DEFAULT_INDEX;
					listView.setSelection(DEFAULT_INDEX);
					// Checks the first row in the list view too, so the choice mode agrees with
					// selectedId.
					listView.setItemChecked((int) selectedId, true);
				}
				else {
					selectedId = 0;
				}
	    		adapter.notifyDataSetChanged();
			}
		})
		.setNegativeButton(R.string.no, null)
		.show();
	}
    
	/**
	 * Shows a dialog with the track's name and description. OK writes both to the in-memory track
	 * and saves it through the database, and cancel leaves the track unchanged.
	 */
	public void editTrack(final int pos){
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.dialog_track_entry, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Edit");
		builder.setView(view);
		builder.create();
		
		final EditText nameEdit = (EditText)view.findViewById(R.id.name_edit);
		final EditText descEdit = (EditText)view.findViewById(R.id.desc_edit);
		nameEdit.setText(TrackManager.getTrackName(pos));
		descEdit.setText(TrackManager.getTrackDescription(pos));
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
					String name = EditTextUtil.asString(nameEdit);
					// Each write is guarded by a non-null, non-empty list and a valid position, so
					// an emptied list skips the update but still redraws.
					if (TrackManager.tracks != null && TrackManager.tracks.size() > 0 && pos != -1) {
						TrackManager.tracks.get(pos).name = name;
					}
					String description = EditTextUtil.asString(descEdit);
					if (TrackManager.tracks != null && TrackManager.tracks.size() > 0 && pos != -1) {
						TrackManager.tracks.get(pos).description = description;
					}
				if (TrackManager.tracks != null && TrackManager.tracks.size() > 0 && pos != -1) {
					Track track = TrackManager.tracks.get(pos);
					TrackManager.database.updateTrack(track);
				}
				adapter.notifyDataSetChanged();
			}});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
				dialog.cancel();
			}	});
		
		builder.show();
		
	}

    /**
     * Selects the track at pos. With points it stores the selection, sets view mode 6 and returns
     * "show" before finishing, and without points it shows a toast and keeps the list open.
     */
    public final void showTrack(final int pos) {
		selectedId = pos;	
		TrackManager.selectTrack(selectedId);
		// The track is already selected in TrackManager even when this empty-track branch only
		// shows a toast.
		if (TrackManager.getTrackAt(pos).pointCount == 0) {
			Toast.makeText(getActivity(), R.string.no_position, Toast.LENGTH_LONG).show();
		} else {
			Intent data = new Intent();
			if(selectedId != -1){
				TrackManager.selectTrack(selectedId);
				AppSettings.setLastTrackSelection(getActivity(), (int) selectedId);
				AppSettings.setViewMode(getActivity(), 6);
				data.putExtra("track", "show");
			}
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
    }


    /**
     * Works like showTrack but sets view mode 9 and returns "profile". Unlike showTrack, it
     * selects the track in TrackManager only when the track has points.
     */
    public final void showProfile(final int pos) {
		selectedId = pos;	
		if (TrackManager.getTrackAt(pos).pointCount == 0) {
			Toast.makeText(getActivity(), R.string.no_position, Toast.LENGTH_LONG).show();
		} else {
			Intent data = new Intent();
			if(selectedId != -1){
				TrackManager.selectTrack(selectedId);
				AppSettings.setLastTrackSelection(getActivity(), (int) selectedId);
				AppSettings.setViewMode(getActivity(), 9);
				data.putExtra("track", "profile");
			}
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        // Up navigation returns "new" with the selected position. The result goes to the
	        // parent activity when there is one, so a child activity's result reaches the outer
	        // caller.
	        case android.R.id.home:
	     		long id = selectedId;
	            Intent data = new Intent();
    			data.putExtra("track", "new");
    			data.putExtra("id", id);
    			Activity target = getActivity();
    			if (target != null && target.getParent() != null) target = target.getParent();
    			target.setResult(Activity.RESULT_OK, data);
    			getActivity().finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	
	/**
	 * Builds the list. It restores the last selected position from preferences, sets the choice
	 * mode and panels for the current mode, attaches the adapter, and wires the top-panel buttons,
	 * the item clicks and the context menu.
	 */
	@Override
	public void onViewCreated(final View root, Bundle savedInstanceState) {
    	topPanel = (LinearLayout) root.findViewById(R.id.listTop);
        listPanel = (LinearLayout) root.findViewById(R.id.listPanel);

		distFormat = GPSPrefs.getDistFormat(getActivity());
		// Restored as a list position, and defaults to 0 when nothing is stored.
		selectedId = PreferenceManager.getDefaultSharedPreferences(getActivity()).
						getLong("lasttrackselection", 0);
		unitSystem = GPSPrefs.getDistFormat(getActivity());

		listView = (ListView)root.findViewById(android.R.id.list);
		listView.setEmptyView(root.findViewById(R.id.empty));
		
		// Choice mode and visible panel follow the selection mode
		if (multiMode) {
			// In multi mode the bottom panel with the bulk actions is shown. Single mode shows the
			// top panel and clears any track filter.
			listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
			listPanel.setVisibility(View.VISIBLE);
			topPanel.setVisibility(View.GONE);
		}
		else {
			listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			listPanel.setVisibility(View.GONE);
			topPanel.setVisibility(View.VISIBLE);
			TrackManager.setFilterIds(null);
		}

		// A null shared list gets an empty adapter list, so the view still shows its empty-state
		// view.
		if (TrackManager.tracks == null) {
        	adapter = new TrackAdapter(getActivity(), R.layout.list_row_2_track, new ArrayList<Track>());
		} else {
        	adapter = new TrackAdapter(getActivity(), R.layout.list_row_2_track, TrackManager.tracks);
		}
        listView.setAdapter(adapter);

        // this does case-insensitive filtering, and depends on the
        // adapter implementing Filterable
        listView.setSmoothScrollbarEnabled(true);
        listView.setTextFilterEnabled(true);
        listView.setItemsCanFocus(false);
	      
        ImageView clearButton = (ImageView) root.findViewById(R.id.clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
				new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_menu_delete)
				.setTitle(R.string.delete_all_dialog)
				.setPositiveButton(R.string.yes, new ResetClickListener(TrackListFragment.this))
				.setNegativeButton(R.string.no, null)
				.show();
			}
        });
        
        // Creates a track, selects its index, and rebuilds the adapter so that the list shows the
        // new entry and checks it.
        ImageView addButton = (ImageView) root.findViewById(androidx.appcompat.R.id.add);
        addButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		TrackManager.createTrack(true);
        		selectedId = TrackManager.selectedIndex;
        		adapter.notifyDataSetChanged();
		    	if (TrackManager.tracks != null) {
		        	adapter = new TrackAdapter(getActivity(),
		        			R.layout.list_row_2, TrackManager.tracks);
		       	 	listView.setAdapter(adapter);
					listView.setSelection((int) selectedId);
					listView.setItemChecked((int) selectedId, true);
		    	}
        	}
        });
        
        ImageView multiButton = (ImageView) root.findViewById(R.id.multi);
        // Toggles multi mode. Turning it on clears the checks, shows the bulk panel, and binds its
        // ready, delete, export, map and check-all buttons. Turning it off restores single mode.
        multiButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				multiMode = !multiMode;
				if (multiMode) {
					listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
					topPanel.setVisibility(View.GONE);
					listPanel.setVisibility(View.VISIBLE);
					((ImageView)listPanel.findViewById(R.id.ready)).setOnClickListener(new View.OnClickListener() {
						// The ready button leaves multi mode, and the previous single selection
						// becomes the only checked position.
						public void onClick(View v) {
							listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
							topPanel.setVisibility(View.VISIBLE);
							listPanel.setVisibility(View.GONE);
							multiMode = false;		
							if (selectedId != -1) {
								listView.setSelection((int) selectedId);
								checkedPositions.clear();
								checkedPositions.add((int) selectedId);
								listView.setItemChecked((int) selectedId, true);
							}
						}
					});
					// Choices and checked positions are cleared before the counter is drawn, so it
					// starts at 0 of the row count.
					listView.clearChoices();		
					adapter.notifyDataSetChanged();
					checkedPositions.clear();
					countText = (TextView) listPanel.findViewById(R.id.textoben);
					countText.setText("" + checkedPositions.size() + "/" + listView.getCount());
					((ImageView)listPanel.findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Deleting with nothing checked does nothing.
							if (checkedPositions.size() == 0) {
								return;
							}
							new AlertDialog.Builder(getActivity())
							.setIcon(android.R.drawable.ic_menu_delete)
							.setTitle(R.string.delete_dialog)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									((ImageView) root.findViewById(
											R.id.clear)).setEnabled(true);
									((ImageView) root.findViewById(
											androidx.appcompat.R.id.add)).setEnabled(true);
									// MultiMode delete
									Collections.sort(checkedPositions, Collections.reverseOrder());
									// The positions were sorted in descending order just above, so
									// removing a later position never shifts a lower position
									// still waiting to be removed. For example, checked {1, 3}
									// removes 3 and then 1.
									for (Integer i: checkedPositions) {
										TrackManager.removeTrack(i);
									}
									listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
									topPanel.setVisibility(View.VISIBLE);
									listPanel.setVisibility(View.GONE);
									multiMode = false;		
									// After a bulk delete, the first row becomes the selection, or
									// -1 when no tracks remain.
									if (TrackManager.tracks.size() > 0) {
										selectedId = DEFAULT_INDEX;
										listView.setSelection(DEFAULT_INDEX);
										checkedPositions.clear();
										checkedPositions.add((int) selectedId);
										listView.setItemChecked((int) selectedId, true);
									}
									else {
										selectedId = -1;
									}
									adapter.notifyDataSetChanged();
								}
							})
							.setNegativeButton(R.string.no, null)
							.show();
						}
					});
					((ImageView)listPanel.findViewById(R.id.exporttracks)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// With nothing checked, a toast is posted on the main looper and
							// nothing is exported.
							if (checkedPositions.size() == 0) {
							    Context context = SynoVia.getAppContext();
							    Handler handler = new Handler(Looper.getMainLooper());
							    handler.post(new ToastRunnable(context, R.string.list_no_tracks));
							    return;
							}
							// Positions are sorted ascending and turned into track ids, so the
							// export lists tracks in list order.
							Long[] ids = new Long[checkedPositions.size()];
							Collections.sort(checkedPositions);
							for (int i = 0; i < checkedPositions.size(); i++) {
								ids[i] = adapter.getItem(checkedPositions.get(i)).id;
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(R.string.export_format);	            
				    		final ArrayList<String> formats = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.format_to)));
							// IGC export is only offered when both hashes match
				    		Track track = TrackManager.findTrack(ids[0]);
				    		// Only the first checked track's hashes decide whether IGC is offered
				    		// for the whole batch.
				    		final String track_hash = track.hash;
				    		final String track_hash_salt = track.hashSalt;
				    		if (!track_hash.equalsIgnoreCase(track_hash_salt)) {
								formats.remove(4);
				    		}
				    		builder.setItems(formats.toArray(new String[formats.size()]),
				    				new ExportFormatListener(TrackListFragment.this, formats, ids));
				    		builder.setNegativeButton(R.string.cancel, new DialogDismissListener(TrackListFragment.this));
				        	builder.create().show();
							// Leaves multi mode at once, while the format dialog is still open,
							// and restores the single selection.
							listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
							topPanel.setVisibility(View.VISIBLE);
							listPanel.setVisibility(View.GONE);
							multiMode = false;		
							if (selectedId != -1) {
								listView.setSelection((int) selectedId);
								checkedPositions.clear();
								checkedPositions.add((int) selectedId);
								listView.setItemChecked((int) selectedId, true);
							}
							adapter.notifyDataSetChanged();
						}
					});
					((ImageView)listPanel.findViewById(R.id.map)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (checkedPositions.size() == 0) {
								return;
							}
							Long[] ids = new Long[checkedPositions.size()];
							Collections.sort(checkedPositions);
							for (int i = 0; i < checkedPositions.size(); i++) {
								ids[i] = adapter.getItem(checkedPositions.get(i)).id;
							}
							// Filters the map to the checked track ids and closes the list.
							TrackManager.setFilterIds(ids);
							getActivity().finish();
						}
					});
					((ImageView)listPanel.findViewById(R.id.checkall)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// When every row is already checked, everything is unchecked;
							// otherwise every row becomes checked. The counter is then updated.
							if (checkedPositions.size() == adapter.getCount()) {
								checkedPositions.clear();
								for (int i = 0; i < listView.getAdapter().getCount(); i++) {
									listView.setItemChecked(i, false);
								}
							}
							else {
								checkedPositions.clear();
								for (int i = 0; i < adapter.getCount(); i++) {
									checkedPositions.add(i);
								}
								for (int i = 0; i < listView.getAdapter().getCount(); i++) {
									listView.setItemChecked(i, true);
								}
							}
							if (countText != null) {
								countText.setText("" + checkedPositions.size() + "/" + listView.getCount());
							}
						}
					});
				}
				else {
					listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
					topPanel.setVisibility(View.VISIBLE);
					listPanel.setVisibility(View.GONE);
				}
			}
		});

        // During recording, the add, clear-all and multi-mode buttons are disabled.
        if (SynoVia.trackRecording) {
        	addButton.setEnabled(false);
        	clearButton.setEnabled(false);
        	multiButton.setEnabled(false);
        }
        
		// In multi mode a click toggles that row in checkedPositions and updates the counter.
		// ArrayAdapter uses the position as the item id, so id equals position here.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	adapter.notifyDataSetChanged();
		    	if (multiMode) {
		    		if (!checkedPositions.contains((int) id)) {
			    		checkedPositions.add((int) id);
		    		}
		    		else {
		    			checkedPositions.remove(new Integer((int) id));
		    		}
					if (countText != null) {
						countText.setText("" + checkedPositions.size() + "/" + listView.getCount());
					}			
		    	}
		    	else {
		    		// While recording, the selection cannot change, so the previous row is checked
		    		// again and the click is ignored.
		    		if (SynoVia.trackRecording) {
						listView.setSelection((int) selectedId);
						listView.setItemChecked((int) selectedId, true);
		    			return;
		    		}
					// A single-mode click clears the track filter and makes the clicked row the
					// only checked position.
					TrackManager.clearFilter();
					selectedId = position;
		    		if (!checkedPositions.contains((int) selectedId)) {
			    		checkedPositions.clear();
			    		checkedPositions.add((int) selectedId);
		    		}
		    	}
		    }
		});
		
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
    	    public void onCreateContextMenu(ContextMenu menu, View v,
    	            ContextMenu.ContextMenuInfo menuInfo) {
    	    	// No context menu while recording or in multi mode.
    	    	if (SynoVia.trackRecording || multiMode) {
    	            return;
    	    	}
    	        // The item ids added here are the ones handled by onContextItemSelected.
    	        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
    	        menu.setHeaderTitle(adapter.getItem(position).name);
    	        menu.add(0, 2, 0, R.string.menu_edit);
                menu.add(0, 3, 0, R.string.menu_show);
                menu.add(0, 4, 0, R.string.menu_showprofile);
                menu.add(0, 5, 0, R.string.menu_export);
                menu.add(0, 13, 0, R.string.menu_syncpicture);
                menu.add(0, 14, 0, R.string.menu_droppictures);
                menu.add(0, 1, 0, R.string.menu_delete);
    	    }
    	});

		// Scrolls to the restored selection and checks it.
		if (selectedId != -1) {
			listView.setSelection((int) selectedId);
			listView.setItemChecked((int) selectedId, true);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
		// The root view takes focus so that its key listener receives the back key.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener( new View.OnKeyListener() {
		    @Override
		    public boolean onKey( View v, int keyCode, KeyEvent event ) {
		        // Back is handled on key release and returns the same "new" result with the
		        // selected position as Up navigation, again preferring the parent activity.
		        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
		     		long id = selectedId;
		            Intent data = new Intent();
	    			data.putExtra("track", "new");
	    			data.putExtra("id", id);
	    			Activity mapView = getActivity();
		            if(mapView != null && mapView.getParent()!=null) mapView = mapView.getParent();
	    			mapView.setResult(Activity.RESULT_OK, data);
	    			getActivity().finish();
			        return true;
		        }
		        return false;
		    }
		});
		
	}

	/**
	 * Caches the row's child views in the row tag so getView does not look them up again on reuse.
	 */
	public static class ViewHolder {
		public CheckedTextView nameView;
		public ImageView runButton, mapButton, editButton, profileButton, exportButton, moreButton, deleteButton;
		public LinearLayout entryLayout, editFieldLayout;
	}
}
