/*
 * Checks the bytes that ClientMetrics.encode and a MessagingEnvelope give against hand-built
 * protobuf wire data.
 */
package encoding;

import static org.junit.Assert.assertArrayEquals;

import com.google.firebase.messaging.reporting.MessagingClientEvent;

import org.junit.Test;

import app.messaging.events.MessagingEnvelope;
import metrics.ClientMetrics;
import metrics.GlobalMetrics;
import metrics.LogSourceMetrics;
import metrics.StorageMetrics;
import metrics.TimeWindow;

public class MessageEncoderTest {
    @Test
    public void clientMetricsEncodeByTheirProtobufTags() {
        ClientMetrics metrics = ClientMetrics.builder()
                .setWindow(TimeWindow.builder().setStartMs(1).setEndMs(2).build())
                .addLogSourceMetrics(LogSourceMetrics.builder().setLogSource("s").build())
                .setGlobalMetrics(GlobalMetrics.builder()
                        .setStorageMetrics(StorageMetrics.builder().setCurrentCacheSizeBytes(5).build()).build())
                .setAppNamespace("a")
                .build();

        // Each key byte is the field number times 8 plus the wire type. 0x0a is field 1 with a
        // length prefix (1*8+2), 0x08 is field 1 as a varint, and 0x1a is field 3 (3*8+2). Each
        // length counts the nested bytes that follow it, so the window's 4 covers 0x08 1 0x10 2.
        assertArrayEquals(new byte[]{
                0x0a, 4, 0x08, 1, 0x10, 2,          // 1 window {1 start, 2 end}
                0x12, 3, 0x0a, 1, 's',              // 2 log source {1 name}, no dropped events
                0x1a, 4, 0x0a, 2, 0x08, 5,          // 3 global {1 storage {1 current size}}, max size 0 left out
                0x22, 1, 'a'                        // 4 namespace
        }, metrics.encode());
    }

    @Test
    public void messagingEnvelopeWrapsTheFirebaseEvent() {
        MessagingEnvelope envelope = MessagingEnvelope.newBuilder()
                .setEvent(MessagingClientEvent.newBuilder().setProjectNumber(5).build()).build();

        // Outer field 1 holds the event's two bytes, which are its field 1 as varint 5.
        assertArrayEquals(new byte[]{0x0a, 2, 0x08, 5}, envelope.toByteArray());
    }
}
