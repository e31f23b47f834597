/*
 * Writes metric families as Prometheus text. write004 groups the families by name, emits each
 * group's header lines, then passes every sample to writeSample, which formats the sample line.
 * escapeHelp and typeString prepare the header text.
 */
package com.ixnodor.doem.artemis.server.util;

import io.prometheus.client.Collector;
import io.prometheus.client.Collector.MetricFamilySamples;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Prometheus text exposition format 0.0.4. Unlike a plain writer, families that share a name
 * (the monitor builds one family per account or source) are merged: HELP and TYPE are written
 * once, taken from the first family of that name, followed by all of its samples.
 */
public class MyFormat {

    public static void write004(Writer writer, List<MetricFamilySamples> familySamples) throws IOException {
        // LinkedHashMap keeps the groups in the order their names first appear, so the output
        // follows the input order rather than hash order.
        Map<String, List<MetricFamilySamples>> byName = new LinkedHashMap<>();
        for (MetricFamilySamples family : familySamples) {
            byName.computeIfAbsent(family.name, name -> new ArrayList<>()).add(family);
        }
        for (List<MetricFamilySamples> families : byName.values()) {
            MetricFamilySamples first = families.get(0);
            writer.write("# HELP " + first.name + " " + escapeHelp(first.help) + "\n");
            writer.write("# TYPE " + first.name + " " + typeString(first.type) + "\n");
            for (MetricFamilySamples family : families) {
                for (MetricFamilySamples.Sample sample : family.samples) {
                    writeSample(writer, sample);
                }
            }
        }
    }

    private static void writeSample(Writer writer, MetricFamilySamples.Sample sample) throws IOException {
        writer.write(sample.name);
        if (!sample.labelNames.isEmpty()) {
            writer.write('{');
            for (int i = 0; i < sample.labelNames.size(); i++) {
                // Every label pair ends in a comma, the last one included, so labels a and b give
                // {a="x",b="y",}.
                writer.write(sample.labelNames.get(i) + "=\"" + escapeLabelValue(sample.labelValues.get(i)) + "\",");
            }
            writer.write('}');
        }
        // doubleToGoString writes special values in the form the format expects, for example
        // positive infinity as +Inf.
        writer.write(" " + Collector.doubleToGoString(sample.value));
        if (sample.timestampMs != null) {
            writer.write(" " + sample.timestampMs);
        }
        writer.write('\n');
    }

    private static String escapeHelp(String help) {
        // Backslashes are doubled before newlines are replaced, so the backslash added for a
        // newline is not doubled again: a line break becomes backslash-n, not two backslashes and
        // n.
        return help.replace("\\", "\\\\").replace("\n", "\\n");
    }

    private static String escapeLabelValue(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    private static String typeString(Collector.Type type) {
        // Version 0.0.4 knows only counter, gauge, summary, histogram and untyped, so state sets
        // and info become gauges, and gauge histograms become histograms.
        switch (type) {
            case GAUGE:
            case STATE_SET:
            case INFO:
                return "gauge";
            case COUNTER:
                return "counter";
            case SUMMARY:
                return "summary";
            case HISTOGRAM:
            case GAUGE_HISTOGRAM:
                return "histogram";
            default:
                return "untyped";
        }
    }
}
