// Stand-in: a thin adapter under the name the app imports, handing on to jxl (JExcelApi).
package a;

import java.util.Locale;

public class n {
    final jxl.WorkbookSettings settings = new jxl.WorkbookSettings();

    public void a(Locale locale) {
        settings.setLocale(locale);
    }
}
