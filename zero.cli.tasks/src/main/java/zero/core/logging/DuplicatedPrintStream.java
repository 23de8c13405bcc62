package zero.core.logging;

import java.io.PrintStream;

/**
 * A PrintStream writing everything to the original stream and to a copy stream as well.
 */
public class DuplicatedPrintStream extends PrintStream {

    private PrintStream copy;

    public DuplicatedPrintStream(PrintStream original, PrintStream copy) {
        // Autoflush here covers the original stream only.
        super(original, true);
        this.copy = copy;
    }

    @Override
    public void write(int b) {
        super.write(b);
        copy.write(b);
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        // print and println reach the copy too, because PrintStream encodes text through this
        // method.
        super.write(buf, off, len);
        copy.write(buf, off, len);
    }

    @Override
    public void flush() {
        super.flush();
        copy.flush();
    }

    @Override
    public void close() {
        super.close();
        copy.close();
    }
}
