/*
 * Caches map tiles in memory by zoom, column, row and a persistent flag, and reuses Tile objects
 * through a shared pool. store and find add and look up tiles in the Hashtable under the instance
 * lock. recycleAll and evictAround drop tiles' bitmaps and move the tiles into the pool, and
 * obtain takes tiles back out, resetting them for a new position. Every access to the pool goes
 * through the TileCache.class lock, which the static synchronized obtain also holds.
 */
package app.tiles.store;

import android.graphics.Rect;
import android.os.Build;

import app.files.Logger2;
import app.tiles.Tile;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class TileCache {
    public static class TileKey {
        public int zoom, column, row;
        public boolean persistent;
        public TileKey(int zoom, int column, int row,boolean persistent) {
            this.zoom = zoom;
            this.column = column;
            this.row = row;
            this.persistent=persistent;
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || o.getClass() != TileKey.class) return false;

            TileKey that = (TileKey) o;

            return (that.column == column) && (that.row == row) && (that.zoom == zoom)&&(that.persistent==persistent);

        }
        /**
         * Uses only column and row, so keys that differ only in zoom or flag share a bucket;
         * column 3, row 5 hashes to 196613.
         */
        @Override
        public int hashCode() {

            int result=column;
            result <<= 16;
            result |= row;
            return result;
        }
    }

    /**
     * Static pool shared by all instances; each new TileCache replaces it with an empty list.
     */
    public static ArrayList<Tile> pool;
    public Hashtable<TileKey,Tile>tiles=new Hashtable<TileKey,Tile>();
    public TileCache(){
        pool=new ArrayList<>();
    }
    public synchronized void recycleAll(){
        synchronized (tiles) {
        Iterator<Map.Entry<TileKey,Tile> > iterator=tiles.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<TileKey,Tile> e=iterator.next();
            Tile t=e.getValue();
            if(t!=null&&t.bitmap!=null){

                t.bitmap=null;

            }
            synchronized (TileCache.class) {
                pool.add(t);
            }
            iterator.remove();

        }
        }

    }
   /**
    * Takes the first pooled tile and resets it; if the reset throws, a new Tile is built instead.
    */
   public synchronized static Tile obtain(String baseFolder,String type,String language,int zoomLevel, int x, int y,boolean persistent){

        Tile t=null;
        if(pool.size()>0){
            try {
                t=pool.get(0);

                t.reset(baseFolder,type,language,zoomLevel, x,y,persistent);

                pool.remove(0);

            }catch (Exception ex){
                t= new Tile(baseFolder,type,language,zoomLevel, x,y,persistent);
            }

        }else {
            t= new Tile(baseFolder,type,language,zoomLevel, x,y,persistent);
        }
        return t;

    }
 public synchronized void store(Tile tile){
     try {
        // The tile's loaded flag serves as the persistent part of the key, so find must pass the
        // same value; any exception is swallowed.
        TileKey key=new TileKey(tile.zoom,tile.x,tile.y,tile.loaded);

         tiles.put(key, tile);

     }catch (Exception ex){

     }
    }
    public synchronized Tile find(int zoom,int x,int y,boolean persistent){
        TileKey key=new TileKey(zoom,x,y,persistent);
        Tile ret=null;
        synchronized (tiles){
        ret=tiles.get(key);
        }
        // A tile whose own coordinates no longer match the key it was stored under is logged and
        // treated as a miss.
        if(ret!=null&&(ret.x!=x||ret.y!=y)){
            Logger2.logError("SynoVia SE", "Cache tile "+x+" "+y+" != "+ret.x+" "+ret.y+" "+ret.key);
            ret=null;
        }
        return ret;
    }

    /**
     * Runs on a new thread and returns at once. Tiles with this zoom and flag that lie more than 5
     * tiles from x, y are removed, have their bitmap cleared, and go to the pool.
     */
    public void evictAround(final int zoom,final int x,final int y,final boolean persistent){
        new Thread(){
            @Override
            public void run() {
                try {
                    final int dist=5;
                    Rect r=new Rect(x-dist,y-dist,x+dist,y+dist);

                        synchronized (tiles) {
                            ArrayList<TileKey> remove = new ArrayList<TileKey>();
                            for (Map.Entry<TileKey, Tile> e : tiles.entrySet()) {
                                int tx = e.getKey().column;
                                int ty = e.getKey().row;
                                // Columns wrap at 1 << zoom. At zoom 5 with x = 1, the area spans
                                // columns -4 to 5, and column 31 is shifted to -1 and kept, while
                                // column 20 is evicted.
                                if (r.left < 0 && (tx + dist) > (1 << zoom)) {
                                    tx -= (1 << zoom);
                                } else if (r.right > (1 << zoom) && (tx - dist) < 0) {
                                    tx += (1 << zoom);
                                }
                                // Only tiles of the given zoom and kind outside the area are evicted.
                                if (e.getKey().zoom == zoom && e.getKey().persistent == persistent && !(tx >= r.left && (((r.left >= (1 << zoom)) ? (tx + (1 << zoom)) : tx) < r.right) && ty >= r.top && ty < r.bottom)) {
                                    Tile t = e.getValue();
                                    if (t != null && t.bitmap != null) {

                                        t.bitmap = null;

                                    }
                                    synchronized (TileCache.class) {
                                        pool.add(t);
                                    }
                                    remove.add(e.getKey());

                                }
                            }
                            for (TileKey k : remove) {
                                tiles.remove(k);
                            }

                        }

                    // Requests a collection explicitly only below API level 21.
                    if(Build.VERSION.SDK_INT<21) System.gc();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }.start();

        }
}
