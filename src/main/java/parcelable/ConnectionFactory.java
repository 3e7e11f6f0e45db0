package parcelable;

import android.content.Context;
import android.os.Looper;

import app.phenotype.PhenotypeClient;
import client.ClientSettings;

final class ConnectionFactory extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 a(Context context, Looper looper,
            ClientSettings clientSettings, Object obj,
            com.google.android.gms.common.api.d_2.a_2 callbacks,
            com.google.android.gms.common.api.d_2.b_2 failedListener) {
        // The obj argument is dropped. Every call builds a new PhenotypeClient from the remaining
        // arguments.
        return new PhenotypeClient(context, looper, clientSettings, callbacks, failedListener);
    }
}
