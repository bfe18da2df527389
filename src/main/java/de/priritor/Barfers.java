package de.priritor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Voice an exceptional situation.
 */
public final class Barfers {

    private Barfers() {
    }

    /**
     * Install a barfer (logger).
     *
     * @param barfer a handler for reported exceptions
     */
    public static void installBarfer(de.priritor.Barfer barfer) {
        // Duplicates are not checked, so installing the same barfer twice makes it receive every
        // report twice.
        BarferRegistryHolder.barfers.add(barfer);
    }

    /**
     * Report an exceptional situation to all installed barfers, or to stderr if none is installed.
     *
     * @param source    wherever the exception occurred
     * @param exception the exception (may be null if no exception is reported)
     */
    public static void barf(String source, Throwable exception) {
        // The stderr fallback is used only while no barfer has been installed; the first install
        // silences it for good.
        if (BarferRegistryHolder.barfers.isEmpty()) {
            FallbackBarferHolder.fallbackBarfer.barf(source, exception);
        } else {
            // Iterating a synchronized list needs the list's own lock to be safe; without it, a
            // concurrent installBarfer can make this loop throw ConcurrentModificationException.
            for (de.priritor.Barfer b : new ArrayList<>(BarferRegistryHolder.barfers)) {
                try {
                    b.barf(source, exception);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Holder interface, so the fallback is created lazily on first use by the class loader.
     */
    private interface FallbackBarferHolder {
        de.priritor.Barfer fallbackBarfer = new de.priritor.Barfer() {
            @Override
            public void barf(String source, Throwable exception) {
                System.err.println("Raised exception in " + source);
                if (exception != null) exception.printStackTrace();
            }
        };
    }

    /**
     * Holder for the shared registry; the list is synchronized because barfers may be installed
     * from any thread.
     */
    private interface BarferRegistryHolder {
        List<Barfer> barfers = Collections.synchronizedList(new ArrayList<>());
    }

}
