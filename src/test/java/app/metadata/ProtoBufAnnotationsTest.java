/*
 * Checks that the class-annotation extension of Kotlin metadata survives a protobuf round trip
 * only when its extensions are registered for parsing.
 */
package app.metadata;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf;
import kotlin.reflect.jvm.internal.impl.protobuf.ExtensionRegistryLite;

public class ProtoBufAnnotationsTest {
    @Test
    public void classAnnotationsParseOnlyWithTheRegisteredExtensions() throws Exception {
        // Builds a class message with name index 1 and one annotation of id 7, attached through
        // the extension.
        byte[] bytes = ProtoBuf.Class.newBuilder()
                .setFqName(1)
                .addExtension(ProtoBufAnnotations.classAnnotation, ProtoBuf.Annotation.newBuilder().setId(7).build())
                .build().toByteArray();

        ExtensionRegistryLite registry = ExtensionRegistryLite.newInstance();
        // Adds ProtoBufAnnotations' extensions to the fresh registry; without them the parser does
        // not recognize the annotation field.
        ProtoBufAnnotations.registerExtensions(registry);
        ProtoBuf.Class parsed = ProtoBuf.Class.parseFrom(new ByteArrayInputStream(bytes), registry);
        // The extension is repeated, so it comes back as a list whose first entry has id 7.
        assertEquals(7, parsed.getExtension(ProtoBufAnnotations.classAnnotation).get(0).getId());

        ProtoBuf.Class unregistered = ProtoBuf.Class.parseFrom(new ByteArrayInputStream(bytes), ExtensionRegistryLite.newInstance());
        // With an empty registry the same bytes still parse without error, but the annotation is
        // not read as the extension, so its count is 0.
        assertEquals(0, unregistered.getExtensionCount(ProtoBufAnnotations.classAnnotation));
    }
}
