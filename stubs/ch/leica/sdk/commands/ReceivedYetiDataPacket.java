// Stand-in for Leica's Android SDK (no registry serves it): an IMU meter's packet; dataId tells which part it carries.
package ch.leica.sdk.commands;

public class ReceivedYetiDataPacket {
    public final String dataId;
    private final BasicMeasurements basicMeasurements;
    private final Quaternion quaternion;
    private final String distocomReceivedMessage;

    public ReceivedYetiDataPacket(String dataId, BasicMeasurements basicMeasurements, Quaternion quaternion,
                                  String distocomReceivedMessage) {
        this.dataId = dataId;
        this.basicMeasurements = basicMeasurements;
        this.quaternion = quaternion;
        this.distocomReceivedMessage = distocomReceivedMessage;
    }

    public BasicMeasurements getBasicMeasurements() {
        return basicMeasurements;
    }

    public Quaternion getQuaternion() {
        return quaternion;
    }

    public String getDistocomReceivedMessage() {
        return distocomReceivedMessage;
    }

    public static class BasicMeasurements {
        private final double distance;
        private final long timestampAndFlags;

        public BasicMeasurements(double distance, long timestampAndFlags) {
            this.distance = distance;
            this.timestampAndFlags = timestampAndFlags;
        }

        public double getDistance() {
            return distance;
        }

        public long getTimestampAndFlags() {
            return timestampAndFlags;
        }
    }

    public static class Quaternion {
        private final float x, y, z, w;
        private final long timestampAndFlags;

        public Quaternion(float x, float y, float z, float w, long timestampAndFlags) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.w = w;
            this.timestampAndFlags = timestampAndFlags;
        }

        public float getQuaternion_X() {
            return x;
        }

        public float getQuaternion_Y() {
            return y;
        }

        public float getQuaternion_Z() {
            return z;
        }

        public float getQuaternion_W() {
            return w;
        }

        public long getTimestampAndFlags() {
            return timestampAndFlags;
        }
    }
}
