package perf.monitor;

import java.util.ArrayList;
import java.util.HashMap;

/** Samples per-CPU frequencies, CPU load, GPU frequency and load, and DDR
 * frequency through a single shell command per call.
 *
 * The GPU/DDR source commands are discovered on the first call and reused
 * afterwards; previous /proc/stat jiffies are kept to compute load deltas. */
public final class CpuSampler {
	public final int shellType;
	/**
	 * Keys are Integer core indexes, with -1 for the aggregate line. Values are long[]{work,
	 * total} from the previous call.
	 */
	public final HashMap lastCpuTimes = new HashMap();
	public String gpuFreqCommand;
	public String gpuLoadCommand;
	public String ddrFreqCommand;
	/** Divisors converting the raw GPU/DDR readings to MHz. */
	public double gpuFreqScale = 1.0;
	public double ddrFreqScale = 1.0;

	public CpuSampler(final int shellType) {
		this.shellType = shellType;
	}

	/** Parses the first whitespace-separated token that begins with a number,
	 * ignoring anything after the leading digits and dots. Returns NaN if none. */
	public static double parseLeadingNumber(final String s) {
		if (s == null) {
			return Double.NaN;
		}
		final String[] tokens = s.split("\\s+");
		for (final String token : tokens) {
			// Cuts the token at its first character that is not a digit or dot, so "12.5%" gives
			// 12.5. A token such as "1.2.3" fails to parse and the next token is tried.
			final String t = token.trim().replaceAll("[^0-9.].*$", "");
			if (!t.isEmpty()) {
				try {
					return Double.parseDouble(t);
				} catch (NumberFormatException ignored) {
				}
			}
		}
		return Double.NaN;
	}

