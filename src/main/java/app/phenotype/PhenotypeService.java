package app.phenotype;

import android.os.IInterface;

/**
 * The Binder interface of the phenotype (experiment flags) service.
 */
public interface PhenotypeService extends IInterface {
}
