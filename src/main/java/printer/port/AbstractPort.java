/*
 * Base for printer ports that holds the input and output streams for subclasses and leaves reading
 * status, writing, connecting and language lookup to them. getCommand builds a Command from the
 * language the subclass reports, and writeDataImmediately forwards to write.
 */
package printer.port;

import com.gprinter.utils.Command;
import com.gprinter.utils.PrinterLanguage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class AbstractPort implements PrinterPort {
    protected InputStream inputStream;
    protected OutputStream outputStream;


    public abstract int readStatus(PrinterLanguage language) throws IOException;

    public abstract boolean write(Vector<Byte> data) throws IOException;

    public abstract boolean connect();

    public boolean close() {
        throw null;
    }

    public abstract PrinterLanguage getLanguage();

    @Override
    public Command getCommand() {
        return Command.of(getLanguage());
    }

    @Override
    public boolean writeDataImmediately(Vector<Byte> data) throws IOException {
        return write(data);
    }
}
