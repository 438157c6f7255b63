// Stand-in for the ad service's helper, which is not rebuilt here: it only holds the flag that
// the screens set when they close.
package mobi.valleria.shortcut.vs;

public class EUGeneralHelper {
    public static boolean is_show_open_ad;
}
