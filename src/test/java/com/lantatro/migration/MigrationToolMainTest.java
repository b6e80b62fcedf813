/*
 * Drives MigrationToolMain.main end to end by feeding typed answers through System.in against a
 * local MariaDB database, then checks the SQL and XML files written under target. Some tests call
 * the per-target column formatters and DBSyncConvert directly with a live row. Before each test,
 * every table and every output folder whose name contains "_to_" is removed, so files left by an
 * earlier run cannot satisfy an exists check. Source data is created with sql(), the tool runs
 * through run(menu, source, target), and results are located by output() and read().
 */
package com.lantatro.migration;

import com.lantatro.migration.dbms.cubridColumnType;
import com.lantatro.migration.dbms.mariadbColumnType;
import com.lantatro.migration.dbms.mssqlColumnType;
import com.lantatro.migration.dbms.oracleColumnType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * MigrationToolMain, DBSyncConvert 및 dbms/ 값 변환 테스트.
 * .ci/run 이 띄우는 MariaDB (127.0.0.1:3306, DB migration_test, 사용자 migration / migration) 를 사용한다.
 */
public class MigrationToolMainTest {

    /**
     * Used in the JDBC URL, in the typed answers, and upper-cased as the subfolder that holds
     * exported .sql files.
     */
    private static final String DB = "migration_test";
    /**
     * Serves as both user name and password, in connect() and in the answers run() feeds in.
     */
    private static final String USER = "migration";

    // 실행 위치 (target/classes 의 상위 폴더)
    private static final File BASE = new File("target");

