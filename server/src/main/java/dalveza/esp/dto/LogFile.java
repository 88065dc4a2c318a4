/*
 * Holds a named log's text with its line count as a plain serializable bean. The count is stored
 * as given and never derived from the text, so nothing here checks that the two agree.
 */
package dalveza.esp.dto;

import java.io.Serializable;

/**
 * A log as the admin service returns it: its name, its text and how many lines the text holds.
 */
public class LogFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String value;
	private int numberOfLines;

	public LogFile() {
	}

	public LogFile(String name, String value, int numberOfLines) {
		this.name = name;
		this.value = value;
		this.numberOfLines = numberOfLines;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public int getNumberOfLines() { return numberOfLines; }
	public void setNumberOfLines(int numberOfLines) { this.numberOfLines = numberOfLines; }
}
