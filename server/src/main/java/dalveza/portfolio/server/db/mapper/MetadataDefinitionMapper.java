/*
 * Builds a MetadataDefinition from one row, translating the three integer code columns into enums
 * through static lookup methods, then computing the embed flag from the values already set.
 * Unknown codes are logged as errors rather than thrown, so mapping continues with a fallback
 * value.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.DataType;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.MetadataType;
import dalveza.portfolio.server.dto.MultiValueType;
import dalveza.portfolio.util.PortfolioLog;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class MetadataDefinitionMapper implements ResultSetMapper<MetadataDefinition>
{

	public MetadataDefinitionMapper()
	{
		
	}
	
	@Override
	public MetadataDefinition map(int index, ResultSet resultSet, StatementContext ctx) throws SQLException {
		MetadataDefinition m = new MetadataDefinition();
		
		// getInt returns 0 for SQL NULL, so a null id becomes the string "0".
		m.setId(String.valueOf(resultSet.getInt("id")));
		// wasNull must be checked right after this getInt and before any other column is read,
		// because it reports only the last read; the value 0 alone cannot mean no parent.
		m.setParentId(String.valueOf(resultSet.getInt("parent_id")));
		// a SQL NULL parent id means there is no parent.
		if ( resultSet.wasNull() ) {
			m.setParentId(null);
		}
		m.setDisplayName(resultSet.getString("display_name"));
		m.setTag(resultSet.getString("label"));
		
		MetadataType metadataType = dbIntToMetadataType(resultSet.getInt("metadata_type"));
		m.setMetadataType( metadataType );
		
		DataType dataType = dbIntToDataType( resultSet.getInt( "data_type" ));
		m.setDataType( dataType );
		
		MultiValueType multiValueType = dbIntToMultiValueType( resultSet.getInt( "multivalue_type" ));
		m.setMultiValueType( multiValueType );
				
		m.setCanEmbed( m.computeCanEmbedValue() );
		
		m.setIsEditable( resultSet.getBoolean("is_editable")) ;
		
		return m;
	}

	
	/**
	 * Codes 2 to 6 map to XMP, EXIF, IPTC, MSOffice and Movie; any other code, including 0 from
	 * SQL NULL, is logged and returns null.
	 */
	public static MetadataType dbIntToMetadataType( int db_type ) {
		MetadataType metadataType = null;
		switch(db_type) {
		case 2:
			metadataType = MetadataType.XMP;
			break;
		case 3:
			metadataType = MetadataType.EXIF;
			break;
		case 4:
			metadataType = MetadataType.IPTC;
			break;
		case 5:
			metadataType = MetadataType.MSOffice;
			break;
		case 6:
			metadataType = MetadataType.Movie;
			break;
		default:
			PortfolioLog.error( "unrecognized db value for metadata type");
		}
		return metadataType;
	}
	
	/**
	 * Unknown codes are logged and fall back to String, so e.g. 8 yields DataType.String just as 0
	 * does.
	 */
	public static DataType dbIntToDataType( int db_type ) {
		DataType result = DataType.String;
		switch(db_type) {
		case 0:
			result = DataType.String;
			break;
		case 1:
			result = DataType.Number;
			break;
		case 2:
			result = DataType.Decimal;
			break;
		case 3:
			result = DataType.DateTime;
			break;
		case 4:
			result = DataType.URL;
			break;
		case 5:
			result = DataType.TextBlock;
			break;
		case 6:
			result = DataType.Blob;
			break;
		case 7:
			result = DataType.Boolean;
			break;
		case 100:
			result = DataType.Structure;
			break;
		case 101:
			result = DataType.LangAlt;
			break;
		default:
			PortfolioLog.error( "unrecognized db value, " + db_type + " for data type");
		}
		return result;
	}
	
	
	/**
	 * Code 0 keeps the NotMultiValued default; other unknown codes are logged but also return
	 * NotMultiValued.
	 */
	public static MultiValueType dbIntToMultiValueType( int db_type ) {
		MultiValueType result = MultiValueType.NotMultiValued;
		switch (db_type) {
		case 0:
			break;
		case 1:
			result = MultiValueType.Ordered;
			break;
		case 2:
			result = MultiValueType.Unordered;
			break;
		default:
			PortfolioLog.error( "unrecognized db value, " + db_type + " for multivalue type");
		}
		return result;
	}
	
}
