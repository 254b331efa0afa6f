/*
 * Holds the Android layout resource ID for this module's tool panel.
 */
package ly.img.android.pesdk_mobile_ui_sprite_duration;

public final class R$layout {
    public static int imgly_panel_tool_sprite_duration = 0x7f0d0088;
}
