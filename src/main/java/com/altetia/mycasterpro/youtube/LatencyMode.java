/*
 * Latency settings for a broadcast, rendered by toString as the API strings normal, low and
 * ultraLow.
 */
package com.altetia.mycasterpro.youtube;

public enum LatencyMode {
    LATENCY_NORMAL, LATENCY_LOW, LATENCY_ULTRA_LOW;

    @Override
    public String toString() {
        switch (this) {
            case LATENCY_LOW:
                return "low";
            case LATENCY_ULTRA_LOW:
                return "ultraLow";
            case LATENCY_NORMAL:
                return "normal";
            // Not reached, since all three constants have a case.
            default:
                return "low";

        }
    }
}