    /**
     * Table names are gathered into a list first and dropped only after the metadata result set
     * and its connection close; each drop opens its own connection through sql().
     */
    @BeforeEach
    public void clean() throws Exception {
        List<String> tables = new ArrayList<>();
        try (Connection connection = connect(); ResultSet rs = connection.getMetaData().getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        for (String table : tables) {
            // Backticks quote the name exactly as metadata reported it, so a mixed-case table such
            // as BadCase can still be dropped.
            sql("DROP TABLE `" + table + "`");
        }
        // listFiles returns null when target is not a directory, hence the empty-array fallback.
        File[] outputs = BASE.listFiles((dir, name) -> name.contains("_to_"));
        for (File output : outputs == null ? new File[0] : outputs) {
            delete(output);
        }
    }

    /**
     * Menu 1 with source 2 and target 2 writes to MARIADB_to_MARIADB; the two-row table yields one
     * file holding a TRUNCATE, then one INSERT per row.
     */
    @Test
    public void sqlExportWritesTruncateAndOneInsertPerRow() throws Exception {
        sql("CREATE TABLE item (id INT, name VARCHAR(20))", "INSERT INTO item VALUES (1, 'a'), (2, 'b')");

        run("1", "2", "2");

        assertEquals("TRUNCATE TABLE item;\n"
                + "INSERT INTO item (id, name) VALUES (1, 'a');\n"
                + "INSERT INTO item (id, name) VALUES (2, 'b');\n", read("MARIADB_to_MARIADB", "item (1).sql"));
    }

    /**
     * Menu 2 writes a single query_out.xml: per table a SelectTableN, a truncateTableN and an
     * insert, with 1 for item and 2 for part. Column names are upper-cased, and DSHEADER_KEY is
     * wrapped in UTL_RAW.CAST_TO_RAW for target 3.
     */
    @Test
    public void xmlExportWritesSelectTruncateAndInsertPerTable() throws Exception {
        sql("CREATE TABLE item (id INT, name VARCHAR(20))", "CREATE TABLE part (code INT, dsheader_key VARCHAR(10))");

        run("2", "2", "3");

        String xml = read("MARIADB_to_ORACLE", "query_out.xml");
        assertTrue(xml.contains("<select id=\"SelectTable1\" resultClass=\"java.util.HashMap\">\n\t\t\tSELECT ID, NAME FROM item"));
        assertTrue(xml.contains("<delete id=\"truncateTable1\" parameterClass=\"String\">\n\t\t\tTRUNCATE TABLE item"));
        assertTrue(xml.contains("INSERT INTO item ( ID, NAME )\n\t\t\tVALUES ( #ID#, #NAME# )"));
        assertTrue(xml.contains("SelectTable2") && xml.contains("truncateTable2") && xml.contains("INSERT INTO part ( CODE, DSHEADER_KEY )\n\t\t\tVALUES ( #CODE#, UTL_RAW.CAST_TO_RAW(#DSHEADER_KEY#) )"));
        assertTrue(xml.endsWith("</sqlMap>\n"));
    }

    /**
     * Rewrites the properties file under target/conf and restores its saved bytes in finally, so
     * later tests see the original settings even when an assertion fails.
     */
    @Test
    public void tableFilterPicksOrSkipsTheListedTables() throws Exception {
        sql("CREATE TABLE keep_me (id INT)", "CREATE TABLE other (id INT)");
        File conf = new File(BASE, "conf/dbmsMigration.properties");
        byte[] shipped = Files.readAllBytes(conf.toPath());
        try {
            // With includeTableList=y only listed tables are exported; KEEP_ME matches keep_me
            // despite case, and the unmatched name none does not stop the run.
            Files.write(conf.toPath(), "includeTableList=y\ntableLists=KEEP_ME;none\n".getBytes(StandardCharsets.UTF_8));
            run("1", "2", "2");
            assertTrue(output("MARIADB_to_MARIADB", "keep_me (1).sql").exists());
            assertFalse(output("MARIADB_to_MARIADB", "other (1).sql").exists());

            // With includeTableList=n the same list excludes tables instead, so only other appears
            // in the XML.
            Files.write(conf.toPath(), "includeTableList=n\ntableLists=keep_me\n".getBytes(StandardCharsets.UTF_8));
            run("2", "2", "2");
            String xml = read("MARIADB_to_MARIADB", "query_out.xml");
            assertTrue(xml.contains("FROM other"));
            assertFalse(xml.contains("keep_me"));
        } finally {
            Files.write(conf.toPath(), shipped);
        }
    }

    @Test
    public void valuesAreFormattedForEachTarget() throws Exception {
        // The note value holds a backslash and $(x), bin holds three bytes, and the second row is
        // all NULL, so each target's quoting, escaping, binary and null forms can be compared.
        sql("CREATE TABLE val (id INT, txt VARCHAR(20), note VARCHAR(20), bin BLOB, at DATETIME)",
                "INSERT INTO val VALUES (1, 'it''s', 'a\\\\b$(x)', X'00FF27', '2024-01-02 03:04:05'), (NULL, NULL, NULL, NULL, NULL)");

        // Target 1 output is UTF-16LE with a byte order mark, hence the FF FE check. Strings get
        // an N prefix, $ is split out as CHAR(36), and binary becomes 0x00ff27.
        run("1", "2", "1");
        byte[] bytes = Files.readAllBytes(output("MARIADB_to_MSSQL", "val (1).sql").toPath());
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFE}, new byte[]{bytes[0], bytes[1]});
        assertEquals("\uFEFFTRUNCATE TABLE val;\n"
                + "INSERT INTO val (id, txt, note, bin, at) VALUES (1, N'it''s', N'a\\b'+CHAR(36)+N'(x)', 0x00ff27, '2024-01-02 03:04:05');\n"
                + "INSERT INTO val (id, txt, note, bin, at) VALUES (null, null, null, null, null);\n", new String(bytes, StandardCharsets.UTF_16LE));

        // For a MariaDB target the backslash is doubled again, and binary is written as X'00ff27'.
        run("1", "2", "2");
        String mariadb = read("MARIADB_to_MARIADB", "val (1).sql");
        assertTrue(mariadb.contains("VALUES (1, 'it''s', 'a\\\\b$(x)', X'00ff27', '2024-01-02 03:04:05');\n"));
        // 추출한 파일을 다시 넣으면 바이너리 값이 그대로 돌아온다
        sql(mariadb.split(";\n"));
        // Replaying the export begins with its TRUNCATE, so only the two exported rows remain.
        // HEX() answers in upper case, unlike the lowercase export.
        try (Connection connection = connect(); ResultSet rs = connection.createStatement().executeQuery("SELECT HEX(bin) FROM val WHERE id = 1")) {
            assertTrue(rs.next());
            assertEquals("00FF27", rs.getString(1));
        }

