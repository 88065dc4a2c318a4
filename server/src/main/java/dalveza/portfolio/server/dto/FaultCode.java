/*
 * Lists the fault categories passed to DamEspException to label a failure, for example
 * InvalidParameters for a bad field value or UnexpectedError when a database lookup fails. Java
 * serializes enum constants by name, so renaming a constant breaks reading previously serialized
 * values.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

public enum FaultCode implements Serializable {
	FileNotFound,
	DuplicateFile,
	DuplicateItem,
	ImageGenerationError,
	InsufficientPrivileges,
	InvalidCredentials,
	InvalidOperation,
	InvalidParameters,
	InvalidPath,
	PathTooLong,
	ItemNotFound,
	LicenseCountExceeded,
	MetadataEmbeddingFailed,
	NotSerialized,
	NotAllowed,
	OperationTimedOut,
	SessionExpired,
	UnexpectedError,
	ContainsExistingFolder,
	FileInUse,
	UnsupportedType,
	ServerRestartRequired,
	ItemExcluded,
	MalformedQueryString,
	InvalidCharacterEncoding
}
