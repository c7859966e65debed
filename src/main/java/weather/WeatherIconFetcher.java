package weather;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.dortetia.synovia.SynoVia_App;

/** Fetches a weather icon into WeatherData.iconCache. */
public class WeatherIconFetcher extends Thread {
    public final String iconCode;

    public WeatherIconFetcher(String iconCode) {
        this.iconCode = iconCode;
    }

    @Override
    public void run() {
        try {
            byte[] png = WeatherData.fetch(WeatherData.server(SynoVia_App.instance) + "/img/w/" + iconCode + ".png");
            Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
            if (b != null) synchronized (WeatherData.iconCache) {
                WeatherData.iconCache.put(iconCode, b);
            }
        } catch (Exception e) {
            // the icon stays missing; the overlay asks again on its next draw
        }
    }
}
