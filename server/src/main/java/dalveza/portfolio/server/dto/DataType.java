/*
 * Lists ten value types as bare constants with no extra data.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

public enum DataType implements Serializable {
	String,
	Number,
	Decimal,
	DateTime,
	URL,
	TextBlock,
	Blob,
	Boolean,
	Structure,
	LangAlt
}
