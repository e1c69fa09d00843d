// Stand-in for g.e.a.a.c, the obfuscated settings class of a Flutter image-compress plugin that no registry serves: a() is its "show log" switch, which nothing here turns on.
package g.e.a.a;

public final class c {
    public static boolean a() {
        return false;
    }
}
