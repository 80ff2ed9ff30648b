/**
 * Holds a slot number, -1 by default, and a status byte starting at 1.
 */
public final class FillState {

    public FillState() {
    }

    public short requiredSlot = -1;
    public byte status = 1;
}
