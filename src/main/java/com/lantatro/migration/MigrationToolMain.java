/*
 * Interactive console tool that asks on standard input for a source DBMS, connection details and a
 * target DBMS, then lists the tables of one schema and either writes SQL INSERT scripts per table
 * or passes each table to DBSyncConvert for XML output. main collects the answers in a fixed order
 * and stores the source DBMS, target DBMS, Oracle SID and JDBC URL in static fields that
 * getDBMSUrl and mapColumnType read later, so oracleSID must be set before the URL is built. An
 * optional properties file beside the jar includes or excludes tables by name. migrateData streams
 * the rows of one table, formats each value through a per-target column-type class and splits the
 * output into files of 50,000 rows.
 */
package com.lantatro.migration;

import com.lantatro.migration.dbms.cubridColumnType;
import com.lantatro.migration.dbms.mariadbColumnType;
import com.lantatro.migration.dbms.mssqlColumnType;
import com.lantatro.migration.dbms.oracleColumnType;
import com.lantatro.migration.util.SCUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;

/**
 * Title       : DBMS Migration Tool
 * Description : DBMS Migration Data 추출 도구
 * 현재 MSSQL, Maria, Cubrid, Oracle 네가지에 대해서 동작함.
 * - 원본 DBMS  (1) MSSQL, (2) MariaDB, (3) ORACLE, (4) CUBRID
 * - 대상 DBMS  (1) MSSQL, (2) MariaDB, (3) ORACLE, (4) CUBRID
 * - Table List 는 conf/dbmsMigration.properties 파일의 tableLists 에 ';' 으로 구분하여 적는다.
 * - 추출 파일은 [$원본_DB분류]_to_[$대상_DB분류]/[$DB명] 하위에 [$Table명] ([$순서]).sql 로 생성된다.
 */
public class MigrationToolMain {

    // 원본 DBMS 타입
    private static String sourceDBMS = null;

    // JDBC URL
    private static String jdbcUrl = null;

    // 대상 DBMS 타입
    private static String targetDBMS = null;

    // 오라클 SID
    private static String oracleSID = null;


