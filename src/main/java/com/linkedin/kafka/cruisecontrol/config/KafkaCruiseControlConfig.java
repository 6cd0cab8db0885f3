/*
 * Declares and validates the components' settings through Kafka's ConfigDef. AbstractConfig parses
 * and checks the properties once, in the constructor, and the getters read the parsed values.
 * Defaults apply to everything except the bootstrap servers.
 */
package com.linkedin.kafka.cruisecontrol.config;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

/**
 * The configuration of the components: the broker addition detector's thresholds, the CPU
 * low-utilization ratios and the metric sampling settings.
 */
public class KafkaCruiseControlConfig extends AbstractConfig {
  public static final String BOOTSTRAP_SERVERS_CONFIG = "bootstrap.servers";
  public static final String METRIC_SAMPLING_INTERVAL_MS_CONFIG = "metric.sampling.interval.ms";
  public static final String METADATA_MAX_AGE_MS_CONFIG = "metadata.max.age.ms";
  public static final String CPU_LOW_UTILIZATION_THRESHOLD_CONFIG = "cpu.low.utilization.threshold";
  public static final String BROKER_ADDITION_CPU_LOW_UTILIZATION_THRESHOLD_CONFIG = "broker.addition.cpu.low.utilization.threshold";
  public static final String BROKER_ADDITION_MEAN_CPU_PERCENT_COMPLETION_THRESHOLD_CONFIG =
      "broker.addition.mean.cpu.percent.completion.threshold";
  public static final String BROKER_ADDITION_ELAPSED_TIME_MS_COMPLETION_THRESHOLD_CONFIG =
      "broker.addition.elapsed.time.ms.completion.threshold";

  /**
   * bootstrap.servers has no default, so constructing the config without it throws
   * ConfigException. The defaults are 300,000 ms (five minutes) for both the sampling window and
   * the metadata age, 0.0 and 0.2 for the CPU low-utilization ratios, 0.8 for the mean CPU
   * fraction, and 3,600,000 ms (one hour) for the elapsed-time limit, which is an INT. A ratio
   * outside 0 to 1, such as 1.5, or a sampling interval below 1 fails validation.
   */
  private static final ConfigDef CONFIG = new ConfigDef()
      .define(BOOTSTRAP_SERVERS_CONFIG, ConfigDef.Type.LIST, ConfigDef.Importance.HIGH,
          "The Kafka brokers to read the cluster's metadata and metrics from.")
      .define(METRIC_SAMPLING_INTERVAL_MS_CONFIG, ConfigDef.Type.LONG, 300_000L, ConfigDef.Range.atLeast(1),
          ConfigDef.Importance.HIGH, "The size of a metric sampling window, in milliseconds.")
      .define(METADATA_MAX_AGE_MS_CONFIG, ConfigDef.Type.LONG, 300_000L, ConfigDef.Range.atLeast(0),
          ConfigDef.Importance.LOW, "How old the cluster's metadata may get before it is read again, in milliseconds.")
      .define(CPU_LOW_UTILIZATION_THRESHOLD_CONFIG, ConfigDef.Type.DOUBLE, 0.0, ConfigDef.Range.between(0, 1),
          ConfigDef.Importance.MEDIUM, "The default CPU low-utilization threshold, as a ratio.")
      .define(BROKER_ADDITION_CPU_LOW_UTILIZATION_THRESHOLD_CONFIG, ConfigDef.Type.DOUBLE, 0.2, ConfigDef.Range.between(0, 1),
          ConfigDef.Importance.MEDIUM, "The CPU low-utilization threshold, as a ratio, while broker additions are in progress.")
      .define(BROKER_ADDITION_MEAN_CPU_PERCENT_COMPLETION_THRESHOLD_CONFIG, ConfigDef.Type.DOUBLE, 0.8, ConfigDef.Range.atLeast(0),
          ConfigDef.Importance.MEDIUM, "The fraction of the cluster's mean CPU that a new broker must reach for its addition to complete.")
      .define(BROKER_ADDITION_ELAPSED_TIME_MS_COMPLETION_THRESHOLD_CONFIG, ConfigDef.Type.INT, 3_600_000, ConfigDef.Range.atLeast(0),
          ConfigDef.Importance.MEDIUM, "How long a broker addition may take before it is cancelled, in milliseconds.");

  public KafkaCruiseControlConfig(Map<?, ?> props) {
    // Unknown keys in props are accepted and ignored by the defined getters.
    super(CONFIG, props);
  }

  public long samplingIntervalWindowMs() {
    // Size of a sampling window in milliseconds; always at least 1 after validation.
    return getLong(METRIC_SAMPLING_INTERVAL_MS_CONFIG);
  }
}
