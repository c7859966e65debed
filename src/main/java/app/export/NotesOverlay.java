/*
 * A map overlay view that draws a red circle and crosshair at the map's view center, stores that
 * center's coordinates in lastCenter, and hosts a panel of buttons inflated into the parent view.
 * The buttons read lastCenter to start a notes download thread, to open a chooser for inspecting
 * map data, POIs or Overpass results, to compose a note, or to close the panel. Lookup results
 * reach a NotesHandler as message code 100 carrying HTML text. Static loaders parse notes XML
 * through NoteXmlHandler and hand its static list to MapManager.listeners. The static downloading
 * and searching flags are shared by all instances and decide whether a new request may start.
 */
package app.export;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.sailtimer.R;

import app.dock.PaintStrokeUtils;
import app.files.Logger2;
import app.files.StoragePaths;
import app.geo.GeoPoint;
import app.track.MapManager;
import app.track.NoteXmlHandler;
import app.track.PointInfo;
import app.track.ThreadUtils;

import geo.BoundingBox;
import geo.KeyValuePair;
import geo.projection.Projection;

import poi.PoiFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.SAXParserFactory;

import osm.Poi;
import osm.PoiDatabaseReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class NotesOverlay extends AbstractMapOverlay {
	/**
	 * Static, so the store survives across overlay instances; the button handlers create it on
	 * first use.
	 */
	public static PointInfo noteStore;
	public Paint fillPaint;
	public Paint outlinePaint;
	public Paint centerPaint;
	public MapFragmentBase fragment;
	public ViewGroup parent;
	public int size = 30;
	public int mode;
	public static File notesDir;
	public Projection projection;
	public MapFragmentBase mainMap;
	
    /**
     * Shared request gates: a new fetch starts only while downloading is false, and the chooser's
     * lookups also require searching to be false.
     */
    public static boolean downloading, searching;
	public GeoPoint lastCenter;
	public View layout;
	public PoiDatabaseReader poiSource;

	// Resolves every external entity to empty content so parsed XML cannot pull in outside resources
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

	// Parses notes XML from a stream; the parsed list is published only when it is not empty
	public static void loadNotes(InputStream stream) {
		PointInfo current = NoteXmlHandler.current;
		int count = 0;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace processing is off and prefixes are reported, so the handler sees element
			// names as their raw qualified names.
			factory.setFeature("http://xml.org/sax/features/namespaces", false);
			factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			XMLReader xmlReader = factory.newSAXParser().getXMLReader();
			xmlReader.setEntityResolver(NO_EXTERNAL_ENTITIES);
			xmlReader.setContentHandler(new NoteXmlHandler());
			// Any parse or parser-setup failure prints the trace and returns before publishing, so
			// MapManager.listeners keeps whatever list it held before.
			xmlReader.parse(new InputSource(stream));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		CopyOnWriteArrayList<PointInfo> notes = NoteXmlHandler.notes;
		if (notes != null) {
			count = notes.size();
		}
		// An empty or null result also leaves the previous listener list in place; only a list
		// with at least one note replaces it.
		if (count > 0) {
			MapManager.listeners = NoteXmlHandler.notes;
		}
	}

	// Parses notes XML given as text; the parsed list is published only when it is not empty
	public static void loadNotesXml(String xml) {
		PointInfo current = NoteXmlHandler.current;
		int count = 0;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/namespaces", false);
			factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			XMLReader xmlReader = factory.newSAXParser().getXMLReader();
			xmlReader.setEntityResolver(NO_EXTERNAL_ENTITIES);
			// The text is encoded with the platform default charset, which on Android is UTF-8.
			ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes());
			xmlReader.setContentHandler(new NoteXmlHandler());
			xmlReader.parse(new InputSource(stream));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		CopyOnWriteArrayList<PointInfo> notes = NoteXmlHandler.notes;
		if (notes != null) {
			count = notes.size();
		}
		if (count > 0) {
			MapManager.listeners = NoteXmlHandler.notes;
		}
	}

	@Override
	public void drawMarker(Canvas canvas, View view) {

		// Re-reads the projection on each draw so later screen-to-coordinate conversions match the
		// current map state.
		if(projection!=mainMap.getProjection()) projection=mainMap.getProjection();

		mainMap.getZoomScale();
		projection.getScale();
		// Circle radius in pixels scales with screen density, e.g. density 2.0 gives a 70 px
		// radius.
		int size2= (int)(35 * Resources.getSystem().getDisplayMetrics().density);
		Point p =  mainMap.getViewCenter();

			canvas.drawCircle(p.x, p.y, size2, centerPaint);
			// Two 8 px strokes form a small cross at the exact center inside the circle.
			canvas.drawLine(p.x-4, p.y, p.x+4, p.y, centerPaint);
			canvas.drawLine(p.x, p.y-4, p.x, p.y+4, centerPaint);

			int w = mainMap.getProjection().getWidth()/2;		
			int h = mainMap.getProjection().getHeight()/2;
			// Converts the projection's half width and half height, the screen center, to a
			// geographic point.
			GeoPoint p1= mainMap.getProjection().screenToLatLon(w, h);
			
			// lastCenter holds the same object as p1, so the longitude wrap below also changes the
			// stored center.
			this.lastCenter=p1;
// wrap longitudes beyond 180 degrees back into range
if(p1.longitudeE6>180000000){
	int latitudeE6= p1.latitudeE6;
	// E.g. 190000000 (190°) becomes -170000000 (-170°); values at or under 180° are left alone.
	int longitudeE6= p1.longitudeE6-360000000;
	p1.latitudeE6=latitudeE6;
	p1.longitudeE6=longitudeE6;
}
	}
	
    public NotesOverlay(Context context, final MapFragmentBase fragment, final ViewGroup parent) {
        super(context);
        this.fragment = fragment;
        this.parent = parent;
        centerPaint = new Paint();
		centerPaint.setColor(Color.RED);
		centerPaint.setAntiAlias(true);
		centerPaint.setStyle(Style.STROKE);
		// Outline and fill paints are built from the previous paint through PaintStrokeUtils and
		// then given their own color and style.
		outlinePaint=PaintStrokeUtils.withStrokeWidth(centerPaint,3f);
		outlinePaint.setColor(Color.BLACK);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setStyle(Style.STROKE);		
		fillPaint= PaintStrokeUtils.withStrokeWidth(outlinePaint,2f);
		// ARGB color with alpha 0x33, a black at about 20 percent opacity.
		fillPaint.setColor(0x33000000); 
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Style.FILL);
		fillPaint.setStrokeWidth(2f);
		mainMap= SynoVia.mapFragment;
		this.setWillNotDraw(false);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.add_osmnotes_buttons, parent, false);
        // Kept hidden while it is configured; it is made visible only after being added to the
        // parent below.
        layout.setVisibility(INVISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        layout.setLayoutParams(params);
        ImageView buttonGo = (ImageView) layout.findViewById(R.id.downloadnotes);
        buttonGo.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				// Requires that drawMarker has run at least once, since lastCenter is only
  				// assigned there.
  				double lat=lastCenter.getLatitude(); 
  				double lon=lastCenter.getLongitude();
  				NotesOverlay.searching= true;
  				// While a download is in progress the click only sets searching and starts
  				// nothing.
  				if(!downloading){
  					if(noteStore==null) noteStore=new PointInfo();
  					Thread t=new NotesFetchThread(lon,lat);
  					t.setPriority(Thread.MIN_PRIORITY);
  					t.start();
  				}
  			}
  		});
        
        ImageView buttonInfo = (ImageView) layout.findViewById(R.id.downloadinfo);
        buttonInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder ad = new AlertDialog.Builder(fragment.getActivity());
				ad.setTitle(R.string.selectmap);

				ad.setItems(R.array.entry_list_mapinspector
					,new DialogInterface.OnClickListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.cancel();
							final double lat=lastCenter.getLatitude(); 
							final double lon=lastCenter.getLongitude();

							// The chooser does nothing if a search or download is already running.
							if(!searching){
								searching=true;
								if(!downloading){
								if(noteStore==null) noteStore=new PointInfo();
								Handler h=new NotesHandler(NotesOverlay.this);
								// Item indices: 0 inspects the rendered map at this point, 1 looks
								// up POIs from a matching .poi file, and anything higher goes to
								// an Overpass query thread.
								if(which>1) {
									Thread t=new OverpassFetchThread(NotesOverlay.this, h, lon, lat, which);
									t.setPriority(Thread.MIN_PRIORITY);
									t.start();
								} else {
									final String mappath=MapManager.getCurrentMapPath();
									// Assumes the map path contains a dot; the extension keeps it,
									// e.g. ".map".
									final String ext=mappath.substring(mappath.lastIndexOf("."));
									if(which == 0){
										final String ext1= MapManager.getCurrentMapPath().substring(MapManager.getCurrentMapPath().lastIndexOf("."));
										// Only ".map" is compared ignoring case; ".000" and ".031"
										// must match exactly.
										if(ext1.equalsIgnoreCase(".map") || ext1.equals(".000") || ext1.equals(".031")){
											// Inspection at zoom 18 runs on this thread and its
											// result goes to the handler under the same code 100
											// the POI task uses.
											h.sendMessage(h.obtainMessage(100,  MapFragmentBase.mapView.inspectLocation(lat, lon, 18, false)));
										}
										else
											Toast.makeText(NotesOverlay.this.fragment.getActivity(), "Not a Mapsforge map", Toast.LENGTH_LONG).show();
									} else {
										if(!ext.equalsIgnoreCase(".map"))
											Toast.makeText(NotesOverlay.this.fragment.getActivity(), "Not a Mapsforge map", Toast.LENGTH_LONG).show();
										else if(mappath.startsWith("content:"))
										{
											Uri uri = Uri.parse(mappath);
											DocumentFile df = DocumentFile.fromSingleUri(SynoVia.getAppContext(), uri);
											df.exists();df.canRead();df.canWrite();
											// For content URIs the .poi name comes from the
											// document's display name and is looked up in the maps
											// root directory, e.g. "region.map" becomes
											// "region.poi".
											final String poi=	df.getName().substring(0, df.getName().lastIndexOf("."))	+".poi";
											File f = new File(StoragePaths.mapsRootDir, poi);
				
											if(f.exists()){
												if(poiSource==null)
													poiSource= new PoiFile(f.getAbsolutePath(), true);
												// Searches a box 0.001 degrees each way, e.g. lat
												// 50.0 spans 49.999 to 50.001.
												BoundingBox bb = new BoundingBox(lat-0.001f,lon-0.001f,lat+0.001f,lon+0.001f );
												(new NotesLoadTask(mainMap.getActivity(), h, "Restaurants", null)).execute(bb);
											} 
											else
												Logger2.showToast(NotesOverlay.this.fragment.getActivity(), "No Mapsforge Poi file found");
											
										} else {
											// For plain paths the .poi file sits beside the map
											// with the extension swapped.
											String poi=mappath.substring(0, mappath.lastIndexOf(".")) +".poi";
											if(new File(poi).exists()){
												if(poiSource==null)
													poiSource= new PoiFile(poi, true);
												BoundingBox bb = new BoundingBox(lat-0.001f,lon-0.001f,lat+0.001f,lon+0.001f );
												(new NotesLoadTask(mainMap.getActivity(), h, "Restaurants", null)).execute(bb);
											} 
											else
												Toast.makeText(NotesOverlay.this.fragment.getActivity(), "No Mapsforge Poi file found", Toast.LENGTH_LONG).show();
										}
									}
									// Only the local inspection and POI branches clear searching
									// here; the Overpass branch leaves it set after starting its
									// thread.
									searching=false;
								}
								}
							}
					}
				});
				ad.create().show();

			}
		});
        ImageView buttonNote = (ImageView) layout.findViewById(R.id.writenote);
        buttonNote.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View v) {
      				final double lat=lastCenter.getLatitude(); 
      				final double lon=lastCenter.getLongitude();
      				
      	        	View dialogView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.dialog_editbox, null);
      				AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
      				builder.setTitle(R.string.http_sendtext_title);
      				builder.setCancelable(false);
      				final EditText et= (EditText)dialogView.findViewById(R.id.etComments);

      				// The negative button carries the OK label and sends the note; the positive
      				// one carries Cancel and just closes.
      				builder.setNegativeButton(R.string.ok, new SendNoteListener(NotesOverlay.this, lat, lon, et));

      				builder.setPositiveButton(R.string.cancel, new CancelListener(NotesOverlay.this));

      				// Get the AlertDialog from create() and show
      				builder.setView(dialogView);
      				builder.show();
  				}});
        
        
        ImageView buttonClose = (ImageView) layout.findViewById(R.id.closeinfo);
        buttonClose.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				// Closing hides the panel, switches back to the map view and triggers a redraw.
  				layout.setVisibility(View.INVISIBLE);      
  				SynoVia.forwardToMap(0);
  				 MapFragmentBase.refreshMap();
  	}
  });
        
        layout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        parent.addView(layout);
        layout.setVisibility(VISIBLE);
        measure(parent.getWidth(), parent.getHeight());
        // Compound assignment truncates to int, e.g. 30 at density 1.5 gives 45.
        size *= Resources.getSystem().getDisplayMetrics().density;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	// Falls back to internal app storage when external storage is unavailable.
        	notesDir= context.getExternalFilesDir(null);
        	if (notesDir == null)
        	{
        		notesDir= context.getFilesDir();
        	} }  else {
        	notesDir= context.getExternalFilesDir(null);
        	if (notesDir == null)
        	{
        		notesDir= context.getFilesDir();
        	} }
		// Create the output dir
		notesDir.mkdir();
    }
    
    @Override
	public boolean onMapTouch(MotionEvent event, View v) {
		if(event.getAction()==MotionEvent.ACTION_MOVE){
			// Redraws during drags only in mode 4; returning false leaves the event to other
			// handlers.
			if(mode==0x04) invalidate();
		}
     return false;
	}

	@Override
	public void updateReadout() {
		
	}
	@Override
    public void dispatchDraw (Canvas canvas){
    	
      super.dispatchDraw(canvas);
    	// The marker is drawn in this pass and again in onDraw.
    	drawMarker(canvas, this);
    }
    public void getDownload(){

    	parent.setKeepScreenOn(true);
    }
	@Override
	public void invalidate(){
		// Lets background threads request a redraw without touching the view off the main thread.
		if(ThreadUtils.isOnMainThread()) super.invalidate();
		else postInvalidate();
	}
    
	@Override
    public void onDraw(Canvas canvas){
    	super.onDraw(canvas);
    	drawMarker(canvas, this);
    }
	@Override
    public void onLayout(boolean flag,int i, int j, int k, int l){
        super.onLayout(flag, i, j, k, l);
    }
	@Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }
	@Override
    public void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
    }
       
	@Override
    public void setMode(int i){
    	// Storing the mode and refreshing the map makes touch handling and drawing use it right
    	// away.
    	mode = i;
    	 MapFragmentBase.refreshMap();
    }

    /** Receives the results of a notes query; the queries here report through their Handler. */
    public interface NotesCallback {
    }

    /**
     * Queries the open POI source for a bounding box in the background and posts the matches to
     * the handler as HTML; title and callback are not stored.
     */
    public class NotesLoadTask extends AsyncTask<BoundingBox, Void, Collection<Poi>> {
        public final WeakReference<Activity> mActivityRef;
        public Handler handler;

        public NotesLoadTask(Activity activity, Handler h, String title,NotesCallback cb) {
            mActivityRef = new WeakReference<Activity>(activity);
            this.handler= h;
       }

		@Override
        public Collection<Poi> doInBackground(BoundingBox... params) {
           Collection<Poi> pois=null;

            try {
                Set<Integer> categories = new HashSet<Integer>();

                // Null filters and an Integer.MAX_VALUE limit return every POI in the box.
                pois = poiSource.queryPois(params[0],
                        null, null, Integer.MAX_VALUE);
            } catch (Exception e) {
                // On failure the exception is logged and null is returned, which onPostExecute
                // treats as no result.
                Log.e("OsmNotes", e.getMessage(), e);
            }
            return pois;
        }


		@Override
        public void onPostExecute(Collection<Poi> pois) {
            Activity activity = mActivityRef.get();
            // The weak reference lets a destroyed activity be collected; in that case no message
            // is sent.
            if (activity == null) {
                // the activity has been destroyed so exit.
                return;
            }

            if (pois != null) {
				// Each POI becomes a paragraph with a tag list, e.g. id 7 named "Cafe" with
				// amenity=cafe yields "<p>Id 7 Cafe<ul><li>amenity=cafe</li></ul></p>".
				StringBuffer sb= new StringBuffer();
				for(Poi poi : pois){
					sb.append("<p>");
					sb.append("Id ");
					sb.append(poi.id);
					if(poi.getName()!=null){
						sb.append(" ");
						sb.append(poi.getName());
					}
					Set<KeyValuePair> tags = poi.tags;
					sb.append("<ul>");
					 for (KeyValuePair keyValuePair : tags) {
						 sb.append("<li>");
						 sb.append(keyValuePair.key);
						 sb.append("=");
						 sb.append(keyValuePair.value);
						 sb.append("</li>");
						}
					 sb.append("</ul></p>");
				}
				// Message code 100 matches the one used by the map inspection branch, so one
				// handler path shows both.
				if(handler!=null)
          	    handler.sendMessage(handler.obtainMessage(100, sb.toString()));
            }
        }
    }
    
}
