// Stand-in: a thin adapter under the name the app imports, handing on to jxl (JExcelApi).
package a;

import java.io.File;
import java.io.IOException;

public class m {
    public static a.e.n a(File file, n settings) throws IOException {
        return new a.e.n(jxl.Workbook.createWorkbook(file, settings.settings));
    }
}
