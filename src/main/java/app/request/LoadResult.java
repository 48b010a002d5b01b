/*
 * An immutable pair of a load state and an optional message, with no setters, used to report a
 * fetch's progress and outcome.
 */
package app.request;

public class LoadResult {
    private String message;
    public enum LoadState{
        IDEAL,LOADING,ERROR,SUCCESS
    }

    private LoadState state;

    public LoadResult(String message, LoadState state) {
        this.message = message;
        this.state = state;
    }

    public String getMessage() {
        return message;
    }

    public LoadState getState() {
        return state;
    }
}
