package wrappers;

import android.content.Context;

import com.google.android.gms.common.wrappers.PackageManagerWrapper;
import com.google.android.gms.common.wrappers.Wrappers;

public final class PackageWrappers {
    private PackageWrappers() {
    }

    /** The package manager of the context's application. */
    public static PackageManagerWrapper of(Context context) {
        return Wrappers.packageManager(context);
    }
}
