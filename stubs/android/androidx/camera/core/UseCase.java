// Stand-in for CameraX (a device camera cannot be had here): a camera that delivers frames
// from the picture file named by the system property "tasystem.camera.picture".
package androidx.camera.core;

/** What can be bound to the camera. */
public abstract class UseCase {
}
