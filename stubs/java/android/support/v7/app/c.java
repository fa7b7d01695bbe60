// Stand-in: the activity base class the app's screens extend (the support library's app
// compatibility activity); no member of it is called, so it is a plain Activity.
package android.support.v7.app;

public class c extends android.app.Activity {
}