        // Target 4 keeps a single backslash and the X'' binary form.
        run("1", "2", "4");
        assertTrue(read("MARIADB_to_CUBRID", "val (1).sql").contains("VALUES (1, 'it''s', 'a\\b$(x)', X'00ff27', '2024-01-02 03:04:05');\n"));

        // Oracle output is wrapped in SET DEFINE OFF/ON, dates go through TO_DATE and binary
        // through HEXTORAW, and the file ends with commit and no trailing newline.
        run("1", "2", "3");
        assertEquals("TRUNCATE TABLE val;\nSET DEFINE OFF;\n"
                + "INSERT INTO val (id, txt, note, bin, at) VALUES (1, 'it''s', 'a\\b$(x)', HEXTORAW('00ff27'), TO_DATE('2024-01-02 03:04:05', 'YYYY-MM-DD HH24:MI:SS'));\n"
                + "INSERT INTO val (id, txt, note, bin, at) VALUES (null, null, null, null, null);\n"
                + "SET DEFINE ON;\ncommit;", read("MARIADB_to_ORACLE", "val (1).sql"));
    }

    @Test
    public void numberValuesKeepDecimalsAndLargeValues() throws Exception {
        // A live row lets the formatters read real values: 12.5 must keep its fraction, and
        // 3000000000 lies beyond int range but must stay intact.
        try (Connection connection = connect(); ResultSet rs = connection.createStatement().executeQuery("SELECT 12.5 AS n, 3000000000 AS big")) {
            rs.next();
            // types and names are parallel arrays indexed by the last argument; only
            // mssqlColumnType adds the N prefix.
            String[] types = {"NUMBER", "NUMBER"};
            String[] names = {"n", "big"};
            assertEquals("'12.5'", oracleColumnType.returnColumnType(types, rs, names, 0));
            assertEquals("N'3000000000'", mssqlColumnType.returnColumnType(types, rs, names, 1));
            assertEquals("'3000000000'", mariadbColumnType.returnColumnType(types, rs, names, 1));
            assertEquals("'12.5'", cubridColumnType.returnColumnType(types, rs, names, 0));
        }
    }

    /**
     * Only target 3 shortens these two long names, both in file names and in XML statements;
     * targets 4 and 1 keep them whole.
     */
    @Test
    public void longTableNamesAreShortenedForOracleOnly() throws Exception {
        sql("CREATE TABLE groupencryptusergroupcreateauth_info (id INT)", "CREATE TABLE userencugcreateauth_info (id INT)");

        run("1", "2", "3");
        assertTrue(output("MARIADB_to_ORACLE", "groupencugcreateauth_info (1).sql").exists());
        assertTrue(output("MARIADB_to_ORACLE", "userencugcreateauth_info (1).sql").exists());

        run("1", "2", "4");
        // An empty table still gets a file, holding only its TRUNCATE line.
        assertEquals("TRUNCATE TABLE userencryptusergroupcreateauth_info;\n", read("MARIADB_to_CUBRID", "userencryptusergroupcreateauth_info (1).sql"));
        assertTrue(output("MARIADB_to_CUBRID", "groupencryptusergroupcreateauth_info (1).sql").exists());

        run("2", "2", "3");
        String xml = read("MARIADB_to_ORACLE", "query_out.xml");
        assertTrue(xml.contains("TRUNCATE TABLE groupencugcreateauth_info\n") && xml.contains("INSERT INTO groupencugcreateauth_info "));

        run("2", "2", "1");
        assertTrue(read("MARIADB_to_MSSQL", "query_out.xml").contains("TRUNCATE TABLE userencryptusergroupcreateauth_info\n"));
    }

    /**
     * For target 1, dslog_info inserts are enclosed in SET IDENTITY_INSERT ON and OFF, both in the
     * .sql file and inside the XML insert body, while plain gets no such lines.
     */
    @Test
    public void identityInsertWrapsTheListedTablesForMssql() throws Exception {
        sql("CREATE TABLE dslog_info (id INT)", "INSERT INTO dslog_info VALUES (1)", "CREATE TABLE plain (id INT)", "INSERT INTO plain VALUES (1)");

        run("1", "2", "1");
        assertEquals("\uFEFFTRUNCATE TABLE dslog_info;\nSET IDENTITY_INSERT dslog_info ON;\n"
                + "INSERT INTO dslog_info (id) VALUES (1);\nSET IDENTITY_INSERT dslog_info OFF;\n", read("MARIADB_to_MSSQL", "dslog_info (1).sql", StandardCharsets.UTF_16LE));
        assertFalse(read("MARIADB_to_MSSQL", "plain (1).sql", StandardCharsets.UTF_16LE).contains("IDENTITY_INSERT"));

        run("2", "2", "1");
        String xml = read("MARIADB_to_MSSQL", "query_out.xml");
        assertTrue(xml.contains("\t\t\tSET IDENTITY_INSERT dslog_info ON;\n\t\t\tINSERT INTO dslog_info ( ID )\n\t\t\tVALUES ( #ID# )\n\t\t\tSET IDENTITY_INSERT dslog_info OFF;\n"));
        assertFalse(xml.contains("IDENTITY_INSERT plain"));
    }

    @Test
    public void aNewFileStartsAfter50000Rows() throws Exception {
        // seq_1_to_50001 is a MariaDB sequence table yielding 1 to 50001, one row more than a
        // single file takes.
        sql("CREATE TABLE big (id INT)", "INSERT INTO big SELECT seq FROM seq_1_to_50001");

        run("1", "2", "3");

        String first = read("MARIADB_to_ORACLE", "big (1).sql");
        // Splitting on "INSERT INTO" yields one piece more than the number of occurrences, hence
        // the - 1.
        assertEquals(50000, first.split("INSERT INTO").length - 1);
        assertTrue(first.startsWith("TRUNCATE TABLE big;\nSET DEFINE OFF;\n") && first.endsWith("VALUES (50000);\nSET DEFINE ON;\ncommit;"));
        // Only the first file carries the TRUNCATE; the second restarts with SET DEFINE OFF and
        // holds row 50001 alone.
        assertEquals("SET DEFINE OFF;\nINSERT INTO big (id) VALUES (50001);\nSET DEFINE ON;\ncommit;", read("MARIADB_to_ORACLE", "big (2).sql"));
        assertFalse(output("MARIADB_to_ORACLE", "big (3).sql").exists());
    }

    @Test
    public void oracleSourceWithLobColumnGetsResultMap() throws Exception {
        sql("CREATE TABLE lob (id INT, marking_image BLOB, policy_value VARCHAR(10))");

        convertLob("MSSQL");

        String xml = read("ORACLE_to_MSSQL", "query_out.xml");
        assertTrue(xml.contains("<resultMap id=\"lobMap\" class=\"java.util.HashMap\">\n"
                + "\t\t<result property=\"ID\" column=\"ID\" />\n"
                + "\t\t<result property=\"MARKING_IMAGE\" column=\"MARKING_IMAGE\" jdbcType=\"BLOB\" javaType=\"java.lang.String\" />\n"));
        assertTrue(xml.contains("<select id=\"SelectTable1\" resultMap=\"lobMap\">\n"
                + "\t\t\tSELECT ID, NVL(MARKING_IMAGE, ' ') AS MARKING_IMAGE, NVL(POLICY_VALUE, ' ') AS POLICY_VALUE FROM lob"));
        assertTrue(xml.contains("VALUES ( #ID#, #MARKING_IMAGE:NVARCHAR#, #POLICY_VALUE:NVARCHAR# )"));

        // ORACLE 대상도 LOB 은 CAST 없이 resultMap 으로 읽는다
        convertLob("ORACLE");
        // The Oracle target writes its own folder, so this check does not read the MSSQL output.
        assertTrue(read("ORACLE_to_ORACLE", "query_out.xml").contains("<select id=\"SelectTable1\" resultMap=\"lobMap\">\n\t\t\tSELECT ID, MARKING_IMAGE, POLICY_VALUE FROM lob"));
    }

    @Test
    public void checkColumnNameWrapsListedColumnsPerSource() {
        assertEquals("ISNULL(POLICY_VALUE, '') AS POLICY_VALUE", DBSyncConvert.checkColumnName("mssql", "policy_value", "msSelect", "VARCHAR"));
        assertEquals("IFNULL(FILE_DATA, '') AS FILE_DATA", DBSyncConvert.checkColumnName("MARIADB", "FILE_DATA", "msSelect", "BLOB"));
        assertEquals("NVL(JOESANDBOX, ' ') AS JOESANDBOX", DBSyncConvert.checkColumnName("ORACLE", "JOESANDBOX", "msSelect", "CLOB"));
        assertEquals("CROSSSERVER_ID:NVARCHAR", DBSyncConvert.checkColumnName("MSSQL", "CROSSSERVER_ID", "insert", "CROSSSERVER_ID"));
        // 목록에 없는 컬럼, 목록에 없는 DBMS 는 원래 이름 그대로
        assertEquals("file_data", DBSyncConvert.checkColumnName("MSSQL", "file_data", "msSelect", "BLOB"));
        assertEquals("policy_value", DBSyncConvert.checkColumnName("CUBRID", "policy_value", "msSelect", "VARCHAR"));
    }

    @Test
    public void aFailingTableIsReportedAndTheOthersAreExported() throws Exception {
        sql("CREATE TABLE BadCase (id INT)", "CREATE TABLE good (id INT)");

        String out = run("1", "2", "2");
        // The message is read from the console output that run() captured.
        assertTrue(out.contains("에러 발생 테이블 : badcase"));
        assertTrue(output("MARIADB_to_MARIADB", "good (1).sql").exists());

        out = run("2", "2", "2");
        assertTrue(out.contains("에러 발생 테이블 : badcase"));
        assertTrue(read("MARIADB_to_MARIADB", "query_out.xml").contains("TRUNCATE TABLE good\n"));
    }

    // 메뉴, 원본, 대상 번호로 MigrationToolMain.main 을 실행하고 화면 출력을 돌려준다.
    private static String run(String select, String source, String target) throws Exception {
        // Answers are fed in this order: menu, source number, host, port, user, password,
        // database, target number, each ending in a newline.
        String answers = String.join("\n", select, source, "127.0.0.1", "3306", USER, USER, DB, target) + "\n";
        // The real streams are saved and restored in finally, so a failing main cannot leave later
        // tests reading the fake input or writing into the buffer.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(answers.getBytes(StandardCharsets.UTF_8)));
        // UTF-8 on both ends, so Korean console messages decode intact for the contains checks.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            MigrationToolMain.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    // ORACLE 원본으로 lob 테이블 하나를 xml 로 변환한다.
    private static void convertLob(String target) throws Exception {
        try (Connection connection = connect()) {
            // The source is named ORACLE while the connection is the MariaDB test database, so the
            // lob table created by the test supplies the columns.
            DBSyncConvert dbSync = new DBSyncConvert(connection, "ORACLE", target, DB);
            // startXml, addTableToXml and endXml are called in this order around the one table.
            dbSync.startXml();
            dbSync.addTableToXml("lob");
            dbSync.endXml();
        }
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + DB, USER, USER);
    }

    private static void sql(String... statements) throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            for (String s : statements) {
                statement.execute(s);
            }
        }
    }

    // sql 파일은 <원본>_to_<대상>/<DB명>/ 아래, query_out.xml 은 <원본>_to_<대상>/ 아래
    private static File output(String folder, String name) {
        File base = new File(BASE, folder);
        // Only .xml names sit directly in the folder; any other name goes in the upper-cased DB
        // subfolder, e.g. target/MARIADB_to_MARIADB/MIGRATION_TEST/item (1).sql.
        return name.endsWith(".xml") ? new File(base, name) : new File(new File(base, DB.toUpperCase()), name);
    }

    private static String read(String folder, String name) throws IOException {
        return read(folder, name, StandardCharsets.UTF_8);
    }

    /**
     * The charset parameter lets UTF-16LE files from target 1 be decoded.
     */
    private static String read(String folder, String name, java.nio.charset.Charset charset) throws IOException {
        return new String(Files.readAllBytes(output(folder, name).toPath()), charset);
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory; for a plain
     * file listFiles gives null, so the loop is skipped.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        file.delete();
    }
}
