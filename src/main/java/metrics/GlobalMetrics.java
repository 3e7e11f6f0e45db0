/*
 * Wraps the single StorageMetrics value of a report under protobuf tag 1. The Builder starts it as
 * null, and build passes the last value set to the package-private constructor.
 */
package metrics;

import com.google.firebase.encoders.proto.Protobuf;

/** Class that holds all global metrics info. */
public final class GlobalMetrics {

  private static final GlobalMetrics DEFAULT_INSTANCE = GlobalMetrics.builder().build();

  private final StorageMetrics storageMetrics;

  GlobalMetrics(StorageMetrics storageMetrics) {
    this.storageMetrics = storageMetrics;
  }

  public static Builder builder() {
    return new Builder();
  }

  /** Storage metrics for storage information. */
  @Protobuf(tag = 1)
  public StorageMetrics getStorageMetrics() {
    return storageMetrics;
  }

  /** Builder for GlobalMetrics. */
  public static final class Builder {

    private StorageMetrics storageMetrics = null;

    Builder() {}

    public GlobalMetrics build() {
      return new GlobalMetrics(storageMetrics);
    }

    /**
     * Each call replaces the previous value; null is accepted and is also the default.
     */
    public Builder setStorageMetrics(StorageMetrics storageMetrics) {
      this.storageMetrics = storageMetrics;
      return this;
    }
  }
}
