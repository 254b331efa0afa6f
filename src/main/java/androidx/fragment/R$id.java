/*
 * Holds three integer view-tag identifiers as public static fields, which are not final and so can
 * be reassigned.
 */
package androidx.fragment;

public final class R$id {

    public static int fragment_container_view_tag = 0x7f0a01d1;

    public static int special_effects_controller_view_tag = 0x7f0a0363;

    public static int visible_removing_fragment_view_tag = 0x7f0a03f4;

}
