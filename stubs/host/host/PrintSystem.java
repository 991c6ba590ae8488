/*
 * The phone's print system: a print call becomes a queued job (its name and paper size), which the
 * host shows, instead of Robolectric's print manager that has no print service behind it.
 */
package host;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class PrintSystem {
    static final List<String> jobs = new CopyOnWriteArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter document, PrintAttributes attributes) {
        jobs.add("print " + name + " " + attributes.getMediaSize().getId());
        return null;
    }
}
