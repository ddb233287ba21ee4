package web.hook;

/**
 * The array reference is final. Its contents, size, capacity and scale can change.
 */
public class ViewNodeBuffer {
    public final ElementInfo[] nodes;

    public int size;

    public int capacity;

    public float scale;

    public ViewNodeBuffer(ElementInfo[] nodes) {
        this.nodes = nodes;
    }
}
