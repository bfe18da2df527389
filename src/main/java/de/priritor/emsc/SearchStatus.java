/*
 * Declares callbacks for reporting search status text at three levels and a major count.
 */
package de.priritor.emsc;

public interface SearchStatus {
    public void SearchStatus_text_major (String text);

    public void SearchStatus_text_minor (String text);

    public void SearchStatus_text_detail (String text);

    public void SearchStatus_done_major (int num);
}
