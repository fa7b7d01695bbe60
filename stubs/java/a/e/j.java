// Stand-in: a thin adapter under the name the app imports, handing on to jxl (JExcelApi).
package a.e;

import jxl.write.WriteException;

public class j extends jxl.write.WritableCellFormat {
    public j(k font) {
        super(font);
    }

    public j(k font, f format) {
        super(font, format);
    }

    public void c(boolean wrap) throws o {
        try {
            setWrap(wrap);
        } catch (WriteException ex) {
            throw new o(ex);
        }
    }
}
