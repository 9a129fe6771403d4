// Stand-in for Leica's Android SDK (no registry serves it): an error that the SDK or a meter reports.
package ch.leica.sdk.ErrorHandling;

public class ErrorObject {
    private final String errorMessage;

    public ErrorObject(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