	/** Performs a single combined sampling round-trip. Populates any of the
	 * snapshot's CPU, GPU and DDR fields that could be read. */
	public final void sample(final MetricsSnapshot s) {
		/* lazy GPU/DDR discovery */
		if (gpuFreqCommand == null) {
			// Set to empty before the shell call so discovery runs only once per sampler. If the
			// call below returns null, all three commands stay empty for the lifetime of this
			// instance.
			gpuFreqCommand = "";
			gpuLoadCommand = "";
			ddrFreqCommand = "";
			/* one shell call that reports which GPU/DDR sources are readable,
			 * one KEY=value line per source */
			final String discover =
				"echo QGPU=$([ -r /sys/class/kgsl/kgsl-3d0/gpuclk ] && echo 1);"
				+ "echo QLOAD=$([ -r /sys/class/kgsl/kgsl-3d0/gpu_busy_percentage ] && echo 1);"
				+ "echo MGPU=$([ -r /proc/gpufreqv2/gpufreq_status ] && echo 1);"
				+ "echo MLOAD=$([ -r /sys/kernel/ged/hal/gpu_utilization ] && echo 1);"
				+ "echo QDDR=$([ -r /sys/kernel/debug/clk/measure_only_mccc_clk/clk_measure ] && echo 1);"
				+ "echo FDDR=$([ -r /sys/class/devfreq/ddr_devfreq/cur_freq ] && echo 1);"
				+ "echo MDDR=$(find /sys/devices/platform/ -name dvfsrc_dump 2>/dev/null | head -1)";
			final String dout = RootShell.run(shellType, discover);
			if (dout != null) {
				final HashMap f = new HashMap();
				for (String line : dout.split("\n")) {
					final int eq = line.indexOf('=');
					if (eq > 0) {
						f.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
					}
				}
				/* GPU: Qualcomm kgsl > MediaTek gpufreqv2 */
				if ("1".equals(f.get("QGPU"))) {
					gpuFreqCommand = "cat /sys/class/kgsl/kgsl-3d0/gpuclk 2>/dev/null";
					// gpuclk reports Hz. For example, 585000000 becomes 585.0 MHz.
					gpuFreqScale = 1e6; /* Hz → MHz */
					if ("1".equals(f.get("QLOAD"))) {
						gpuLoadCommand = "cat /sys/class/kgsl/kgsl-3d0/gpu_busy_percentage 2>/dev/null";
					}
				} else if ("1".equals(f.get("MGPU"))) {
					gpuFreqCommand =
						"cat /proc/gpufreqv2/gpufreq_status 2>/dev/null | grep 'STACK OPP' | awk '{print $6}' | tr -d ','";
					gpuFreqScale = 1e3; /* kHz → MHz */
					if ("1".equals(f.get("MLOAD"))) {
						gpuLoadCommand = "cat /sys/kernel/ged/hal/gpu_utilization 2>/dev/null";
					}
				}
				/* DDR: MediaTek dvfsrc_dump ($3) > Qualcomm measure_only_mccc_clk
				 * (Hz → MHz: /1e6) > devfreq cur_freq (kHz → MHz: /1e3) */
				final String mddr = (String) f.get("MDDR");
				if (mddr != null && !mddr.isEmpty()) {
					// The discovered path is wrapped in single quotes so the shell takes it as one
					// argument.
					ddrFreqCommand = "cat '" + mddr + "' 2>/dev/null | grep -w 'DDR' | awk '{print $3}'";
					// The dvfsrc_dump value is taken as already in MHz.
					ddrFreqScale = 1.0;
				} else if ("1".equals(f.get("QDDR"))) {
					ddrFreqCommand = "cat /sys/kernel/debug/clk/measure_only_mccc_clk/clk_measure 2>/dev/null";
					ddrFreqScale = 1e6;
				} else if ("1".equals(f.get("FDDR"))) {
					ddrFreqCommand = "cat /sys/class/devfreq/ddr_devfreq/cur_freq 2>/dev/null";
					ddrFreqScale = 1e3;
				}
			}
		}
		/* combined payload, sections separated by @@S@@:
		 *   0: COUNT <cpus>, POLICY <id>|<affected_cpus>|<cur_freq_khz> per cpufreq
		 *      policy, ONLINE <cpu> <state> per CPU, LIMIT <comma-separated kHz>
		 *   1: /proc/stat
		 *   2: <gpu freq>|<gpu load>
		 *   3: <ddr freq> */
		final String payload = RootShell.run(shellType,
			new StringBuilder()
				.append("echo \"COUNT $(ls /sys/devices/system/cpu/ | grep -c 'cpu[0-9]')\";")
				.append("for p in /sys/devices/system/cpu/cpufreq/policy*; do ")
				.append("n=${p##*policy}; a=$(cat $p/affected_cpus 2>/dev/null); f=$(cat $p/scaling_cur_freq 2>/dev/null); echo \"POLICY $n|$a|$f\"; done;")
				/* per-CPU online state; an empty value counts as online */
				.append("for c in /sys/devices/system/cpu/cpu[0-9]*; do echo \"ONLINE ${c##*cpu} $(cat $c/online 2>/dev/null)\"; done;")
				/* thermal frequency limits, comma-separated kHz; blank if unavailable */
				.append("echo \"LIMIT $(cat /sys/kernel/thermal/cpu_info 2>/dev/null)\";")
				.append("echo '@@S@@';cat /proc/stat;echo '@@S@@';")
				.append(gpuFreqCommand.isEmpty() ? "" : gpuFreqCommand + ";").append("echo '|';")
				.append(gpuLoadCommand.isEmpty() ? "" : gpuLoadCommand + ";").append("echo '@@S@@';")
				.append(ddrFreqCommand.isEmpty() ? "" : ddrFreqCommand + ";")
				.toString()
		);
		if (payload == null) {
			return;
		}
		// The -1 limit keeps trailing empty sections. When no DDR command was found, section 3 is
		// empty but still present, so a normal payload always has four parts.
		final String[] sections = payload.split("@@S@@", -1);
		// Fewer than four sections means the output was cut short. The snapshot is left untouched.
		if (sections.length < 4) {
			return;
		}
		/* section 0: per-CPU frequency MHz, cpufreq policies, online state and limits */
		if (sections[0] != null && !sections[0].isEmpty()) {
			/* parse POLICY lines into one (first cpu id, freq kHz) entry per policy */
			final ArrayList clFreq = new ArrayList();     /* int[]{cpuId, freqKhz} */
			final ArrayList clCpuIds = new ArrayList();   /* int[] per cluster */
			/* online state per cpu index. Absent key = no ONLINE line seen, counts as online. */
			final HashMap onlineMap = new HashMap();
			/* thermal limits (kHz) from the LIMIT line; 0 = no limit */
			int[] clusterLimitsKhz = null;
			int maxCpuId = -1;
			int cpuCount = 0;
			final String[] freqLines = sections[0].split("\n");
			for (final String fl : freqLines) {
				final String trimmed = fl.trim();
				if (trimmed.startsWith("COUNT ")) {
					try {
						cpuCount = Integer.parseInt(trimmed.substring(6).trim());
					} catch (NumberFormatException ignored) {
					}
				} else if (trimmed.startsWith("POLICY ")) {
					final String[] parts = trimmed.substring(7).split("\\|", -1);
					if (parts.length < 3) {
						continue;
					}
					final String[] ids = parts[1].trim().split("\\s+");
					final ArrayList validIds = new ArrayList();
					int firstId = -1;
					for (final String idStr : ids) {
						if (idStr.isEmpty()) {
							continue;
						}
						try {
							final int id = Integer.parseInt(idStr);
							if (firstId < 0) {
								firstId = id;
							}
							validIds.add(Integer.valueOf(id));
							if (id > maxCpuId) {
								maxCpuId = id;
							}
						} catch (NumberFormatException ignored) {
						}
					}
					// An empty or unparsable scaling_cur_freq gives 0 MHz for the whole policy.
					int freqKhz = 0;
					try {
						freqKhz = Integer.parseInt(parts[2].trim());
					} catch (NumberFormatException ignored) {
					}
					// Policies without a single parsable CPU id are dropped entirely.
					if (firstId >= 0) {
						clFreq.add(new int[] { firstId, freqKhz });
						final int[] arr = new int[validIds.size()];
						for (int i = 0; i < arr.length; i++) {
							arr[i] = ((Integer) validIds.get(i)).intValue();
						}
						clCpuIds.add(arr);
					}
				} else if (trimmed.startsWith("ONLINE ")) {
					final String[] parts = trimmed.substring(7).trim().split("\\s+");
					try {
						final int id = Integer.parseInt(parts[0]);
						final boolean isOnline =
							parts.length < 2 || parts[1].isEmpty() || parts[1].equals("1");
						onlineMap.put(Integer.valueOf(id), isOnline);
						if (id > maxCpuId) {
							maxCpuId = id;
						}
					} catch (NumberFormatException ignored) {
					}
				} else if (trimmed.startsWith("LIMIT ")) {
					final String limitField = trimmed.substring(6).trim();
					if (!limitField.isEmpty()) {
						final String[] parts = limitField.split(",");
						clusterLimitsKhz = new int[parts.length];
						for (int i = 0; i < parts.length; i++) {
							try {
								clusterLimitsKhz[i] = Integer.parseInt(parts[i].trim());
							} catch (NumberFormatException ignored) {
								clusterLimitsKhz[i] = 0;
							}
						}
					}
				}
			}
			// If no CPU id was seen at all, no frequency field of the snapshot is written.
			if (maxCpuId >= 0) {
				// The array must cover both the highest id seen and the reported count. CPUs in no
				// policy stay at 0.
				final int arraySize = Math.max(maxCpuId + 1, cpuCount);
				final int[] perCpu = new int[arraySize];
				final int[] coreIds = new int[clFreq.size()];
				final int[] clusterFreqs = new int[clFreq.size()];
				for (int c = 0; c < clFreq.size(); c++) {
					coreIds[c] = ((int[]) clFreq.get(c))[0];       /* first CPU ID of the policy */
					int limitedFreq = ((int[]) clFreq.get(c))[1];

					/* apply the thermal limit: policies led by cpu0, cpu4 and cpu7
					 * take LIMIT entries 3, 4 and 5; others are not limited */
					if (clusterLimitsKhz != null) {
						final int repId = coreIds[c];
						/* LIMIT index for this policy; -1 = none */
						final int cpType;
						if (repId == 0) {
							cpType = 3;
						} else if (repId == 4) {
							cpType = 4;
						} else if (repId == 7) {
							cpType = 5;
						} else {
							cpType = -1;
						}
						if (cpType >= 0 && cpType < clusterLimitsKhz.length) {
							final int lk = clusterLimitsKhz[cpType];
							if (lk > 0) {
								// A limit of 0 or an unparsable entry leaves the policy frequency
								// unchanged.
								limitedFreq = Math.min(limitedFreq, lk);
							}
						}
					}
					// Integer division truncates the kHz value. For example, 1804800 kHz becomes
					// 1804 MHz.
					final int freqMhz = limitedFreq / 1000;
					clusterFreqs[c] = freqMhz;
					/* every cpu of the policy gets its frequency; cpus marked offline
					 * get 0. Cores with no ONLINE line are treated as online. */
					final int[] cids = (int[]) clCpuIds.get(c);
					for (final int cid : cids) {
						final Boolean entry = (Boolean) onlineMap.get(Integer.valueOf(cid));
						final boolean isOnline = (entry == null) || entry.booleanValue();
						if (cid >= 0 && cid < arraySize) {
							perCpu[cid] = isOnline ? freqMhz : 0;
						}
					}
				}
				s.coreFrequencies = perCpu;
				/* per-policy first cpu ids and frequencies (MHz) */
				if (clFreq.size() > 0) {
					s.clusterCpuIds = coreIds;
					s.clusterFrequencies = clusterFreqs;
				}
			}
		}
		/* section 1: CPU load — /proc/stat line-oriented */
		if (sections[1] != null && !sections[1].isEmpty()) {
			final ArrayList cores = new ArrayList();
			final String[] lines = sections[1].split("\n");
			double totalUsage = 0;
			double totalTime = 0;
			for (final String line : lines) {
				// Only cpu lines count. Lines such as intr or ctxt are skipped.
				if (!line.startsWith("cpu")) {
					continue;
				}
				final String[] tokens = line.trim().split("\\s+");
				final boolean isAggregate = tokens[0].equals("cpu");
				// iowait, irq and softirq are optional. Lines with fewer than four counters are
				// skipped.
				if (tokens.length < 5) {
					continue;
				}
				/* /proc/stat field order used: cpu user nice system idle iowait irq softirq */
				long cUser, cNice, cSystem, cIdle, cIowait, cIrq, cSoftirq;
				try {
					cUser = Long.parseLong(tokens[1]);
					cNice = Long.parseLong(tokens[2]);
					cSystem = Long.parseLong(tokens[3]);
					cIdle = Long.parseLong(tokens[4]);
					cIowait = tokens.length > 5 ? Long.parseLong(tokens[5]) : 0;
					cIrq = tokens.length > 6 ? Long.parseLong(tokens[6]) : 0;
					cSoftirq = tokens.length > 7 ? Long.parseLong(tokens[7]) : 0;
				} catch (NumberFormatException ignored) {
					continue;
				}
				// Iowait is counted with idle time, not as work.
				final long work = cUser + cNice + cSystem + cIrq + cSoftirq;
				final long total = work + cIdle + cIowait;
				/* key -1 = aggregate line, else the core index */
				int idx = -1;
				if (!isAggregate) {
					try {
						idx = Integer.parseInt(tokens[0].substring(3));
					} catch (NumberFormatException ignored) {
						// A cpu-prefixed token without a numeric suffix is skipped and stores no
						// sample.
						continue;
					}
				}
				/* delta against previous sample */
				final long[] prev = (long[]) lastCpuTimes.get(Integer.valueOf(idx));
				if (prev != null) {
					final double diffWork = work - prev[0];
					final double diffTotal = total - prev[1];
					if (isAggregate) {
						if (diffTotal > 0) {
							// The aggregate line is kept separately from the per-core list and
							// only feeds totalLoad.
							totalUsage = diffWork;
							totalTime = diffTotal;
						}
					} else {
						// The percentage comes from counter deltas. For example, a work delta of
						// 300 over a total delta of 1000 gives 30.0. A zero or negative total
						// delta yields 0.
						final double pct = diffTotal > 0 ? (diffWork / diffTotal) * 100.0 : 0.0;
						while (cores.size() <= idx) cores.add(Double.valueOf(0));
						cores.set(idx, Double.valueOf(pct));
					}
				}
				/* store current sample */
				final long[] curr = new long[] { work, total };
				lastCpuTimes.put(Integer.valueOf(idx), curr);
			}
			if (!cores.isEmpty()) {
				final double[] load = new double[cores.size()];
				for (int i = 0; i < load.length; i++) {
					load[i] = ((Double) cores.get(i)).doubleValue();
				}
				s.coreLoads = load;
			}
			if (totalTime > 0) {
				s.totalLoad = (totalUsage / totalTime) * 100.0;
			}
		}
		/* section 2: GPU freq + load — "freq|load" */
		if (sections[2] != null) {
			final String gpuPart = sections[2];
			final int pipe = gpuPart.indexOf('|');
			// Without a pipe, the whole section is treated as the frequency and the load is not
			// set.
			final String freqStr = pipe >= 0 ? gpuPart.substring(0, pipe) : gpuPart;
			final String loadStr = pipe >= 0 ? gpuPart.substring(pipe + 1) : "";
			final double freqRaw = parseLeadingNumber(freqStr);
			if (!Double.isNaN(freqRaw)) {
				s.gpuFrequency = freqRaw / gpuFreqScale;
			}
			final double loadVal = parseLeadingNumber(loadStr);
			if (!Double.isNaN(loadVal)) {
				s.gpuLoad = loadVal;
			}
		}
		/* section 3: DDR freq MHz */
		final double ddrRaw = parseLeadingNumber(sections[3]);
		if (!Double.isNaN(ddrRaw)) {
			s.ddrFrequency = ddrRaw / ddrFreqScale;
		}
	}
}
