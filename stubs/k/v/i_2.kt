// Bridge for the Kotlin runtime's obfuscated name k.v.i_2 = kotlin.jvm.internal.TypeIntrinsics (the
// served kotlin-stdlib): a = asMutableList, c = asMutableCollection.
package k.v

import kotlin.jvm.internal.TypeIntrinsics

object i_2 {
    @JvmStatic
    fun a(obj: Any?): MutableList<Any?> = TypeIntrinsics.asMutableList(obj)

    @JvmStatic
    fun c(obj: Any?): MutableCollection<Any?> = TypeIntrinsics.asMutableCollection(obj)
}
