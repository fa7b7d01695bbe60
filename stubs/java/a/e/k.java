// Stand-in: a thin adapter under the name the app imports, handing on to jxl (JExcelApi).
package a.e;

public class k extends jxl.write.WritableFont {
    public static final FontName c = ARIAL;
    /** Bold, as the third constructor argument (jxl's own bold style type is not public). */
    public static final boolean g = true;

    public k(FontName name, int size) {
        super(name, size);
    }

    public k(FontName name, int size, boolean bold, boolean italic) {
        super(name, size, bold ? BOLD : NO_BOLD, italic);
    }
}
