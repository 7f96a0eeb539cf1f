/*
 * Gives the four conference commands fixed short codes, 203 to 206, read through value().
 */
package dallera.letstalk;

// Conference Operation Commands
enum ConfOp {
    REQ((short) 203),
    REL((short) 204),
    UNQ((short) 205),
    KILL((short) 206);

    private short value;

    ConfOp (short value) {
        this.value = value;
    }

    public short value() {
        return value;
    }
}
