/*
 * Records a current and a last known maximum cache size in bytes as protobuf fields 1 and 2. The
 * Builder starts both at 0, and build passes them to the package-private constructor.
 */
package metrics;

import com.google.firebase.encoders.proto.Protobuf;

/** Class that holds fields needed for storage metrics. */
public final class StorageMetrics {

  private static final StorageMetrics DEFAULT_INSTANCE = StorageMetrics.builder().build();

  private final long currentCacheSizeBytes;
  private final long maxCacheSizeBytes;

  StorageMetrics(long currentCacheSizeBytes, long maxCacheSizeBytes) {
    this.currentCacheSizeBytes = currentCacheSizeBytes;
    this.maxCacheSizeBytes = maxCacheSizeBytes;
  }

  public static Builder builder() {
    return new Builder();
  }

  /** Gets the current cache size in bytes. */
  @Protobuf(tag = 1)
  public long getCurrentCacheSizeBytes() {
    return currentCacheSizeBytes;
  }

  /** Gets the last known max cache size in bytes. */
  @Protobuf(tag = 2)
  public long getMaxCacheSizeBytes() {
    return maxCacheSizeBytes;
  }

  /**
   * Builder for StorageMetrics; setters return the same builder so calls chain, e.g.
   * setCurrentCacheSizeBytes(512).setMaxCacheSizeBytes(1024).
   */
  public static final class Builder {

    private long currentCacheSizeBytes = 0L;
    private long maxCacheSizeBytes = 0L;

    Builder() {}

    public StorageMetrics build() {
      return new StorageMetrics(currentCacheSizeBytes, maxCacheSizeBytes);
    }

    public Builder setCurrentCacheSizeBytes(long currentCacheSizeBytes) {
      this.currentCacheSizeBytes = currentCacheSizeBytes;
      return this;
    }

    /**
     * Neither value is checked, so a negative size or a current size above the maximum is kept as
     * given.
     */
    public Builder setMaxCacheSizeBytes(long maxCacheSize) {
      this.maxCacheSizeBytes = maxCacheSize;
      return this;
    }
  }
}
