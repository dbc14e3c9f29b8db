package q30.mobio.com.infinitydriverguide;

/**
 * The grey warning lights of the Q30: CombimeterActivity1 shows icons 1 to 20, so the grey
 * entries start at index 20.
 */
public class CombimeterActivityGraySearch1 extends CombimeterActivityGraySearch3 {

    public CombimeterActivityGraySearch1() {
        firstGrayIndex = 20;
    }
}
