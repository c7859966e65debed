/*
 * Manages the app's cache folders on external storage and a shared disk tile cache through static
 * state. getSubdir and ensureCacheDir create folders and return their paths, and getSubdir records
 * the base folder in cacheDir for clearSubdir. clearSubdir and deleteRecursive empty folders;
 * clearDiskCache clears diskCache under its own lock.
 */
package app.tiles.store;

import android.content.Context;

import java.io.File;

import app.tilecache.TileStore;
import app.files.Logger2;

public class CacheDirectories {
    public static File cacheDir;
    public static TileStore diskCache;
    /**
     * Falls back to the context's external cache folder when cacheDir is unset. If neither exists,
     * the resulting exception is caught and nothing is deleted; a null key clears the whole base
     * folder.
     */
    public static void clearSubdir(final Context ctx, String key){

        File dir=cacheDir;
        try {
            if(dir==null) dir = ctx.getExternalCacheDir();
            dir = new File(dir.getAbsolutePath() + (key==null?"":File.separator+key));
            if(dir.isDirectory()){
                deleteRecursive(dir);
            }
        }
        catch (Exception ex){

        }
    }
    public static void clearDiskCache(){
        if(diskCache!=null){
            synchronized (diskCache) {
                try {
                    diskCache.clear();
                }catch (Exception ex){
                    Logger2.logError("SynoVia SE","clear cache "+ex.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Returns null when external storage is unavailable or the folder cannot be created.
     */
    public static File ensureCacheDir(Context ctx){
        File f=null;
        try {
            f=ctx.getExternalCacheDir();
            if(f!=null){
                String s=f.getAbsolutePath();
                File dir=new File(s);
                if(!dir.exists()) {
                    boolean ok=dir.mkdirs();
                    if(!ok) dir=null;
                }
                f=dir;
            }
        }catch (Exception ex){ex.printStackTrace();}
        return f;

    }
    /**
     * Also sets cacheDir. The path ends with a separator so file names can be appended directly,
     * and it is null when the folder cannot be made.
     */
    public static String getSubdir(Context ctx, String key){
        String s=null;
        cacheDir=ensureCacheDir(ctx);
         if(cacheDir!=null){
            s=cacheDir.getAbsolutePath()+ File.separator+key;
             File dir=new File(s);
            if(!dir.exists()){
                boolean ok=dir.mkdirs();
                if(!ok) s=null;
            }
        }
        if(s!=null) s=s+File.separator;
        return s;
    }

    /**
     * Deletes depth-first and stops at the first failure. Only files are removed; the directories
     * themselves are left in place.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            String[] files = fileOrDirectory.list();
            if (files == null) {
                return false;
            }
            for (int i = 0; i < files.length; i++) {
                boolean deleted = deleteRecursive(new File(fileOrDirectory, files[i]));
                if (!deleted) return false;
            }
            return true;
        }

        try {
            String fn = fileOrDirectory.getName();
            // .nomedia files are kept but count as success, so they do not stop the walk.
            if (fn.endsWith(".nomedia"))
                return true;
            return fileOrDirectory.delete();
        } catch (Exception ex2) {
           Logger2.logError("","delete "+ex2.getMessage());
        }
        return false;
    }

}
