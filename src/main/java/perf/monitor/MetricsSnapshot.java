package perf.monitor;

/** One sampling round's figures. Unknown values are NaN, unknown arrays null. */
public final class MetricsSnapshot {
    // frames (PackageFilter)
    public double fps = Double.NaN;
    public double frameTimeMs = Double.NaN;
    public int jankCount;
    public int bigJankCount;
    public double smoothness = Double.NaN;
    public double onePercentLow = Double.NaN;
    public double p1 = Double.NaN;
    public double jitter = Double.NaN;
    // power, battery and memory (SampleResultTask)
    public double currentMa = Double.NaN;
    public double voltageMv = Double.NaN;
    public double powerMw = Double.NaN;
    public double batteryTempC = Double.NaN;
    public double usedMemMb = Double.NaN;
    public double totalMemMb = Double.NaN;
    // CPU, GPU and DDR (CpuSampler)
    public double totalLoad = Double.NaN;
    /** MHz per CPU, 0 when offline. */
    public int[] coreFrequencies;
    /** % per core. */
    public double[] coreLoads;
    /** First CPU id of each cpufreq policy. */
    public int[] clusterCpuIds;
    /** MHz of each cpufreq policy. */
    public int[] clusterFrequencies;
    public double gpuFrequency = Double.NaN;
    public double gpuLoad = Double.NaN;
    public double ddrFrequency = Double.NaN;
    // session frame-time statistics (ms)
    public double averageValue = Double.NaN;
    public double medianValue = Double.NaN;
}
