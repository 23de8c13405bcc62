package zero.monitor.helpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * CPU and memory figures of this process, read from Linux's /proc.
 */
public class ProcessStats {

    /** Clock ticks per second of the times in /proc/[pid]/stat (USER_HZ, 100 on Linux). */
    private static final long CLOCK_TICKS_PER_SECOND = 100;

    // 1-based field numbers of /proc/[pid]/stat
    private static final int UTIME_FIELD = 14;
    private static final int STIME_FIELD = 15;
    private static final int STARTTIME_FIELD = 22;

    private ProcessStats() {
    }

    /**
     * Fills in the figures of this process.
     *
     * @param out out[0] receives the CPU use since the process started, in percent of one
     *            processor (CPU time / time since start x 100); out[1] receives the resident
     *            memory in bytes
     * @throws UncheckedIOException if /proc cannot be read (not Linux)
     */
    public static void getCpuMemUsage(long[] out) {
        try {
            String stat = new String(Files.readAllBytes(Paths.get("/proc/self/stat")), StandardCharsets.US_ASCII);
            // field 2 is the command name in parentheses and may hold spaces; the rest follows
            // the last ')', starting with field 3
            String[] fields = stat.substring(stat.lastIndexOf(')') + 2).trim().split("\\s+");
            // The array starts at field 3, so field n is fields[n - 3]. utime plus stime gives the
            // user plus system CPU ticks.
            long cpuTicks = Long.parseLong(fields[UTIME_FIELD - 3]) + Long.parseLong(fields[STIME_FIELD - 3]);
            long startTicks = Long.parseLong(fields[STARTTIME_FIELD - 3]);

            String uptime = new String(Files.readAllBytes(Paths.get("/proc/uptime")), StandardCharsets.US_ASCII);
            double uptimeSeconds = Double.parseDouble(uptime.trim().split("\\s+")[0]);
            // Uptime in ticks minus the tick the process started gives its age. For example,
            // 500.00 s is 50000 ticks, and a start of 40000 leaves 10000.
            long elapsedTicks = (long) (uptimeSeconds * CLOCK_TICKS_PER_SECOND) - startTicks;

            // An age of zero or less gives 0 instead of dividing by zero. For example, 2500 CPU
            // ticks over 10000 give 25; busy threads on several processors can push this above
            // 100.
            out[0] = (elapsedTicks > 0) ? (cpuTicks * 100) / elapsedTicks : 0;
            // VmRSS is given in kB, so 12345 kB becomes 12641280 bytes.
            out[1] = readResidentKilobytes() * 1024;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns the VmRSS figure in kB, or throws IOException when the line is absent.
     */
    private static long readResidentKilobytes() throws IOException {
        List<String> lines = Files.readAllLines(Paths.get("/proc/self/status"), StandardCharsets.US_ASCII);
        for (String line : lines) {
            // "VmRSS:     12345 kB"
            if (line.startsWith("VmRSS:")) {
                return Long.parseLong(line.substring("VmRSS:".length()).trim().split("\\s+")[0]);
            }
        }
        throw new IOException("No VmRSS in /proc/self/status");
    }
}
