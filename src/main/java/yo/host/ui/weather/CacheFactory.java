/*
 * Zero-argument factory that returns a new PositionCalculator. WeatherSettingsUtil passes the
 * shared INSTANCE to Kotlin lazy, so one calculator is built on first use and then reused.
 */
package yo.host.ui.weather;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.calc.PositionCalculator;

final class CacheFactory extends Lambda<PositionCalculator> implements Function0<PositionCalculator> {
    public static final CacheFactory INSTANCE = new CacheFactory();

    CacheFactory() {
        super(0);
    }

    @Override
    public final PositionCalculator invoke() {
        return new PositionCalculator();
    }
}
