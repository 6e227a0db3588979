/*
 * Exercises ScheduleDeployServiceImpl through IScheduleDeployService against the H2 database that
 * DB reaches. Before every test, resetDatabase drops that database, rebuilds it from schedule.sql
 * and sets the thread's RequestContext. Tests give the service the XML text of
 * example/sample.schdata, often edited by string replacement, or entities parsed from such text.
 * They then check the returned map and row counts read back with plain SQL through the sql and one
 * helpers. The upgrade helper adds the deployMode, filename and path parameters; with these,
 * deployXml records each package in T_SCH_DEPLOYINFO and refuses some repeats.
 */
package kd.bos.schedule.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.dataentity.AbstractDeployEntity;
import kd.bos.schedule.dataentity.dao.ScheduleModelBinder;
import kd.bos.schedule.deploy.IScheduleDeployService;

class ScheduleDeployServiceImplTest {
    /**
     * Read relative to the working directory when the class loads; a missing file fails every test
     * in the class, since read rethrows the IOException unchecked.
     */
    private static final String SAMPLE = read(Paths.get("example/sample.schdata"));
    private static final String SCRIPT = "<DeployScriptEntity><id>S1</id><text>select 1</text></DeployScriptEntity>";
    /**
     * Counts schedules whose job and that job's task define both exist, so "1" means one schedule
     * linked all the way through.
     */
    private static final String JOINED = "select count(*) from t_sch_schedule s join t_sch_job j on j.fid = s.fjob"
            + " join t_sch_taskdefine t on t.fid = j.ftaskclassname";
    /**
     * Sum of the rows in the three locale tables, one query returning a single number.
     */
    private static final String LOCALE_ROWS = "select (select count(*) from t_sch_schedule_l)"
            + " + (select count(*) from t_sch_job_l) + (select count(*) from t_sch_taskdefine_l)";
    private final IScheduleDeployService service = new ScheduleDeployServiceImpl();

    @BeforeEach
    void resetDatabase() {
        // H2's DROP ALL OBJECTS empties the database, so each test starts from only what
        // schedule.sql creates.
        sql("DROP ALL OBJECTS");
        sql("RUNSCRIPT FROM 'classpath:schedule.sql'");
        RequestContext.set(new RequestContext("test", "1", 1L, "test", "127.0.0.1"));
    }

    @Test
    void deployXmlWritesTheScheduleItsJobAndTaskDefine() {
        assertEquals(true, service.deployXml(new HashMap<>(), SAMPLE).get("success"));
        // With empty params, deployXml deploys at once and records no package.
        assertEquals("1", one(JOINED));
        assertEquals("6", one(LOCALE_ROWS));
    }

    @Test
    void deployXmlUpgradeRecordsThePackage() {
        assertEquals(true, upgrade("a.schdata", SAMPLE).get("success"));
        // Filename and path come from the upgrade parameters, id and version from the sample,
        // joined by single spaces.
        assertEquals("a.schdata SCH001 2.0 /pkgs",
                one("select ffilename || ' ' || fschid || ' ' || fversion || ' ' || fpath from T_SCH_DEPLOYINFO"));
        assertEquals("1", one(JOINED));
    }

    @Test
    void upgradeSkipsA20PackageDeployedAlreadyOrOlder() {
        upgrade("a.schdata", SAMPLE);
        // Trace: a.schdata is recorded first, so the same file is refused. The sample with
        // 1767225600000 lowered by one is refused, and raised by one is accepted, leaving only a
        // and c recorded.
        assertEquals(false, upgrade("a.schdata", SAMPLE).get("success"));
        assertEquals(false, upgrade("b.schdata", SAMPLE.replace("1767225600000", "1767225599999")).get("success"));
        assertEquals(true, upgrade("c.schdata", SAMPLE.replace("1767225600000", "1767225600001")).get("success"));
        assertEquals("a.schdata,c.schdata", one("select listagg(ffilename, ',') within group (order by ffilename)"
                + " from T_SCH_DEPLOYINFO"));
    }

