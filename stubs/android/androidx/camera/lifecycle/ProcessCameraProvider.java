// Stand-in for CameraX (a device camera cannot be had here): a camera that delivers frames
// from the picture file named by the system property "tasystem.camera.picture".
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The process's camera: bound use cases get a frame every FRAME_INTERVAL_MS, one at a time. */
public final class ProcessCameraProvider {
    public static final String PICTURE_PROPERTY = "tasystem.camera.picture";
    static final long FRAME_INTERVAL_MS = 100;

    private static ProcessCameraProvider instance = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Binding> bindings = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    /**
     * The context is ignored and the future comes back already complete, whereas CameraX completes
     * it only after its own initialisation has finished.
     */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (instance == null) {
            instance = new ProcessCameraProvider();
        }
        return Futures.immediateFuture(instance);
    }

    /**
     * The selector is ignored and nothing is returned, unlike CameraX, which picks a camera by the
     * selector and returns it; frames here start at once and stop only on ON_DESTROY, whereas
     * CameraX runs the camera only while the owner is at least started.
     */
    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        Binding binding = new Binding(useCases);
        bindings.add(binding);
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                binding.stop();
            }
        });
        binding.scheduleFrame();
    }

    public void unbindAll() {
        for (Binding binding : bindings) {
            binding.stop();
        }
        bindings.clear();
    }

    /** The bound use cases; the next frame is scheduled only once the previous one is closed. */
    private class Binding {
        private final UseCase[] useCases;
        private boolean stopped = false;

        Binding(UseCase[] useCases) {
            this.useCases = useCases;
        }

        void stop() {
            stopped = true;
        }

        void scheduleFrame() {
            handler.postDelayed(this::deliverFrame, FRAME_INTERVAL_MS);
        }

        private void deliverFrame() {
            if (stopped) {
                return;
            }
            Frame frame = Frame.read(System.getProperty(PICTURE_PROPERTY));
            if (frame == null) {
                scheduleFrame();
                return;
            }
            boolean analysing = false;
            for (UseCase useCase : useCases) {
                if (useCase instanceof Preview && ((Preview) useCase).getSurfaceProvider() != null) {
                    ((Preview) useCase).getSurfaceProvider().onFrame(
                            Bitmap.createBitmap(frame.argb, frame.width, frame.height, Bitmap.Config.ARGB_8888));
                } else if (useCase instanceof ImageAnalysis && ((ImageAnalysis) useCase).getAnalyzer() != null) {
                    ImageAnalysis analysis = (ImageAnalysis) useCase;
                    FrameProxy proxy = new FrameProxy(frame, this);
                    analysing = true;
                    analysis.getExecutor().execute(() -> analysis.getAnalyzer().analyze(proxy));
                }
            }
            if (!analysing) {
                scheduleFrame();
            }
        }
    }

    /** A frame from the picture file, RGBA_8888 in one plane. */
    private static final class Frame extends Image {
        final int width;
        final int height;
        final int[] argb;
        private final long timestamp = System.nanoTime();

        private Frame(int width, int height, int[] argb) {
            this.width = width;
            this.height = height;
            this.argb = argb;
        }

        static Frame read(String path) {
            if (path == null) {
                return null;
            }
            try {
                BufferedImage picture = ImageIO.read(new File(path));
                if (picture == null) {
                    return null;
                }
                int w = picture.getWidth();
                int h = picture.getHeight();
                return new Frame(w, h, picture.getRGB(0, 0, w, h, null, 0, w));
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public int getFormat() {
            // Frames come as one RGBA_8888 plane, whereas CameraX's ImageAnalysis gives
            // YUV_420_888 in three planes by default.
            return android.graphics.PixelFormat.RGBA_8888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            ByteBuffer buffer = ByteBuffer.allocate(width * height * 4);
            for (int pixel : argb) {
                buffer.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel).put((byte) (pixel >> 24));
            }
            buffer.rewind();
            return new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return width * 4;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }

        @Override
        public void close() {
        }
    }

    private static final class FrameProxy implements ImageProxy {
        private final Frame frame;
        private final Binding binding;
        private boolean closed = false;

        FrameProxy(Frame frame, Binding binding) {
            this.frame = frame;
            this.binding = binding;
        }

        @Override
        public Image getImage() {
            return frame;
        }

        @Override
        public ImageInfo getImageInfo() {
            return () -> 0;
        }

        @Override
        public void close() {
            if (!closed) {
                closed = true;
                binding.scheduleFrame();
            }
        }
    }
}
