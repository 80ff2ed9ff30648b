// 角色状态参数
public final class ActorDetail extends ActorState {
    public int x;    // X轴坐标偏移量
    public int y;    // Y轴坐标偏移量

    /**
     * Both offsets start at -1, on top of the ActorState defaults.
     */
    public ActorDetail() {
        x = -1;
        y = -1;
    }
}
