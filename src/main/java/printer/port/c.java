package printer.port;

/**
 * A printer port as the plugins call it (b() its language, a(data) sends); AbstractPort is it.
 */
public interface c extends g.g.c.c {
}
