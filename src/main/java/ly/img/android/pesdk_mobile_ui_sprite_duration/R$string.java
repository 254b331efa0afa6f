/*
 * Holds one Android string resource ID, resolved to text at runtime.
 */
package ly.img.android.pesdk_mobile_ui_sprite_duration;

public final class R$string {
    public static int vesdk_sprite_duration = 0x7f1303e9;
}
