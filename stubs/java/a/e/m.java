// Stand-in: a thin adapter under the name the app imports, handing on to jxl (JExcelApi).
package a.e;

import jxl.write.WritableCell;
import jxl.write.WritableSheet;
import jxl.write.WriteException;

public class m {
    private final WritableSheet sheet;

    m(WritableSheet sheet) {
        this.sheet = sheet;
    }

    public void a(WritableCell cell) throws o {
        try {
            sheet.addCell(cell);
        } catch (WriteException ex) {
            throw new o(ex);
        }
    }

    public void b(int column, int width) {
        sheet.setColumnView(column, width);
    }
}
