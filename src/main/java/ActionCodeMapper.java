/**
 * Translates a raw key code into an action code through one switch, where most actions accept a
 * negative code and a positive one alike; only the -20/20 pair also depends on state, reading the
 * shared MainGameScreen.sceneState.
 */
public final class ActionCodeMapper {
    // Returns -100 for codes without a mapping.
    public static int mapActionCode(int keyCode) {
        int code = -100;
        switch (keyCode) {
            case -20:
            case 20:
                // With sceneState at -7 the pair yields 5, like -5 or 103; in any other state it
                // yields 10, like -6 or 21.
                if (MainGameScreen.sceneState != -7) {
                    code = 10;
                    break;
                } else {
                    code = 5;
                    break;
                }
            case -7:
            case 22:
                code = 11;
                break;
            case -6:
            case 21:
                code = 10;
                break;
            case -5:
            case 103:
                code = 5;
                break;
            case -4:
            case 104:
                code = 6;
                break;
            case -3:
            case 102:
                code = 4;
                break;
            case -2:
            case 98:
                code = 8;
                break;
            case -1:
            case 116:
                code = 2;
                break;
            case 42:
                code = 12;
                break;
            case 49:
            case 114:
                code = 1;
                break;
            case 51:
            case 121:
                code = 3;
                break;
            case 55:
            case 118:
                code = 7;
                break;
            // 109 gives 48, the only result outside 1 to 12.
            case 109:
                code = 48;
                break;
        }
        return code;
    }
}
