package de.priritor;

/**
 * Receiver of error reports; implementations are installed through Barfers.installBarfer.
 */
public interface Barfer {

    /**
     * Report an exceptional situation.  This information is usually logged for later consideration.
     *
     * @param source    wherever the exception occurred
     * @param exception the exception (may be null if no exception is reported)
     */
    void barf(String source, Throwable exception);

}
