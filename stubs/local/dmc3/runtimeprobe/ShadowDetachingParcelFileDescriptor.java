package local.dmc3.runtimeprobe;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ParcelFileDescriptor.detachFd, which Robolectric lacks: hands over the open
 * descriptor's number, and closing the emptied wrapper then leaves the file open for its new owner.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachingParcelFileDescriptor extends ShadowParcelFileDescriptor {
    // Keeps detached files reachable, so no cleaner closes a descriptor that was handed over.
    private static final List<ShadowDetachingParcelFileDescriptor> DETACHED = new ArrayList<>();
    private boolean detached;

    @Implementation
    protected int detachFd() {
        // Unlike the platform detachFd, which throws IllegalStateException on a wrapper that is
        // already closed or detached, this one hands over the number again.
        detached = true;
        DETACHED.add(this);
        return getFd();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (!detached) super.close();
    }
}
