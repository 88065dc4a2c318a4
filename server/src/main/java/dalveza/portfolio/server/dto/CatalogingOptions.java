/*
 * Holds cataloging settings as plain properties whose initial values are the defaults, so a new
 * instance needs no setup. Keyword parsing, metadata extraction and document text indexing start
 * on, constrained ingest starts off, keywordsFromPathStyle starts at 0 and thumbnail size at 256.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

public class CatalogingOptions implements Serializable {

	private static final long serialVersionUID = -3301758579194976125L;

	private boolean parseKeywords = true;
	public void setParseKeywords(boolean v) { this.parseKeywords = v; }
	public boolean getParseKeywords() { return this.parseKeywords; }

	private long keywordsFromPathStyle = 0;
	public void setKeywordsFromPathStyle(long v) { this.keywordsFromPathStyle = v; }
	public long getKeywordsFromPathStyle() { return this.keywordsFromPathStyle; }
	
	/**
	 * Any int is accepted, with no range check on thumbnail size here.
	 */
	private int thumbnailSize = 256;
	public void setThumbnailSize(int v) { this.thumbnailSize = v; }
	public int getThumbnailSize() { return this.thumbnailSize; }
	
	private boolean extractMetadata = true;
	public void setExtractMetadata(boolean v) { this.extractMetadata = v; }
	public boolean getExtractMetadata() { return this.extractMetadata; }

	private boolean indexDocumentText = true;
	public void setIndexDocumentText(boolean v) { this.indexDocumentText = v; }
	public boolean getIndexDocumentText() { return this.indexDocumentText; }

	private boolean useConstrainedIngest = false;
	public void setUseConstrainedIngest(boolean useConstrainedIngest) { this.useConstrainedIngest = useConstrainedIngest; }
	public boolean getUseConstrainedIngest() { return this.useConstrainedIngest; }
	
	/**
	 * The default is the english code "en", and setLocale stores any string without checking it
	 * against CatalogDetail.Locale.
	 */
	private String locale = CatalogDetail.Locale.english.locale();
	public void setLocale(String locale) { this.locale = locale; }
	public String getLocale() { return this.locale; }
}
