// Stand-in for CameraX (a device camera cannot be had here): a camera that delivers frames
// from the picture file named by the system property "tasystem.camera.picture".
package androidx.camera.core;

import android.media.Image;

/** One frame handed to the analyzer; closing it lets the next frame come. */
public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}
