/*
 * Turns map tile coordinates into WMS request URLs and cache keys. getTileUrl gets the tile's Web
 * Mercator bounds from tileToBounds and fills urlTemplate with them as min x, min y, max x, max y.
 * When the template lacks ":900913", the corners first pass through toLatLon, so the request
 * carries degrees instead of metres. Requests always go to the first server host over http.
 */
package app.map4;

import app.tiles.TileSource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class WmsTileSource extends TileSource {
  public StringBuilder urlBuilder = new StringBuilder(100);
  /**
   * Minimum and maximum of the spherical Web Mercator axis in metres, used for both x and y.
   */
  public static final double[] mercatorExtent = {-20037508.34789244 , 20037508.34789244};
  public WmsTileSource()
  {
      name = "WMS";//Webserver Parameter eintragen
      maxZoom = 17;
      minZoom = 2;
      zoomOffset = 8;
      fileExtension = "png";// jpg oder png
      tileSizePx = 256;
      sourceId = "wms";
      displayName = "WMS";
  }

  @Override
  public String getSourceId()
    {
      return sourceId;
    }

  @Override
  synchronized public String getTileCacheKey(int x, int y, int zoom)
  {
    urlBuilder.setLength(0);
    // For example, zoom 5, x 3 and y 7 give the key wms/5_3_7.png.cache.
    return sourceId + "/" + Integer.toString(zoom) + "_" + Integer.toString(x) + "_" + Integer.toString(y) + "." + fileExtension + ".cache";
  }
    
  @Override
  public String getAttribution()
    {
      String attribution = "";
      // Names are compared ignoring case; any other name, such as the default WMS, is returned as
      // its own attribution.
      if (displayName.equalsIgnoreCase("OSM")) 
        attribution = "OpenStreetMap contributors";
      else if (displayName.equalsIgnoreCase("Google"))
        attribution = " Google";
      else if (displayName.equalsIgnoreCase("bing"))
        attribution = "Microsoft, NAVTEQ";
      else if (displayName.equalsIgnoreCase("yandex"))
        attribution = "Яндекс";
      else
        attribution = displayName;
      return attribution;
    }

  @Override
  public int getMaxZoom()
    {
      return maxZoom;
    }

  @Override
  public int getMinZoom()
    {
      return minZoom;
    }
    
    @Override
    public String getSourceName()
    {
      return name;
    }
    
    @Override
    synchronized public String getTileUrl(int x, int y, int zoom)
  {
      double[] coordinates = tileToBounds(x,y,zoom); 
      String url;
      if(urlTemplate.contains(":900913")){
         url = "http://" + serverHosts[0] + String.format(Locale.US,urlTemplate,coordinates[0],coordinates[2],coordinates[1],coordinates[3]);
      }else{                
         double[] wgsLeftTop = toLatLon(coordinates[0],coordinates[2]);
         // toLatLon returns latitude first, so each pair is swapped to keep longitude in the x
         // slots.
         coordinates[0] = wgsLeftTop[1];
         coordinates[2] = wgsLeftTop[0];;
         double[] wgsRightbottom = toLatLon(coordinates[1],coordinates[3]); 
         coordinates[1] = wgsRightbottom[1];
         coordinates[3] = wgsRightbottom[0];
         url = "http://" + serverHosts[0] + String.format(Locale.US,urlTemplate,coordinates[0],coordinates[2],coordinates[1],coordinates[3]);
          
      }
       try {
            // Building the URL only checks its form; a malformed string ends in an AssertionError
            // rather than a checked exception.
            new URL(url);
        } catch (MalformedURLException e) {
            throw new AssertionError(e);
        }
        return url;
    }
    
    
    @Override
    public int getTileSizePx()
    {
      return tileSizePx;
    }
    
    @Override
    public int getZoomOffset()
    {
      return zoomOffset;
    }
    
    
  public double[] tileToBounds(int tx, int ty, int zoom) {

    // Zoom z splits the world width into 2^z tiles; at zoom 1 each tile is 20037508.34 m wide.
    double tileSizem = (2 * 20037508.34789244) / (Math.pow(2,zoom));              

    double l = mercatorExtent[0] + tx * tileSizem;
    double r = mercatorExtent[0] + (tx+1) * tileSizem;
    // Tile rows count down from the northern edge, so t holds the lower y and b the upper y; tile
    // (0,0) at zoom 1 gives l -20037508.34, r 0, t 0 and b 20037508.34.
    double t = mercatorExtent[1] - (ty+1) * tileSizem;
    double b = mercatorExtent[1] - ty * tileSizem;
    double[] result = {l,r,t,b};
          
    return result;
    }


  public double[] toLatLon(double x, double y) {
      double longitude = (x / 20037508.342789244) * 180.0;
      double latitude = (y / 20037508.342789244) * 180.0;
      // Inverse spherical Mercator: y 0 gives 2·atan(1) minus pi/2, which is latitude 0, and x at
      // the extent gives longitude 180.
      latitude = 180 / Math.PI * (2 * Math.atan(Math.exp(latitude * Math.PI / 180.0)) - Math.PI / 2.0);
      return new double[] {latitude,longitude};
  }


}
