// Bridge for Gson's obfuscated names: g.f.f.b0.a = com.google.gson.reflect.TypeToken.
package g.f.f.b0

typealias a<T> = com.google.gson.reflect.TypeToken<T>
