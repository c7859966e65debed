package geo;

/** Width and height of a view in pixels. */
public class PixelSize extends ScreenSize {

    public PixelSize(int width, int height) {
        super(width, height);
    }
}
