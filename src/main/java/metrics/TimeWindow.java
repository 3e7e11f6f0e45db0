package metrics;

import com.google.firebase.encoders.proto.Protobuf;

/** The start and end timestamps of a window. */
public final class TimeWindow {

  /**
   * Default instance has both timestamps at 0.
   */
  private static final TimeWindow DEFAULT_INSTANCE = TimeWindow.builder().build();

  private final long startMs;
  private final long endMs;

  TimeWindow(long startMs, long endMs) {
    this.startMs = startMs;
    this.endMs = endMs;
  }

  public static Builder builder() {
    return new Builder();
  }

  /** The window start in milliseconds. */
  @Protobuf(tag = 1)
  public long getStartMs() {
    return startMs;
  }

  /** The window end in milliseconds. */
  @Protobuf(tag = 2)
  public long getEndMs() {
    return endMs;
  }

  /** Builder for TimeWindow. */
  public static final class Builder {

    /**
     * Both default to 0. Nothing checks that start is at or before end.
     */
    private long startMs = 0L;
    private long endMs = 0L;

    Builder() {}

    public TimeWindow build() {
      return new TimeWindow(startMs, endMs);
    }

    /**
     * Setters may be called in any order, and each returns this for chaining.
     */
    public Builder setEndMs(long endMs) {
      this.endMs = endMs;
      return this;
    }

    public Builder setStartMs(long startMs) {
      this.startMs = startMs;
      return this;
    }
  }
}
