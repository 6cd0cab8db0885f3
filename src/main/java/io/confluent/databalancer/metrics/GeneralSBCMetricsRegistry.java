/*
 * Wraps one Yammer registry and builds each metric's name from the caller's class and a short
 * name. Every component that shares the registry can then find the others' metrics by that same
 * pair.
 */
package io.confluent.databalancer.metrics;

import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricsRegistry;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Creates the components' metrics in the Yammer registry handed in, each named after the class and
 * the name given.
 */
public class GeneralSBCMetricsRegistry {
  private final MetricsRegistry metricsRegistry;

  public GeneralSBCMetricsRegistry(MetricsRegistry metricsRegistry) {
    this.metricsRegistry = metricsRegistry;
  }

  public Histogram newHistogram(Class<?> klass, String name) {
    // The true flag asks Yammer for a biased histogram, which keeps an exponentially decaying
    // sample of recent values instead of a uniform one.
    return metricsRegistry.newHistogram(new MetricName(klass, name), true);
  }

  public <T> Gauge<T> newGauge(Class<?> klass, String name, Supplier<T> valueSupplier) {
    // The gauge stores no value: every read calls the supplier, so it always reports the state at
    // read time.
    return metricsRegistry.newGauge(new MetricName(klass, name), new Gauge<T>() {
      @Override
      public T value() {
        return valueSupplier.get();
      }
    });
  }

  public Meter newMeter(Class<?> klass, String name, String eventType, TimeUnit rateUnit) {
    return metricsRegistry.newMeter(new MetricName(klass, name), eventType, rateUnit);
  }
}
