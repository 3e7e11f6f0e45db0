/*
 * Records name lookups by file, position, scope name and scope kind. DoNothing discards every
 * record and reports that positions are not required.
 */
package tracking

import kotlin.reflect.jvm.internal.impl.incremental.components.Position
import kotlin.reflect.jvm.internal.impl.incremental.components.ScopeKind

interface LookupRecorder {
    fun record(filePath: String, position: Position, scopeFqName: String, scopeKind: ScopeKind, name: String)
    fun requiresPosition(): Boolean

    object DoNothing : LookupRecorder {
        override fun record(filePath: String, position: Position, scopeFqName: String, scopeKind: ScopeKind, name: String) {
        }

        override fun requiresPosition(): Boolean {
            return false
        }
    }
}
