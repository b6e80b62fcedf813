/*
 * Turns one column of the current result-set row into a value for Oracle SQL text. Text and
 * decimal types become single-quoted literals, integer and floating types come back as boxed
 * numbers, binaries become HEXTORAW('...') calls and date/time types become TO_DATE calls. Callers
 * pass parallel arrays of type names and column names with the index j, after moving rs onto a
 * row. SQL NULL gives Java null in every branch.
 */
package com.lantatro.migration.dbms;

import com.lantatro.migration.util.SCUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class oracleColumnType {

	
	public static Object returnColumnType(String[] sourceColumnTypes, ResultSet rs, String[] columnNames, int j)
			throws SQLException{
		
		switch(sourceColumnTypes[j].toUpperCase()) {
	    case "CHAR":
	    case "LONGTEXT":
	    case "TEXT":
	    case "MEDIUMTEXT":
	    case "CLOB":
	    case "ENUM":
	    case "SET":
	    case "VARCHAR":
	    case "VARCHAR2":
	    case "NVARCHAR":
	    case "NCHAR":
	    case "NTEXT":
	    case "DECIMAL":
	    case "NUMBER":
	    	String string = rs.getString(		columnNames[j]);
			    // Quotes are doubled, so O'Brien becomes 'O''Brien'. Decimal and NUMBER columns
			    // also take this path and so arrive as quoted text.
			    if (rs.wasNull()) string = null;	
				else string = "'"+string.replaceAll("'", "''")+"'";		
	      return string;
	    
	    case "INT" :
	    case "INTEGER" :
	    case "TINYINT" :
	    case "SMALLINT" :
	    	int integer = rs.getInt(			columnNames[j]);
			    if (rs.wasNull()) return null;	
	        return integer;
	        
	    case "BLOB":
	    case "LONGBLOB":
	    case "BINARY" :
	    case "VARBINARY" :
		    byte[] bytes = rs.getBytes(		columnNames[j]);
	    	if (bytes == null || rs.wasNull()) return null;	    	
		    // HEXTORAW turns the hex string back into RAW bytes on the Oracle side.
		    return "HEXTORAW('"+SCUtil.toHex(bytes)+"')";
	        
	    case "DOUBLE" :
	    	double doublevalue = rs.getDouble(		columnNames[j]);
			    if (rs.wasNull()) return null;	
	        return doublevalue;
	    
	    case "FLOAT" :
	    	float floatvalue = rs.getFloat(			columnNames[j]);
			    if (rs.wasNull()) return null;	
	        return floatvalue;
	    
	    case "BIGINT" :
	    	long longvalue = rs.getLong(		columnNames[j]);
			    if (rs.wasNull()) return null;	
	        return longvalue;    
	           
	    case "DATE":
	    case "DATETIME":
	    case "TIME" :
	    case "TIMESTAMP" :	
	    	Timestamp oracleTimestampvalue = rs.getTimestamp(		columnNames[j]);
		    
		    if (rs.wasNull()) return null;
		    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    String date = simpleDateFormat.format(oracleTimestampvalue);
		    // The Oracle mask YYYY-MM-DD HH24:MI:SS matches the Java pattern yyyy-MM-dd HH:mm:ss
		    // field for field, so the text parses back. Fractional seconds are dropped, since a
		    // DATE built by TO_DATE holds none.
		    return "TO_DATE('"+date+"', 'YYYY-MM-DD HH24:MI:SS')";
	    
	    default :
	    	Object defaultObject= rs.getObject(columnNames[j]);
			    if (rs.wasNull()) defaultObject = null;	
				else defaultObject = "'"+String.valueOf(defaultObject).replaceAll("'", "''")+"'";
	        return defaultObject;
		}
	}
	
	public static void main(String[] args) {

	}

}
