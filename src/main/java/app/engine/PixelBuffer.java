package app.engine;

import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;

/**
 * Encapsulation of a DirectColorModel system.<br>
 */
public class PixelBuffer {

    // members
    public int[] pixels;

    private DirectColorModel colorModel = null;

    private MemoryImageSource imageSource = null;

    public Image image = null;

    // methods

    public void release() {
        pixels = null;
        colorModel = null;
        imageSource = null;
        image = null;
    } //end Method

} //end Class
