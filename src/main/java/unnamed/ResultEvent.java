/*
 * Carries one int type, fixed at construction, for subscribers that check getType.
 */
package unnamed;

/**
 * Posted on EventBus when the ad service has finished loading; type 1 is "loaded".
 */
public class ResultEvent {
    private final int type;

    public ResultEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
