// 角色状态参数
public class ActorState {
    public short parentSlot; // 父角色ID
    public short backupSlot; // 当前角色备份ID
    public byte kind;        // 角色类型
    public short flags;  // 状态标志
    public int rank;       // 等级
    public int stage;      // 转职状态
    public byte mode = 1;  // 状态
    
    /**
     * Sets every field but mode, which keeps 1 from its initializer; rank starts at -2, slots,
     * kind and flags at -1.
     */
    public ActorState() {
        parentSlot = -1;
        backupSlot = -1;
        kind = -1;
        flags = -1;
        rank = -2;
        stage = 0;
    }
}
