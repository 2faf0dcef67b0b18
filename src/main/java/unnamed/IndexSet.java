package unnamed;

import java.util.TreeSet;

/**
 * Distinct list indexes, handed out in ascending order.
 */
public final class IndexSet {
    private final TreeSet<Integer> indexes = new TreeSet<Integer>();
    /**
     * The number of indexes held.
     */
    public int count = 0;

    public void add(int index) {
        indexes.add(index);
        count = indexes.size();
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public int[] toArray() {
        int[] result = new int[count];
        int i = 0;
        for (int index : indexes) {
            result[i++] = index;
        }
        return result;
    }
}
