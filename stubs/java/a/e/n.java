// Stand-in: a thin adapter under the name the app imports, handing on to jxl (JExcelApi).
package a.e;

import java.io.IOException;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class n {
    private final WritableWorkbook workbook;

    public n(WritableWorkbook workbook) {
        this.workbook = workbook;
    }

    public void a(String name, int index) {
        workbook.createSheet(name, index);
    }

    public m c(int index) {
        return new m(workbook.getSheet(index));
    }

    public void c() throws IOException {
        workbook.write();
    }

    public void b() throws IOException, o {
        try {
            workbook.close();
        } catch (WriteException ex) {
            throw new o(ex);
        }
    }
}
