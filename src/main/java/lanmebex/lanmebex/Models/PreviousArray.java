/*
 * Pairs a cell's place with its value, so lists of shown results can be compared by value.
 */
package lanmebex.lanmebex.Models;

/**
 * One shown result: its zero-based place in its group and its value. Two are equal when both
 * match, so removing the previous results from the current ones leaves the changed places.
 */
public class PreviousArray {

    public int myid;
    public String value;

    public PreviousArray(int myid, String value) {
        this.myid = myid;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PreviousArray)) {
            return false;
        }
        PreviousArray other = (PreviousArray) o;
        // Place and value must both match. (1,"1202") and (1,"9902") differ, so removing the old
        // list from the new one keeps (1,"9902").
        return myid == other.myid && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public int hashCode() {
        // Built from the same two parts as equals, so equal objects always share a hash and
        // hash-based sets work.
        return 31 * myid + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return myid + ":" + value;
    }
}
