// 角色状态参数
public final class ActorDetail extends ActorState {
    public int offsetX;    // X轴坐标偏移量
    public int offsetY;    // Y轴坐标偏移量

    /**
     * Offsets start at -1 after the inherited defaults are set.
     */
    public ActorDetail() {
        offsetX = -1;
        offsetY = -1;
    }
}
