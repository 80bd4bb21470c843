package motion;

public final class StringFormat {
    private StringFormat() {
    }

    /** Backend name: 1 SDK only, 2 Shizuku, 3 Root. */
    public static String modeName(int mode) {
        switch (mode) {
            case 2:
                return "Shizuku";
            case 3:
                return "Root";
            default:
                return "仅 SDK";
        }
    }
}
