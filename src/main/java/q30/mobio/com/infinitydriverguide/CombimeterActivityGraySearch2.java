package q30.mobio.com.infinitydriverguide;

/**
 * The grey warning lights of the QX30: CombimeterActivity2 shows icons 1 to 20, so the grey
 * entries start at index 20.
 */
public class CombimeterActivityGraySearch2 extends CombimeterActivityGraySearch3 {

    public CombimeterActivityGraySearch2() {
        firstGrayIndex = 20;
    }
}
