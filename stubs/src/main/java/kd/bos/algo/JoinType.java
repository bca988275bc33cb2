// Stand-in for the host platform's in-memory data engine (kd.bos.algo): the supported join kinds.
package kd.bos.algo;

public enum JoinType {
    LEFT
}
