/*
 * Pairs a log source name with its list of dropped-event records, tagged as protobuf fields 1 and
 * 2. The Builder defaults to an empty name and an empty list, and build wraps the list it holds in
 * a read-only view.
 */
package metrics;

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.firebase.encoders.proto.Protobuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Class that holds fields needed for metrics by each specific log source. */
public final class LogSourceMetrics {

  private static final LogSourceMetrics DEFAULT_INSTANCE = LogSourceMetrics.builder().build();

  private final String logSource;
  private final List<LogEventDropped> logEventDroppedList;

  LogSourceMetrics(String logSource, List<LogEventDropped> logEventDroppedList) {
    this.logSource = logSource;
    this.logEventDroppedList = logEventDroppedList;
  }

  public static Builder builder() {
    return new Builder();
  }

  /** The log source. */
  @Protobuf(tag = 1)
  public String getLogSource() {
    return logSource;
  }

  /** The dropped events list. */
  @Protobuf(tag = 2)
  public List<LogEventDropped> getLogEventDroppedList() {
    return logEventDroppedList;
  }

  /** Builder for LogSourceMetrics. */
  public static final class Builder {

    private String logSource = "";
    private List<LogEventDropped> logEventDroppedList = new ArrayList<>();

    Builder() {}

    public LogSourceMetrics build() {
      return new LogSourceMetrics(logSource, Collections.unmodifiableList(logEventDroppedList));
    }

    /**
     * Stores the caller's list itself instead of copying it, so later changes to that list show
     * through the built instance; a null list makes build throw NullPointerException.
     */
    public Builder setLogEventDroppedList(List<LogEventDropped> list) {
      logEventDroppedList = list;
      return this;
    }

    public Builder setLogSource(String logSource) {
      this.logSource = logSource;
      return this;
    }
  }
}