    public static void main(String[] args) throws SQLException, URISyntaxException {
        Scanner scanner = new Scanner(System.in);
        System.out.println("");
        System.out.println("(1) sql 파일 추출, (2) xml 파일 추출");
        System.out.print("=> ");

        // "1" selects SQL scripts and "2" XML; any other answer still runs every prompt and
        // connects, but neither branch below runs, so nothing is written. The same value decides
        // whether CUBRID is offered in the DBMS menus.
        String selectInt = scanner.nextLine();
        System.out.println("");

        // getSourceDBMS returns an upper-case name such as "ORACLE", which is why the checks below
        // use equalsIgnoreCase and getDBMSUrl can match the exact strings.
        sourceDBMS = getSourceDBMS(scanner, selectInt);
        System.out.println("");

        System.out.println("IP를 입력해주세요.");
        System.out.print("=> ");

        String ip = scanner.nextLine();
        System.out.println("");

        System.out.println("PORT를 입력해주세요.");
        System.out.print("=> ");

        String port = scanner.nextLine();
        System.out.println("");

        System.out.println("사용자 ID를 입력해주세요.");
        System.out.print("=> ");

        String username = scanner.nextLine();
        System.out.println("");

        System.out.println("사용자 패스워드를 입력해주세요.");
        System.out.print("=> ");

        String password = scanner.nextLine();
        System.out.println("");

        // Only Oracle asks for a SID, because getDBMSUrl builds the Oracle URL from oracleSID
        // rather than from the database name.
        if (sourceDBMS.equalsIgnoreCase("oracle")) {
            System.out.println("SID를 입력해주세요.");
            System.out.print("=> ");

            oracleSID = scanner.nextLine();
            System.out.println("");
        }

        System.out.println("원본 DB명을 입력해주세요.");
        System.out.print("=> ");

        String databaseName = scanner.nextLine();
        System.out.println("");

        targetDBMS = getTargetDBMS(scanner, selectInt);

        // getDBMSUrl returns null for an unknown name, but getSourceDBMS can only return the four
        // names it handles.
        jdbcUrl = getDBMSUrl(sourceDBMS, ip, port, databaseName);

        // The connection is closed by try-with-resources after either branch finishes; migrateData
        // and DBSyncConvert both reuse this one connection.
        try (Connection connection = DriverManager.getConnection(jdbcUrl, username, password)) {
            DatabaseMetaData metaData = connection.getMetaData();

            ResultSet tables;

            // For Oracle the entered database name is used as the schema pattern, so the tables of
            // that schema are listed; the other DBMS types list tables of the fixed "dbo" schema.
            if (sourceDBMS.equalsIgnoreCase("oracle")) {
                tables = metaData.getTables(null, databaseName, "%", new String[]{"TABLE"});
            } else {
                // DB상에서 "dbo" 가 아닌 스키마명이 필요하다면 해당란 수정바람. (dbo 에서 원하는 스키마명으로 변경)
                tables = metaData.getTables(null, "dbo", "%", new String[]{"TABLE"});
            }

            // 테이블 추출 정책 설정 파일
            String fileName = "conf/dbmsMigration.properties";

            // 실행 위치 기준 설정 파일 경로
            File filePath = new File(new File(MigrationToolMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent(), fileName);

            // includeTableList, tableLists 변수 초기화
            String includeTableUse = null;
            // Names are stored lower-cased and compared with the lower-cased TABLE_NAME, so
            // matching ignores case; entries are not trimmed, so a space after ';' becomes part of
            // the name.
            Set<String> tableListSet = new HashSet<>();

            // 파일 존재하는 경우에만 처리
            if (filePath.exists()) {
                // Without the file, includeTableUse stays null and the filters below export every
                // table.
                Properties prop = SCUtil.loadPropertiesFromFile(filePath);
                // "includeTableList" 값 가져와서 변수에 할당
                includeTableUse = prop.getProperty("includeTableList");
                // "tableLists" 키에 해당하는 값 가져오기
                String tableList = prop.getProperty("tableLists");

                // A missing tableLists leaves the set empty: with "y" no table is exported, with
                // "n" every table is.
                if (tableList != null) {
                    // ';' 으로 구분된 테이블명을 소문자로 저장
                    String[] tableNames = tableList.split(";");
                    for (String tableName : tableNames) {
                        tableListSet.add(tableName.toLowerCase());
                    }
                }
            }

            // 정책 : y = 추출, n = 제외 / tableList = 테이블 명 (';' 으로 구분)
            System.out.println("정책 : " + includeTableUse + " , tableList : " + tableListSet);

            // Filter rule: "y" exports only listed tables, "n" exports all but the listed ones,
            // and null or any other value exports everything. Example: includeTableList=n and
            // tableLists=Log_A;log_b skips LOG_A and LOG_B and exports the rest.
            if ("1".equals(selectInt)) {
                while (tables.next()) {
                    // The lower-cased name is what migrateData queries and uses for file names.
                    String tableName = tables.getString("TABLE_NAME").toLowerCase();

                    if ("y".equalsIgnoreCase(includeTableUse) && tableListSet.contains(tableName)) {
                        // 테이블 추출로직
                        migrateData(connection, tableName, sourceDBMS, targetDBMS, databaseName);
                    } else if ("n".equalsIgnoreCase(includeTableUse) && !tableListSet.contains(tableName)) {
                        // 테이블 추출로직
                        migrateData(connection, tableName, sourceDBMS, targetDBMS, databaseName);
                    } else if ((includeTableUse == null) || !("y".equalsIgnoreCase(includeTableUse) || "n".equalsIgnoreCase(includeTableUse))) {
                        // 테이블 추출로직
                        migrateData(connection, tableName, sourceDBMS, targetDBMS, databaseName);
                    }
                }
            } else if("2".equals(selectInt)) {

                // One DBSyncConvert is made for the whole run; startXml is called before the loop,
                // addTableToXml once per selected table, and endXml after the table list is
                // closed.
                DBSyncConvert dbSync = new DBSyncConvert(connection, sourceDBMS, targetDBMS, databaseName);

                dbSync.startXml();
                while (tables.next()) {
                    String tableName = tables.getString("TABLE_NAME").toLowerCase();

                    if ("y".equalsIgnoreCase(includeTableUse) && tableListSet.contains(tableName)) {
                        // 테이블 추출로직
                        dbSync.addTableToXml(tableName);
                    } else if ("n".equalsIgnoreCase(includeTableUse) && !tableListSet.contains(tableName)) {
                        // 테이블 추출로직
                        dbSync.addTableToXml(tableName);
                    } else if ((includeTableUse == null) || !("y".equalsIgnoreCase(includeTableUse) || "n".equalsIgnoreCase(includeTableUse))) {
                        // 테이블 추출로직
                        dbSync.addTableToXml(tableName);
                    }
                }
                tables.close();
                dbSync.endXml();
            }

        } catch (SQLException | IOException e) {
            // SQLException and IOException are printed rather than rethrown, so the program ends
            // normally; URISyntaxException from the jar path lookup still leaves main.
            System.out.println(makeStackTrace(e));
        }
    }

    /**
     * Exports one table to numbered .sql files under <SOURCE>_to_<TARGET>/<DATABASE> in the jar's
     * folder: a TRUNCATE line, optional setup lines, one INSERT per row and closing lines. SQL and
     * I/O errors are caught here, so the table loop in main continues with the next table.
     */
    private static void migrateData(Connection connection, String tableName, String sourceDBMS, String targetDBMS, String databaseName) throws SQLException, IOException, URISyntaxException {
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            // The name comes from database metadata and is concatenated unquoted into the query.
            String query = "SELECT * FROM " + tableName;
            preparedStatement = connection.prepareStatement(query);
            // Asks the driver to fetch 1000 rows per round trip instead of holding the whole table
            // in memory at once; how far this is honoured depends on the driver.
            preparedStatement.setFetchSize(1000); // 페치 사이즈 설정
            resultSet = preparedStatement.executeQuery();

            ResultSetMetaData metaData = resultSet.getMetaData();
            int columnCount = metaData.getColumnCount();
            String[] columnNames = new String[columnCount];
            String[] columnTypes = new String[columnCount];

            // JDBC columns are numbered from 1, the arrays from 0, hence the i - 1.
            for (int i = 1; i <= columnCount; i++) {
                columnNames[i - 1] = metaData.getColumnName(i);
                columnTypes[i - 1] = metaData.getColumnTypeName(i);
            }

            int rowCount = 0;
            // When rowCount reaches a multiple of this, the current file is closed and the next
            // one opened. Example: 120,000 rows gives files (1) and (2) with 50,000 each and (3)
            // with 20,000.
            int maxRowsPerFile = 50000; // 최대 50,000 행마다 파일을 나눔

            // 기본 폴더
            String folderName = sourceDBMS.toUpperCase() + "_to_" + targetDBMS.toUpperCase();
            File file = new File(new File(MigrationToolMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent(), folderName);
            if (!file.exists()) {
                // mkdir creates one level only; its parent is the jar's folder, and folderIn is
                // then created inside it.
                file.mkdir();
            }

            String folderNameLevel2 = databaseName.toUpperCase();
            File folderIn = new File(file, folderNameLevel2);
            if (!folderIn.exists()) {
                folderIn.mkdir();
            }

            // group encrypt group create auth info, user encrypt group create auth info 테이블 명 처리
            if (targetDBMS.equalsIgnoreCase("oracle")) {
                if (tableName.equalsIgnoreCase("groupencryptusergroupcreateauth_info")) {
                    tableName = "groupencugcreateauth_info";
                } else if (tableName.equalsIgnoreCase("userencryptusergroupcreateauth_info")) {
                    tableName = "userencugcreateauth_info";
                }
            } else {
                if (tableName.equalsIgnoreCase("groupencugcreateauth_info")) {
                    tableName = "groupencryptusergroupcreateauth_info";
                } else if (tableName.equalsIgnoreCase("userencugcreateauth_info")) {
                    tableName = "userencryptusergroupcreateauth_info";
                }
            }

            // 출력 파일 문자셋 설정 (mssql 은 UTF-16LE + BOM)
            Charset fileCharset = StandardCharsets.UTF_8;

            int fileCounter = 1;

            // Tracks whether the current file has IDENTITY_INSERT switched on, so the matching OFF
            // line is written once before that file is closed.
            boolean identityFlag = false;

            // Tables compared case-insensitively with tableName; for an MSSQL target they get SET
            // IDENTITY_INSERT ON so SQL Server accepts the explicit values written for their
            // identity columns.
            String[] identityTables = {"DSLog_Info",
                    "PC_VER_LOG_INFO",
                    "SWORK_STORAGELOG_INFO",
                    "UserLog_Info",
                    "VROOMLOG_INFO",
                    "MobileLog_Info",
                    "PI_LOG_INFO",
                    "DS_CHECK_LOG_INFO",
                    "CREATE_PC_ID",
                    "DSIconData_Info",
                    "SecurityURL_Info",
                    "SEQ_PC_ID",
                    "SWorkNetworkRule_Info"};

            if (targetDBMS.equalsIgnoreCase("mssql")) {
                // MSSQL output is UTF-16LE, and a byte order mark is written at the start of each
                // file so readers can detect that encoding.
                fileCharset = StandardCharsets.UTF_16LE;
            }

            BufferedWriter writer = null;
            try {
                File outputFile = new File(folderIn, tableName + " (" + fileCounter + ").sql");
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), fileCharset));

                if (targetDBMS.equalsIgnoreCase("mssql")) {
                    writer.write('\uFEFF');
                }

                // TRUNCATE is written only to file (1); later files continue the same load, so the
                // files have to be run in number order.
                writer.write("TRUNCATE TABLE " + tableName + ";\n");

                // For an empty table the file holds only the TRUNCATE line (and the BOM for
                // MSSQL): no setup lines, rowCount stays 0, and the check after the loop writes no
                // closing lines.
                if (resultSet.next()) {

                    if (targetDBMS.equalsIgnoreCase("mssql")) {
                        for (String identityTable : identityTables) {
                            if (identityTable.equalsIgnoreCase(tableName)) {
                                writer.write("SET IDENTITY_INSERT " + tableName + " ON;\n");
                                identityFlag = true;
                            }
                        }
                    }

                    // SET DEFINE OFF stops SQL*Plus from treating '&' inside values as a
                    // substitution variable.
                    if (targetDBMS.equalsIgnoreCase("oracle")) {
                        writer.write("SET DEFINE OFF;\n");
                    }

                    do {
                        String insertStatement = generateInsertQuery(tableName, columnNames, columnTypes, targetDBMS, resultSet);
                        // For an MSSQL target, mssqlCmdException rewrites "$(" before the line is
                        // written.
                        writer.write(mssqlCmdException(targetDBMS, insertStatement));
                        rowCount++;

                        // At each boundary the closing lines are written, the file is closed and
                        // the next one opened with the same header lines but without TRUNCATE.
                        if (rowCount % maxRowsPerFile == 0) {
                            System.out.println("tableName : " + tableName + ", rowCount : " + rowCount);

                            if (targetDBMS.equalsIgnoreCase("mssql")) {
                                if (identityFlag) {
                                    writer.write("SET IDENTITY_INSERT " + tableName + " OFF;\n");
                                    identityFlag = false;
                                }
                            }

                            if (targetDBMS.equalsIgnoreCase("oracle")) {
                                writer.write("SET DEFINE ON;\n");

                                // commit has no trailing newline because it is the last text in
                                // the file.
                                writer.write("commit;");
                            }

                            writer.close();
                            fileCounter++;
                            outputFile = new File(folderIn, tableName + " (" + fileCounter + ").sql");
                            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), fileCharset));

                            if (targetDBMS.equalsIgnoreCase("mssql")) {
                                writer.write('\uFEFF');
                            }

                            if (targetDBMS.equalsIgnoreCase("oracle")) {
                                writer.write("SET DEFINE OFF;\n");
                            }

                            if (targetDBMS.equalsIgnoreCase("mssql")) {
                                // rowCount is at least 50,000 here, so this check always passes at
                                // a boundary.
                                if (rowCount > 0) {
                                    for (String identityTable : identityTables) {
                                        if (identityTable.equalsIgnoreCase(tableName)) {
                                            writer.write("SET IDENTITY_INSERT " + tableName + " ON;\n");
                                            identityFlag = true;
                                        }
                                    }
                                }
                            }

                        }

                    } while (resultSet.next());

                }

                // Closing lines are written only if the last boundary did not already write them.
                // When rowCount is an exact multiple, such as 100,000, the file opened at that
                // boundary keeps only its header lines.
                if (rowCount % maxRowsPerFile != 0) {
                    if (targetDBMS.equalsIgnoreCase("mssql")) {
                        if (identityFlag) {
                            writer.write("SET IDENTITY_INSERT " + tableName + " OFF;\n");
                            identityFlag = false;
                        }
                    }

                    if (targetDBMS.equalsIgnoreCase("oracle")) {
                        writer.write("SET DEFINE ON;\n");

                        writer.write("commit;");
                    }
                }

                System.out.println("Data migration scripts for table " + tableName + " generated successfully.");
            } finally {
                // Closes whichever file is current; files before it were closed at their
                // boundaries.
                if (writer != null) {
                    writer.close();
                }
            }

        } catch (SQLException | IOException e) {
            System.out.println("에러 발생 테이블 : " + tableName);
            System.out.println(makeStackTrace(e));
        } finally {
            // The result set is closed before its statement, and a failure while closing is logged
            // in the same way as a failure during export.
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (SQLException e) {
                System.out.println("에러 발생 테이블 : " + tableName);
                System.out.println(makeStackTrace(e));
            }
        }
    }

    /**
     * Builds "INSERT INTO t (a, b) VALUES (v1, v2);\n" from the current row. Column names are
     * written as metadata reports them, and each value is appended in its string form exactly as
     * mapColumnType returns it (a null reference becomes the text null); no quoting is added here.
     */
    private static String generateInsertQuery(String tableName, String[] columnNames, String[] columnTypes, String targetDBMS, ResultSet resultSet) throws SQLException {
        StringBuilder insertQuery = new StringBuilder("INSERT INTO " + tableName + " (");

        for (int i = 0; i < columnNames.length; i++) {
            insertQuery.append(columnNames[i]);
            if (i < columnNames.length - 1) {
                insertQuery.append(", ");
            }
        }
        insertQuery.append(") VALUES (");

        for (int i = 0; i < columnNames.length; i++) {
            Object value = mapColumnType(columnTypes, targetDBMS, resultSet, columnNames, i);
            insertQuery.append(value);
            if (i < columnNames.length - 1) {
                insertQuery.append(", ");
            }
        }
        insertQuery.append(");\n");

        return insertQuery.toString();
    }

    /**
     * Chooses the column-type class by the lower-cased target name, since getTargetDBMS returns
     * upper case. The IllegalArgumentException is unchecked and is not caught by migrateData's
     * catch.
     */
    private static Object mapColumnType(String[] columnTypes, String targetDBMS, ResultSet resultSet, String[] columnNames, int index) throws SQLException {

        switch (targetDBMS.toLowerCase()) {
            case "mssql":
                return mssqlColumnType.returnColumnType(columnTypes, resultSet, columnNames, index);
            case "mariadb":
                return mariadbColumnType.returnColumnType(columnTypes, resultSet, columnNames, index);
            case "oracle":
                return oracleColumnType.returnColumnType(columnTypes, resultSet, columnNames, index);
            case "cubrid":
                return cubridColumnType.returnColumnType(columnTypes, resultSet, columnNames, index);
            default:
                throw new IllegalArgumentException("Unsupported DBMS: " + sourceDBMS);
        }
    }

    /**
     * Repeats the menu until a valid choice is read. Choice 4 (CUBRID) is accepted only in SQL
     * mode; in XML mode it leaves the switch without a message and the menu is shown again.
     */
    private static String getSourceDBMS(Scanner scanner, String selectInt) {
        while (true) {
            selectPrintMenu(1, selectInt);
            System.out.print("=>");

            int choice = scanner.nextInt();
            // nextInt leaves the line break unread; consuming it keeps the following nextLine
            // prompts from reading an empty line.
            scanner.nextLine(); // 개행 문자 제거

            switch (choice) {
                case 1:
                    return "MSSQL";
                case 2:
                    return "MARIADB";
                case 3:
                    return "ORACLE";
                case 4:
                    if ("1".equals(selectInt)) {
                        return "CUBRID";
                    }
                    break;
                default:
                    System.out.println("Invalid choice. Please enter a valid option.");
            }
        }
    }

    /**
     * Same choices and rules as getSourceDBMS, but with the target title in the menu.
     */
    private static String getTargetDBMS(Scanner scanner, String selectInt) {
        while (true) {
            selectPrintMenu(2, selectInt);
            System.out.print("=>"); // 화살표 표시

            int choice = scanner.nextInt();
            scanner.nextLine(); // 개행 문자 제거

            switch (choice) {
                case 1:
                    return "MSSQL";
                case 2:
                    return "MARIADB";
                case 3:
                    return "ORACLE";
                case 4:
                    if ("1".equals(selectInt)) {
                        return "CUBRID";
                    }
                    break;
                default:
                    System.out.println("Invalid choice. Please enter a valid option.");
            }
        }
    }

    /**
     * menuType 1 prints the source title and any other value the target title; CUBRID is listed
     * unless XML mode ("2") was chosen.
     */
    private static void selectPrintMenu(int menuType, String selectInt) {
        if(menuType == 1) {
            System.out.println("원본 DBMS 선택");
        } else {
            System.out.println("대상 DBMS 선택");
        }

        if ("2".equals(selectInt)) {
            System.out.println("(1) MSSQL");
            System.out.println("(2) MARIADB");
            System.out.println("(3) ORACLE");
        } else {
            System.out.println("(1) MSSQL");
            System.out.println("(2) MARIADB");
            System.out.println("(3) ORACLE");
            System.out.println("(4) CUBRID");
        }
    }

    private static String getDBMSUrl(String sourceDBMS, String ip, String port, String databaseName) {
        // TODO : DBMS 추가때마다 수정바람
        switch (sourceDBMS) {
            case "MSSQL":
                return "jdbc:sqlserver://" + ip + ":" + port + ";databaseName=" + databaseName;
            case "MARIADB":
                return "jdbc:mariadb://" + ip + ":" + port + "/" + databaseName.toLowerCase();
            case "ORACLE":
                return "jdbc:oracle:thin:@" + ip + ":" + port + ":" + oracleSID;
            case "CUBRID":
                return "jdbc:cubrid:" + ip + ":" + port + ":" + databaseName.toUpperCase() + ":::";
            default:
                return null;
        }
    }

    /**
     * An empty string gives 0; any other text goes to Integer.parseInt, which throws
     * NumberFormatException if it is not a number.
     */
    private static int extractNumber(String str) {
        return str.isEmpty() ? 0 : Integer.parseInt(str);
    }

    /**
     * For an MSSQL target, each "$(" is split out of its quoted text as '+CHAR(36)+N'(, so sqlcmd
     * does not read $(name) as a scripting variable while the stored text still contains '$'.
     * Example: N'cost $(x)' becomes N'cost '+CHAR(36)+N'(x)'. Other targets get the line back
     * unchanged.
     */
    private static String mssqlCmdException(String targetDBMS, String insertQuery) {

        String result = insertQuery;
        if (!targetDBMS.equalsIgnoreCase("mssql")) {
            return result;
        }

        if (insertQuery.contains("$(")) {
            result = insertQuery.replaceAll("\\$\\(", "\'+CHAR(36)+N\'(");
        }

        return result;
    }

    /**
     * Returns the printed stack trace as a string for console logging, using the platform default
     * charset both to write and to decode it. A null throwable, or any failure while printing,
     * gives an empty string.
     */
    public static String makeStackTrace(Throwable ex) {
        if (ex == null) {
            return "";
        }

        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ex.printStackTrace(new PrintStream(bout));
            bout.flush();
            return new String(bout.toByteArray());

        } catch (Exception e) {
            return "";
        }

    }
}
