// Stand-in for Leica's Android SDK (no registry serves it): the commands a meter takes.
package ch.leica.sdk;

public class Types {
    public enum Commands {
        DistanceDC
    }
}
