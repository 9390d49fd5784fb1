// Simple data holder: two byte values, a text buffer and a flag.
public class Operand {
    /**
     * Starts at 1, while the other fields start empty, zero or false.
     */
    public byte type = 1;
    public StringBuffer text = new StringBuffer();
    public byte value = 0;
    public boolean flag = false;
}
