/*
 * Immutable protobuf message holding one MessagingClientEvent under field tag 1. Instances are
 * made only through Builder, and toByteArray hands the whole object to MessageEncoder for
 * serialization.
 */
package app.messaging.events;

import com.google.firebase.encoders.proto.Protobuf;
import encoding.MessageEncoder;
import com.google.firebase.messaging.reporting.MessagingClientEvent;

public final class MessagingEnvelope
{
  /**
   * Built without setEvent, so this instance carries a null event.
   */
  private static final MessagingEnvelope DEFAULT =
      newBuilder()
          .build();
  private final MessagingClientEvent event;

  MessagingEnvelope(MessagingClientEvent event) {
    this.event = event;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @Protobuf(tag = 1)
  public MessagingClientEvent getEvent() {
    return event;
  }

  /** Serializes this protobuf message into a byte array. */
  public byte[] toByteArray() {
    return MessageEncoder.encode(this);
  }

  public static final class Builder {
    /**
     * Stays null unless setEvent is called, so build can produce an envelope with no event.
     */
    private MessagingClientEvent event = null;

    Builder() {}

    public MessagingEnvelope build() {
      return new MessagingEnvelope(this.event);
    }

    public Builder setEvent(MessagingClientEvent event) {
      this.event = event;
      return this;
    }
  }
}
