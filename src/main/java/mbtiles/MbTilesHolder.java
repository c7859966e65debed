/*
 * Wraps one MBTiles SQLite file. The constructor records the file and an optional Messenger.
 * open() connects and, when asked, adds a unique tile index and stamps schema version 1. The query
 * methods then read tiles, grid data, zoom levels and metadata over that connection. getTile,
 * getGrid and getGridData use database directly, so open() must have succeeded before they are
 * called. getScaledTile builds a missing tile from a coarser one fetched through getTile, and
 * close() releases the connection.
 */
package mbtiles;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.files.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MbTilesHolder {
    public SQLiteDatabase database;
    public File file;
    public Messenger messenger;
    public MbTilesMetadata metadata;
    /**
     * Column position of tile_data, looked up on the first getTile hit and reused afterwards; -1
     * means it has not been looked up yet.
     */
    public int tileDataIndex = -1;

    /**
     * Leaves database null when the file is missing or cannot be opened. Otherwise it posts
     * message 3 to the messenger and, when upgrade is true, makes sure the tiles table is indexed.
     */
    public void open(final boolean upgrade)
    {
        try 
        {
            if(!file.exists()) {
                database = null;
                return;
            }
            else
                database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, 0x00000010  + 0x00000001);        
        } 
        catch (Exception e) { 
            database = null;
            return; 
        }
                
        // The notification is sent even when upgrade is false, so a handler given to the
        // constructor learns that the file was opened in either mode.
        if (messenger != null) {
        	Message msg = Message.obtain();
            msg.what = 3;
            try {
            	messenger.send(msg);
            } catch (RemoteException e1) {
                Logger2.logError("SynoVia SE", e1.toString());
            }
        }

     if (!upgrade) return;
        
        int version = database.getVersion();
        
        // A user_version of 1 marks a file that is already prepared. Any other value first checks
        // sqlite_master for an existing index on tiles and, if one is found, returns without
        // changing the version.
        if (version != 1) { 
        	try {
	        	Cursor c = database.rawQuery("SELECT * FROM sqlite_master where type='index' and tbl_name='tiles'", null);
	        	if (c.moveToFirst()) {
	        		c.close();
	        		return;
	        	}
	        	c.close();
            } catch (Exception ex) {
            	ex.printStackTrace();	
            }
        	
        	// The file is closed and reopened with a different flag set before the CREATE INDEX
        	// and setVersion writes.
        	database.close();
            database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, 0x00000010);            
            database.beginTransaction();
            try {                
                // Only version 0 gets the unique index on (zoom_level, tile_column, tile_row);
                // other versions that are not 1 are just stamped as 1. A failing CREATE INDEX, for
                // example on duplicate keys, is printed and the version is still set.
                if (version == 0) {
                    try {
                        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS tiles_idx ON tiles (zoom_level, tile_column, tile_row)");
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }                    
                }               
                database.setVersion(1);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
         }
    }

    /**
     * A path that does not exist gets only its File set; the messenger is created only for an
     * existing file with a non-null handler.
     */
    public MbTilesHolder(final String name, final Handler handler)
    {
        file = new File(name);
        if (!file.exists())
            return;        
         
        if (handler != null)
            messenger = new Messenger(handler);        
        
    }

    
    public void close() {
        if(database != null)
        {
            SQLiteDatabase.releaseMemory();
            database.close();
        }
    }
    
    // Builds a tile by cropping and upscaling the matching part of a lower zoom level tile
    public final Bitmap getScaledTile(final int x, final int y, final int z, final int scale)
    {
        // Scale is the number of zoom levels to climb. Each failure recurses with scale + 1 and
        // scale 4 returns null, so levels scale through 3 are tried. Example: z=10, x=5, y=7,
        // scale=1 gives parent (2,3) at zoom 9, div 2 and tilesize 128. Then offx=128 and
        // offy=128*(1-1)=0, so the 128-pixel square at (128,0) is stretched to 256x256. Scale 0
        // copies the tile itself.
        if (scale >= 4) return null;
      
    	final int newzoom = z - scale;
    	final int diffzoom = Math.abs(z - newzoom);
        final int div = 1 << diffzoom;
        final int tilesize = 256 >> diffzoom;  
        try {
            byte[] blob = getTile(x >> diffzoom, y >> diffzoom, newzoom);
            if (blob != null) {
                final BitmapDrawable bm = new BitmapDrawable(BitmapFactory.decodeByteArray(blob, 0, blob.length));
                final Rect rectsrc = new Rect();
                final Rect rectdst = new Rect();
                final int offx = tilesize * (x % div);
                // The row offset is flipped within the parent: a child row with y % div == 0 takes
                // the bottom square of the parent image.
                final int offy = tilesize * ((div - 1) - (y % div));
                rectsrc.set(offx, offy, offx + tilesize, offy + tilesize);
                rectdst.set(0, 0, 256, 256);
                final Bitmap canvasBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(canvasBitmap);
                canvas.drawBitmap(bm.getBitmap(), rectsrc, rectdst, null);
                return canvasBitmap;
            }
        } catch(final Throwable t) {
        	Logger2.logErrorWithException("MbTilesHolder", "Error scaling tile", t);
        }
        // Reached when the parent tile is absent or decoding or drawing threw; the next coarser
        // zoom is tried.
        if (scale < 4) return getScaledTile(x, y, z, scale + 1);
        return null;
    }

    /**
     * Returns null when there is no connection or the version string is not 1.0, 1.1 or 1.2. A
     * MetadataException from parse is printed, not rethrown, so the method then returns whatever
     * the metadata field already held.
     */
    public MbTilesMetadata loadMetadata(final String version) throws MbTilesMetadata.MetadataException
    {
        if (database == null)
        	return null;
        
        Cursor cursor = database.query("metadata", new String[]{ "name", "value" }, null, null, null, null, null);
        
        MbTilesMetadata.MetadataVersion metadataVersion = null;
        if (version.equals("1.0"))
            metadataVersion = MbTilesMetadata.MetadataVersionConstants.VERSION_1_0;
        else if (version.equals("1.1"))
            metadataVersion = MbTilesMetadata.MetadataVersionConstants.VERSION_1_1;
        else if (version.equals("1.2"))
            metadataVersion = MbTilesMetadata.MetadataVersionConstants.VERSION_1_2;
        
        if (metadataVersion == null) {        	
        	cursor.close();
        	return null;
        }
            
        try
        {
            // parse gets the cursor together with the name and value column positions; the finally
            // block closes the cursor whether or not parsing succeeds.
            metadata = MbTilesMetadata.parse(cursor, cursor.getColumnIndex("name"), cursor.getColumnIndex("value"), metadataVersion);
        }
        catch (MbTilesMetadata.MetadataException e)
        {
            e.printStackTrace();
        } finally {
            try
            {
                cursor.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        return metadata;
    }

    /**
     * Collects the key_name/key_json rows of grid_data for one tile. The map is empty when no row
     * matches, and a repeated key_name keeps the last row read. The arguments are ints, so the
     * built SQL holds only digits and minus signs.
     */
    public Map<String, String> getGridData(final int z, final int x, final int y)
    {
        HashMap<String, String> data = new HashMap<String, String>();

        StringBuilder query = new StringBuilder();
        query.append("SELECT key_name, key_json FROM grid_data");
        query.append(" WHERE zoom_level = ").append(Integer.toString(z));
        query.append(" AND tile_column = ").append(Integer.toString(x));
        query.append(" AND tile_row = ").append(Integer.toString(y));

        Cursor cursor = database.rawQuery(query.toString(), null);

        while (cursor.moveToNext())
        {
            data.put(cursor.getString(0), cursor.getString(1));
        }
        
        cursor.close();
        
        return data;
    }

    /**
     * Returns the first grid blob for the tile, or null when there is none or the query raises
     * SQLiteException. The argument order is z, x, y, unlike getTile.
     */
    public byte[] getGrid(int z, int x, int y)
    {
        byte[] data = null;

        StringBuilder query = new StringBuilder();
        query.append("SELECT grid FROM grids");
        query.append(" WHERE zoom_level = ").append(Integer.toString(z));
        query.append(" AND tile_column = ").append(Integer.toString(x));
        query.append(" AND tile_row = ").append(Integer.toString(y));

        try
        {
            Cursor cursor = database.rawQuery(query.toString(), null);
            
            if (cursor.moveToFirst())
                data = cursor.getBlob(0);
            
            cursor.close();
        }
        catch(SQLiteException e)
        {
            // Fail silently
        }
        
        return data;
    }

    /**
     * Returns each distinct zoom_level in the order SQLite yields them, or an empty list when
     * there is no connection.
     */
    public ArrayList<Integer> getZoomLevels()
    {
        ArrayList<Integer> zoomLevels = new ArrayList<Integer>();

        if (database != null)
        {
            Cursor cursor = database.rawQuery("select distinct zoom_level from tiles", null);
            if (cursor.moveToFirst())
            {
                final int columnIndex = cursor.getColumnIndex("zoom_level");

                while (!cursor.isAfterLast())
                {
                    zoomLevels.add(cursor.getInt(columnIndex));
                    cursor.moveToNext();
                }
            }
            
            cursor.close();
        }

        return zoomLevels;

    }

    
    /**
     * Binds the three numbers as string parameters and returns the blob of the first matching row,
     * or null when the tile is absent.
     */
    public byte[] getTile(int x, int y, int z)
    {
        Cursor cursor = database.rawQuery("select tile_data from tiles where tile_column=? and tile_row=? and zoom_level=? LIMIT 1",
                new String[]{Integer.toString(x), Integer.toString(y), Integer.toString(z)});

        byte[] data;

        if (!cursor.moveToFirst())
        {
            cursor.close();
            return null;
        }

        // The query always selects this single column, so the cached index stays valid for every
        // later call.
        if (tileDataIndex == -1) tileDataIndex = cursor.getColumnIndex("tile_data");        

        data = cursor.getBlob(tileDataIndex);
        
        cursor.close();

        return data;

    }

}
