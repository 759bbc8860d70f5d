// Stand-in for the media library's extractor input over a byte array: read position, length and peek (D).
package v0;

public final class p_2 {
    private final byte[] data;
    private final long position;

    public p_2(byte[] data, long position) {
        this.data = data;
        this.position = position;
    }

    public long getPosition() {
        return position;
    }

    public long getLength() {
        return data.length;
    }

    public void D(byte[] target, int offset, int length) {
        // Peeks: the read position does not move.
        System.arraycopy(data, (int) position, target, offset, length);
    }
}
