// Stand-in for the host platform's transaction handle. The H2 store commits each statement, so
// closing the handle has nothing left to do.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
    }
}
