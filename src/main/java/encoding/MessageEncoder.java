/*
 * Turns the app's metric and messaging objects into protobuf bytes through one shared encoder
 * built when the class loads. The builder first takes the generated configs of the messaging and
 * transport libraries. It then registers one lambda per app message, and each lambda writes that
 * message's getters under fixed tags. Nested values such as the time window or the global metrics
 * are written by their own registered lambdas, so a top-level encode walks the whole tree. Callers
 * only use encode.
 */
package encoding;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;
import com.google.firebase.encoders.proto.ProtobufEncoder;

import app.messaging.events.MessagingEnvelope;
import metrics.ClientMetrics;
import metrics.GlobalMetrics;
import metrics.LogSourceMetrics;
import metrics.StorageMetrics;
import metrics.TimeWindow;

/**
 * Encodes the app's protobuf messages. Each field number is the @Protobuf tag on its getter; the
 * messages of Firebase Messaging and of the transport runtime (MessagingClientEvent,
 * LogEventDropped) use those libraries' own encoders.
 */
public final class MessageEncoder {
    /**
     * Every lambda adds its fields in ascending tag order. A list value, such as the dropped-event
     * list under tag 2, is written as a repeated field with one entry per element.
     */
    private static final ProtobufEncoder ENCODER = ProtobufEncoder.builder()
            .configureWith(com.google.firebase.messaging.AutoProtoEncoderDoNotUseEncoder.CONFIG)
            .configureWith(com.google.android.datatransport.runtime.AutoProtoEncoderDoNotUseEncoder.CONFIG)
            .registerEncoder(MessagingEnvelope.class, (MessagingEnvelope m, ObjectEncoderContext c) ->
                    c.add(field("messagingClientEvent", 1), m.getEvent()))
            .registerEncoder(ClientMetrics.class, (ClientMetrics m, ObjectEncoderContext c) ->
                    c.add(field("window", 1), m.getWindow())
                            .add(field("logSourceMetrics", 2), m.getLogSourceMetrics())
                            .add(field("globalMetrics", 3), m.getGlobalMetrics())
                            .add(field("appNamespace", 4), m.getAppNamespace()))
            .registerEncoder(TimeWindow.class, (TimeWindow m, ObjectEncoderContext c) ->
                    c.add(field("startMs", 1), m.getStartMs()).add(field("endMs", 2), m.getEndMs()))
            .registerEncoder(LogSourceMetrics.class, (LogSourceMetrics m, ObjectEncoderContext c) ->
                    c.add(field("logSource", 1), m.getLogSource())
                            .add(field("logEventDropped", 2), m.getLogEventDroppedList()))
            .registerEncoder(GlobalMetrics.class, (GlobalMetrics m, ObjectEncoderContext c) ->
                    c.add(field("storageMetrics", 1), m.getStorageMetrics()))
            .registerEncoder(StorageMetrics.class, (StorageMetrics m, ObjectEncoderContext c) ->
                    c.add(field("currentCacheSizeBytes", 1), m.getCurrentCacheSizeBytes())
                            .add(field("maxCacheSizeBytes", 2), m.getMaxCacheSizeBytes()))
            .build();

    private MessageEncoder() {
    }

    /**
     * Pairs a field's name with its wire tag, and only the tag reaches the output: a varint field
     * with tag 2 gets the key (2 << 3) | 0 = 16.
     */
    private static FieldDescriptor field(String name, int tag) {
        return FieldDescriptor.builder(name).withProperty(AtProtobuf.builder().tag(tag).build()).build();
    }

    /**
     * The argument has to be of a class the builder knows, meaning one of the registered classes
     * or one covered by the two library configs.
     */
    public static byte[] encode(Object message) {
        return ENCODER.encode(message);
    }
}
