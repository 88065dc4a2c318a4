/*
 * Whether a field holds one value, or many with or without order.
 */
package dalveza.portfolio.server.dto;

public enum MultiValueType implements java.io.Serializable
{
    NotMultiValued,
    Ordered,
    Unordered
}
