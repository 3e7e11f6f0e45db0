/*
 * Holds one metrics report for encoding: a time window, per-log-source metrics, global metrics and
 * an app namespace. Each getter is tagged with a protobuf field number, and encode hands the whole
 * object to MessageEncoder. Instances are made through the Builder, which starts with a null
 * window, an empty source list, null global metrics and an empty namespace. build wraps the
 * builder's list in a read-only view.
 */
package metrics;

import encoding.MessageEncoder;

import com.google.firebase.encoders.proto.Protobuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Class that holds all the metrics info. */
public final class ClientMetrics {

  private static final ClientMetrics DEFAULT_INSTANCE = ClientMetrics.builder().build();

  private final TimeWindow window;
  private final List<LogSourceMetrics> logSourceMetrics;
  private final GlobalMetrics globalMetrics;
  private final String appNamespace;

  /**
   * Package-private, so code outside the package has to go through builder().
   */
  ClientMetrics(
      TimeWindow window,
      List<LogSourceMetrics> logSourceMetrics,
      GlobalMetrics globalMetrics,
      String appNamespace) {
    this.window = window;
    this.logSourceMetrics = logSourceMetrics;
    this.globalMetrics = globalMetrics;
    this.appNamespace = appNamespace;
  }

  public static Builder builder() {
    return new Builder();
  }

  /** The time window of the metrics. */
  @Protobuf(tag = 1)
  public TimeWindow getWindow() {
    return window;
  }

  /** The metrics of each log source. */
  @Protobuf(tag = 2)
  public List<LogSourceMetrics> getLogSourceMetrics() {
    return logSourceMetrics;
  }

  /** Metrics for client that are global. */
  @Protobuf(tag = 3)
  public GlobalMetrics getGlobalMetrics() {
    return globalMetrics;
  }

  /** The application namespace. */
  @Protobuf(tag = 4)
  public String getAppNamespace() {
    return appNamespace;
  }

  /** Encodes {@code this} to bytes. */
  public byte[] encode() {
    return MessageEncoder.encode(this);
  }

  /** Builder for ClientMetrics. */
  public static final class Builder {

    private TimeWindow window = null;
    private List<LogSourceMetrics> logSourceMetrics = new ArrayList<>();
    private GlobalMetrics globalMetrics = null;
    /**
     * Empty by default, so a report built without setAppNamespace has no null namespace.
     */
    private String appNamespace = "";

    Builder() {}

    public Builder setWindow(TimeWindow timeWindow) {
      window = timeWindow;
      return this;
    }

    /**
     * Appends in call order and keeps duplicates; getLogSourceMetrics returns them in that order.
     */
    public Builder addLogSourceMetrics(LogSourceMetrics logSourceMetric) {
      logSourceMetrics.add(logSourceMetric);
      return this;
    }

    public Builder setGlobalMetrics(GlobalMetrics globalMetrics) {
      this.globalMetrics = globalMetrics;
      return this;
    }

    public Builder setAppNamespace(String appNamespace) {
      this.appNamespace = appNamespace;
      return this;
    }

    public ClientMetrics build() {
      // The list is wrapped, not copied, so the built report reflects sources added later to the
      // same builder.
      return new ClientMetrics(
          window, Collections.unmodifiableList(logSourceMetrics), globalMetrics, appNamespace);
    }
  }
}
