// Stand-in for Leica's Android SDK (no registry serves it): a distance in metres, converted to a unit.
// Its own unit table, code: label, factor from metres:
//   0: "m", 1
//   1: "ft", 3.280839895
//   2: "mm", 1000
package ch.leica.sdk.commands;

public class MeasuredValue {
    private static final String[] UNIT_LABELS = {"m", "ft", "mm"};
    private static final double[] UNIT_FACTORS = {1, 3.280839895, 1000};

    private final double distance;
    private int unit;
    private double convertedValue;

    public MeasuredValue(double distance) {
        this.distance = distance;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public void convertDistance() {
        convertedValue = distance * UNIT_FACTORS[unit];
    }

    public double getConvertedValue() {
        return convertedValue;
    }

    public String getUnitStr() {
        return UNIT_LABELS[unit];
    }
}
