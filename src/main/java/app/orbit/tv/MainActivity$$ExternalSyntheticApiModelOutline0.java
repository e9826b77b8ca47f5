package app.orbit.tv;

import java.util.concurrent.Executor;

public final class MainActivity$$ExternalSyntheticApiModelOutline0 {
    public static Executor mainExecutor(MainActivity activity) {
        return activity.getMainExecutor();
    }
}
