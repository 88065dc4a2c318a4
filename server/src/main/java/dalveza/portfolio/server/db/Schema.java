/*
 * Holds database table and column names as string constants, grouped by table in nested classes,
 * plus the integer codes stored in some columns, so that query code can name them without literal
 * strings. There is no logic here, only constants. Most column constants carry a value equal to
 * their own name. Some groups have no Tablename.
 */
package dalveza.portfolio.server.db;

public class Schema {

	/**
	 * Tablename holds the table's own name; every other constant is a column name.
	 */
	public static class FIELD_DEFINITION {
		public static final String Tablename = "field_definition";
		public static final String id = "id";
		public static final String catalog_id = "catalog_id";
		public static final String name = "name";
		public static final String internal_name = "internal_name";
		public static final String data_type = "data_type";
		public static final String multiple_values = "multiple_values";
		public static final String max_text_length = "max_text_length";
		public static final String is_system = "is_system";
		public static final String decimal_digits = "decimal_digits";
		public static final String display_time = "display_time";
		public static final String has_predefined_values = "has_predefined_values";
		public static final String predefined_values_only = "predefined_values_only";
		public static final String is_hierarchical = "is_hierarchical";
	}

	/**
	 * Only the table name is defined for this table; no column constants exist here.
	 */
	public static class DEFAULT_FIELD_VALUE {
		public static final String Tablename = "default_field_value";
	}

	public static class FIELD_DEFINITION_VALUE {
		public static final String Tablename = "field_definition_value";
	}

	/**
	 * Along with its column names, this class holds the integer codes stored in the metadata_type,
	 * data_type and multivalue_type columns.
	 */
	public static class METADATA_DEFINITION {
		public static final String Tablename = "metadata_definition";

		// Common columns
		public static final String id = "id";
		public static final String catalog_id = "catalog_id";
		public static final String label = "label";
		public static final String display_name = "display_name";
		public static final String parent_id = "parent_id";
		public static final String metadata_type = "metadata_type";
		public static final String data_type = "data_type";
		public static final String multivalue_type = "multivalue_type";
		public static final String is_editable = "is_editable";

		// Metadata type enum values
		public static final int metadata_type_xmp = 2;
		/**
		 * The metadata type codes named here run from 2 to 6, and no constant is defined for 0 or
		 * 1.
		 */
		public static final int metadata_type_exif = 3;
		public static final int metadata_type_iptc = 4;
		public static final int metadata_type_office = 5;
		public static final int metadata_type_movie = 6;

		// Data type enum values
		public static final int data_type_structure = 100;
		/**
		 * Only two data type codes, 100 and 101, are named here.
		 */
		public static final int data_type_langalt = 101;

		// Multivalue type enum values
		public static final int multivalue_type_not_multivalued = 0;
		/**
		 * 0 marks a single value, and 1 and 2 separate ordered from unordered multiple values.
		 */
		public static final int multivalue_type_ordered = 1;
		public static final int multivalue_type_unordered = 2;
	}

	/**
	 * Holds only column names for a language and a value tied to a metadata_definition_id.
	 */
	public static class METADATA_DEFINITION_TRANSLATION {
		public static final String Tablename = "metadata_definition_translation";
		public static final String metadata_definition_id = "metadata_definition_id";
		public static final String language = "language";
		public static final String value = "value";
	}

	/**
	 * The type column holds one of the mapping type codes defined below.
	 */
	public static class METADATA_MAPPING {
		public static final String Tablename = "metadata_mapping";

		// Common columns
		public static final String catalog_id = "catalog_id";
		public static final String field_definition_id = "field_definition_id";
		public static final String metadata_definition_id = "metadata_definition_id";
		public static final String type = "type";
		public static final String priority = "priority";

		// Mapping type enum values
		public static final int mapping_type_extract = 0;
		/**
		 * Extract is 0 and export is 1; these are the only mapping type codes named here.
		 */
		public static final int mapping_type_export = 1;
	}

	/**
	 * There is no Tablename, and the key column is nested_value_id rather than id, so this
	 * constant must be used in place of a literal "id".
	 */
	public static class NESTED_VALUE {
		// Common columns
		public static final String id = "nested_value_id";
		public static final String fd_id = "fd_id";
		public static final String value = "value";
		public static final String value_with_case = "value_with_case";
		public static final String parent_id = "parent_id";
		public static final String depth = "depth";
		/**
		 * order is an SQL reserved word, so statements naming this column generally need to quote
		 * it.
		 */
		public static final String order = "order";
	}

	/**
	 * Like NESTED_VALUE, this class defines columns only, with no Tablename.
	 */
	public static class SITE {
		public static final String id = "id";
		public static final String catalog_id = "catalog_id";
		public static final String site_name = "site_name";
		public static final String site_url = "site_url";
		public static final String site_session = "site_session";
		public static final String asset_query = "asset_query";
		public static final String properties = "properties";
		public static final String enabled = "enabled";
	}

	public static class WATCH_FOLDER {
		/**
		 * The table name is watchfolder, with no underscore, unlike the class name.
		 */
		public static final String Tablename = "watchfolder";

		// Common columns
		public static final String id = "id";
		public static final String catalog_id = "catalog_id";
		public static final String path = "path";
		public static final String sync_frequency = "sync_frequency";
		public static final String scan_frequency = "scan_frequency";
		public static final String start_time = "start_time";
		public static final String remove_missing = "remove_missing";
		public static final String cataloging_options = "cataloging_options";
		public static final String cataloging_options_enabled = "cataloging_options_enabled";
		public static final String access_protocol = "access_protocol";
	}
}
