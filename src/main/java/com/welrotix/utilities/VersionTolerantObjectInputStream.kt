/*
 * Deserializes objects while tolerating serialVersionUID drift. Each class descriptor read from
 * the stream is compared with the descriptor of the locally loaded class. On a mismatch the local
 * descriptor is returned and the override is logged. When no local class exists, the class is not
 * serializable, or the ids agree, the stream's descriptor is used unchanged.
 */
package com.welrotix.utilities

import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectStreamClass

class VersionTolerantObjectInputStream(inputStream: InputStream) : ObjectInputStream(inputStream) {

    override fun readClassDescriptor(): ObjectStreamClass {
        val streamClassDescriptor = super.readClassDescriptor()

        val localClass = try {
            Class.forName(streamClassDescriptor.name)
        } catch (e: ClassNotFoundException) {
            SystemUtils.logWithThrowable("No local class for ${streamClassDescriptor.name}", e)
            return streamClassDescriptor
        }

        // lookup returns null for classes that are not serializable.
        val localClassDescriptor = ObjectStreamClass.lookup(localClass)
        if (localClassDescriptor != null) { // only if class implements serializable
            val localSUID: Long = localClassDescriptor.serialVersionUID
            val streamSUID: Long = streamClassDescriptor.serialVersionUID
            if (streamSUID != localSUID) { // version mismatch
                val s = StringBuffer("Overriding serialized class (")
                    .append(streamClassDescriptor.name).append("),  version mismatch: ")
                    .append("local serialVersionUID = ").append(localSUID).append(" ")
                    .append("stream serialVersionUID = ").append(streamSUID)
                SystemUtils.logWithContext(s.toString())
                // Returning the local descriptor lets reading continue with the local class layout
                // instead of stopping at the version check.
                return localClassDescriptor
            }
        }
        return streamClassDescriptor
    }
}
