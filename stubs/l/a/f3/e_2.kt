// Bridge for l.a.f3.e_2, the obfuscated name of kotlinx.coroutines.flow.Flow (served by kotlinx-coroutines-core).
package l.a.f3

typealias e_2<T> = kotlinx.coroutines.flow.Flow<T>
