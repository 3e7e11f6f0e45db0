// Stand-in for Mobile Vision's multi-item processor (play-services-vision, not served): gives each
// item that its detector finds to a new tracker made by the factory.
package detection;

public class TrackerProcessor<T> {

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    public interface Tracker<T> {
        void onNewItem(T item);
    }

    private final Factory<T> factory;

    private TrackerProcessor(Factory<T> factory) {
        this.factory = factory;
    }

    /** The detector calls this with each item it finds. */
    public void receiveDetection(T item) {
        // Every detection gets a new tracker and only onNewItem is called, while Mobile Vision
        // keeps one tracker for each tracked item.
        factory.create(item).onNewItem(item);
    }

    public static class Builder<T> {
        private final Factory<T> factory;

        public Builder(Factory<T> factory) {
            this.factory = factory;
        }

        public TrackerProcessor<T> build() {
            return new TrackerProcessor<>(factory);
        }
    }
}
