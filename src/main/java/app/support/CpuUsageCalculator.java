/*
 * Estimates system-wide and per-process CPU usage from pairs of Linux /proc stat snapshots.
 * Readers return single /proc/stat and /proc/<pid>/stat lines; CpuSample.update keeps the previous
 * and current snapshots, and computeUsage diffs their tick counters into a CpuUsageResult. When
 * the strings give no tick total, elapsed ticks are estimated from wall-clock time, the processor
 * count and the tick rate fixed at construction. A percentage of -1 marks unusable input.
 */
package app.support;

import android.os.Build;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.encode.mediacodec.VideoUtilities;
import com.jalvibex.library.util.StringUtils;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.io.IOUtils;

public final class CpuUsageCalculator
{
    private static final String TAG = "c";

    private final int processorCount;
    /**
     * Clock ticks per millisecond, used only by the wall-clock estimate in elapsedTicks; the 100
     * ticks/s fallback gives 0.1.
     */
    private final float ticksPerMillisecond;

    public CpuUsageCalculator()
    {
        this.processorCount = queryProcessorCount();
        // Disabling the native library in the launch options takes the same fallback path and logs
        // the same warning as a failed query.
        Long queryResult = EnvironmentChecks.isNativeLibraryDisabled(JalvibexCore.getInstance().getLaunchOptions()) ? null : VideoUtilities.getTicksPerSecond();
        if (queryResult == null)
        {
            AppLogger.logWarning(TAG, "Failed to get ticks per second from native library.");
        }
        // fall back to 100 ticks per second
        long ticksPerSecond = queryResult == null ? 100 : queryResult;
        this.ticksPerMillisecond = ticksPerSecond / 1000f;
    }

    private int queryProcessorCount()
    {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Returns the first /proc/stat line, the aggregate "cpu" row, or null on API 26+ and on read
     * errors.
     */
    public String readSystemStatLine()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            return null;
        }

        RandomAccessFile reader = null;
        String load = null;

        try
        {
            reader = new RandomAccessFile("/proc/stat", "r");
            load = reader.readLine();
        }
        catch (IOException ex)
        {
            AppLogger.logError(TAG, "", ex);
        }
        finally
        {
            IOUtils.closeQuietly(reader);
        }

