package com.talbevex.mobile;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Plays the system's print service: records each job handed to PrintManager.print. */
@Implements(PrintManager.class)
public class ShadowImpression {
    static final List<String> jobs = new ArrayList<>();
    static boolean noService;

    @RealObject private PrintManager realManager;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        if (noService) return null;
        jobs.add(name + " " + attributes.getMediaSize().getId());
        return ReflectionHelpers.callConstructor(PrintJob.class,
                ClassParameter.from(PrintJobInfo.class, null), ClassParameter.from(PrintManager.class, realManager));
    }

    /** Plays the WebView engine's part in printing: an adapter for the loaded page. */
    @Implements(WebView.class)
    public static class Moteur extends ShadowWebView {
        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                        android.os.CancellationSignal signal, LayoutResultCallback callback, android.os.Bundle extras) {
                }

                @Override
                public void onWrite(android.print.PageRange[] pages, android.os.ParcelFileDescriptor destination,
                        android.os.CancellationSignal signal, WriteResultCallback callback) {
                }
            };
        }
    }
}
