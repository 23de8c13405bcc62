package zero.cli.tasks.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;

import zero.core.logging.LoggingOutputStream;

/**
 * Passed a process, and captures all process output and error into the systems
 * log, and returns the output of the process
 *
 */
public class LoggingProcessWrapper {

    /**
     * Maximum milliseconds to wait for each output thread after the process exits.
     */
    public static final int THREAD_TIMEOUT = 2000;
    //
    Process process;
    StringWriter processOutput = new StringWriter();
    PrintWriter processWriter = new PrintWriter(processOutput, true);
    OutputThrower stdThread;
    OutputThrower errThread;

    private String outputEncoding;

    public LoggingProcessWrapper(Process process) {
        this(process, null);
    }

    public LoggingProcessWrapper(Process process, String outputEncoding) {
        this.process = process;
        this.outputEncoding = outputEncoding;
        setupOutputSinks();
    }

    /**
     * Waits for a process to terminate, and returns its exit code.
     *
     * @return process exit code
     *
     * @throws InterruptedException
     */
    public int waitFor() throws InterruptedException {
        // Both output threads must keep draining stdout and stderr during this wait, otherwise a
        // child that fills a pipe buffer could block forever.
        int result = process.waitFor();

        // ensure thread output dumpers are finished before returning 
        stdThread.join(THREAD_TIMEOUT);
        errThread.join(THREAD_TIMEOUT);

        return result;
    }

    /**
     * Gets output of process - must be called after waitFor()
     *
     * @return captured output and error text of the process
     */
    public String getOutput() {
        // stdout and stderr lines are interleaved in the order the two threads wrote them.
        return processOutput.toString();
    }

    /**
     * Sets up output captures/sinks for process execution
     */
    private void setupOutputSinks() {
        InputStream is = process.getInputStream();
        InputStream es = process.getErrorStream();
        //
        PrintStream stdLoggingStr = LoggingOutputStream.createPrintStream(ExternalStdOutErrLevels.STDOUT);
        PrintStream errLoggingStr = LoggingOutputStream.createPrintStream(ExternalStdOutErrLevels.STDERR);

        stdThread = new OutputThrower(is, stdLoggingStr);
        errThread = new OutputThrower(es, errLoggingStr);

        stdThread.start();
        errThread.start();
    }

    /**
     * This simple thread forwards all lines from source to sink and to the
     * captured process output
     */
    private class OutputThrower extends Thread {

        private BufferedReader source;
        private PrintStream sink;

        OutputThrower(InputStream source, PrintStream sink) {
            Charset charset;
            if (outputEncoding == null) {
                // Without an explicit encoding, file.encoding is used, falling back to ISO8859-1
                // if that property is unset.
                charset = Charset.forName(System.getProperty("file.encoding", "ISO8859-1"));
            } else {
                charset = Charset.forName(outputEncoding);
            }
            this.source = new BufferedReader(new InputStreamReader(source, charset));
            this.sink = sink;
        }

        @Override
        public void run() {
            String line;
            try {
                // Reads until end of stream; a read error ends capture quietly, keeping whatever
                // lines were already forwarded.
                while ((line = source.readLine()) != null) {
                    sink.println(line);
                    processWriter.println(line);
                }
            } catch (IOException ex) {
                // do nothing
            }
        }
    }
}
