/*
 * Plain subclass of BitmapSource that adds nothing, so a file is read with the inherited
 * loadBitmap decoding.
 */
package map.bitmap;

public class FileBitmap extends BitmapSource {

}
