package de.priritor.blockit;

/**
 * Told when an editable list has changed.
 */
public interface ChangeListener {
	void changed();
}
