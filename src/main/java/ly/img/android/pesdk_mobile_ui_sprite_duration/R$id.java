/*
 * Android view ID constants for finding the quick option list and trim slider.
 */
package ly.img.android.pesdk_mobile_ui_sprite_duration;

public final class R$id {
    public static int quickOptionList = 0x7f0a030b;
    public static int trimSlider = 0x7f0a03dc;
}
