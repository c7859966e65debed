/*
 * Builds a floating weather panel with a close button and an icon view, and adds it to the parent
 * view. On drawing, it starts a background forecast fetch once for the map center, then shows the
 * first forecast sample's icon. Coordination runs through WeatherData's static flags (fetching,
 * ready), its forecast list and its icon cache, which the fetcher threads share. When a fetch
 * cannot start yet, needsUpdate stays set and the next draw tries again.
 */
package app.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.sailtimer.R;
import app.geo.GeoPoint;
import synovia.tiles.NetworkState;

import java.util.List;

import weather.ForecastFetcher;
import weather.Sample;
import weather.WeatherData;
import weather.WeatherIconFetcher;

/**
 * Displays a floating panel on the map showing the forecast weather icon for the map center.
 */
public class WeatherOverlay extends AbstractMapOverlay {

	public MapFragmentBase mapFragment;
	public View panel;
	public ImageView weatherImage;

	/**
	 * Stays null while the icon is missing from WeatherData.iconCache, so every later draw
	 * rechecks the cache and starts another WeatherIconFetcher.
	 */
	public Bitmap cachedBitmap;
	/**
	 * Set in the constructor; cleared only after a fetch is started or the center has no station.
	 */
	public boolean needsUpdate;
	
	/**
	 * Created on first draw and overwritten with the map center while an update is pending.
	 */
	public GeoPoint position;

	private Paint circlePaint = new Paint();

	/**
	 * Constructor.
	 * 
	 * @param ctx
	 *            context
	 * @param mapFragment
	 *            the map fragment
	 * @param parentView
	 *            the parent view to add this overlay to
	 */
	public WeatherOverlay(Context ctx, MapFragmentBase mapFragment, ViewGroup parentView) {
		super(ctx);

		// The field comes from SynoVia.mapFragment; the mapFragment constructor argument is not
		// used.
		this.mapFragment = SynoVia.mapFragment;
		
		// setup code
		LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		panel = li.inflate(R.layout.add_weather_buttons, null);
		panel.setVisibility(View.INVISIBLE);

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.setMargins(0, 0, 0, 0);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		ImageView closeWeatherBut = (ImageView) panel.findViewById(R.id.closeweather);
		closeWeatherBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing resets the goto state before returning to the map and refreshing the
				// display.
				SynoVia.gotoState = 0;
				SynoVia.forwardToMap(0);
				panel.setVisibility(View.INVISIBLE);
				SynoVia.refreshDisplay();
			}
		});
		
		weatherImage = (ImageView)panel.findViewById(R.id.imageW1);
		ImageView weatherImage2 = (ImageView)panel.findViewById(R.id.imageW2);
		ImageView weatherImage3 = (ImageView)panel.findViewById(R.id.imageW3);
		ImageView weatherImage4 = (ImageView)panel.findViewById(R.id.imageW4);
		
		parentView.addView(panel, rlp);
		panel.setVisibility(View.VISIBLE);
		
		needsUpdate = true;
	}

	@Override
	public void updateReadout()
	{
	}

	@Override
	public void setMode(int newMode)
	{
	}

	@Override
	public void drawMarker(Canvas canvas, View mapView) {
		
		if (position == null) position = new GeoPoint(0,0);
		
		if (needsUpdate)
		{
			position.latitudeE6 = mapFragment.getMapCenter().latitudeE6;
			position.longitudeE6 = mapFragment.getMapCenter().longitudeE6;
			// A fetch starts only when none is running and the network is connected; otherwise
			// drawing falls through to show any ready forecast.
			if (!WeatherData.fetching && NetworkState.connected)
			{
				// Micro-degrees become degrees; for example, 52500000 gives 52.5.
				double lat = position.latitudeE6/1e6;
				double lon = position.longitudeE6/1e6;
				
				// The flags are set before the thread starts, so a later draw cannot start a
				// second fetch.
				WeatherData.fetching = true;
				WeatherData.ready = false;
				
				if(!WeatherData.noStationAt(lat, lon)) {
				   ForecastFetcher ff = new ForecastFetcher(lat, lon);
				   ff.setPriority(Thread.MIN_PRIORITY);
				   ff.start();
				}
				// no station here: no fetcher runs to clear fetching
				else WeatherData.fetching = false;
						   
				needsUpdate = false;
				// Nothing is displayed on the frame that starts a fetch.
				return;
			}
		}
		
		if (WeatherData.ready)
		{
			List<Sample> l = WeatherData.forecasts;
			
			if (l != null && l.size()>0)
				{
					Bitmap b = cachedBitmap;
					if (b == null)
					{
						// Only the first sample's icon code is used.
						String s = l.get(0).iconCode;
						{
							String id = l.get(0).iconCode;
							b = WeatherData.iconCache.get(id);
							if (b == null)
							{
								WeatherIconFetcher wi = new WeatherIconFetcher(id);
								wi.setPriority(Thread.MIN_PRIORITY);
								wi.start();
							}
						}
						cachedBitmap = b;
					}
					// When no bitmap is cached yet, b is null here and the view is given a null
					// bitmap.
					weatherImage.setImageBitmap(b);
				}		
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawMarker(canvas, this);
	}


	@Override
	public void setVisibility(int visibility) {
		panel.setVisibility(View.INVISIBLE);
	}

}
