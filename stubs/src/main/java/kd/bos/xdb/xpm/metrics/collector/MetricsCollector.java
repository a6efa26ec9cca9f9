// Stand-in for the host platform: one measure of an inspected statement, shown as a "[SQLFeature] …" line.
package kd.bos.xdb.xpm.metrics.collector;

public class MetricsCollector {

    private final String feature;

    public MetricsCollector(String feature) {
        this.feature = feature;
    }

    @Override
    public String toString() {
        return "[SQLFeature] " + feature;
    }
}
