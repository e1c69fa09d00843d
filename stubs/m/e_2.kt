// Bridge for OkHttp 3's Call under its obfuscated name m.e_2: the served okhttp3 3.14.9 Call.
package m

typealias e_2 = okhttp3.Call
