package de.priritor;

/**
 * Project-local name for the Android class, adding nothing.
 */
public class SparseArray<E> extends android.util.SparseArray<E>
{
}
