public final class FillState {

    public FillState() {
    }

    /**
     * Starts at -1, the same value SceneMap uses for an empty tile.
     */
    public short fillIndex = -1;
    public byte fillAlpha = 1;
}
