/**
 * Holds a grid column and row together with a kind byte.
 */
public final class Slot {
    public int col, row;
    public byte kind = 0;

    public Slot(int col, int row, byte kind) {
        this.col = col;
        this.row = row;
        this.kind = kind;
    }
}
