package web.hook;

/**
 * The array reference is final. Its contents, scroll offsets and scale can change.
 */
public class ViewNodeBuffer {
    public final ElementInfo[] nodes;

    public int scrollX;

    public int scrollY;

    public float scale;

    public ViewNodeBuffer(ElementInfo[] nodes) {
        this.nodes = nodes;
    }
}