    @Test
    void upgradeSkipsA10PackageDeployedAlreadyOrAfterA20One() {
        // A 1.0 package goes in once, is refused a second time, and a 1.0 package under a new name
        // is refused once a 2.0 one has been deployed.
        String old = SAMPLE.replace("<version>2.0</version>", "<version>1.0</version>");
        assertEquals(true, upgrade("old.schdata", old).get("success"));
        assertEquals(false, upgrade("old.schdata", old).get("success"));
        assertEquals(true, upgrade("new.schdata", SAMPLE).get("success"));
        assertEquals(false, upgrade("other.schdata", old).get("success"));
    }

    @Test
    void upgradeWithoutDeployInfoTableDeploysDirectly() {
        RequestContext.set(new RequestContext("noDeployInfo", "1", 1L, "test", "127.0.0.1"));
        sql("DROP TABLE T_SCH_DEPLOYINFO");
        // With T_SCH_DEPLOYINFO gone, both upgrades of the same file succeed, yet JOINED still
        // finds one schedule, so the second deploy did not add a copy.
        assertEquals(true, upgrade("a.schdata", SAMPLE).get("success"));
        assertEquals(true, upgrade("a.schdata", SAMPLE).get("success"));
        assertEquals("1", one(JOINED));
    }

    @Test
    void deployListSavesPackagesAndScripts() {
        // Two packages differing only in schedule id plus one script entity; the result is two
        // schedule rows and one script row.
        Map<String, Object> result = service.deploy(
                List.of(parse(SAMPLE), parse(SAMPLE.replace("SCH001", "SCH002")), parse(SCRIPT)));
        assertEquals(true, result.get("success"));
        assertEquals("2 1", one("select (select count(*) from t_sch_schedule) || ' ' || "
                + "(select count(*) from t_sch_script)"));
    }

    @Test
    void packageThatDoesNotOverrideKeepsTheStoredState() {
        service.deployXml(new HashMap<>(), SAMPLE);
        // Overwrites the stored schedule and job state so the next deploys show whether they keep
        // or replace it.
        sql("update t_sch_schedule set fstatus = '0', fplan = 'kept', fstarttime = '2030-01-01 00:00:00',"
                + " fendtime = '2031-01-01 00:00:00', frepeatmode = 'w'");
        sql("update t_sch_job set fstatus = '0'");
        String state = "select concat(s.fstatus, s.fplan, s.frepeatmode, j.fstatus, s.fendtime, ' ', s.fstarttime)"
                + " from t_sch_schedule s, t_sch_job j";
        service.deploy(List.of(parse(SAMPLE.replace("<override>true", "<override>false"))));
        // concat gives schedule status 0, plan kept, repeat mode w, job status 0, end time, a
        // space, then start time: all the stored values survived.
        assertEquals("0keptw02031-01-01 00:00:00 2030-01-01 00:00:00", one(state));
        service.deploy(List.of(parse(SAMPLE)));
        // With override true the sample's values return: status 1, plan 0 0 2 * * ?, mode d, job
        // status 1, and nothing before the space, as H2's concat turns a null end time into
        // nothing.
        assertTrue(one(state).startsWith("10 0 2 * * ?d1 "));
    }

    @Test
    void repeatedLocaleRowsAreDroppedAndReported() {
        // Renaming every en_US to zh_CN makes the locale rows repeat; the repeats are reported per
        // entity by pkId and dropped, leaving three rows of six.
        Map<String, Object> result = service.deployXml(new HashMap<>(), SAMPLE.replace("en_US", "zh_CN"));
        assertEquals(true, result.get("success"));
        assertTrue(result.get("scheduleMainEntityLRepeatIndexMsg").toString().contains("pkId=SCH001_en"));
        assertTrue(result.get("jobMainEntityLRepeatIndexMsg").toString().contains("pkId=JOB001_en"));
        assertTrue(result.get("taskDefineMainEntityLRepeatIndexMsg").toString().contains("pkId=TASK001_en"));
        assertEquals("3", one(LOCALE_ROWS));
    }

