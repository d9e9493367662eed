package osga.util.ProvaOral;

import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/** A device whose public folders can't be made: they lie where no folder can be created. */
@Implements(Environment.class)
public class NoPublicStorage extends ShadowEnvironment {
    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        // A path under /proc, where mkdirs fails, so the caller must take its fallback folder.
        return new File("/proc/no-public-storage", type);
    }
}
