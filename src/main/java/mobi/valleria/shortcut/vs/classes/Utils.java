package mobi.valleria.shortcut.vs.classes;

/**
 * The field is static, so it keeps the last tapped device until the next tap replaces it.
 */
public class Utils {
    /**
     * The device tapped in ScanActivity, read by SearchActivity.
     */
    public static DeviceModel model;
}
