// Stand-in for CameraX (a device camera cannot be had here): a camera that delivers frames
// from the picture file named by the system property "tasystem.camera.picture".
package androidx.camera.core;

import java.util.concurrent.Executor;

/** Hands frames to an analyzer on its executor. */
public final class ImageAnalysis extends UseCase {
    /** A frame waits until the previous one is closed; frames in between are dropped. */
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor = null;
    private Analyzer analyzer = null;

    private ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public Executor getExecutor() {
        return executor;
    }

    public Analyzer getAnalyzer() {
        return analyzer;
    }

    public static final class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
