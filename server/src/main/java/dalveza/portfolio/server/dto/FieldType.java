/*
 * Names field kinds as enum constants; unlike FieldDefinition's int TYPE_ constants, it has no
 * boolean kind.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

public enum FieldType implements Serializable {
	unknownField,
	stringField,
	numberField,
	decimalField,
	dateTimeField,
	urlField,
	textBlockField,
	pictureField
}
