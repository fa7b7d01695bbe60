// Stand-in: a thin adapter under the name the app imports, handing on to jxl (JExcelApi).
package a.e;

public class o extends jxl.write.WriteException {
    o(Exception cause) {
        super(cause.getMessage());
    }
}
