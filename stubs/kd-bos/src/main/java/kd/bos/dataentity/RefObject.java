// Stand-in for the platform API, written from the project's calls.
package kd.bos.dataentity;

public class RefObject<T> {

    private T value;

    public RefObject(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
