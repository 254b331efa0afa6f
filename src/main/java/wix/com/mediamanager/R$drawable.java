package wix.com.mediamanager;

/**
 * Drawable IDs are int handles passed to resource lookups, not image data; being non-final, they
 * are not inlined as constants.
 */
public final class R$drawable {
    public static int circle_black_alpha_bg = 0x7f0800c8;
    public static int circle_white = 0x7f0800cb;
    public static int circle_white_grey_inside = 0x7f0800cc;
    public static int ic_camera = 0x7f08016b;
    public static int ic_check_mark = 0x7f08016d;
    public static int ic_flash_auto = 0x7f080180;
    public static int ic_flash_off_black_24dp = 0x7f080181;
    public static int ic_flash_on = 0x7f080182;
    public static int ic_retake_white = 0x7f080246;
    public static int ic_switch_camera_black_24dp = 0x7f08024a;
    public static int ic_videocam = 0x7f08024c;
}
