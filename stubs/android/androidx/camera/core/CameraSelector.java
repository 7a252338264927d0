// Stand-in for CameraX (a device camera cannot be had here): a camera that delivers frames
// from the picture file named by the system property "tasystem.camera.picture".
package androidx.camera.core;

/** Which camera to use; the stand-in has one. */
public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
