// Stand-in: a thin adapter under the name the app imports, handing on to jxl (JExcelApi).
package a.e;

public class e extends jxl.write.Number {
    public e(int column, int row, double value, j format) {
        super(column, row, value, format);
    }
}