        return load;
    }

    /**
     * Idle is column 4 and every other counter counts as busy. Example: busy 150, idle 800 then
     * busy 200, idle 900 gives 50 / 150 * 100 ≈ 33.3.
     */
    public float cpuUsagePercent(String statLine1, String statLine2)
    {
        String[] lines1 = splitStat(statLine1);
        long idle1 = idleTicks(lines1);
        long cpu1 = busyTicks(lines1);
        String[] lines2 = splitStat(statLine2);
        long idle2 = idleTicks(lines2);
        long cpu2 = busyTicks(lines2);

        if (idle1 < 0 || cpu1 < 0 || idle2 < 0 || cpu2 < 0)
        {
            return -1f;
        }

        long total1 = cpu1 + idle1;
        long total2 = cpu2 + idle2;

        // The total must advance and busy must not shrink, otherwise -1; this also avoids dividing
        // by zero for identical rows.
        if (total2 > total1 && cpu2 >= cpu1)
        {
            return (float) (cpu2 - cpu1) / (total2 - total1) * 100f;
        }
        else
        {
            return -1f;
        }
    }

    // sums all columns except the idle one (index 4)
    public long busyTicks(String[] lines)
    {
        long cpu = 0;
        // Starts at 1 to skip the leading label; any non-numeric column turns the whole result
        // into -1.
        for (int i = 1; i < lines.length; ++i)
        {
            if (i == 4)
            {
                continue;
            }

            try
            {
                cpu += Long.parseLong(lines[i]);
            }
            catch (NumberFormatException ex)
            {
                AppLogger.logError(TAG, "", ex);
                return -1;
            }
        }

        return cpu;
    }

    /**
     * A row with fewer than five fields throws ArrayIndexOutOfBoundsException, which is not caught
     * here.
     */
    public long idleTicks(String[] lines)
    {
        try
        {
            return Long.parseLong(lines[4]);
        }
        catch (NumberFormatException ex)
        {
            AppLogger.logError(TAG, "", ex);
            return -1;
        }
    }

    public String readProcessStat(int pid)
    {
        String stats = null;
        RandomAccessFile reader = null;

        try
        {
            reader = new RandomAccessFile("/proc/" + pid + "/stat", "r");
            stats = reader.readLine();
        }
        catch (IOException ex)
        {
            AppLogger.logError(TAG, "", ex);
        }
        finally
        {
            IOUtils.closeQuietly(reader);
        }

        return stats;
    }

    /**
     * Example: utime+stime 500 then 530 over 120 elapsed ticks gives 25. Returns -1 when the
     * counter went backwards or no ticks elapsed; parse errors from processTicks propagate.
     */
    public float processCpuPercent(String stat1, String stat2, long cpuUsageTicks)
    {
        String[] lines1 = splitStat(stat1);
        long cpu1 = processTicks(lines1);

        String[] lines2 = splitStat(stat2);
        long cpu2 = processTicks(lines2);

        if (cpu1 < 0 || cpu2 < cpu1)
        {
            return -1f;
        }

        return cpuUsageTicks > 0 ? (cpu2 - cpu1) * 100f / cpuUsageTicks : -1f;
    }

    // user time plus system time of the process
    public long processTicks(String[] lines)
    {
        return Long.parseLong(lines[13]) + Long.parseLong(lines[14]);
    }

    /**
     * Collapsing whitespace runs first keeps padded /proc/stat rows from yielding empty tokens, so
     * column indices stay fixed.
     */
    public String[] splitStat(String statLine)
    {
        // split and clean up
        return statLine.replaceAll("\\s{2,}", " ").split("\\s");
    }
    
    /**
     * systemCpuPercent is set from the sample's previous and current processStat strings only when
     * both exist, otherwise left unchanged; processCpuPercent is always set from the system stat
     * pair over elapsedTicks.
     */
    public void computeUsage(CpuSample sample, CpuUsageResult result)
    {
        if (sample.processStat != null && sample.previousProcessStat != null)
        {
            result.systemCpuPercent = cpuUsagePercent(sample.previousProcessStat, sample.processStat);
        }

        long elapsedTicks = elapsedTicks(sample);
        result.processCpuPercent = processCpuPercent(sample.previousSystemStat, sample.systemStat, elapsedTicks);
    }

    /**
     * Example of the estimate: 4 processors × 0.1 ticks/ms × 1000 ms = 400 ticks.
     */
    private long elapsedTicks(CpuSample sample)
    {
        if (sample.previousProcessStat != null && sample.processStat != null)
        {
            String[] previousProcessStatLines = splitStat(sample.previousProcessStat);
            long previousProcessCpu = busyTicks(previousProcessStatLines);
            long previousProcessCpuIdle = idleTicks(previousProcessStatLines);
            String[] processStatLines = splitStat(sample.processStat);
            long processCpu = busyTicks(processStatLines);
            long processCpuIdle = idleTicks(processStatLines);

            return processCpu + processCpuIdle - previousProcessCpu - previousProcessCpuIdle;
        }
        else
        {
            return Math.round(processorCount * ticksPerMillisecond * (sample.timestamp - sample.previousTimestamp));
        }
    }

    public static class CpuUsageResult
    {
        public float systemCpuPercent;
        public float processCpuPercent;
    }

    public static class CpuSample
    {
        public long previousTimestamp;
        public long timestamp;
        public String previousSystemStat;
        public String previousProcessStat;
        public String systemStat;
        public String processStat;

        /**
         * Shifts the current snapshot into the previous slots, so two calls are needed before
         * diffs exist; the first call leaves previousTimestamp at 0.
         */
        public void update(String processStat, String systemStat)
        {
            this.previousSystemStat = this.systemStat;
            this.systemStat = systemStat;

            this.previousProcessStat = this.processStat;
            this.processStat = processStat;

            this.previousTimestamp = this.timestamp;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Checks only the system stat pair; the process stats may still be null.
         */
        public boolean isComplete()
        {
            return !StringUtils.isNullOrEmpty(previousSystemStat) && !StringUtils.isNullOrEmpty(systemStat);
        }
    }
}