    @Test
    void emptyOrFailingBatchWritesNothing() {
        Map<String, Object> empty = service.deploy(new ArrayList<>());
        // An empty list fails with this exact message and writes nothing.
        assertEquals(false, empty.get("success"));
        assertEquals("没有调度文件可以导入。", empty.get("msg"));

        // Removing only the first SCH001 id leaves the schedule without one; the failure names
        // FID, and the task define and the script in the same batch are not kept either.
        String noScheduleId = SAMPLE.replaceFirst("<id>SCH001</id>", "");
        Map<String, Object> failed = service.deploy(List.of(parse(noScheduleId), parse(SCRIPT)));
        assertEquals(false, failed.get("success"));
        assertTrue(failed.get("msg").toString().contains("FID"));
        assertEquals("0 0", one("select (select count(*) from t_sch_taskdefine) || ' ' || "
                + "(select count(*) from t_sch_script)"));
    }

    @Test
    void querySchedulesFindsThoseWhoseJobRunsATaskOfTheApp() {
        service.deployXml(new HashMap<>(), SAMPLE);
        // A second chain with every id changed and its app set to hr, so only SCH001 belongs to
        // app fi.
        service.deployXml(new HashMap<>(), SAMPLE.replace("SCH001", "SCH002").replace("JOB001", "JOB002")
                .replace("TASK001", "TASK002").replace("<appId>fi", "<appId>hr"));
        List<Object> ids = service.querySchedules("fi").stream().map(DynamicObject::getPkValue)
                .collect(Collectors.toList());
        assertEquals(List.of("SCH001"), ids);
        assertTrue(service.querySchedules("none").isEmpty());
    }

    @Test
    void exportWritesOneFilePerScheduleThatDeploysAgain(@TempDir Path dir) throws IOException {
        service.deployXml(new HashMap<>(), SAMPLE);
        // NONE matches no schedule: the call still succeeds and writes no file for it.
        assertEquals(true, service.expScheduleDeployDatas(List.of("SCH001", "NONE"), dir.toString(), true)
                .get("success"));
        List<Path> files = Files.list(dir).collect(Collectors.toList());
        assertEquals(1, files.size());
        // File name holds digits between schedule_daily_report_ and the extension; only the
        // pattern is checked.
        assertTrue(files.get(0).getFileName().toString().matches("schedule_daily_report_\\d+\\.schdata"));

        // Rebuilding the database and deploying the exported text gives the same counts as
        // deploying the sample.
        resetDatabase();
        assertEquals(true, service.deployXml(new HashMap<>(), read(files.get(0))).get("success"));
        assertEquals("1", one(JOINED));
        assertEquals("6", one(LOCALE_ROWS));
    }

    @Test
    void exportToAMissingFolderFails(@TempDir Path dir) {
        service.deployXml(new HashMap<>(), SAMPLE);
        Map<String, Object> result =
                service.expScheduleDeployDatas(List.of("SCH001"), dir.resolve("missing").toString(), true);
        assertEquals(false, result.get("success"));
        // This result carries its text under message, not msg, and it holds the exception's class
        // name.
        assertTrue(result.get("message").toString().contains("NoSuchFileException"));
    }

    private Map<String, Object> upgrade(String filename, String content) {
        // deployMode upgrade switches deployXml to recording and checking packages; /pkgs is the
        // path stored in T_SCH_DEPLOYINFO.
        Map<String, Object> params = new HashMap<>();
        params.put("deployMode", "upgrade");
        params.put("filename", filename);
        params.put("path", "/pkgs");
        return service.deployXml(params, content);
    }

    private static AbstractDeployEntity parse(String xml) {
        // The binder names the entity classes the XML may hold; the cast fails if the root element
        // is not a deploy entity.
        return (AbstractDeployEntity) new DcxmlSerializer(new ScheduleModelBinder()).deserializeFromString(xml, null);
    }

    private static void sql(String sql) {
        // No transaction is open in the tests, so each statement runs on a connection of its own.
        DB.execute(DBRoute.basedata, sql, new Object[0]);
    }

    private static String one(String sql) {
        // First column of the first row as text, or null when the query returns no row.
        return DB.query(DBRoute.basedata, sql, new Object[0], rs -> rs.next() ? rs.getString(1) : null);
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
