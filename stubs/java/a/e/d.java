// Stand-in: a thin adapter under the name the app imports, handing on to jxl (JExcelApi).
package a.e;

public class d extends jxl.write.Label {
    public d(int column, int row, String text, j format) {
        super(column, row, text, format);
    }
}
