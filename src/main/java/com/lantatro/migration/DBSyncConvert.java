/*
 * Writes an iBATIS SQL map XML file that copies tables from a source to a target database. For
 * each table, it reads the column metadata from the source and emits a select, a truncate and an
 * insert statement suited to the source and target DBMS pair. Calls must run in order: startXml
 * opens the shared writer and writes the header, addTableToXml runs once per table, and endXml
 * closes the root element and the writer. tableCounter gives the statement ids their shared
 * number, and checkColumnName adds null replacement or parameter type hints for the listed
 * columns.
 */
package com.lantatro.migration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DBSyncConvert {

    /**
     * Used only to run the zero-row metadata query for each table.
     */
    private Connection connection;
    private String sourceDBMS;
    private String targetDBMS;
    private String databaseName;
    /**
     * Stays null until startXml runs; every other write method depends on it.
     */
    private BufferedWriter writer;
    /**
     * Suffix that ties a table's SelectTableN, truncateTableN and InsertTableN ids together; it
     * starts at 1.
     */
    private int tableCounter = 1;

    public DBSyncConvert(Connection connection, String sourceDBMS, String targetDBMS, String databaseName) {
        this.connection = connection;
        this.sourceDBMS = sourceDBMS;
        this.targetDBMS = targetDBMS;
        this.databaseName = databaseName;
    }

    /**
     * Creates the output folder beside the directory that holds this class's code source and opens
     * query_out.xml there for writing, replacing any earlier file. For example, source "oracle"
     * and target "mssql" give the folder ORACLE_to_MSSQL.
     */
    public void startXml() throws IOException, URISyntaxException {
        String baseFolderName = sourceDBMS.toUpperCase() + "_to_" + targetDBMS.toUpperCase();
        File baseFolder = new File(new File(DBSyncConvert.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent(), baseFolderName);
        if (!baseFolder.exists()) baseFolder.mkdir();
        File file = new File(baseFolder, "query_out.xml");
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
        // The XML declaration has no trailing newline, so the DOCTYPE follows it on the same line.
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        writer.write("<!DOCTYPE sqlMap PUBLIC \"-//ibatis.apache.org//DTD SQL Map 2.0//EN\" \"http://ibatis.apache.org/dtd/sql-map-2.dtd\">\n");
        writer.write("<sqlMap namespace=\"query_out\">\n");
    }

    /**
     * Errors raised while querying or writing are caught and printed rather than propagated. If
     * one occurs partway through, the statements written so far for that table stay in the file
     * and tableCounter does not advance.
     */
    public void addTableToXml(String tableName) throws SQLException, IOException {
        PreparedStatement sourceStatement = null;
        ResultSet columnResultSet = null;
        try {
            // The always-false predicate returns no rows, so the query yields only column
            // metadata. The table name is placed into the SQL as given.
            String sourceQuery = "SELECT * FROM " + tableName + " WHERE 1=0";
            sourceStatement = connection.prepareStatement(sourceQuery);
            columnResultSet = sourceStatement.executeQuery();
            ResultSetMetaData columnMetaData = columnResultSet.getMetaData();
            int columnCount = columnMetaData.getColumnCount();
            List<String> columnNames = new ArrayList<String>();
            List<String> typeNames = new ArrayList<String>();
            for (int i = 1; i <= columnCount; i++) {
                // Names are upper-cased so the membership checks against the upper-case column
                // sets match.
                String columnName = columnMetaData.getColumnName(i).toUpperCase();
                String typeName = columnMetaData.getColumnTypeName(i);
                columnNames.add(columnName);
                typeNames.add(typeName);
            }

            // Looks for at least one listed column whose type name is exactly CLOB or BLOB. The
            // comparison here is case-sensitive, unlike the upper-cased type used later.
            boolean isLob = false;
            for (int i = 0; i < columnNames.size(); i++) {
                String columnName = columnNames.get(i);
                String typeName = typeNames.get(i);
                if (ORACLE_COLUMNS.contains(columnName) && ("CLOB".equals(typeName) || "BLOB".equals(typeName))) {
                    isLob = true;
                    break;
                }
            }

            // Only an Oracle source with such a LOB column gets an explicit resultMap. The map
            // reads CLOB and BLOB columns as java.lang.String, and every other column maps by name
            // alone.
            if ("ORACLE".equalsIgnoreCase(sourceDBMS) && isLob) {
                writer.write("\n\t<resultMap id=\"" + tableName + "Map" + "\" class=\"java.util.HashMap\">\n");
                for (int i = 0; i < columnNames.size(); i++) {
                    String columnName = columnNames.get(i);
                    String typeName = typeNames.get(i).toUpperCase();
                    if (ORACLE_COLUMNS.contains(columnName) && "CLOB".equals(typeName)) {
                        writer.write("\t\t<result property=\"" + columnName + "\" column=\"" + columnName + "\" jdbcType=\"CLOB\" javaType=\"java.lang.String\" />\n");
                    } else if (ORACLE_COLUMNS.contains(columnName) && "BLOB".equals(typeName)) {
                        writer.write("\t\t<result property=\"" + columnName + "\" column=\"" + columnName + "\" jdbcType=\"BLOB\" javaType=\"java.lang.String\" />\n");
                    } else {
                        writer.write("\t\t<result property=\"" + columnName + "\" column=\"" + columnName + "\" />\n");
                    }
                }
                writer.write("\t</resultMap>\n");
                writer.write("\n\t<select id=\"SelectTable" + tableCounter + "\" " + "resultMap=\"" + tableName + "Map\">\n");
                writer.write("\t\t\tSELECT ");

                for (int i = 0; i < columnNames.size(); i++) {
                    String columnName = columnNames.get(i);
                    String typeName = typeNames.get(i).toUpperCase();

                    // checkColumnName receives the source DBMS, so which columns are wrapped
                    // depends on the source's column list. For example, an Oracle source, an MSSQL
                    // target and POLICY_VALUE give "NVL(POLICY_VALUE, ' ') AS POLICY_VALUE". In
                    // this branch a MariaDB target writes plain column names.
                    if ("MSSQL".equalsIgnoreCase(targetDBMS)) {
                        writer.write(checkColumnName(sourceDBMS, columnName, "msSelect", typeName));
                    } else {
                        writer.write(columnNames.get(i));
                    }

                    if (i < columnNames.size() - 1) {
                        writer.write(", ");
                    }
                }

                writer.write(" FROM " + tableName + "\n");
                writer.write("\t</select>\n");
            } else {
                writer.write("\n\t<select id=\"SelectTable" + tableCounter + "\" " + "resultClass=\"java.util.HashMap\">\n");
                writer.write("\t\t\tSELECT ");

                for (int i = 0; i < columnNames.size(); i++) {
                    String columnName = columnNames.get(i);
                    String typeName = typeNames.get(i).toUpperCase();
                    // This check comes first, so for MSSQL or MariaDB targets the Oracle CAST
                    // below is never reached. The CAST applies only when the source is Oracle and
                    // the target is neither of these.
                    if ("MSSQL".equalsIgnoreCase(targetDBMS) || "MARIADB".equalsIgnoreCase(targetDBMS)) {
                        writer.write(checkColumnName(sourceDBMS, columnName, "msSelect", typeName));
                    } else if("ORACLE".equalsIgnoreCase(sourceDBMS) && ORACLE_COLUMNS.contains(columnName)) {
                        // Converts each listed Oracle column to text of at most 4000 characters
                        // and keeps the original name as the alias.
                        writer.write("CAST(" + columnName + " AS VARCHAR2(4000)) AS " + columnName);
                    } else {
                        writer.write(columnNames.get(i));
                    }

                    if (i < columnNames.size() - 1) {
                        writer.write(", ");
                    }
                }

                writer.write(" FROM " + tableName + "\n");
                writer.write("\t</select>\n");
            }

            // Oracle targets use shortened names for these tables; other targets use the full names
            if ("oracle".equalsIgnoreCase(targetDBMS)) {
                if ("groupencryptusergroupcreateauth_info".equalsIgnoreCase(tableName)) {
                    tableName = "groupencugcreateauth_info";
                } else if ("userencryptusergroupcreateauth_info".equalsIgnoreCase(tableName)) {
                    tableName = "userencugcreateauth_info";
                }
            } else if (tableName.equalsIgnoreCase("groupencugcreateauth_info")){
                tableName = "groupencryptusergroupcreateauth_info";
            } else if (tableName.equalsIgnoreCase("userencugcreateauth_info")) {
                tableName = "userencryptusergroupcreateauth_info";
            }

            // The renamed table applies only to the truncate and insert statements. The select
            // above has already used the source name.
            writer.write("\n\t<delete id=\"truncateTable" + tableCounter + "\" parameterClass=\"String\">\n");
            writer.write("\t\t\tTRUNCATE TABLE " + tableName + "\n");
            writer.write("\t</delete>\n");
            writer.write("\n\t<insert id=\"InsertTable" + tableCounter + "\" parameterClass=\"java.util.HashMap\">\n");
            // IDENTITY_INSERT ON lets the insert supply explicit values for identity columns. The
            // lookup uses the upper-cased name after any rename, and the matching OFF comes right
            // after the insert.
            if ("MSSQL".equalsIgnoreCase(targetDBMS) && MSSQL_TABLE.contains(tableName.toUpperCase())) {
                writer.write("\t\t\tSET IDENTITY_INSERT " + tableName + " ON;\n");
            }
            writer.write(generateInsertQuery(tableName, columnNames, ""));
            if ("MSSQL".equalsIgnoreCase(targetDBMS) && MSSQL_TABLE.contains(tableName.toUpperCase())) {
                writer.write("\n\t\t\tSET IDENTITY_INSERT " + tableName + " OFF;\n");
            }
            writer.write("\n\t</insert>\n");
            // Reached only when every statement for the table was written, so the ids stay
            // consecutive across successful tables.
            tableCounter++;
        } catch (SQLException | IOException e) {
            System.out.println("에러 발생 테이블 : " + tableName);
            System.out.println(MigrationToolMain.makeStackTrace(e));
        } finally {
            // The result set is closed before the statement that produced it, and a failure while
            // closing is reported like the main errors.
            try {
                if (columnResultSet != null) {
                    columnResultSet.close();
                }
                if (sourceStatement != null) {
                    sourceStatement.close();
                }
            } catch (SQLException e) {
                System.out.println("에러 발생 테이블 : " + tableName);
                System.out.println(MigrationToolMain.makeStackTrace(e));
            }
        }
    }

    /**
     * Requires startXml to have run first, because the closing tag is written through the writer
     * before the null check.
     */
    public void endXml() throws IOException {
        writer.write("</sqlMap>\n");
        if (writer != null) {
            writer.close();
        }
    }

    /**
     * Builds an INSERT with an upper-cased column list and iBATIS inline parameters in the same
     * order. For example, table T with columns A and B gives "INSERT INTO T ( A, B )" followed by
     * "VALUES ( #A#, #B# )".
     */
    private String generateInsertQuery(String tableName, List<String> columnNames, String columnType) {
        StringBuilder insertQuery = new StringBuilder("\t\t\tINSERT INTO " + tableName + " ");
        insertQuery.append("( ");
        for (int i = 0; i < columnNames.size(); i++) {
            insertQuery.append(columnNames.get(i).toUpperCase());
            if (i < columnNames.size() - 1) {
                insertQuery.append(", ");
            } else {
                insertQuery.append(" )\n");
                insertQuery.append("\t\t\tVALUES ( ");
            }
        }
        for (int i = 0; i < columnNames.size(); i++) {
            // For an Oracle target the DSHEADER_KEY value is wrapped, giving
            // "UTL_RAW.CAST_TO_RAW(#DSHEADER_KEY#)".
            boolean castToRaw = "ORACLE".equalsIgnoreCase(targetDBMS) && "DSHEADER_KEY".equalsIgnoreCase(columnNames.get(i));
            insertQuery.append(castToRaw ? "UTL_RAW.CAST_TO_RAW(#" : "#");
            String columnName = columnNames.get(i).toUpperCase();

            if ("MSSQL".equalsIgnoreCase(targetDBMS)) {
                // For listed columns this yields an inline type hint, for example
                // "#POLICY_VALUE:NVARCHAR#". Which columns get it is again decided by the source
                // DBMS's list.
                insertQuery.append(checkColumnName(sourceDBMS, columnName, "insert", columnName));
            } else {
                insertQuery.append(columnNames.get(i));
            }

            insertQuery.append(castToRaw ? "#)" : "#");
            if (i < columnNames.size() - 1) {
                insertQuery.append(", ");
            } else {
                insertQuery.append(" )");
            }
        }
        return insertQuery.toString();
    }

    /**
     * Columns that checkColumnName wraps with ISNULL or types as NVARCHAR when the source is
     * MSSQL.
     */
    private static final Set<String> MSSQL_COLUMNS = new HashSet<>(Arrays.asList(
            "OLDAUTH_INFO",
            "NEWAUTH_INFO",
            "MARKINGTEXT_SCRIPT",
            "POLICY_VALUE",
            "PERIOD_POLICY_VALUE",
            "CROSSSERVER_ID"
    ));

    /**
     * Columns handled by checkColumnName when the source is MariaDB, using IFNULL for selects.
     */
    private static final Set<String> MARIADB_COLUMNS = new HashSet<>(Arrays.asList(
            "OLDAUTH_INFO",
            "NEWAUTH_INFO",
            "POLICY_VALUE",
            "PERIOD_POLICY_VALUE",
            "ICON_DATA",
            "MARKINGTEXT_SCRIPT",
            "ENVLOCAL_SET",
            "MARKING_IMAGE",
            "CONFIGFILE_DATA",
            "TEXTUSER_FORM",
            "FILE_DATA",
            "CROSSSERVER_ID"
    ));

    /**
     * Besides driving checkColumnName for an Oracle source, this set decides LOB detection, the
     * resultMap entries and the VARCHAR2 CAST in addTableToXml.
     */
    private static final Set<String> ORACLE_COLUMNS = new HashSet<>(Arrays.asList(
            "MARKING_IMAGE",
            "NEWAUTH_INFO",
            "OLDAUTH_INFO",
            "MARKINGTEXT_SCRIPT",
            "ENVLOCAL_SET",
            "PERIOD_POLICY_VALUE",
            "POLICY_VALUE",
            "ICON_DATA",
            "CONFIGFILE_DATA",
            "JOESANDBOX",
            "METEDEFENDER",
            "TEXTUSER_FORM",
            "FILE_DATA",
            "CROSSSERVER_ID"
    ));

    /**
     * Upper-case names of target tables whose inserts are wrapped in IDENTITY_INSERT ON/OFF when
     * the target is MSSQL.
     */
    private static final Set<String> MSSQL_TABLE = new HashSet<>(Arrays.asList(
            "DSLOG_INFO",
            "PC_VER_LOG_INFO",
            "SWORK_STORAGELOG_INFO",
            "USERLOG_INFO",
            "VROOMLOG_INFO",
            "MOBILELOG_INFO",
            "PI_LOG_INFO",
            "DS_CHECK_LOG_INFO",
            "CREATE_PC_ID",
            "DSICONDATA_INFO",
            "SECURITYURL_INFO",
            "SEQ_PC_ID",
            "SWORKNETWORKRULE_INFO"
    ));

    /**
     * dbms selects the column set and type selects the form: "msSelect" gives a null-replacing
     * expression with an alias, and "insert" appends ":NVARCHAR". The columnType argument is not
     * read.
     */
    public static String checkColumnName(String dbms, String columnName, String type, String columnType) {
        String originalColumnName = columnName;
        columnName = columnName.toUpperCase();

        // Any other dbms value, or an unlisted column, leaves the switch and falls through to the
        // unchanged name.
        switch (dbms.toUpperCase()) {
            case "MSSQL":
                if (MSSQL_COLUMNS.contains(columnName)) {
                    if (type.equals("msSelect")) {
                        return "ISNULL(" + columnName + ", '') AS " + columnName;
                    } else if (type.equals("insert")) {
                        return columnName + ":NVARCHAR";
                    }
                }
                break;
            case "MARIADB":
                if (MARIADB_COLUMNS.contains(columnName)) {
                    if (type.equals("msSelect")) {
                        return "IFNULL(" + columnName + ", '') AS " + columnName;
                    } else if (type.equals("insert")) {
                        return columnName + ":NVARCHAR";
                    }
                }
                break;
            case "ORACLE":
                if (ORACLE_COLUMNS.contains(columnName)) {
                    if (type.equals("msSelect")) {
                        return "NVL(" + columnName + ", ' ') AS " + columnName;
                    } else if (type.equals("insert")) {
                        return columnName + ":NVARCHAR";
                    }
                }
                break;
        }
        // Returns the name with the caller's original casing, so only the rewritten forms are
        // forced to upper case.
        return originalColumnName;
    }
}
