// Stand-in for the host application that loads this plug-in: a mutable reference.
package scanclient.util;

public class Holder<T> {

    private volatile T value;

    public Holder() {
    }

    public Holder(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
