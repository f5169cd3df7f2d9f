package base.util;

/**
 * Lazily creates one instance on the first get().
 */
public abstract class SingletonHolder<T> {

    private volatile T instance;

    protected abstract T create();

    public final T get() {
        if (null == instance) {
            synchronized (this) {
                if (null == instance) {
                    instance = create();
                }
            }
        }
        return instance;
    }
}
