// Bridge for OkHttp 3's obfuscated names: m.c0 = okhttp3.Response, m.e_2 = okhttp3.Call, with the
// obfuscated member names the code calls as extensions onto the served OkHttp 3.14.9.
package m

import okhttp3.ResponseBody

typealias c0 = okhttp3.Response

typealias e_2 = okhttp3.Call

/** Response.body() */
fun c0.a(): ResponseBody? = body()

/** Response.code() */
fun c0.c(): Int = code()

/** ResponseBody.string() */
fun ResponseBody.f(): String = string()
