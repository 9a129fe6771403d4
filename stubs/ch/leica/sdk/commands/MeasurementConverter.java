// Stand-in for Leica's Android SDK (no registry serves it).
package ch.leica.sdk.commands;

public class MeasurementConverter {
    public static MeasuredValue convertDistance(MeasuredValue value) {
        value.convertDistance();
        return value;
    }
}
