package de.priritor.blockit;

/**
 * Preset list offered by title, with the URL it is fetched from.
 */
public class ListItem {

	String url, title;
	public ListItem(String title,String url) {
		this.url = url;
		this.title = title;
	}
	/**
	 * Title and URL, separated by a tab.
	 */
	public String toStringForm() {
		return title + '\t' + url;
	}
	

}
