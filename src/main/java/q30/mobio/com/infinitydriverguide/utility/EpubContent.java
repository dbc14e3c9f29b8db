package q30.mobio.com.infinitydriverguide.utility;

import android.content.Context;
import android.content.SharedPreferences;

import net.lingala.zip4j.core.ZipFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The epubs of a car. Each lies as MainFolderName/m2_epub/<file>_<lang>.epub and is unpacked into
 * MainFolderName/<dir>_<lang>, whose OEBPS folder holds its pages and its table of contents.
 */
public class EpubContent {

    public static final int HomeEpub = 0;
    public static final int ButtonEpub = 1;
    public static final int CombiEpub = 2;
    public static final int InfoEpub = 3;
    public static final int TyreEpub = 4;

    public static final String HomeEpubFile = "homepage";
    public static final String InfoEpubFile = "info";
    public static final String ButtonEpubFile = "button";
    public static final String CombiEpubFile = "combimeter";
    public static final String TyreEpubFile = "tyre";

    public static final String HomeEpubDir = "m2_epub/.ar_homepage";
    public static final String InfoEpubDir = "m2_epub/.info";
    public static final String ButtonEpubDir = "m2_epub/.ar_button";
    public static final String CombiEpubDir = "m2_epub/.combi";
    public static final String TyreEpubDir = "m2_epub/.tyre";

    /** The folder of the current car; the screens set it before they parse. */
    public static String MainFolderName = "";

    /** One entry of the table of contents. */
    public static class Epub {
        public String title;
        /** The page, relative to OEBPS. */
        public String html_link;
        /** Its place in the whole list. */
        public int index;
    }

    private final Context context;
    private final String file;
    private final String dir;

    private EpubContent(Context context, String file, String dir) {
        this.context = context;
        this.file = file;
        this.dir = dir;
    }

    public static EpubContent getInstance(Context context, String file, String dir) {
        return new EpubContent(context, file, dir);
    }

    /**
     * Unpacks the epub of the stored language and returns the entries of its toc.ncx in order. A
     * missing or unreadable epub throws.
     */
    public ArrayList<Epub> parseXml() {
        SharedPreferences pref = context.getSharedPreferences("m2_pref", Context.MODE_PRIVATE);
        String lang = pref.getString("m2_lang", "").toLowerCase().trim();
        File epub = new File(MainFolderName + "/m2_epub/" + file + "_" + lang + ".epub");
        File target = new File(MainFolderName + "/" + dir + "_" + lang);
        if (!epub.exists()) {
            throw new IllegalStateException("no epub " + epub);
        }
        try {
            new ZipFile(epub).extractAll(target.getAbsolutePath());
            Document toc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(target, "OEBPS/toc.ncx"));
            NodeList points = toc.getElementsByTagName("navPoint");
            ArrayList<Epub> list = new ArrayList<>();
            for (int i = 0; i < points.getLength(); i++) {
                Element point = (Element) points.item(i);
                Epub entry = new Epub();
                entry.title = point.getElementsByTagName("text").item(0).getTextContent().trim();
                entry.html_link = ((Element) point.getElementsByTagName("content").item(0)).getAttribute("src");
                entry.index = i;
                list.add(entry);
            }
            return list;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + epub, e);
        }
    }
}
