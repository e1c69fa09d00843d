package printer.port;

import com.gprinter.utils.PrinterLanguage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class AbstractPort implements c {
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
    public com.gprinter.utils.c b() {
        return com.gprinter.utils.c.of(getLanguage());
    }

    @Override
    public boolean a(Vector<Byte> data) throws IOException {
        return write(data);
    }
}
