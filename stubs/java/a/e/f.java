// Stand-in: a thin adapter under the name the app imports, handing on to jxl (JExcelApi).
package a.e;

public class f extends jxl.write.NumberFormat {
    public f(String pattern) {
        super(pattern);
    }
}
