package dalveza.portfolio.service.asset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for catalogingOptions complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="catalogingOptions">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="extractMetadata" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="indexDocumentText" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="keywordsFromPathStyle" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="locale" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="parseKeywords" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="thumbnailSize" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="useConstrainedIngest" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "catalogingOptions", propOrder = {
    "extractMetadata",
    "indexDocumentText",
    "keywordsFromPathStyle",
    "locale",
    "parseKeywords",
    "thumbnailSize",
    "useConstrainedIngest"
})
public class CatalogingOptions {

    // Every field except locale is a primitive, so a missing element reads as false or 0. locale
    // is optional and stays null when it is absent.
    protected boolean extractMetadata;
    protected boolean indexDocumentText;
    // keywordsFromPathStyle is a long, not a boolean flag. It is stored as given, with no range
    // check.
    protected long keywordsFromPathStyle;
    protected String locale;
    protected boolean parseKeywords;
    // thumbnailSize is stored unchecked, so zero or negative values pass through to the wire
    // unchanged.
    protected int thumbnailSize;
    // useConstrainedIngest is independent of the other flags. Nothing here checks combinations of
    // options.
    protected boolean useConstrainedIngest;

    /**
     * Gets the value of the extractMetadata property.
     * 
     */
    public boolean isExtractMetadata() {
        return extractMetadata;
    }

    /**
     * Sets the value of the extractMetadata property.
     * 
     */
    public void setExtractMetadata(boolean value) {
        this.extractMetadata = value;
    }

    /**
     * Gets the value of the indexDocumentText property.
     * 
     */
    public boolean isIndexDocumentText() {
        return indexDocumentText;
    }

    /**
     * Sets the value of the indexDocumentText property.
     * 
     */
    public void setIndexDocumentText(boolean value) {
        this.indexDocumentText = value;
    }

    /**
     * Gets the value of the keywordsFromPathStyle property.
     * 
     */
    public long getKeywordsFromPathStyle() {
        return keywordsFromPathStyle;
    }

    /**
     * Sets the value of the keywordsFromPathStyle property.
     * 
     */
    public void setKeywordsFromPathStyle(long value) {
        this.keywordsFromPathStyle = value;
    }

    /**
     * Gets the value of the locale property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLocale() {
        return locale;
    }

    /**
     * Sets the value of the locale property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLocale(String value) {
        // Null is accepted, and the locale element is then left out when marshalling.
        this.locale = value;
    }

    /**
     * Gets the value of the parseKeywords property.
     * 
     */
    public boolean isParseKeywords() {
        return parseKeywords;
    }

    /**
     * Sets the value of the parseKeywords property.
     * 
     */
    public void setParseKeywords(boolean value) {
        this.parseKeywords = value;
    }

    /**
     * Gets the value of the thumbnailSize property.
     * 
     */
    public int getThumbnailSize() {
        return thumbnailSize;
    }

    /**
     * Sets the value of the thumbnailSize property.
     * 
     */
    public void setThumbnailSize(int value) {
        this.thumbnailSize = value;
    }

    /**
     * Gets the value of the useConstrainedIngest property.
     * 
     */
    public boolean isUseConstrainedIngest() {
        return useConstrainedIngest;
    }

    /**
     * Sets the value of the useConstrainedIngest property.
     * 
     */
    public void setUseConstrainedIngest(boolean value) {
        this.useConstrainedIngest = value;
    }

}
