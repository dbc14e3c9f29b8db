package q30.mobio.com.infinitydriverguide.utility;

import android.os.Environment;

/**
 * Shared state of the app: where the content lives, which car is open, the popup state of the AR
 * screen, and the addresses of the content server's archives.
 */
public class Values {

    /** The content server. Every archive address below is built from it. */
    public static String server = System.getProperty("idg.server", "http://127.0.0.1:8642");

    /** Content root on external storage. Each car has its folder below it. */
    public static String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.idg";

    /** Folder of the current car, one of the three below. */
    public static String car_path = "";
    public static String q30_folder = "/q30";
    public static String qx30_folder = "/qx30";
    public static String q60_folder = "/q60";

    public static boolean first = true;
    /** The current car: 1 = Q30, 2 = QX30, 3 = Q60. */
    public static int type = 0;
    public static boolean if_tyre = false;
    public static int gif_index = 0;

    public static boolean pop_child = false;
    public static boolean double_pop = false;
    public static boolean pop2 = false;
    public static String pop2_child_img = "";
    public static String popup_img2 = "";

    /** The archive of a whole car: its folder with drawables/ and the English epubs. */
    public static String q30_car = server + q30_folder + ".zip";
    public static String qx30_car = server + qx30_folder + ".zip";
    public static String q60_car = server + q60_folder + ".zip";

    /** The language archives: the five epubs of one car in one language. */
    public static String q30_en = lang(q30_folder, "en"), qx30_en = lang(qx30_folder, "en"), q60_en = lang(q60_folder, "en");
    public static String q30_es = lang(q30_folder, "es"), qx30_es = lang(qx30_folder, "es"), q60_es = lang(q60_folder, "es");
    public static String q30_de = lang(q30_folder, "de"), qx30_de = lang(qx30_folder, "de"), q60_de = lang(q60_folder, "de");
    public static String q30_fr = lang(q30_folder, "fr"), qx30_fr = lang(qx30_folder, "fr"), q60_fr = lang(q60_folder, "fr");
    public static String q30_nl = lang(q30_folder, "nl"), qx30_nl = lang(qx30_folder, "nl"), q60_nl = lang(q60_folder, "nl");
    public static String q30_ru = lang(q30_folder, "ru"), qx30_ru = lang(qx30_folder, "ru"), q60_ru = lang(q60_folder, "ru");
    public static String q30_it = lang(q30_folder, "it"), qx30_it = lang(qx30_folder, "it"), q60_it = lang(q60_folder, "it");
    public static String q30_sv = lang(q30_folder, "sv"), qx30_sv = lang(qx30_folder, "sv"), q60_sv = lang(q60_folder, "sv");
    public static String q30_bg = lang(q30_folder, "bg"), qx30_bg = lang(qx30_folder, "bg"), q60_bg = lang(q60_folder, "bg");
    public static String q30_cs = lang(q30_folder, "cs"), qx30_cs = lang(qx30_folder, "cs"), q60_cs = lang(q60_folder, "cs");
    public static String q30_hu = lang(q30_folder, "hu"), qx30_hu = lang(qx30_folder, "hu"), q60_hu = lang(q60_folder, "hu");
    public static String q30_pl = lang(q30_folder, "pl"), qx30_pl = lang(qx30_folder, "pl"), q60_pl = lang(q60_folder, "pl");

    private static String lang(String folder, String lang) {
        return server + folder + "_" + lang + ".zip";
    }

    /** The folder of a car type under path, "" for no car. */
    public static String getCarFolder(int type) {
        if (type == 1) {
            return q30_folder;
        } else if (type == 2) {
            return qx30_folder;
        } else if (type == 3) {
            return q60_folder;
        }
        return "";
    }

    /** The name of a car as analytics screen names begin with it, e.g. "q30". */
    public static String getCarName(int type) {
        if (type == 1) {
            return "q30";
        } else if (type == 2) {
            return "qx30";
        } else if (type == 3) {
            return "q60";
        }
        return "";
    }
}
